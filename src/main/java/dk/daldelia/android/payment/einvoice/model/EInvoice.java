package dk.daldelia.android.payment.einvoice.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

/**
 * Identifies one e-invoice; sent back to the server to fetch its details and specification.
 */
public class EInvoice implements RestApiModel {

	private static final long serialVersionUID = 1L;

	/**
	 * An opaque key sent back unchanged; its entries are whatever the server put there.
	 */
	private Map<String, Object> entityKey;

	public Map<String, Object> getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(Map<String, Object> entityKey) {
		this.entityKey = entityKey;
	}
}
