/*
 * Maps each card type to a card image, a virtual-card image and a color resource. The four
 * constructors fill in whatever a constant leaves out, so every constant has all three ids.
 */
package dk.daldelia.android.wallet.model;

import dk.daldelia.android.wallet.R;

/**
 * Card types with the drawable and color resources used to present them.
 */
public enum CardType {
    VISA_DANKORT(R.drawable.blockcard_dankort, R.color.dankort),
    DANKORT(R.drawable.blockcard_dankort, R.color.dankort),
    MASTERCARD(R.drawable.blockcard_mastercard_neg, R.drawable.blockcard_mastercard, R.color.masterCard),
    VISA_ELECTRON(R.drawable.blockcard_visa_neg, R.drawable.blockcard_visa, R.color.visa),
    DEBETCARD(R.drawable.blockcard_mastercard_neg, R.drawable.blockcard_mastercard, R.color.masterCard),
    HAEVEKORT_U_FOTO,
    HAEVEKORT_M_FOTO,
    FIRMA_DANKORT,
    EUROCHEQUEKORT,
    FBF_KORT,
    MINIBANKMED,
    MINIBANKUDEN,
    VISAELECMED,
    VISAELECUDEN,
    VISACLASSIC(R.drawable.blockcard_visa_neg, R.drawable.blockcard_visa, R.color.visa),
    VISAELVOKSEN,
    VISA_DEBET_NO(R.drawable.blockcard_visa_neg, R.drawable.blockcard_visa, R.color.visa),
    VISA_ELECTRON_NO(R.drawable.blockcard_visa_neg, R.drawable.blockcard_visa, R.color.visa),

    TOKENIZED_CARD(R.drawable.blockcard_virtuel_card),
    UNHANDLED;

    final int cardResId;
    final int virtualCardResId;
    final int colorId;

    /**
     * Constants with no arguments get the unknown-card image for both images and the dankort
     * color.
     */
    CardType() {
        this(R.drawable.blockcard_unknown, R.color.dankort);
    }

    /**
     * Used by TOKENIZED_CARD: the one image serves as both card and virtual image, and the color
     * falls back to dankort.
     */
    CardType(int cardResId) {
        this.cardResId = cardResId;
        this.virtualCardResId = cardResId;
        this.colorId = R.color.dankort;
    }

    /**
     * Used where one image fits both looks, as for DANKORT and VISA_DANKORT.
     */
    CardType(int cardResId, int colorId) {
        this.cardResId = cardResId;
        this.virtualCardResId = cardResId;
        this.colorId = colorId;
    }

    /**
     * The first argument is the virtual image, so MASTERCARD gets blockcard_mastercard_neg as its
     * virtual image and blockcard_mastercard as its card image.
     */
    CardType(int virtualCardResId, int cardResId, int colorId) {
        this.virtualCardResId = virtualCardResId;
        this.cardResId = cardResId;
        this.colorId = colorId;
    }

    public int getVirtualCardResId() {
        return virtualCardResId;
    }

    public int getCardResId() {
        return cardResId;
    }

    public int getColorId() {
        return colorId;
    }
}
