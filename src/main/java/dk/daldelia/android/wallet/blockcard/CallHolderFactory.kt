/*
 * Builds the ordered lists of phone contacts offered when blocking a card, with one builder per
 * market variant. Each contact is a CallHolder that pairs a display name with a formatted number.
 * The name comes from a string resource, and the number comes from the app configuration: either
 * the bank's own telephone or phoneNets, formatted through the shared bank configuration. The
 * variants differ only in which labels they use and whether each number is formatted in national
 * or international form. Every list puts the bank entry first and the second service second.
 */
package dk.daldelia.android.wallet.blockcard

import android.content.Context

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat

import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.configuration.BankConfiguration
import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.model.CallHolder

import kotlin.jvm.JvmStatic

object CallHolderFactory {

    /**
     * Fetched once when the object is first used, then shared by every builder for number
     * formatting.
     */
    private val bankConfiguration: BankConfiguration = MobilebankConfiguration.getInstance()
    private const val UNKNOWN_AREA_CODE = ""

    @JvmStatic
    fun createDKFOList(
        context: Context, appConfigurationModel: AppConfigurationModel
    ): List<CallHolder> {
        // Uses the action-style bank and nets labels, and the result has two entries, with the
        // bank first.
        return createDKFOList(
            context, appConfigurationModel, R.string.blockCard_call_bank_action,
            R.string.blockCard_call_nets_action
        )
    }

    @JvmStatic
    fun createFroesList(
        context: Context, appConfigurationModel: AppConfigurationModel
    ): List<CallHolder> {
        // Same two-entry builder as the Danish list, differing only in the string resources used
        // for the two names.
        return createDKFOList(
            context, appConfigurationModel, R.string.blockCard_call_bank_action_9740_android,
            R.string.blockCard_call_nets_action_9740_android
        )
    }

    /**
     * Shared by both public list builders so the entry order and international formatting stay the
     * same whichever labels are passed.
     */
    private fun createDKFOList(
        context: Context, appConfiguration: AppConfigurationModel,
        bankServiceNameResourceId: Int,
        serviceNameResourceId: Int
    ): List<CallHolder> {
        val callHolders = mutableListOf<CallHolder>()

        callHolders.add(
            createDKFOBankService(
                context, appConfiguration,
                bankServiceNameResourceId
            )
        )
        callHolders.add(createDKFOService(context, appConfiguration, serviceNameResourceId))

        return callHolders
    }

    @JvmStatic
    fun createDKFOBankService(
        context: Context,
        appConfigurationModel: AppConfigurationModel
    ): CallHolder {
        // Unlike the list builders, this names the bank entry with the plain bank label rather
        // than an action label.
        return createDKFOBankService(
            context, appConfigurationModel,
            R.string.blockCard_call_bank_label
        )
    }

    private fun createDKFOBankService(
        context: Context, appConfiguration: AppConfigurationModel,
        bankServiceNameId: Int
    ): CallHolder {
        val serviceName = context.resources.getString(bankServiceNameId)
        // Uses the bank's own telephone from the configuration, in international form.
        val phoneNumber = bankConfiguration.formatTelephoneNumber(
            UNKNOWN_AREA_CODE, appConfiguration.bankConfiguration.telephone,
            PhoneNumberFormat.INTERNATIONAL
        )
        return CallHolder(serviceName, phoneNumber)
    }

    private fun createDKFOService(
        context: Context, appConfiguration: AppConfigurationModel,
        serviceNameId: Int
    ): CallHolder {
        val serviceName = context.resources.getString(serviceNameId)
        // Takes the number from phoneNets rather than from the bank configuration.
        val phoneNumber = bankConfiguration.formatTelephoneNumber(
            UNKNOWN_AREA_CODE, appConfiguration.phoneNets,
            PhoneNumberFormat.INTERNATIONAL
        )
        return CallHolder(serviceName, phoneNumber)
    }

    @JvmStatic
    fun createNOList(context: Context, appConfigurationModel: AppConfigurationModel): List<CallHolder> {
        val callHolders = mutableListOf<CallHolder>()

        val resources = context.resources
        val bankServiceName = resources.getString(R.string.blockCard_call_bank_label)
        val netsServiceName = resources.getString(R.string.blockCard_call_nets_label)
        // The bank number is formatted in national form here, while the nets number below stays
        // international.
        val bankPhoneNumber = bankConfiguration.formatTelephoneNumber(
            UNKNOWN_AREA_CODE,
            appConfigurationModel.bankConfiguration.telephone,
            PhoneNumberFormat.NATIONAL
        )
        callHolders.add(CallHolder(bankServiceName, bankPhoneNumber))
        val netsPhoneNumber = bankConfiguration.formatTelephoneNumber(
            UNKNOWN_AREA_CODE, appConfigurationModel.phoneNets,
            PhoneNumberFormat.INTERNATIONAL
        )
        callHolders.add(CallHolder(netsServiceName, netsPhoneNumber))
        return callHolders
    }

    @JvmStatic
    fun createSEList(context: Context, appConfigurationModel: AppConfigurationModel): List<CallHolder> {
        val callHolders = mutableListOf<CallHolder>()
        val resources = context.resources
        val bankServiceName = resources.getString(R.string.blockCard_call_bank_label)
        val skaaneServiceName =
            resources.getString(R.string.blockCard_serviceContactName_label)
        val bankPhoneNumber = bankConfiguration.formatTelephoneNumber(
            UNKNOWN_AREA_CODE,
            appConfigurationModel.bankConfiguration.telephone,
            PhoneNumberFormat.NATIONAL
        )
        callHolders.add(CallHolder(bankServiceName, bankPhoneNumber))
        // Both numbers in this list use national form, and the second entry reuses phoneNets under
        // the service contact name label.
        val skaanePhoneNumber = bankConfiguration.formatTelephoneNumber(
            UNKNOWN_AREA_CODE,
            appConfigurationModel.phoneNets,
            PhoneNumberFormat.NATIONAL
        )
        callHolders.add(CallHolder(skaaneServiceName, skaanePhoneNumber))
        return callHolders
    }

    @Deprecated("", ReplaceWith("ArrayList()", "java.util.ArrayList"))
    @JvmStatic
    fun createEikaList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder> {
        // Ignores both arguments, which may be null, and returns a new empty list on each call.
        return ArrayList()
    }
}
