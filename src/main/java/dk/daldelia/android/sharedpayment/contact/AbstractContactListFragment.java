/*
 * Shows a list of phone contacts loaded through a loader and lets the user either tap a contact or
 * type a number, and reports the choice to the hosting activity. A text watcher filters the list
 * as the user types and turns the wizard's next button on only when the typed number passes the
 * subclass's validateNumber. The wizard navigation handlers pass the accepted typed number to the
 * callback before handing navigation on to the activity. The search compiler is shared between the
 * loader and the adapter, and it is saved and restored across recreation. Subclasses supply the
 * number check and an extra query clause with its arguments.
 */
package dk.daldelia.android.sharedpayment.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;
import dk.daldelia.android.wizard.ResetFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment for showing a list of contacts based on a supplied search query.
 * Touching the contact will call the corresponding callback.
 * The list can be filtered by the number entered in the phone number field.
 */
public abstract class AbstractContactListFragment extends AbstractTaskFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, ResetFragment {

    private static final String TAG = AbstractContactListFragment.class.getName()+"AbstractContactListFr";

    public interface Callback {
        /**
         * When the user typed the number instead of tapping a contact, contactUri and name are
         * passed as null.
         */
        public void onContactSelected(Uri contactUri, String number, String name);
    }

    /**
     * Key under which searchCompiler is saved, so the current search survives recreation of the
     * fragment.
     */
    private static final String DATA_STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER = AbstractContactListFragment.class.getName() + ".STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER";

    private static final String DATA_ROTATION_CHECK = AbstractContactListFragment.class.getName() + ".DATA_ROTATION_CHECK";
    /**
     * Key for forcedDisabled; reset() clears the flag.
     */
    private static final String DATA_FORCED_DISABLE = AbstractContactListFragment.class.getName() + ".DATA_FORCED_DISABLE";

    private ContactsAdapter adapter;

    private ContactsSearchCompiler searchCompiler = null;

    private Callback onContactSelectedListener;
    private OnNavigationListener listener;
    private EditText phoneNumberEditText;
    /**
     * Holds the typed number only while it passes validateNumber, otherwise null; a tapped contact
     * also clears it.
     */
    private String acceptedNumber;
    protected boolean forcedDisabled;
    private Object alreadySet;

