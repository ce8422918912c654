/*
 * A REST model that is a plain ArrayList of loans; getTotalkreditLoans copies the list into a new
 * array of exactly its size.
 */
package dk.daldelia.android.totalkredit.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class TotalkreditMortgageLoanList extends ArrayList<TotalkreditMortgageLoan> implements RestApiModel {
    private static final long serialVersionUID = 1L;

    public TotalkreditMortgageLoanList(){
    }

    public TotalkreditMortgageLoan[] getTotalkreditLoans(){ return this.toArray(new TotalkreditMortgageLoan[this.size()]); }
}
