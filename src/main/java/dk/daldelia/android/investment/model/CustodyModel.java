/*
 * Data holder for a custody with an id, a display id, a name, a yield account of type AccountBase
 * and a CustodyProperties object. Each is set and read through plain getters and setters, with no
 * checks or defaults.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.RestApiModel;

/**
 * A custody (deposit) as listed by the bank: its ids, name, yield account and trading properties.
 */
public class CustodyModel implements RestApiModel {
	private String id;
	private String name;
	private String displayId;
	private AccountBase yieldAccount;
	private CustodyProperties properties;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayId() {
		return displayId;
	}

	public void setDisplayId(String displayId) {
		this.displayId = displayId;
	}

	public AccountBase getYieldAccount() {
		return yieldAccount;
	}

	public void setYieldAccount(AccountBase yieldAccount) {
		this.yieldAccount = yieldAccount;
	}

	/**
	 * Returns the stored object itself, not a copy, so a change made through it is seen by every
	 * holder of this model.
	 */
	public CustodyProperties getProperties() {
		return properties;
	}

	public void setProperties(CustodyProperties properties) {
		this.properties = properties;
	}
}
