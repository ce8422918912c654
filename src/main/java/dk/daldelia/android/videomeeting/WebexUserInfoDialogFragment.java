/*
 * Asks the user to acknowledge Webex user information before a meeting opens, built as an
 * AlertDialog around a custom layout. The checkbox writes the hideWebexUserInfo preference on
 * every change, and VideoMeetingWidget reads that preference to skip this dialog. The single
 * button reports the request code from the fragment arguments back through questionOk.
 */
package dk.daldelia.android.videomeeting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.messagethread.R;

/**
 * Dialog Fragment that shows a Webex user info dialog.
 * A checkbox lets the user hide this message in the future.
 */
public class WebexUserInfoDialogFragment extends GenericDialog {
    private static final String TAG = WebexUserInfoDialogFragment.class.getSimpleName();

    /**
     * The id is kept in the arguments bundle so it survives fragment recreation and is the code
     * the OK button reports.
     */
    public static GenericDialog newInstance(int id){
        Bundle args = new Bundle();
        args.putInt(DATA_REQUEST_CODE, id);
        WebexUserInfoDialogFragment fragment = new WebexUserInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.videomeeting_widget_alert_title);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.videomeeting_alert_username, null);
        builder.setView(dialogView);
        CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.dontShowCheckbox);
        // Each toggle writes at once, so unticking before pressing OK clears the setting again,
        // and the choice is already saved if the dialog is dismissed without OK.
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        editor.putBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(), isChecked);
                        Log.d(TAG, "Edit pref: " + isChecked);
                    }
                });
            }
        });
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // This is the only button; its answer goes to the GenericDialog listener, which in
                // VideoMeetingWidget launches the stored meeting URL.
                listener.questionOk(getArguments().getInt(DATA_REQUEST_CODE));
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
