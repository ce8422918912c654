/*
 * Shows the host activity's agreements as a single-choice list and fetches the configuration of a
 * tapped agreement from the server. The host is cast to Callback on attach. It supplies the
 * agreement array, the preferred agreement and the empty text, and it receives the outcome:
 * preferredAgreementSelected for the current agreement, agreementSelected after a successful
 * fetch, or onMustEnableApp when the server demands a device token. A radio button marks the
 * tapped row, or the preferred agreement before any tap, and the tapped index survives recreation
 * through saved state. The running flag keeps the progress dialog on screen across pause and
 * resume while a request is in flight.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.UserService;

public class AgreementsFragment extends AbstractTaskFragment {
    /**
     * Sentinel meaning no row has been tapped, so rows fall back to matching the preferred
     * agreement.
     */
    private static final int NO_SELECT = -1;

    static final String DATA_SELECTED_INDEX = AgreementsFragment.class.getName() + "DATA_SELECTED_INDEX";

    private Callback listener;
    private boolean running;
    private AgreementAdapter adapter;
    private int selectedIndex = NO_SELECT;

    public static AgreementsFragment newInstance() {
        AgreementsFragment fragment = new AgreementsFragment();

        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback, or this cast throws ClassCastException on
        // attach.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_listview_empty_item, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the empty text at start; handleEmptyText runs only from setAdapter.
        getEmptyView().setText("");

        if (savedInstanceState != null) {
            // Restores the tapped row so its radio button stays checked after rotation.
            selectedIndex = savedInstanceState.getInt(DATA_SELECTED_INDEX);
        }

        getView().findViewById(R.id.navigationButtons).setVisibility(View.GONE);
        setupListView();
    }

    protected void setupListView() {
        ListView listView = (ListView) getView().findViewById(android.R.id.list);
        // The adapter reads the host's array on every call, so the rows follow whatever
        // getAgreements returns at that moment.
        listView.setAdapter(adapter = new AgreementAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is recorded before any request, so the tapped row shows as checked
                // while loading.
                selectedIndex = position;
                final UserAndAgreement userAndAgreement = adapter.getItem(position);
                final UserAndAgreement preferredAgreement = listener.getPreferredAgreement();

                // Tapping the preferred agreement skips the server request entirely.
                if (userAndAgreement.equals(preferredAgreement)) {
                    listener.preferredAgreementSelected(userAndAgreement);
                    adapter.notifyDataSetChanged();
                } else {
                    getAgreement(userAndAgreement);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the request outlives a pause, running is still true, so the dialog is shown again on
        // resume until done resets the flag.
        if (running) {
            showProgressDialog(R.string.agreements_loading_label);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(DATA_SELECTED_INDEX, selectedIndex);
    }

    /**
     * Called from a row tap and from the host after app enablement succeeds. With no preferred
     * agreement yet, the selecting label is shown; otherwise the loading label.
     */
    protected void getAgreement(final UserAndAgreement agreement) {
        if (listener.getPreferredAgreement() == null) {
            showProgressDialog(R.string.agreements_selecting_label);
        } else {
            showProgressDialog(R.string.agreements_loading_label);
        }
        running = true;
        // Redraws the rows so the radio buttons reflect the new selectedIndex.
        adapter.notifyDataSetChanged();

        UserService.getAgreement(new AbstractResponseListener<AgreementConfiguration>(this) {
            @Override
            public void success(final AgreementConfiguration result) {
                listener.agreementSelected(agreement);
            }

            @Override
            public void apiException(final RestApiException cause) {
                final LoginApiExceptionWrapper loginApiExceptionWrapper = new LoginApiExceptionWrapper(cause);
                switch (loginApiExceptionWrapper.getApiExceptionType()) {
                    // Both token cases pass the agreement to the host to enable the app instead of
                    // showing an error; any other API error goes to the base handler.
                    case DEVICE_TOKEN_NEEDED:
                    case DEVICE_TOKEN_RENEWAL_NEEDED:
                        if (listener != null) {
                            listener.onMustEnableApp(agreement);
                        }
                        break;
                    default:
                        super.apiException(cause);
                }
            }

            @Override
            public void done() {
                // Clears the flag so onResume stops showing the dialog again.
                running = false;
                cancelProgressDialog();
            }
        }, agreement);
    }

    private TextView getEmptyView() {
        TextView view = (TextView) getView().findViewById(android.R.id.empty);
        return view;
    }

    /**
     * The empty text shows only when the list is empty and the host gives a non-zero resource id;
     * AgreementsActivity returns 0, so there the view stays hidden.
     */
    private void handleEmptyText() {
        TextView emptyView = getEmptyView();
        if (adapter.isEmpty() && listener.getEmptyItemTextResourceId() != 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(listener.getEmptyItemTextResourceId());
        } else {
            emptyView.setVisibility(View.GONE);
            emptyView.setText("");
        }
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    protected void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    protected AgreementAdapter getAdapter() {
        return adapter;
    }

    protected void setAdapter(AgreementAdapter adapter) {
        this.adapter = adapter;
        handleEmptyText();
    }

    protected Callback getListener() {
        return listener;
    }

    public interface Callback {
        UserAndAgreement[] getAgreements();

        UserAndAgreement getPreferredAgreement();

        int getEmptyItemTextResourceId();

        void agreementSelected(UserAndAgreement agreement);

        void preferredAgreementSelected(UserAndAgreement agreement);

        void onMustEnableApp(UserAndAgreement agreement);
    }

    public class AgreementAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows when no host is attached or it returns null, so the list stays empty
            // instead of failing.
            return listener != null && listener.getAgreements() != null ? listener
                    .getAgreements().length : 0;
        }

        @Override
        public UserAndAgreement getItem(final int position) {
            return listener.getAgreements()[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses a recycled row when one is given; ViewHolder lookups by id fill its labels.
            final View view = convertView != null ? convertView : getActivity().getLayoutInflater().inflate(R.layout.agreement_item, parent, false);

            UserAndAgreement item = getItem(position);

            ViewHolder.getTextView(view, R.id.primary).setText(item.getPrimaryLabel());
            ViewHolder.getTextView(view, R.id.secondary).setText(item.getSecondaryLabel());

            RadioButton rb = ViewHolder.get(view, R.id.selected);
            boolean isSelected;

            // Example: with selectedIndex -1 and the preferred agreement at position 2, only row 2
            // is checked; after a tap on row 0, selectedIndex 0 checks row 0 alone.
            if (selectedIndex == NO_SELECT) {
                isSelected = item.equals(listener.getPreferredAgreement());
            } else {
                isSelected = selectedIndex == position;
            }

            rb.setChecked(isSelected);

            return view;
        }
    }
}
