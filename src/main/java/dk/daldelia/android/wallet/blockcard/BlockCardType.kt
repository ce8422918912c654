package dk.daldelia.android.wallet.blockcard

import android.view.Menu

/**
 * Fills a menu with the block card phone numbers of each region.
 */
interface BlockCardType {
    /**
     * Each method adds the numbers of one region to the menu; callers may pass a null menu.
     */
    fun generatePhoneDKList(destination: Menu?)

    fun generatePhoneNOList(destination: Menu?)

    fun generatePhoneEikaList(destination: Menu?)

    fun generatePhoneSEList(destination: Menu?)
}
