/*
 * Shows the details of one branch in a screen that takes both its data and a map image from the
 * launching intent. getLauncherIntent packs the image bytes and the serialized Branch under keys
 * private to this class. onCreate reads them back and hands them to a FindUsBranchDetailFragment.
 * That fragment is placed in the main content frame under a fixed tag. The remaining overrides
 * answer the base activity's questions with constant values.
 */
package dk.daldelia.android.findus

import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.model.login.ServiceConfiguration

class FindUsBranchDetailActivity : AbstractTaskActivity() {
    /**
     * Set in onCreate, either to the fragment the manager already holds or to a newly created one.
     */
    private var fragment: FindUsBranchDetailFragment? = null

    override fun getTitleId(): Int = R.string.findus_branchDetails_title

    protected override fun showActionbarUp(): Boolean {
        return true
    }

    protected override fun isSecure(): Boolean {
        return false
    }

    protected override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation, such as a rotation, the fragment manager still holds the fragment
        // under this tag, so it is reused instead of adding a second copy on top.
        fragment = supportFragmentManager.findFragmentByTag(TAG_FINDUS_DETAILFRAGMENT) as FindUsBranchDetailFragment?
        if (fragment == null) {
            // The !! requires the activity to be started with extras, as getLauncherIntent always
            // provides; either value inside may still be null.
            fragment = FindUsBranchDetailFragment.newInstance(
                    intent.extras!!.getByteArray(DATA_BRANCH_DETAIL_BITMAP),
                    intent.extras!!.getSerializable(DATA_BRANCH) as Branch?)
            supportFragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment!!, TAG_FINDUS_DETAILFRAGMENT).commit()
        }
    }

    companion object {
        /**
         * The keys are prefixed with the class name, so they cannot clash with extras that other
         * components put in the same intent.
         */
        private val DATA_BRANCH_DETAIL_BITMAP = FindUsBranchDetailActivity::class.java.name + "DATA_BRANCH_DETAIL_BITMAP"
        private val DATA_BRANCH = FindUsBranchDetailActivity::class.java.name + "DATA_BRANCH"

        private val TAG_FINDUS_DETAILFRAGMENT = FindUsBranchDetailActivity::class.java.name + "TAG_FINDUS_DETAILFRAGMENT"

        /**
         * Both values may be null; they are stored as they are and read back unchanged in
         * onCreate.
         */
        fun getLauncherIntent(context: Context?, bytes: ByteArray?, branch: Branch?): Intent {
            val intent = Intent(context, FindUsBranchDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putByteArray(DATA_BRANCH_DETAIL_BITMAP, bytes)
            bundle.putSerializable(DATA_BRANCH, branch)
            intent.putExtras(bundle)
            // NEW_TASK lets a caller start this activity from a context that is not an Activity,
            // such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
