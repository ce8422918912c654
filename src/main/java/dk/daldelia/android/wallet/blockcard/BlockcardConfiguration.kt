package dk.daldelia.android.wallet.blockcard

/**
 * Interface describing configurations needed to tailor for specific apps.
 */
interface BlockcardConfiguration {

    /**
     * Tailoring of the BlockCard state
     */
    val blockCardState: BlockCardState?
}
