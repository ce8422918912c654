/*
 * Abstract base for deposit content detail fragments, each supplying a title.
 */
package dk.daldelia.android.deposit

import dk.daldelia.android.AbstractTaskFragment

abstract class AbstractDepositContentDetailFragment : AbstractTaskFragment() {
    abstract fun getTitle(): String
}
