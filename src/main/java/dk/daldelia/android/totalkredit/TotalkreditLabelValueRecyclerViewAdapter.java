package dk.daldelia.android.totalkredit;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter;

import java.util.List;

/**
 * The details of a mortgage loan as label/value rows.
 */
public class TotalkreditLabelValueRecyclerViewAdapter extends LabelValueRecyclerViewAdapter {
    /**
     * Adds nothing to the base adapter; the rows are those of the list passed in.
     */
    public TotalkreditLabelValueRecyclerViewAdapter(List<LabelValuePair> list) {
        super(list);
    }
}
