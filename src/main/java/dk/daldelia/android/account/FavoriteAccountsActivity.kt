/*
 * Shows the favorite-accounts screen as its own activity that returns a result to whoever started
 * it. Callers build the launch intent with getLauncherIntent, which stores the account array as a
 * serializable extra. onCreate reads the array back through the accounts getter and adds a
 * FavoriteAccountsFragment only if one with the tag is not already present. The fragment reports
 * back through Callback: onChanged finishes with RESULT_OK and onCancel with RESULT_CANCELED, each
 * with an empty intent.
 */
package dk.daldelia.android.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.model.login.ServiceConfiguration
import java.io.Serializable

class FavoriteAccountsActivity : AbstractTaskActivity(), FavoriteAccountsFragment.Callback {

    private lateinit var mToolbar: Toolbar

    override fun getTitleId(): Int {
        return R.string.accounts_favorite_title
    }

    protected fun getContentFrame(): Int {
        return R.id.favoriteAccountsContentFrame
    }

    override fun getPagerType(): PagerType {
        return PagerType.None
    }

    override fun getMainLayoutResourceId() = R.layout.favoriteaccounts_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mToolbar = findViewById(R.id.favoriteAccountsToolbar)
        // titleId resolves to getTitleId(), so the toolbar shows accounts_favorite_title.
        mToolbar.setTitle(titleId)

        // showActionbarUp always returns true here, so the close icon is always set; tapping it
        // finishes without calling setResult.
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
            mToolbar.setNavigationContentDescription(R.string.app_close_action)
            mToolbar.setNavigationOnClickListener {
                finish()
            }
        }

        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager brings back the tagged fragment itself, so adding
        // another would stack a duplicate.
        if (fragmentManager.findFragmentByTag(TAG_FAVORITE_ACCOUNTS_FRAGMENT) == null) {
            val fragment = FavoriteAccountsFragment.newInstance(accounts)
            supportFragmentManager.beginTransaction()
                    .add(getContentFrame(), fragment, TAG_FAVORITE_ACCOUNTS_FRAGMENT)
                    .commit()
        }
    }

    override fun isSecure(): Boolean {
        return false
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun onChanged() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Read from the launch intent on each access; the !! throws if the activity was started
     * without extras.
     */
    private val accounts: Array<AccountImpl?>?
        get() = intent.extras!!.getSerializable(DATA_ACCOUNTS) as Array<AccountImpl?>?

    companion object {
        const val REQUEST_CODE_FAVORITE_ACCOUNTS = 765
        private val TAG_FAVORITE_ACCOUNTS_FRAGMENT = FavoriteAccountsActivity::class.java.name + ".TAG_FAVORITE_ACCOUNTS_FRAGMENT"
        // The same key is used by putExtra and the accounts getter.
        private val DATA_ACCOUNTS: String = FavoriteAccountsActivity::class.java.name + "DATA_ACCOUNTS"

        @JvmStatic
        fun getLauncherIntent(context: Context?, accounts: Array<AccountImpl?>?): Intent {
            val intent = Intent(context, FavoriteAccountsActivity::class.java)
            // The cast makes putExtra take the Serializable overload, which the accounts getter
            // casts back to an array.
            intent.putExtra(DATA_ACCOUNTS, accounts as Serializable?)
            return intent
        }
    }
}
