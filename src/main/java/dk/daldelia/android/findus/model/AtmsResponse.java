package dk.daldelia.android.findus.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The response body is a bare JSON array, so the list type itself is the model rather than a
 * wrapper object.
 */
public class AtmsResponse extends ArrayList<Atm> implements RestApiModel {

    private static final long serialVersionUID = 1L;


    /**
     * Gets the atms array.
     *
     * @return the atms array.
     */
    public Atm[] getAtms() {
        return toArray(new Atm[size()]);
    }
}
