/*
 * Registers this device's push message token with a REST endpoint and records in preferences which
 * token was last synchronized. Public entry points wrap private blocking REST calls in
 * AbstractAsync tasks that are started at once with execute(). After the post, the background work
 * updates synchronizedMessageServiceToken and notifies the listeners registered through
 * GenericListener. messageServiceToken holds the latest known token, and syncRequired compares it
 * with the synchronized one. A failed registration stores a marker value in place of a token, so
 * the comparison reports that a sync is needed until a later registration succeeds.
 */
package dk.daldelia.android.pushmessage.service

import android.os.Build
import android.text.TextUtils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.pushmessage.MessageService
import dk.daldelia.android.pushmessage.OnMessageServiceTokenRegistration
import dk.daldelia.android.pushmessage.model.DeviceInformation
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import java.util.HashMap

/** Responsible for all defined push service operations.  */
object PushService {
    /**
     * Marker value used in two ways: as the default when no synchronized token is stored, and as
     * the value written after a failed registration. In both cases syncRequired returns true,
     * unless the stored token happens to equal this text.
     */
    private const val SYNCHRONIZATION_REQUIRED = "synchronization required"

    /**
     * Path prefix; the device id is appended to it, giving "devices/tokens/" followed by the id.
     */
    private const val REGISTER_MESSAGE_SERVICE_TOKEN_REST_API = "devices/tokens/"

    /**
     * Keys of the JSON body built in registerMessageServiceToken: token, service name and label.
     */
    private const val MESSAGE_SERVICE_TOKEN_KEY = "messageServiceToken"

    private const val MESSAGE_SERVICE_KEY = "messageService"
    private const val MESSAGE_LABEL_KEY = "label"

    /**
     * Default returned by the messageServiceToken getter when nothing is stored; the setter never
     * writes an empty token.
     */
    private const val DEFAULT_EMPTY_TOKEN = ""

    const val MESSAGE_SERVICE_TOKEN = "MESSAGESERVICETOKEN"

    /**
     * Listeners registered here are the ones notified by registrationSuccess and
     * registrationError; pair each call with the unregister call below.
     */
    @JvmStatic
    fun registerOnMessageServiceTokenRegistrationListener(listener: OnMessageServiceTokenRegistration) =
            GenericListener.registerListener(listener, OnMessageServiceTokenRegistration::class.java)
    @JvmStatic
    fun unregisterOnMessageServiceTokenRegistrationListener(listener: OnMessageServiceTokenRegistration) = GenericListener.unregisterListener(listener, OnMessageServiceTokenRegistration::class.java)