    protected static Bundle newArgs() {
        return new Bundle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement both Callback and OnNavigationListener, or these
        // casts throw ClassCastException.
        onContactSelectedListener = (Callback)activity;
        listener = (OnNavigationListener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter calls back whenever its filter is rebuilt, so the header reads as recent
        // contacts while saved contacts are shown, and as contacts otherwise.
        adapter = new ContactsAdapter(getActivity(), new ContactsAdapter.Callback() {
            @Override
            public void listChangedToRecents() {
                ((HeaderOneLine)findViewById(R.id.label)).setTextFirst(R.string.contact_receiverPhoneNumber_recentcontacts);
            }

            @Override
            public void listChangedToContacts() {
                ((HeaderOneLine)findViewById(R.id.label)).setTextFirst(R.string.contact_receiverPhoneNumber_contacts);
            }
        });
        phoneNumberEditText = (EditText) getView().findViewById(R.id.phonenumber);
        phoneNumberEditText.addTextChangedListener(onNumberPressedListener);

        registerForContextMenu(phoneNumberEditText);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        // After recreation, the saved compiler is reused and the query is run again; on a first
        // start, a fresh compiler is used with the same loader.
        if (savedInstanceState != null) {
            searchCompiler = (ContactsSearchCompiler) savedInstanceState.getSerializable(DATA_STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER);
            alreadySet = savedInstanceState.getBoolean(DATA_ROTATION_CHECK);
            forcedDisabled = savedInstanceState.getBoolean(DATA_FORCED_DISABLE);
            searchQueryChanged();

        } else {
            searchCompiler = new ContactsSearchCompiler();
            loadSavedContacts();
        }
        // Before moving on, both next actions report a valid typed number with no URI and no name,
        // then delegate to the activity's listener.
        NavigationButtonHandling.newWizardStyle(getView(), this, new OnNavigationListener() {
            @Override
            public void onEditNext() {
                if (acceptedNumber != null) {
                    onContactSelectedListener.onContactSelected(null, acceptedNumber, null);
                }
                listener.onEditNext();
            }

            @Override
            public void onEditDoneOrNext() {
                if (acceptedNumber != null) {
                    onContactSelectedListener.onContactSelected(null, acceptedNumber, null);
                }
                listener.onEditDoneOrNext();
            }

            @Override
            public boolean isLastPage(Fragment fragment) {
                return listener.isLastPage(fragment);
            }
            @Override
            public boolean isFirstPage(Fragment fragment) {
                return listener.isFirstPage(fragment);
            }
        });
        // The next button starts disabled, also after restore, until a valid number is typed or a
        // valid contact is tapped.
        disableNext();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER, searchCompiler);
        outState.putSerializable(DATA_ROTATION_CHECK, (Serializable) alreadySet);
        outState.putBoolean(DATA_FORCED_DISABLE, forcedDisabled);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Hides the soft keyboard when the fragment stops being visible while the number field has
        // focus, so it does not stay open over another page.
        if (getActivity() != null) {
            View focused = getActivity().getCurrentFocus();
            if (focused != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!isVisibleToUser && phoneNumberEditText.hasFocus()) {
                    inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void reset() {
        // The compiler is cleared first, so the reload that follows runs an unfiltered search.
        searchCompiler.reset();
        searchQueryChanged();
        forcedDisabled = false;
    }

    protected void searchQueryChanged() {
        showProgressIndicator();
        // restartLoader drops any earlier result for id 2 and builds a new loader through
        // onCreateLoader, which reads the current searchCompiler.
        getLoaderManager().restartLoader(2, null, this);
    }

    private void loadSavedContacts() {
        showProgressIndicator();
        getLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                // Only id 2 is known. Any other id is logged and gets null back.
                return ContactLoaders.createPhoneLoader(getActivity(), searchCompiler, args, getAppendedQuery(), getAppendedArgList());
            default:
                Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
                return null;
        }
    }

    /**
     * Extra selection clause added to the phone query; its placeholders are filled from
     * getAppendedArgList.
     */
    protected abstract String getAppendedQuery();

    protected abstract List< String > getAppendedArgList();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == 2) {
            // The compiler narrows its pattern using the returned rows before the adapter gets
            // that pattern for highlighting. The saved contacts are then attached, and the adapter
            // shows them instead of the cursor rows whenever the filter is empty and the saved
            // list is not.
            searchCompiler.reduceCurrentSearchPattern(data);
            adapter.setCursor(data, searchCompiler.getNummericSearch(), searchCompiler.getCurrentSearchPattern());
            List< Contact > contacts = ContactManager.getInstance(getActivity()).getContacts();
            adapter.setSavedContacts(contacts);
            hideProgressIndicator();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is counted in the adapter's filtered view, not in the raw cursor.
        Contact contact = (Contact)adapter.getItem(position);
        final String number = contact.getNumber();
        final String name = contact.getNickname();
        final Uri contactUri = contact.getUri();

        if(validateNumber(number)) {
            enableNext();
            // Clearing the typed number means the next action does not send it again over the
            // chosen contact.
            acceptedNumber = null;
            onContactSelectedListener.onContactSelected(contactUri, number, name);
        } else {
            // An invalid contact leaves the next button in whatever state it was already in.
            DefaultToast.showLongToast(getString(R.string.app_alert_numberNotValid_label));
        }
    }

    private void enableNext() {
        findViewById(R.id.primary).setEnabled(true);
    }
    private void disableNext() {
        findViewById(R.id.primary).setEnabled(false);
    }

    protected abstract boolean validateNumber(String number);

    TextWatcher onNumberPressedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not used
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The list is filtered by the raw text, before any formatting.
            adapter.filterContacts(s.toString());
            String text = s.toString();
            String formatInternationalNumber = MobilebankConfiguration.getInstance().formatTelephoneNumber(null, text, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // If formatting yields nothing, the raw text is checked instead. An empty field always
            // disables next and clears acceptedNumber.
            if (!TextUtils.isEmpty(formatInternationalNumber)) {
                text = formatInternationalNumber;
            }
            if(!TextUtils.isEmpty(text) && validateNumber(text)) {
                enableNext();
                acceptedNumber = text;
            } else {
                disableNext();
                acceptedNumber = null;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not used
        }
    };

    /**
     * Replaces the activity set in onAttach; a later onAttach call sets the activity again.
     */
    public void setOnContactSelectedListener(Callback onContactSelectedListener) {
        this.onContactSelectedListener = onContactSelectedListener;
    }

}
