/*
 * Shows the agreements to choose from during signup. setupListView puts a new AgreementAdapter
 * into the standard list view. A tap records that row as selected, passes its agreement to the
 * listener and redraws the rows so the selection marking updates.
 */
package dk.daldelia.android.login.signup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.daldelia.android.login.login.AgreementsFragment;
import dk.daldelia.android.login.login.model.UserAndAgreement;

public class AgreementsSignupFragment extends AgreementsFragment {

    public static AgreementsSignupFragment newInstance() {
        AgreementsSignupFragment fragment = new AgreementsSignupFragment();
        return fragment;
    }

    @Override
    protected void setupListView() {

        ListView agreementListView = (ListView) getView().findViewById(android.R.id.list);

        // Adapter
        setAdapter(new AgreementAdapter());
        agreementListView.setAdapter(getAdapter());

        // Listener.
        agreementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before notifyDataSetChanged so the redraw shows the new selection.
                setSelectedIndex(position);
                UserAndAgreement agreement = getAdapter().getItem(position);
                getListener().agreementSelected(agreement);
                getAdapter().notifyDataSetChanged();
            }
        });
    }
}
