package dk.daldelia.android.sharedpayment.contact;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager class for handling contact list
 *
 * This class will manage a list of local saved contacts.
 * The purpose of this class is to present the user with a list of local saved contacts.
 *
 */
public class ContactManager {
	/** Constants */
    private static final String CONTACTS_FILE_NAME = ContactManager.class.getSimpleName()+".CONTACTS_FILE_NAME";
    private static final String TAG =  ContactManager.class.getSimpleName();

    /** Singleton instance */
    private static ContactManager instance = null;

    /** Context used for file access */
    final Context context;
    /** Map of phone numbers to contacts */
    final Map< String, Contact > mapContacts;

    /**
     * Handles initialization of contact manager
     *
     * @param context current activity context
     * @param mapContacts map of contacts
     */
    private ContactManager(final Context context, final Map< String, Contact > mapContacts) {
        this.context = context;
        this.mapContacts = mapContacts;
    }

    /**
     * Gets the single instance of ContactManager class
     *
     * @param context current activity context
     * @return ContactManager instance
     */
    public static ContactManager getInstance(final Context context) {
        if (instance == null) {
            Map< String, Contact > mapContacts = new HashMap< String, Contact >();
            instance = new ContactManager(context.getApplicationContext(), mapContacts);
            // The file is read only on first access; any read or parse failure leaves the manager
            // empty.
            Contact[] listContacts = loadContactListFromJson(context);
            if (listContacts != null) {
                for (Contact contact : listContacts) {
                    // Contacts are keyed by number, so a later entry with the same number replaces
                    // an earlier one.
                    instance.addContactToMap(contact);
                }
            }
        }
        return instance;
    }

    /**
     * Add contact to map
     *
     * @param contact contact object to add
     */
    private void addContactToMap(final Contact contact) {
        mapContacts.put(contact.getNumber(), contact);
    }

    /**
     * Add contact to saved contact list
     *
     * @param contact contact object to add
     */
    public void addContact(final Contact contact) {
        addContactToMap(contact);
        saveContactListToDisc();
    }

    /**
     * Remove contact from saved contact list
     * @param contact contact object to remove
     */
    public void removeContact(final Contact contact) {
        // Removal updates the in-memory map and then writes the remaining contacts to the
        // file.
        removeContact(contact.getNumber());
    }

    /**
     * Remove contact from saved contact list
     * @param phoneNumber contact number to remove
     */
    public void removeContact(final String phoneNumber) {
        mapContacts.remove(phoneNumber);
        saveContactListToDisc();
    }

    /**
     * Get list of saved contacts
     * @return list of contact objects of saved contacts
     */
    public List< Contact > getContacts() {
        // A new sorted copy is returned, so callers cannot change the map through it; Contact must
        // be Comparable.
        List< Contact > contacts = new ArrayList<Contact>(mapContacts.values());
        Collections.sort(contacts);
        return contacts;
    }

    /**
     * Writes currently loaded contacts to the file by serializing the contacts to json
     */
    private void saveContactListToDisc() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Contact[] arrContacts = mapContacts.values().toArray(new Contact[0]);
            // MODE_PRIVATE replaces the whole file, so every save writes the complete map.
            FileOutputStream fOut = context.openFileOutput(CONTACTS_FILE_NAME, Context.MODE_PRIVATE);


            mapper.writeValue(fOut, arrContacts);

            fOut.flush();
            // If writeValue throws, this close is skipped; the error is only logged and the
            // in-memory map keeps the change.
            fOut.close();
        } catch (Exception e) {
            Log.e(TAG, "Error saving file", e);
        }
    }

    /**
     * Reads and deserializes json file into array of contacts
     * @param context current activity context
     * @return array of parsed contact objects
     */
    private static Contact[] loadContactListFromJson(Context context){
        Contact[] arrContacts = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
        	// A missing file on first run lands in the catch and returns null, which getInstance
        	// treats as no contacts.
        	arrContacts = mapper.readValue(context.openFileInput(CONTACTS_FILE_NAME), Contact[].class);
        } catch (Exception ex) {
            Log.w(TAG, "error getting contacts", ex);
        }
        return arrContacts;
    }
}
