package dk.daldelia.android.wizard;

import androidx.fragment.app.Fragment;

/**
 * Interface for handling next and done state
 */
public interface OnNavigationListener {
    /**
     * Called if the user clicked next button
     */
    void onEditNext();

    /**
     * Called if the user clicked the done button
     */
    void onEditDoneOrNext();

    /**
     * @param fragment that will be validated
     * @return true if the given fragment is the first page, otherwise false
     */
    boolean isFirstPage(Fragment fragment);

    /**
     * @param fragment that will be validated
     * @return true if the given fragment is the last page, otherwise false
     */
    boolean isLastPage(Fragment fragment);
}
