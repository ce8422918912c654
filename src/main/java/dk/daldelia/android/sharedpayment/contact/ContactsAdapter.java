package dk.daldelia.android.sharedpayment.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.ui.CircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View Adapter designed to enable the filtering and the sectioning of an
 * ordered dataset of contacts.
 */
public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

    private class ViewHolder {
        TextView text1;
        TextView text2;
        CircleView avatar;
    }

    public interface Callback {
        void listChangedToRecents();
        void listChangedToContacts();

    }

    /**
     * Presents a filtered view over the wrapped cursor: index maps a visible position to a
     * position in the underlying cursor, and only the first count entries are valid.
     */
    private class FilterCursorWrapper extends CursorWrapper {
        private int[] index;
        // number of elements in index (but not necessarily length of index)
        private int count = 0;
        // current position of cursor
        private int pos = 0;

        private List< Contact > savedList;
        private int savedListPos = 0;

        private String filter = "";

        /**
         * Create a wrapper around cursor that filters items out to only
         * include items with the given filter is the first character or a space proceeds the character.
         *
         * @param cursor cursor of items to be searched
         */
        public FilterCursorWrapper(final Cursor cursor) {
            super(cursor);

            updateInternalFilter();
        }

        /**
         * Set the saved list of contacts
         * @param contacts list of saved contacts
         */
        public void setSavedList(final List<Contact> contacts) {
            this.savedList = contacts;

            updateInternalFilter();
        }

        /**
         * Determine whether to use saved or found values
         *
         * @return if saved list is used
         */
        boolean useSavedList() {
            // The saved list is shown only while the filter is empty and at least one contact is
            // saved.
            return (filter == null || filter.length() == 0) && savedList != null && savedList.size() != 0;
        }

        /**
         * Get filter
         * @return filter string
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the filter string
         * @param filter filter string to set
         */
        public void setFilter(final String filter) {
            this.filter = filter;

            updateInternalFilter();
        }

        /**
         * Updates the cursor depending on the character string provided.
         * This method will filter out values based on first character or space following character
         */
        public void updateInternalFilter() {
            if(useSavedList()) {
                count = savedList.size();
                index = new int[count];

                for (int i = 0; i < count; i++) {
                    // The saved branch moves the underlying cursor too, so a cursor with fewer
                    // rows than the saved list fails this move and leaves no row at that position.
                    super.moveToPosition(i);

                    // Save the fact that there is a saved number at this position.
                    index[pos++] = i;
                }
                callback.listChangedToRecents();
            } else {
                count = super.getCount();
                index = new int[count];
                for (int i=0; i < count; i++) {
                    super.moveToPosition(i);

                    // filter is already a regex from getRegexSearchString, so it is appended
                    // unquoted; for input "ab" the name pattern becomes (^|\s)a\s?b\s?.
                    final Pattern patternName = Pattern.compile(REGEX_POST_PATTERN_NAME + filter);
                    // Columns 2 and 4 are taken as name and number; they must not be null or
                    // toLowerCase throws.
                    final Matcher matcherName = patternName.matcher(getString(2).toLowerCase(Locale.getDefault()));

                    final Pattern patternNumber = Pattern.compile(REGEX_POST_PATTERN_NUMBER + filter);
                    final Matcher matcherNumber = patternNumber.matcher(getString(4).toLowerCase(Locale.getDefault()));

                    if (matcherName.find() || matcherNumber.find()) {
                        index[pos++] = i;
                    }

                }
                callback.listChangedToContacts();
            }
            // pos counted the matches during the scan; it becomes the visible count and is then
            // reset to the first row.
            count = pos;
            pos = 0;
            this.moveToFirst();
        }

        /**
         * Cursor movement interface implementations
         */
        @Override
        public boolean move(final int offset) {
            return this.moveToPosition(pos + offset);
        }

        @Override
        public boolean moveToNext() {
            return this.moveToPosition(pos + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return this.moveToPosition(pos - 1);
        }

        @Override
        public boolean moveToFirst() {
            return this.moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return this.moveToPosition(count - 1);
        }

        @Override
        public boolean moveToPosition(final int position) {
            if(position < count && position >= 0) {
                // savedListPos keeps the underlying index of the last successful move so getItem
                // can read the saved list.
                savedListPos = index[position];
                return super.moveToPosition(index[position]);
            }
            return false;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getPosition() {
            return pos;
        }

        /**
         * Creates a contact object of inputed data
         *
         * @param position position of the value in the cursor to get
         * @return new contact object of required data
         */
        public Contact getItem(final int position) {
            Contact rc = null;
            moveToPosition(position);
            if(useSavedList()) {
                // savedListPos already holds index[position], so this reads index twice; with the
                // saved list the index is the identity, so the result matches position.
                return savedList.get(index[savedListPos]);
            } else {
                final String lookupKey = super.getString(1);
                final Uri uri = TextUtils.isEmpty(lookupKey) ? null : ContactsContract.Contacts.getLookupUri(super.getLong(0), lookupKey);
                rc = new Contact();
                rc.setUri(uri);
                rc.setNickname(super.getString(2));
                rc.setNumber(super.getString(4));
            }
            return rc;
        }

    }

    /** Post pattern regex string for finding match by name */
    public static final String REGEX_POST_PATTERN_NAME = "(^|\\s)";
    /** Post pattern regex string for finding match by number */
    public static final String REGEX_POST_PATTERN_NUMBER = "^(\\+\\d{1,3})?";

    /** Application context */
    private Context mContext;
    /** Layout inflator object */
    private LayoutInflater mInflater;
    /** Alphabet indexer */
    private AlphabetIndexer mAlphabetIndexer;

    /** Callback for list content changes */
    private Callback callback;

    private FilterCursorWrapper wrapper;

    /** Regex search stings */
    String regexNumericSearchTerm = null;
    List< String > regexSearchBundles = null;

    /**
     * Constructor for the contacts adapter
     *
     * @param context application context
     */
    public ContactsAdapter(final Context context, final Callback callback) {
        mContext = context;
        this.callback = callback;
        mInflater = LayoutInflater.from(context);
        String alphabet = context.getString(R.string.app_alphabet_value);
        // Column 5 of the cursor is used for alphabet sections.
        mAlphabetIndexer = new AlphabetIndexer(null, 5, alphabet);
    }

    /**
     * Create a new view with a fielded ViewHolder.
     *
     * @param parent ViewGroup containing this view
     * @return a view representing phone number list item
     */
    public View createNewView(final ViewGroup parent) {
        View rc = mInflater.inflate(R.layout.contact_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.text1 = (TextView) rc.findViewById(android.R.id.text1);
        viewHolder.text2 = (TextView) rc.findViewById(android.R.id.text2);
        viewHolder.avatar = (CircleView) rc.findViewById(R.id.snapcash_avatar);

        rc.setTag(viewHolder);
        return rc;
    }

    private TextAppearanceSpan getHighlightedSpan(final Context context){
        return new TextAppearanceSpan(context,R.style.searchTextHiglight);
    }

    public void setCursor(final Cursor cursor) {
        wrapper = new FilterCursorWrapper(cursor);
        // Each new cursor gets a new wrapper, so any filter and saved list from the previous one
        // are lost.
        mAlphabetIndexer.setCursor(wrapper);
    }

    public void setCursor(final Cursor cursor, final String numericSearchTerm, final List< String > compiledSearchBundles) {
        regexNumericSearchTerm = getRegexSearchString(numericSearchTerm);
        regexSearchBundles = getRegexSearchBundles(compiledSearchBundles);

        setCursor(cursor);
    }

    /**
     * Parse search keywords
     *
     * @param compiledSearchBundles
     * @return list of bundle regex search terms
     */
    private ArrayList< String > getRegexSearchBundles(final List< String > compiledSearchBundles) {
        ArrayList<String> rc = null;
        if(null!=compiledSearchBundles){
            rc = new ArrayList<String>(compiledSearchBundles.size());
            for (String currentSearchString : compiledSearchBundles) {
                currentSearchString = getRegexSearchString(currentSearchString);
                rc.add(currentSearchString);
            }
        }
        return rc;
    }

    /**
     * Parse search string to be appended to regex character by character
     *
     * @param simpleSearchTerm
     * @return regex search term
     */
    private String getRegexSearchString(String simpleSearchTerm) {
        if(null!=simpleSearchTerm){
            StringBuilder assembler = new StringBuilder(simpleSearchTerm.length() * 4);
            // An empty term yields an empty regex, which matches every row.
            if (TextUtils.isEmpty(simpleSearchTerm)) {
                return "";
            }

            // Each character is followed by \s?, so spaces inside names or numbers are skipped;
            // ASCII characters other than letters and digits are escaped so they match literally.
            // "12" becomes 1\s?2\s?.
            char[] chars = simpleSearchTerm.toCharArray();
            for (char item : chars) {
                if (item < 128 && !Character.isLetterOrDigit(item)) {
                    assembler.append('\\');
                }
                assembler.append(item);
                assembler.append('\\');
                assembler.append('s');
                assembler.append('?');
            }

            return (assembler.toString());
        }
        return null;
    }

    @Override
    public int getCount() {
        if (wrapper == null) {
            return 0;
        }

        return wrapper.getCount();
    }

    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    @Override
    public int getPositionForSection(final int sectionIndex) {
        if (wrapper == null) {
            return 0;
        }

        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(final int position) {
        if (wrapper == null) {
            return 0;
        }

        return mAlphabetIndexer.getSectionForPosition(position);
    }

    /**
     * Take inputed string perform filter on cursor
     * @param searchTerm String to filter cursor
     */
    public void filterContacts(final String searchTerm) {
        if (wrapper != null) {
            // The filter only applies once a cursor has arrived; before that, typing only
            // invalidates the list.
            final String normalizedSearchTerm = getRegexSearchString(searchTerm.toLowerCase(Locale.getDefault()));
            wrapper.setFilter(normalizedSearchTerm);

            regexNumericSearchTerm = wrapper.getFilter();

            // highlight matches of the current filter
            regexSearchBundles = new ArrayList< String >(1);
            // The same filter highlights both name and number matches.
            regexSearchBundles.add(wrapper.getFilter());
        }

        notifyDataSetInvalidated();
    }

    /**
     * Set savedContacts list for ContactsAdapter
     * @param contactList a list of favorite contactsAdapter
     */
    public void setSavedContacts(final List< Contact > contactList) {
        // Called before any setCursor, wrapper is null and this throws.
        wrapper.setSavedList(contactList);
        notifyDataSetInvalidated();
    }

    public Object getItem(final int position) {
        return wrapper.getItem(position);
    }

    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {
            view = createNewView(parent);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        Contact contact = (Contact)wrapper.getItem(position);

        // With an empty filter no highlighting is applied and plain text is shown.
        if (TextUtils.isEmpty(regexNumericSearchTerm)) {
            viewHolder.text1.setText(contact.getNickname());
            viewHolder.text2.setText(contact.getNumber());
        } else {
            SpannableString spannableString = new SpannableString(contact.getNickname());
            for (String regexSearchBundle : this.regexSearchBundles) {
                final Pattern patternStandard = Pattern.compile(REGEX_POST_PATTERN_NAME + regexSearchBundle.toLowerCase(Locale.getDefault()));
                final Matcher matcherStandard = patternStandard.matcher(contact.getNickname().toLowerCase(Locale.getDefault()));
                while (matcherStandard.find()) {
                    spannableString.setSpan(getHighlightedSpan(mContext), matcherStandard.start(), matcherStandard.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            viewHolder.text1.setText(spannableString);

            spannableString = new SpannableString(contact.getNumber());
            if (!TextUtils.isEmpty(regexNumericSearchTerm)) {
                final Pattern patternNumber = Pattern.compile(REGEX_POST_PATTERN_NUMBER + regexNumericSearchTerm);
                final Matcher matcherNumber = patternNumber.matcher(contact.getNumber());

                while (matcherNumber.find()) {
                    spannableString.setSpan(getHighlightedSpan(mContext), matcherNumber.start(), matcherNumber.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            viewHolder.text2.setText(spannableString);
        }

        viewHolder.avatar.loadImageFromPhoneNumber(contact.getNumber());

        return view;
    }

}
