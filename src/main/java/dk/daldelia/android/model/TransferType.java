/*
 * Five transfer types; name() returns each spelling exactly, mixed case included.
 */
package dk.daldelia.android.model;

public enum TransferType {
    sign,

    direct_transfer,

    outtray,

    KTO,

    BANK

}
