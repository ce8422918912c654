/*
 * Holds the footer row of a RecyclerView list, finding its label and load-more progress view once
 * so they can be shown or updated when the row is bound.
 */
package dk.daldelia.android.sharedpayment.form;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;

public class ViewHolderFooter extends RecyclerView.ViewHolder {

    public TextView footerLabel;
    public View loadMoreProgress;

    public ViewHolderFooter(View v) {
        super(v);

        loadMoreProgress = v.findViewById(dk.daldelia.android.R.id.loadMoreProgress);
        footerLabel = (TextView) v.findViewById(dk.daldelia.android.R.id.load_more_footer_text);
    }

}
