package dk.daldelia.android.payment.einvoice.model;

import java.io.Serializable;

/**
 * One row of the e-invoice list: a header with its item count, an empty-list text, or an
 * e-invoice.
 */
public class EInvoiceItemViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int viewType;
	private final String text;
	private final int count;
	/**
	 * The two shorter constructors leave count at 0 and eInvoice null.
	 */
	private final EInvoiceSE eInvoice;

	public EInvoiceItemViewModel(int viewType, String text) {
		this(viewType, text, 0);
	}

	public EInvoiceItemViewModel(int viewType, String text, int count) {
		this(viewType, text, count, null);
	}

	public EInvoiceItemViewModel(int viewType, String text, int count, EInvoiceSE eInvoice) {
		this.viewType = viewType;
		this.text = text;
		this.count = count;
		this.eInvoice = eInvoice;
	}

	public int getViewType() {
		return viewType;
	}

	public String getText() {
		return text;
	}

	public EInvoiceSE getEInvoice() {
		return eInvoice;
	}
}
