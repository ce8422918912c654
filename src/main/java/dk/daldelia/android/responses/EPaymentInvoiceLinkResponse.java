package dk.daldelia.android.responses;

import dk.daldelia.android.model.RestApiModel;

/**
 * Where to show an e-payment invoice: a link with its ticket or a plain url, and a status text.
 */
public class EPaymentInvoiceLinkResponse implements RestApiModel {

	private static final long serialVersionUID = 1L;

	private String link;
	private String ticket;
	private String url;
	private String statusMsg;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
}