    /** Uses a rest-api  */
    @JvmStatic
    fun updateDeviceInformation(
            listener: IResponseListener<Void>?,
            deviceInformation: DeviceInformation
    ): AbstractAsync.AsyncTaskWrapper<Void,Void> {
        // The blocking call runs in doInBackgroundImp, and the listener is passed to the
        // AbstractAsync constructor.
        return object : AbstractAsync<Void, Void>(listener) {
            /*
             * (non-Javadoc)
             *
             * @see
             * dk.daldelia.android.task.AbstractAsync#doInBackgroundImp(java.lang.Object[])
             */
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return updateDeviceInformation(deviceInformation)
            }
        }.execute()
    }

    /**
     * Posts deviceInformation as JSON to "devices/" plus the device id; the literal 1 and false
     * are passed through as they stand.
     */
    private fun updateDeviceInformation(deviceInformation: DeviceInformation): Void? = AbstractService.restApiPostJson(
            "devices/" + MobilebankApplication.getDeviceId_2(),
            1,
            deviceInformation,
            Void::class.java,
            false
    )

    @JvmStatic
    fun registerMessageServiceToken(
            listener: IResponseListener<Void>?,
            messageService: MessageService
    ): AbstractAsync.AsyncTaskWrapper<Void,Void> {
        return object : AbstractAsync<Void, Void>(listener) {
            /*
           * (non-Javadoc)
           *
           * @see
           * dk.daldelia.android.task.AbstractAsync#doInBackgroundImp(java.lang.Object[])
           */
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return registerMessageServiceToken(messageService)
            }
        }.execute()
    }

    private fun registerMessageServiceToken(messageService: MessageService): Void? {
        // The token is read once, so the value that is sent is also the one recorded as
        // synchronized.
        val token = messageServiceToken
        // The body has three entries: the service enum name, the token and the device model as its
        // label.
        val map = HashMap<String, String>().apply {
            this[MESSAGE_SERVICE_KEY] = messageService.name
            this[MESSAGE_SERVICE_TOKEN_KEY] = token
            this[MESSAGE_LABEL_KEY] = Build.MODEL
        }
        try {
            // registrationSuccess runs only if the post returns without throwing, and also passes
            // the post's result through unchanged.
            return AbstractService.restApiPostJson(
                    REGISTER_MESSAGE_SERVICE_TOKEN_REST_API + MobilebankApplication.getDeviceId_2(),
                    2,
                    map,
                    Void::class.java,
                    false
            ).also {
                registrationSuccess(token)
            }
        } catch (e: Exception) {
            registrationError()
            throw e
        }
    }

    /**
     * Recording the sent token makes syncRequired return false until messageServiceToken changes.
     */
    private fun registrationSuccess(token: String) {
        synchronizedMessageServiceToken = token
        GenericListener.notify(
                { onMessageServiceTokenRegistration -> onMessageServiceTokenRegistration?.onRegistrationSuccess() },
                OnMessageServiceTokenRegistration::class.java
        )
    }

    private fun registrationError() {
        synchronizedMessageServiceToken = SYNCHRONIZATION_REQUIRED
        GenericListener.notify(
                { onMessageServiceTokenRegistration -> onMessageServiceTokenRegistration.onRegistrationError() },
                OnMessageServiceTokenRegistration::class.java
        )
    }

    @JvmStatic
    fun refreshMessageServiceToken(listener: OnSuccessListener<InstanceIdResult>?): Task<InstanceIdResult> {
        val instanceId = FirebaseInstanceId.getInstance().instanceId
        // Throws if no listener is given; the listener is only called when the instance id lookup
        // succeeds. The lookup is returned, so the caller can also follow its failure.
        return instanceId.addOnSuccessListener(listener!!)
    }

    /**
     * Setter ignores empty tokens and tokens equal to the synchronized one. Example: after "A" is
     * synchronized, setting "A" writes nothing, while setting "B" stores "B" and syncRequired
     * becomes true.
     */
    @JvmStatic
    var messageServiceToken: String
        get() = PreferenceUtils.getString(
                PreferenceUtils.PreferenceKeys.messageServiceToken, DEFAULT_EMPTY_TOKEN
        )
        set(token) {
            if (!TextUtils.isEmpty(token) && token != synchronizedMessageServiceToken)
                PreferenceUtils.editPreferences { editor ->
                    editor.putString(PreferenceUtils.PreferenceKeys.messageServiceToken.name, token)
                            .apply()
                }
        }

    /**
     * The setter is private, so only registrationSuccess and registrationError write this value.
     */
    @JvmStatic
    var synchronizedMessageServiceToken: String
        get() = PreferenceUtils.getString(
                PreferenceUtils.PreferenceKeys.synchronizedMessageServiceToken,
                SYNCHRONIZATION_REQUIRED
        )
        private set(token) {
            PreferenceUtils.editPreferences { editor ->
                editor.putString(
                        PreferenceUtils.PreferenceKeys.synchronizedMessageServiceToken.name,
                        token
                )
                        .apply()
            }

        }

    @JvmStatic
    fun syncRequired(): Boolean {
        // Example: on a fresh install the stored token is "" and the synchronized value is the
        // marker, so this returns true.
        return messageServiceToken != synchronizedMessageServiceToken
    }

}
