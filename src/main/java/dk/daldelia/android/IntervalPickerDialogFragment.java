/*
 * Builds a single-choice AlertDialog from labels and a preselected index that newInstance stores
 * in the fragment arguments, so both survive recreation of the fragment. onAttach binds the host
 * as listener. Tapping an item dismisses the dialog and reports the item's index. The cancel
 * button, the back key and touching outside each report a cancellation.
 */
package dk.daldelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the user pick one of the given intervals; the choice goes to the hosting activity.
 */
public class IntervalPickerDialogFragment extends DialogFragment {

    /**
     * Prefixed with the class name to keep them apart from any other keys in the arguments bundle.
     */
    private static final String DATA_LABELS = IntervalPickerDialogFragment.class.getName() + ".DATA_LABELS";
    private static final String DATA_SELECTED_INDEX = IntervalPickerDialogFragment.class.getName() + ".DATA_SELECTED_INDEX";

    public interface IntervalPickerDialogListener {
        void intervalSelected(int selectedIndex);

        void intervalPickerCancelled();
    }

    private IntervalPickerDialogListener listener;

    /**
     * A selectedIndex of -1 leaves no item checked in an AlertDialog single-choice list.
     */
    public static IntervalPickerDialogFragment newInstance(String[] labels, int selectedIndex) {
        IntervalPickerDialogFragment fragment = new IntervalPickerDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(DATA_LABELS, labels);
        args.putInt(DATA_SELECTED_INDEX, selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // IntervalPickerDialogListener.
        listener = (IntervalPickerDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setSingleChoiceItems(getArguments().getStringArray(DATA_LABELS), getArguments().getInt(DATA_SELECTED_INDEX),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into labels; for labels {week, month, year},
                                // tapping month gives 1. Dismissing first means the dialog is gone
                                // by the time the host reacts.
                                dismiss();
                                listener.intervalSelected(which);
                            }
                        })
                .setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button dismisses the dialog without triggering onCancel, so
                        // the listener is told here.
                        listener.intervalPickerCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The back key or a touch outside cancels the dialog, and that reaches the listener only
        // through this method.
        listener.intervalPickerCancelled();
    }
}
