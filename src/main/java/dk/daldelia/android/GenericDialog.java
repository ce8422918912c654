/*
 * Builds an AlertDialog purely from its argument Bundle, so a fragment recreated by the fragment
 * manager shows the same content. The static factories fill that Bundle through newInstance,
 * onCreateDialog reads it back, and positive and negative route presses and cancels by the stored
 * type: confirmations go to questionOk or questionCancelled and alerts to alertOk. Errors go to
 * the host activity instead of the Callback. The listener is set on attach only when the host
 * implements Callback and cleared on detach, so reports made without such a host are dropped.
 */
package dk.daldelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Common alert, confirmation and error dialog. The button pressed is reported to the Callback of
 * the hosting activity with the request code kept in the arguments; an error dialog reports to
 * AbstractTaskActivity.errorDismissed.
 */
public class GenericDialog extends DialogFragment {

    /**
     * Receiver of the dialog buttons, normally the hosting activity.
     */
    public interface Callback {
        void questionOk(int requestCode);

        void questionCancelled(int requestCode);

        void alertOk(int requestCode);

        /**
         * A default no-op, so implementers override it only when needed; nothing in this class
         * calls it, because the neutral button is created without a listener.
         */
        default void questionNeutral(int requestCode) {
        }
    }

    /**
     * Public so callers such as AbstractTaskActivity.showCustomDialog can read the request code
     * back from a dialog's arguments.
     */
    public static final String DATA_REQUEST_CODE = GenericDialog.class.getName() + ".DATA_REQUEST_CODE";
    private static final String DATA_TYPE = GenericDialog.class.getName() + ".DATA_TYPE";
    private static final String DATA_TITLE = GenericDialog.class.getName() + ".DATA_TITLE";
    private static final String DATA_MESSAGE = GenericDialog.class.getName() + ".DATA_MESSAGE";
    private static final String DATA_MODAL = GenericDialog.class.getName() + ".DATA_MODAL";
    private static final String DATA_POSITIVE = GenericDialog.class.getName() + ".DATA_POSITIVE";
    private static final String DATA_NEGATIVE = GenericDialog.class.getName() + ".DATA_NEGATIVE";
    private static final String DATA_NEUTRAL = GenericDialog.class.getName() + ".DATA_NEUTRAL";
    private static final String DATA_ERROR_CODE = GenericDialog.class.getName() + ".DATA_ERROR_CODE";
    private static final String DATA_DELETE_SESSION = GenericDialog.class.getName() + ".DATA_DELETE_SESSION";

    /**
     * Type codes start at 1 so that 0, which getInt returns when DATA_TYPE is absent, marks a
     * dialog not built by these factories; onCancel relies on that to report nothing.
     */
    private static final int TYPE_ALERT = 1;
    private static final int TYPE_CONFIRMATION = 2;
    private static final int TYPE_ERROR = 3;

    /**
     * Protected so subclasses can report through the same host; null when the host is not a
     * Callback or after detach.
     */
    protected Callback listener;

    /**
     * A non-modal OK/Cancel question from plain strings, with no neutral button.
     */
    public static GenericDialog newConfirmationWithStringInstance(String title, String message, int requestCode) {
        return newInstance(TYPE_CONFIRMATION, title, message, false, R.string.app_ok_action, R.string.app_cancel_action, 0, requestCode);
    }

    static GenericDialog newConfirmationInstance(String title, String message, boolean modal, int positive, int negative, int neutral, int requestCode) {
        return newInstance(TYPE_CONFIRMATION, title, message, modal, positive, negative, neutral, requestCode);
    }

    static GenericDialog newAlertInstance(String title, String message, boolean modal, int positive, int requestCode) {
        return newInstance(TYPE_ALERT, title, message, modal, positive, 0, 0, requestCode);
    }

    /**
     * Error dialogs are built non-modal, and their extra data is put into the Bundle after
     * newInstance has already set it as the arguments.
     */
    static GenericDialog newErrorInstance(String title, String message, boolean deleteSession, int errorCode, int requestCode) {
        GenericDialog dialog = newInstance(TYPE_ERROR, title, message, false, R.string.app_ok_action, 0, 0, requestCode);
        dialog.getArguments().putInt(DATA_ERROR_CODE, errorCode);
        dialog.getArguments().putBoolean(DATA_DELETE_SESSION, deleteSession);
        return dialog;
    }

    /**
     * Every value is stored, including 0 for an absent button; onCreateDialog reads 0 as no
     * negative or neutral button.
     */
    private static GenericDialog newInstance(int type, String title, String message, boolean modal, int positive, int negative, int neutral, int requestCode) {
        Bundle args = new Bundle();
        args.putInt(DATA_TYPE, type);
        args.putString(DATA_TITLE, title);
        args.putString(DATA_MESSAGE, message);
        args.putBoolean(DATA_MODAL, modal);
        args.putInt(DATA_POSITIVE, positive);
        args.putInt(DATA_NEGATIVE, negative);
        args.putInt(DATA_NEUTRAL, neutral);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the host context is checked; under a non-Callback host the dialog still shows, but
        // only error dialogs report anything.
        if (context instanceof Callback) {
            listener = (Callback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Modal means not cancelable: back and outside touches are ignored, so only a button
        // closes the dialog and onCancel is not reached.
        setCancelable(!args.getBoolean(DATA_MODAL));

        // requireActivity throws when the fragment is not attached instead of building with a null
        // context.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(DATA_TITLE))
                .setMessage(args.getString(DATA_MESSAGE))
                .setPositiveButton(args.getInt(DATA_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positive();
                    }
                });
        // The alert and error factories pass 0 here, so those dialogs never get this button.
        if (args.getInt(DATA_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(DATA_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negative();
                }
            });
        }
        // The neutral button only closes the dialog; nothing is reported.
        if (args.getInt(DATA_NEUTRAL) != 0) {
            builder.setNeutralButton(args.getInt(DATA_NEUTRAL), null);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside counts as the negative answer of a question and as the
        // acknowledgement of an alert or error; subclasses with their own dialog report nothing.
        final int type = getArguments().getInt(DATA_TYPE);
        // Example: a confirmation closed with back calls questionCancelled(requestCode), while an
        // error closed the same way still runs errorDialogDismissed, which may log out or finish
        // the activity.
        if (type == TYPE_CONFIRMATION) {
            negative();
        } else if (type != 0) {
            positive();
        }
    }

    private void positive() {
        final Bundle args = getArguments();
        final int requestCode = args.getInt(DATA_REQUEST_CODE);
        switch (args.getInt(DATA_TYPE)) {
            case TYPE_CONFIRMATION:
                if (listener != null) {
                    listener.questionOk(requestCode);
                }
                break;
            case TYPE_ERROR:
                // Errors skip the listener so the activity's session and closeOnError handling run
                // even if it is not a Callback; under any other host nothing happens.
                if (getActivity() instanceof AbstractTaskActivity) {
                    ((AbstractTaskActivity) getActivity()).errorDialogDismissed(requestCode, args.getInt(DATA_ERROR_CODE),
                            args.getBoolean(DATA_DELETE_SESSION));
                }
                break;
            case TYPE_ALERT:
                if (listener != null) {
                    listener.alertOk(requestCode);
                }
                break;
        }
    }

    private void negative() {
        if (listener != null) {
            listener.questionCancelled(getArguments().getInt(DATA_REQUEST_CODE));
        }
    }
}
