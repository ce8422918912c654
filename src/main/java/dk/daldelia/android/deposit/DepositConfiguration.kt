/*
 * Supplies the page and detail states that the deposit screens use.
 */
package dk.daldelia.android.deposit

interface DepositConfiguration {
    fun getDepositContentActivityState(): DepositContentActivity.State
    val depositContentDetailState: DepositContentDetailActivity.State
}
