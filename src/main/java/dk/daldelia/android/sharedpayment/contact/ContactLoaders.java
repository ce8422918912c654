package dk.daldelia.android.sharedpayment.contact;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loaders of the device's phone contacts. The columns are read by index by ContactsAdapter:
 * 0 id, 1 lookup key, 2 display name, 3 number type, 4 number, 5 sort key (alphabet sections).
 */
final class ContactLoaders {

    private static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
    };

    private ContactLoaders() {
    }

    /**
     * Phone numbers matching the compiler's numeric search, narrowed by the appended query and its arguments.
     */
    static Loader<Cursor> createPhoneLoader(Context context, ContactsSearchCompiler searchCompiler, Bundle args,
                                            String appendedQuery, List<String> appendedArgs) {
        StringBuilder selection = new StringBuilder(ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL");
        List<String> selectionArgs = new ArrayList<>();
        String numeric = searchCompiler == null ? "" : searchCompiler.getNummericSearch();
        if (!TextUtils.isEmpty(numeric)) {
            selection.append(" AND ").append(ContactsContract.CommonDataKinds.Phone.NUMBER).append(" LIKE ?");
            selectionArgs.add("%" + numeric + "%");
        }
        if (!TextUtils.isEmpty(appendedQuery)) {
            selection.append(" AND (").append(appendedQuery).append(")");
            if (appendedArgs != null) {
                selectionArgs.addAll(appendedArgs);
            }
        }
        return new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION,
                selection.toString(), selectionArgs.toArray(new String[0]),
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
    }
}
