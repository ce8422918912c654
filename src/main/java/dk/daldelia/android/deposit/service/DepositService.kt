/*
 * Runs deposit-related REST requests off the calling thread and passes each task the caller's
 * IResponseListener. Each public method builds an anonymous AbstractAsync whose doInBackgroundImp
 * calls a private blocking overload that sends the request through AbstractService. The deposit
 * list runs on the serial executor named by DEPOSIT_EXECUTOR and returns nothing; the content and
 * group lookups call execute() with no executor and return the task wrapper.
 */
package dk.daldelia.android.deposit.service

import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.deposit.model.DepositGroupsContainer
import dk.daldelia.android.deposit.model.DepositsResponse
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.task.SerialExecutor
import org.springframework.http.MediaType

object DepositService
{
    // Key passed to SerialExecutor.getInstance, so every deposit-list task uses the executor
    // registered under this name.
    private const val DEPOSIT_EXECUTOR = "DEPOSIT_EXECUTOR"

    @JvmStatic
    fun getDeposits(listener: IResponseListener<DepositsResponse>)
    {
        object: AbstractAsync<Void, DepositsResponse>(listener)
        {
            override fun doInBackgroundImp(vararg params: Void?): DepositsResponse?
            {
                // Resolves to the private no-argument overload, not this method, because it passes
                // no listener.
                return getDeposits()
            }
        }.execute(SerialExecutor.getInstance(DEPOSIT_EXECUTOR))
    }

    private fun getDeposits(): DepositsResponse
    {
        return AbstractService.restApiGet("deposit/list", 1, null, DepositsResponse::class.java, MediaType.APPLICATION_FORM_URLENCODED)
    }

    @JvmStatic
    fun getDepositContentAndDetails(listener: IResponseListener<DepositContentContainer>, depositEntityKey: EntityKey): AbstractAsync.AsyncTaskWrapper<String, DepositContentContainer>
    {
        return object: AbstractAsync<String, DepositContentContainer>(listener)
        {
            override fun doInBackgroundImp(vararg params: String?): DepositContentContainer?
            {
                // The key is captured from the enclosing call, so the vararg params given to
                // execute() go unused.
                return getDepositContentDetails(depositEntityKey)
            }
        }.execute()
    }

    private fun getDepositContentDetails(depositEntityKey: EntityKey): DepositContentContainer
    {
        // Sends the entity key as a JSON body and blocks; it is called only from the background
        // task above.
        return AbstractService.restApiPostJson("deposit/depositcontent", 2, depositEntityKey, DepositContentContainer::class.java, false)
    }

    @JvmStatic
    fun getDepositGroups(listener: IResponseListener<DepositGroupsContainer>, depositEntityKey: EntityKey): AbstractAsync.AsyncTaskWrapper<Void, DepositGroupsContainer>
    {
        return object: AbstractAsync<Void, DepositGroupsContainer>(listener)
        {
            override fun doInBackgroundImp(vararg params: Void?): DepositGroupsContainer?
            {
                // Same capture as the content lookup: the key comes from the enclosing call, not
                // from params.
                return getDepositGroups(depositEntityKey)
            }
        }.execute()
    }

    private fun getDepositGroups(depositEntityKey: EntityKey): DepositGroupsContainer
    {
        return AbstractService.restApiPostJson("deposit/group", 1, depositEntityKey, DepositGroupsContainer::class.java, false)
    }
}
