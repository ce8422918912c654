/*
 * Loads the third-party menu once and caches it in this singleton. The cache is cleared when the
 * agreement changes, on logout, and when the app language changes, so the next request fetches the
 * menu again. Callers use getThirdPartyMenu, which does the cached-or-fetch lookup in an async
 * task and passes the array to the listener.
 */
package dk.daldelia.android.dashboard

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.entities.Menus
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.OnAgreementChangedListener
import dk.daldelia.android.integration.OnLogoutListener
import dk.daldelia.android.model.miscellanious.SharedSessionRequest
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import kotlin.jvm.JvmStatic

object ThirdPartyMenuService {

    /**
     * Cached menu. Null means it has not been loaded yet, while an empty array means the menu is
     * switched off in the app configuration.
     */
    private var menuItems: Array<Menus>? = null

    /**
     * Runs on first access to the object, so the reset listeners are in place before the first
     * menu is cached.
     */
    init {

        GenericListener.registerListener(OnAgreementChangedListener {
            //Reset the menues
            menuItems = null
        }, OnAgreementChangedListener::class.java)

        GenericListener.registerListener(OnLogoutListener { menuItems = null }, OnLogoutListener::class.java)
        MobilebankApplication.registerOnLanguageChangedListener { language -> //Reset the menu items
            menuItems = null
        }
    }

    @JvmStatic
    fun getThirdPartyMenu(listener: IResponseListener<Array<Menus>>): AbstractAsync.AsyncTaskWrapper<String, Array<Menus>> {
        return object : AbstractAsync<String, Array<Menus>>(listener) {
            override fun doInBackgroundImp(vararg params: String): Array<Menus> {
                return thirdPartyMenu!!
            }
        }.execute()
    }

    /**
     * This is read from doInBackgroundImp, so the REST post runs inside the async task rather than
     * on the caller's thread.
     */
    private val thirdPartyMenu: Array<Menus>?
        get() {
            if (menuItems != null) return menuItems
            if (MobilebankApplication.getAppConfiguration() == null) return null
            if (MobilebankApplication.getAppConfiguration().isEnableThirdPartyMenu()) menuItems = AbstractService.restApiPostJson("customcontent/menu",
                    1,
                    SharedSessionRequest(),
                    Array<Menus>::class.java,
                    false) else menuItems = arrayOf()
            return menuItems
        }
}
