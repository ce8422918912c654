package dk.daldelia.android.model.miscellanious;

import dk.daldelia.android.model.RestApiModel;

/**
 * The bank's identifiers in the site information.
 */
public class BankConfiguration implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Held as shorts, so ldbId and jurhreg fit only -32768 to 32767; a field the server omits
     * stays 0, not null.
     */
    private short ldbId;
    private short jurhreg;
    private int bankId;
    private String telephone;

    public short getLdbId() {
        return ldbId;
    }

    public void setLdbId(short ldbId) {
        this.ldbId = ldbId;
    }

    public short getJurhreg() {
        return jurhreg;
    }

    public void setJurhreg(short jurhreg) {
        this.jurhreg = jurhreg;
    }

    public int getBankId() {
        return bankId;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
