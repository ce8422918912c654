package dk.daldelia.android.sharedpayment.contact;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search pattern compiler
 * <p/>
 * Builds search patterns from keypad input. A new search waits until the previous one has been reduced with
 * {@code reduceCurrentSearchPattern}.
 * <p/>
 * Calling {@code getCurrentSearchPattern} returns the current search patterns, or an empty list if there are none.
 * <p/>
 * Reducing with {@code reduceCurrentSearchPattern} keeps only the patterns that match at least one returned row;
 * if nothing was returned the patterns are left unchanged
 */
public class ContactsSearchCompiler implements Serializable {
    private static final long serialVersionUID = 5643377018524380955L;
    private ArrayList<ArrayList<String>> searchPatternCollections;
    private ArrayList<String> currentSearchPattern;
    private boolean lastSearchHadResults = true;

    private boolean wait = false;
    private boolean locked = false;

    private String nummericSearch = null;

    public ContactsSearchCompiler() {
        searchPatternCollections = new ArrayList<>();
        currentSearchPattern = null;
    }


    /**
     * Only one search may be pending: while locked, a further caller blocks in wait() until
     * reduceCurrentSearchPattern releases the lock and it is the first to take it. Labels are
     * ignored here; every code is added with an empty label, so only the numeric search grows and
     * patterns carry over unchanged.
     */
    public synchronized void addSearch(int[] numberCodes, String[] labels) throws InterruptedException {
        //If multible changes
        while (locked) {
            wait = true;
            wait();
        }
        locked = true;
        for (int i = 0; i < numberCodes.length; i++) {
            addSingleSearch(numberCodes[i], "");
        }
    }

    public synchronized void addSearch(int numberCode, String label) throws InterruptedException {
        //If multible changes
        while (locked) {
            wait = true;
            wait();
        }
        locked = true;
        addSingleSearch(numberCode, label);
    }

    /**
     * Appends the key to the numeric search. A second 0 after a lone "0" turns it into "+", and -1
     * is appended as 0 once the search is non-empty. Example: keys 0,0,4,5 give "+45".
     */
    private void addSingleSearch(int numberCode, String label) throws InterruptedException {
        // -1 marks a key that only carries a label
        if (TextUtils.isEmpty(nummericSearch))
            nummericSearch = (numberCode == -1) ? label : String.valueOf(numberCode);
        else if ("0".equals(nummericSearch) && numberCode == 0)
            nummericSearch = "+";
        else {
            if (numberCode == -1)
                numberCode = 0;
            nummericSearch += String.valueOf(numberCode);
        }
        compileNewSearchTerms(label);
    }


    /**
     * An empty label, or a previous search that returned no rows, keeps a copy of the current
     * patterns instead of extending them. Narrower patterns cannot match once nothing matched.
     */
    private void compileNewSearchTerms(String newChars) {

        ArrayList<String> patterns;
        if (TextUtils.isEmpty(newChars) || !lastSearchHadResults)
            if (currentSearchPattern != null)
                patterns = new ArrayList<>(currentSearchPattern);
            else
                patterns = new ArrayList<>(0);
        else
            patterns = compileNewSearchTerms(newChars.toCharArray());
        addNewSearchPattern(patterns);
    }

    /**
     * Each prefix is extended by each new char both directly and after a space. A two-letter label
     * on two prefixes gives four... eight patterns (2 prefixes x 2 chars x 2 forms). An empty
     * current list stays empty, so a fully reduced search never grows again.
     */
    private ArrayList<String> compileNewSearchTerms(char[] newChars) {
        ArrayList<String> patterns = new ArrayList<>();
        if (currentSearchPattern != null && currentSearchPattern.size() == 0)
            return patterns;
        for (char newChar : newChars) {
            if (currentSearchPattern != null && currentSearchPattern.size() > 0)
                for (String prefix : currentSearchPattern) {
                    patterns.add(prefix + newChar);
                    patterns.add(prefix + " " + newChar);
                }
            else
                patterns.add(String.valueOf(newChar));
        }
        return patterns;
    }

    /**
     * The replaced list is pushed onto the history so delete() can restore it.
     */
    private void addNewSearchPattern(ArrayList<String> compiledPatterns) {
        if (currentSearchPattern != null)
            searchPatternCollections.add(currentSearchPattern);
        currentSearchPattern = compiledPatterns;
    }

    /**
     * A numeric search of fewer than two characters is cleared entirely. Otherwise one character
     * is dropped and the previous pattern list is restored from the history.
     */
    public void delete() {
        if (TextUtils.isEmpty(nummericSearch) || nummericSearch.length() < 2)
            reset();
        else {
            nummericSearch = nummericSearch.substring(0, nummericSearch.length() - 1);
            if (searchPatternCollections.size() != 0)
                currentSearchPattern = searchPatternCollections.remove(searchPatternCollections.size() - 1);
        }
    }

    /**
     * Reset searchpatters so calling {@code getCurrentSearchPattern} will return an empty {@code ArrayList<String>}
     */
    public void reset() {
        searchPatternCollections = new ArrayList<>();
        currentSearchPattern = null;
        nummericSearch = null;
    }

    public ArrayList<String> getCurrentSearchPattern() {
        return currentSearchPattern == null ? new ArrayList<String>() : currentSearchPattern;
    }

    public String getNummericSearch() {
        return TextUtils.isEmpty(nummericSearch) ? "" : nummericSearch;
    }

    /**
     * Keeps each pattern that finds a match in column 2 of at least one row, with spaces stripped
     * from that column. A null or empty cursor leaves the patterns unchanged and marks the search
     * as having no results, which stops later labels from extending them. This call always clears
     * the lock and wakes the waiting addSearch calls.
     */
    public synchronized void reduceCurrentSearchPattern(Cursor resultSet) {
        ArrayList<String> reducedPatterns = new ArrayList<>();
        lastSearchHadResults = (resultSet != null) && resultSet.getCount() > 0;
        if (currentSearchPattern != null && lastSearchHadResults) {
            for (String pattern : currentSearchPattern) {
                if (resultSet.moveToFirst()) {
                    // A literal '+' would otherwise be read as a regex quantifier. The escaped
                    // form is what gets stored, so a '+' that is escaped already is left as it is.
                    pattern = pattern.replaceAll("(?<!\\\\)\\+", "\\\\+"); // escape '+'
                    Pattern regcomp = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    do {
                        Matcher regex = regcomp.matcher(resultSet.getString(2).replaceAll(" ", ""));
                        if (regex.find()) {
                            reducedPatterns.add(pattern);
                            break;
                        }
                    } while (resultSet.moveToNext());
                }
            }
            currentSearchPattern = reducedPatterns;
        }
        if (wait) {
            notifyAll();
            wait = false;
        }
        locked = false;
    }
}
