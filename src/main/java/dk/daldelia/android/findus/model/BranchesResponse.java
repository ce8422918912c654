package dk.daldelia.android.findus.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The response body is a bare JSON array of branches, so the list type itself is the model.
 */
public class BranchesResponse extends ArrayList<Branch> implements RestApiModel {

    private static final long serialVersionUID = 1L;


    /**
     * Gets the branches array.
     *
     * @return the branches array.
     */
    public Branch[] getBranches() {
        return toArray(new Branch[size()]);
    }
}
