/*
 * List of thread categories as returned by the server; extending ArrayList lets a JSON array map
 * straight onto it.
 */
package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class MessageThreadCategoryList extends ArrayList<MessageThreadCategory> implements  RestApiModel{
    private static final long serialVersionUID = -1L;


    public MessageThreadCategoryList() {
        super();
    }

    public MessageThreadCategory[] getCategories() {
        // Copies into an array sized to the list, so an empty list gives an empty array.
        return this.toArray(new MessageThreadCategory[this.size()]);
    }

}
