package dk.daldelia.android.payment.einvoice.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A one-time certificate and ticket that are posted to the link to download an e-invoice's PDF
 * specification.
 */
public class EInvoiceSpecification implements RestApiModel {

	private static final long serialVersionUID = 1L;

	private String ticket;
	private String certificate;
	/**
	 * ticket and certificate are one-time, so fetch a new specification before each download from
	 * this link.
	 */
	private String link;

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
