/*
 * Declares three constants, New, ReadOnly and Edit, with no other members.
 */
package dk.daldelia.android.payment.kid;

public enum PaymentMode
{
    New, ReadOnly, Edit
}
