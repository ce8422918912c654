/*
 * Base of a form that edits one MessageServiceSubscription taken from the fragment arguments,
 * together with the offered actions and the fee account. The subscription is cached in a field,
 * written in onSaveInstanceState and read back in onCreate, so edits survive recreation.
 * onActivityCreated wires the buttons, disables save, runs the subclass hooks setupInputFields and
 * setupTextWatchers, updates the fee notice and reports to the callback; later text changes enable
 * save. save and delete go through MessageService behind a progress indicator, ignore taps while a
 * request runs, and report success through Callback.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.Contact;
import dk.daldelia.android.messageservice.model.ContactType;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.pushmessage.service.PushService;

import java.util.ArrayList;

/**
 * Base of the subscription forms. It keeps the subscription being edited, the actions the bank
 * offers and the fee account, shows the save button, the fee notice and a delete menu for a stored
 * subscription, and saves or deletes through MessageService.
 */
public abstract class AbstractMessageServiceFormFragment extends AbstractTaskFragment implements GenericEditTextWatcher.Callback {
    /**
     * The keys carry the class name as prefix, so they cannot collide with keys of other classes
     * in the same bundle.
     */
    public static final String DATA_SUBSCRIPTION = AbstractMessageServiceFormFragment.class.getName() + ".DATA_SUBSCRIPTION";
    public static final String DATA_ACTIONS = AbstractMessageServiceFormFragment.class.getName() + ".DATA_ACTIONS";
    public static final String DATA_FEE_ACCOUNT = AbstractMessageServiceFormFragment.class.getName() + ".DATA_FEE_ACCOUNT";

    /**
     * Implemented by the hosting activity.
     */
    public interface Callback {
        void onAccountFieldTouched(String accountId);

        void onFragmentShown(AbstractMessageServiceFormFragment fragment);

        void onSaved();

        void onDeleted();

        void showConfirmDeletionDialog();

        void showSelectFeeAccount();
    }

    /**
     * Set through setCallback, not in onAttach, so it must be set before onActivityCreated, which
     * dereferences it, as do the button listeners and the save and delete results.
     */
    private Callback callback;
    private MessageServiceSubscription subscription;

    public abstract String getTitle();

    protected abstract void setupInputFields();

    protected abstract void setupTextWatchers();

    protected abstract boolean hasErrors();

