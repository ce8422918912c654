/*
 * Shows a single-column picker of frequencies whose labels and order come from the
 * FrequencyModelList entries passed through the arguments bundle. The picker starts at the entry
 * whose frequency id equals the given selection. With no selection it starts at the entry flagged
 * as default, and it falls back to the first entry when neither is found. OK hands the listener
 * the Frequency at the picked position, and Cancel calls its cancel method. As in
 * EndOfMonthPickerDialog, the listener is a field of a retained fragment rather than an argument.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.FrequencyModelList;

import java.util.ArrayList;

/**
 * The <class>FrequencyPickerDialog</class> is used for selection of frequency.
 */
@SuppressWarnings({"serial", "PMD.MethodNamingConventions", "PMD.FieldNamingConventions"})
public class FrequencyPickerDialog extends AbstractDialogFragment {
    // The key string ends in ".ARGUMENT_INDEX", yet the value stored under it is a Frequency
    // object, not a position.
    private static final String ARGUMENT_LIST = FrequencyPickerDialog.class.getPackage().getName() + ".ARGUMENT_LIST";
    private static final String ARGUMENT_SELECTED_FREQUENCY = FrequencyPickerDialog.class.getPackage().getName() + ".ARGUMENT_INDEX";

    public interface FrequencyPickerDialogListener {
        void frequencySelected(Frequency newFrequency);
        void frequencyPickerCancelled();
    }

    // A reference to listener.
    private FrequencyPickerDialogListener mListener;

    // frequencies must be non-empty, because the picker's maximum is size minus one.
    // selectedFrequency may be null, in which case the picker starts on the default entry. Both
    // values go in through putSerializable, so their types must be Serializable.
    public static FrequencyPickerDialog newInstance (ArrayList<FrequencyModelList> frequencies, Frequency selectedFrequency, FrequencyPickerDialogListener listener) {
        FrequencyPickerDialog dialog = new FrequencyPickerDialog();
        dialog.mListener = listener;
        dialog.setArguments(new Bundle());

        dialog.getArguments().putSerializable(ARGUMENT_LIST, frequencies);
        dialog.getArguments().putSerializable(ARGUMENT_SELECTED_FREQUENCY, selectedFrequency);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        // This list is final because the OK handler reads it to turn the picker position back into
        // an entry.
        final  ArrayList<FrequencyModelList> frequencies = (ArrayList<FrequencyModelList>) getArguments().getSerializable(ARGUMENT_LIST);
        Frequency selectedFrequency = (Frequency) getArguments().getSerializable(ARGUMENT_SELECTED_FREQUENCY);

        View dialogueView = getActivity().getLayoutInflater()
                .inflate(R.layout.frequency_picker_dialog, getTaskActivity().getMainContentFrame(), false);

        final NumberPicker frequencyPicker = (NumberPicker) dialogueView.findViewById(R.id.frequencyPicker);
        // getLabels keeps list order, so picker position i shows the label of entry i and returns
        // entry i.
        frequencyPicker.setMaxValue(frequencies.size() - 1);
        frequencyPicker.setMinValue(0);
        frequencyPicker.setDisplayedValues(getLabels(frequencies));
        frequencyPicker.setValue(getIndex(frequencies, selectedFrequency));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getResources().getString(R.string.payment_agreements_chooseFrequency_title));
        builder.setView(dialogueView);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.frequencyPickerCancelled();
            }
        });
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A picker value of 2 returns the Frequency of the third entry in the list.
                mListener.frequencySelected(frequencies.get(frequencyPicker.getValue()).getFrequency());
            }
        });
        return builder.create();
    }


    private String[] getLabels(ArrayList<FrequencyModelList> frequencies) {
        ArrayList<String> labels = new ArrayList<>();

        for (FrequencyModelList frequencyModel : frequencies) {
            labels.add(frequencyModel.getFrequency().getLabel());
        }
        return labels.toArray(new String[labels.size()]);
    }

    // Ids are compared with equals rather than the objects themselves, so a selection that is a
    // different Frequency instance still matches when its id is equal. Both loops keep the last
    // match, so default flags of false, true, false give index 1. If several entries are flagged,
    // the last one wins.
    private int getIndex(ArrayList<FrequencyModelList> frequencies, Frequency selectedFrequency) {
        int index = 0;
        if (selectedFrequency == null) {
            for (int i = 0; i < frequencies.size(); i++) {
                if (frequencies.get(i).getDefault()) {
                    index = i;
                }
            }
        } else {
            for (int i = 0; i < frequencies.size(); i++) {
                if (frequencies.get(i).getFrequency().getId().equals(selectedFrequency.getId())) {
                    index = i;
                }
            }
        }
        return index;
    }
}
