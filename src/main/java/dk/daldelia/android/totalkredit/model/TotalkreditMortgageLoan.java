/*
 * Jackson-mapped model of a mortgage loan with title, amount, description and a list of
 * label/value details. Unknown JSON properties are ignored rather than failing the mapping, and a
 * property that is absent leaves its field null.
 */
package dk.daldelia.android.totalkredit.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * A mortgage loan at the mortgage institute: title, amount, description and its details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TotalkreditMortgageLoan implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String title;
    private Amount amount;
    private String description;
    /**
     * setDetails keeps the list reference it is given rather than copying it, so later changes to
     * that list show through getDetails.
     */
    private List<LabelValuePair> details;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<LabelValuePair> getDetails() {
        return details;
    }

    public void setDetails(List<LabelValuePair> details) {
        this.details = details;
    }
}
