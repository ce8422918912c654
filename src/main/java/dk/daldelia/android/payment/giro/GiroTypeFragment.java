/*
 * Shows the giro creditor types as a single-choice list with radio buttons. The selected type is
 * stored in the fragment's arguments bundle, which is the only place the selection is read from. A
 * click writes the new type into the arguments, reports it to the host activity, and redraws the
 * list so the radio buttons follow. The host must implement Callback and OnNavigationListener.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class GiroTypeFragment extends AbstractTaskFragment {

    private static final String DATA_SELECTED_GIRO_TYPE = GiroTypeFragment.class.getName() + ".giroType";

    private Callback mListner = null;
    private OnNavigationListener navigationListener;
    private GiroTypeAdapter mAdapter = null;

    static GiroTypeFragment newInstance(final CreditorType giroType) {
        final Bundle args = new Bundle();
        // A null type falls back to FI71, so the arguments always hold a selection.
        args.putSerializable(DATA_SELECTED_GIRO_TYPE, giroType == null ? CreditorType.FI71 : giroType);
        final GiroTypeFragment fragment = new GiroTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mListner = (Callback) activity;
        navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.giro_edit_type, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is ignored, because the selection is always read from the arguments, not from
        // the saved state.
        isCorrectSavedInstanceState(savedInstanceState);
        final ListView view = (ListView) getView().findViewById(android.R.id.list);
        view.setAdapter(mAdapter = new GiroTypeAdapter());
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                CreditorType item = mAdapter.getItem(index);
                // Writing into the arguments bundle keeps the selection when the fragment is
                // recreated. The adapter reads the same key.
                getArguments().putSerializable(DATA_SELECTED_GIRO_TYPE, item);
                mListner.onCreditorTypeChanged(item);
                // Forces getView to run again, so the newly chosen row is checked and the old one
                // cleared.
                mAdapter.notifyDataSetChanged();
            }
        });
        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
    }

    interface Callback {
        void onCreditorTypeChanged(CreditorType giroTypeSe);
    }

    /**
     * Lists the types returned by CreditorType.getGiroTypes, using each item's array index as its
     * id.
     */
    class GiroTypeAdapter extends BaseAdapter {
        private final CreditorType[] giroTypes = CreditorType.getGiroTypes();

        public int getCount() {
            return giroTypes.length;
        }

        public CreditorType getItem(int index) {
            return giroTypes[index];
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(final int index, final View view, final ViewGroup viewGroup) {
            // Reuses a recycled row when one is given, and only inflates a new one otherwise.
            final View view2 = view == null ? getActivity().getLayoutInflater().inflate(R.layout.giro_edit_type_select_item, viewGroup, false) : view;

            // Each row label is the type's string form with a leading "+".
            ViewHolder.getTextView(view2, android.R.id.text1).setText("+" + getItem(index).toString());
            final RadioButton radio = (RadioButton) ViewHolder.get(view2, R.id.selected);

            // Compares by reference against the selection in the arguments, so exactly the stored
            // type's row is checked.
            radio.setChecked(getItem(index) == (CreditorType) GiroTypeFragment.this.getArguments().getSerializable(DATA_SELECTED_GIRO_TYPE));
            return view2;
        }

    }
}