    protected abstract void clearErrors();

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The subscription being edited; changes made by the form are kept across recreation.
     */
    public MessageServiceSubscription getSubscription() {
        // The arguments are read only while the field is null, so a copy restored in onCreate wins
        // over them; if the arguments hold no subscription this returns null and callers such as
        // isNew throw NullPointerException.
        if (subscription == null) {
            subscription = (MessageServiceSubscription) getArguments().getSerializable(DATA_SUBSCRIPTION);
        }
        return subscription;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Action> getActions() {
        // Read afresh from the arguments on each call, so getAction reads it twice per lookup; it
        // is null when the caller supplied no list.
        return (ArrayList<Action>) getArguments().getSerializable(DATA_ACTIONS);
    }

    public AccountBase getFeeAccount() {
        return (AccountBase) getArguments().getSerializable(DATA_FEE_ACCOUNT);
    }

    /**
     * A subscription not yet stored at the bank has no entity key.
     */
    public boolean isNew() {
        // For example, a subscription passed in for creation has a null entity key, so this is
        // true, the delete menu stays hidden and MessageService posts to the create resource.
        return getSubscription().getEntityKey() == null;
    }

    /**
     * The contact for notifications sent to this app: its push token.
     */
    public Contact getPushContact() {
        // The token is read from PushService on every call, so a token refreshed since the form
        // opened is picked up.
        return new Contact(ContactType.APP, PushService.getMessageServiceToken(), PushService.MESSAGE_SERVICE_TOKEN);
    }

    public boolean isTypeInActionList(MessageServiceEventType type) {
        return getAction(type) != null;
    }

    /**
     * Null entries are skipped and the first action with a matching event type wins; a missing
     * list or no match gives null.
     */
    private Action getAction(MessageServiceEventType type) {
        if (getActions() != null) {
            for (Action action : getActions()) {
                if (action != null && action.getEventType() == type) {
                    return action;
                }
            }
        }
        return null;
    }

    public InputMethodManager getInputMethodManager() {
        return (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved copy holds the user's edits; the arguments still hold the subscription as it
        // was first passed in.
        if (savedInstanceState != null) {
            subscription = (MessageServiceSubscription) savedInstanceState.getSerializable(DATA_SUBSCRIPTION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a subscription already stored at the bank can be deleted, so the menu is offered
        // only then.
        setHasOptionsMenu(!isNew());
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old error messages are cleared before validating again, and the request is sent
                // only when the subclass finds no errors.
                clearErrors();
                if (!hasErrors()) {
                    save();
                }
            }
        });
        findViewById(R.id.fee_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showSelectFeeAccount();
            }
        });
        // Save stays disabled until onEditTextChanged reports a change.
        disableSaveButton();
        setupInputFields();
        // The watchers are added after the fields are filled, so filling them does not count as an
        // edit and does not enable save.
        setupTextWatchers();
        updateFeeNotice();
        callback.onFragmentShown(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the field itself, which is still null if getSubscription was never called;
        // onCreate then restores null and the arguments are read again.
        outState.putSerializable(DATA_SUBSCRIPTION, subscription);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_service_form_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Nothing is deleted here; confirming and calling delete is left to the callback.
            callback.showConfirmDeletionDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditTextChanged() {
        // Any change enables save, even one that restores the original text.
        enableSaveButton();
    }

    public void enableSaveButton() {
        findViewById(R.id.save_button).setEnabled(true);
    }

    public void disableSaveButton() {
        findViewById(R.id.save_button).setEnabled(false);
    }

    /**
     * Shows the fee notice when the bank charges for the chosen kind of subscription, with a button
     * to choose the fee account while none is set.
     */
    public void updateFeeNotice() {
        final Action action = getAction(getSubscription().getEventType());
        // A kind the bank does not offer gives a null action, which counts as free. With charges
        // and no fee account, both the notice and the button show; once a fee account is set, only
        // the notice shows.
        final boolean chargesApply = action != null && action.isChargesApply();
        findViewById(R.id.fee_notice).setVisibility(chargesApply ? View.VISIBLE : View.GONE);
        findViewById(R.id.fee_account_button).setVisibility(chargesApply && getFeeAccount() == null ? View.VISIBLE : View.GONE);
    }

    public void hideFeeAccountButton() {
        findViewById(R.id.fee_account_button).setVisibility(View.GONE);
    }

    /**
     * The amount label names the currency of the chosen account.
     */
    public void setAmountLabel() {
        final TextView label = findViewById(R.id.amount_label);
        final AccountBase account = getSubscription().getAccount();
        if (account != null && account.getCurrency() != null) {
            // For example, an account whose currency is EUR gives the label text followed by "
            // (EUR)"; without an account or currency, the plain label is used.
            label.setText(getString(R.string.notification_balance_amount_label) + " (" + account.getCurrency() + ")");
        } else {
            label.setText(R.string.notification_balance_amount_label);
        }
    }

    /**
     * Stores the subscription at the bank, then tells the activity.
     */
    public void save() {
        // A second tap while a request runs is ignored, so the subscription is never posted twice
        // at once.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        // MessageService picks create or update from the entity key, so this one call covers both
        // new and stored subscriptions.
        MessageService.saveSubscription(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
            @Override
            public void success(StatusMessage result) {
                callback.onSaved();
            }

            @Override
            public void done() {
                // The progress indicator is hidden in done, after the base handling, not in
                // success.
                super.done();
                stopAndHideProgressIndicator();
            }
        }, getSubscription());
    }

    /**
     * Deletes the stored subscription at the bank, then tells the activity.
     */
    public void delete() {
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        MessageService.deleteSubscription(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
            @Override
            public void success(StatusMessage result) {
                // The toast is shown before the activity is told, while this fragment is still
                // attached.
                DefaultToast.showShortToast(R.string.notification_deleted_label);
                callback.onDeleted();
            }

            @Override
            public void done() {
                super.done();
                stopAndHideProgressIndicator();
            }
        }, getSubscription());
    }
}
