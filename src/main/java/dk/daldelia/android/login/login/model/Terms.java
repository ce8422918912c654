/*
 * A bean with one string field, readable and writable through its getter and setter; it is null
 * until set.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Terms the user accepts at sign-up.
 */
public class Terms implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String terms;

    public String getTerms() {
        return terms;
    }

    public void setTerms(final String terms) {
        this.terms = terms;
    }

}
