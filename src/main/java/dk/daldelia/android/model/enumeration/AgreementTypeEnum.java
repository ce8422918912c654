/*
 * Two agreement kinds: multiple agreements or a single one.
 */
package dk.daldelia.android.model.enumeration;

public enum AgreementTypeEnum {
    MULTI_AGREEMENTS,

    SINGLE_AGREEMENT
}
