package dk.daldelia.android.wallet.model

/**
 * Enum for CardBrand.
 *
 * @property VISA           card brand is Visa
 * @property MASTER_CARD    card brand is Mastercard
 * @property MAESTRO        card brand is Maestro
 * @property HAEVEKORT      card brand is Haevekort
 * @property FORBRUGSFORENINGSKORT    card brand is Forbrugsforeningskort
 * @property DANKORT        card brand is Dankort
 * @property BANK_AXEPT     card brand is Bank_Axept, Baxåt
 *
 */
enum class CardBrand {
    VISA,
    MASTER_CARD,
    MAESTRO,
    HAEVEKORT,
    FORBRUGSFORENINGSKORT,
    DANKORT,
    /**
     * Declaration order sets each constant's ordinal, so reordering changes any ordinal-based
     * comparison or storage.
     */
    BANK_AXEPT
}
