/*
 * Holds the four eInvoice status codes as string constants, with no other members.
 */
package dk.daldelia.android.payment.einvoice;

public final class EInvoiceStatus {

	public static final String NEW = "NEW";
	public static final String OUTBOX = "OUTBOX";
	public static final String PAID = "PAID";
	public static final String DELETED = "DELETED";
}
