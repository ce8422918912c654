/*
 * Shows the clearing choices from its arguments as a two-line list and reports the pick or a
 * cancel to its host. newInstance puts the array into the arguments bundle. onAttach casts the
 * host context to Callback, and onViewCreated reads the array back, binds it to the list and wires
 * the taps to that callback. A host that does not implement Callback makes attaching fail with a
 * ClassCastException.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;

/**
 * Lists the clearing choices with title and info text; a tap chooses one, the cancel button none.
 */
public class FuturePaymentClearingChoiceFragment extends AbstractTaskFragment {
    /**
     * The key is prefixed with the class name so that it does not clash with other keys in the
     * same bundle.
     */
    private static final String DATA_CLEARING_CHOICES = FuturePaymentClearingChoiceFragment.class.getName() + ".clearingChoices";

    interface Callback {
        void onClearingSelected(FuturePaymentClearingChoice clearingChoice);

        void onCancelled();
    }

    private Callback callback;

    public static FuturePaymentClearingChoiceFragment newInstance(final FuturePaymentClearingChoice[] clearingChoices) {
        final FuturePaymentClearingChoiceFragment fragment = new FuturePaymentClearingChoiceFragment();
        final Bundle args = new Bundle();
        args.putSerializable(DATA_CLEARING_CHOICES, clearingChoices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The callback is set again on each attach, so the listeners set in onViewCreated report
        // to the current host.
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.futurepayment_clearingchoice_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same array backs both the adapter and the click listener, so a tapped position maps
        // to the choice shown in that row.
        final FuturePaymentClearingChoice[] choices = MobilebankApplication.getArray(requireArguments().getSerializable(DATA_CLEARING_CHOICES), FuturePaymentClearingChoice.class);
        final ListView listView = view.findViewById(R.id.clearingChoiceList);
        // Each row uses the two-line platform layout. text1 carries the title and text2 the info
        // text, both set in getView rather than from the item's toString.
        listView.setAdapter(new ArrayAdapter<FuturePaymentClearingChoice>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, choices) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View row = super.getView(position, convertView, parent);
                final FuturePaymentClearingChoice choice = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(choice.getTitleId() == 0 ? "" : getString(choice.getTitleId()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(choice.getInfoId() == 0 ? "" : getString(choice.getInfoId()));
                return row;
            }
        });
        listView.setOnItemClickListener((parent, v, position, id) -> callback.onClearingSelected(choices[position]));
        view.findViewById(R.id.clearingChoiceCancel).setOnClickListener(v -> callback.onCancelled());
    }
}
