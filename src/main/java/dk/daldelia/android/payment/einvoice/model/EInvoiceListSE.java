/*
 * Carries the server's e-invoice listing as two lists, new and paid; the setters store the given
 * lists as they are, and a getter returns null for a list that was never set.
 */
package dk.daldelia.android.payment.einvoice.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The user's e-invoices, split into new (unpaid) and paid ones.
 */
public class EInvoiceListSE implements RestApiModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Exposed as getNew and setNew, since new itself is a Java keyword.
	 */
	private List<EInvoiceSE> newEInvoices;
	private List<EInvoiceSE> paid;

	public List<EInvoiceSE> getNew() {
		return newEInvoices;
	}

	public void setNew(List<EInvoiceSE> newEInvoices) {
		this.newEInvoices = newEInvoices;
	}

	public List<EInvoiceSE> getPaid() {
		return paid;
	}

	public void setPaid(List<EInvoiceSE> paid) {
		this.paid = paid;
	}
}
