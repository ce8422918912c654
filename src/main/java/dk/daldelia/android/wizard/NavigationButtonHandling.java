/*
 * Wires a fragment view's primary (right) and secondary (left) NumberKeyView buttons to an
 * OnNavigationListener. In form style, the last page shows only an OK button on the right, and
 * other pages show OK on the left and Next on the right. Wizard style builds the same layout, then
 * relabels the left button Previous and the right button Next, and hides the left button on the
 * first page. The click listeners set by the constructor are left in place.
 */
package dk.daldelia.android.wizard;

import android.view.View;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.R;
import dk.daldelia.android.keyboard.NumberKeyView;

/**
 * Used for setting up correct action buttons in a wizard or a form
 * <p/>
 * Use either {@link #newFormStyle} or {@link #newWizardStyle} depending on the purpose
 */
public class NavigationButtonHandling {

    private NumberKeyView right;
    private NumberKeyView left;

    private NavigationButtonHandling(View fragmentView, Fragment fragment, OnNavigationListener listener) {
        right = (NumberKeyView) fragmentView.findViewById(R.id.primary);
        left = (NumberKeyView) fragmentView.findViewById(R.id.secondary);

        // The listener decides whether the page is the last one, which chooses between the two
        // layouts.
        if (listener.isLastPage(fragment)) {
            //Only display done button
            left.setVisibility(View.INVISIBLE);
            right.setText(R.string.app_ok_action);
            right.setOnClickListener(new EditDoneClickListener(listener));
        } else {
            //Display next button
            left.setVisibility(View.VISIBLE);
            left.setText(R.string.app_ok_action);
            left.setEnabled(true);
            left.setOnClickListener(new EditDoneClickListener(listener));
            right.setText(R.string.app_next_action);
            right.setOnClickListener(new EditNextClickListener(listener));
        }
    }

    public static NavigationButtonHandling newFormStyle(View fragmentView, Fragment fragment, OnNavigationListener listener) {
        return new NavigationButtonHandling(fragmentView, fragment, listener);
    }

    public static NavigationButtonHandling newWizardStyle(View fragmentView, Fragment fragment, OnNavigationListener listener) {
        NavigationButtonHandling navigationButton = new NavigationButtonHandling(fragmentView, fragment, listener);

        // Overrides the constructor's visibility, so the left button shows on every page except
        // the first, including the last page.
        navigationButton.getLeft().setVisibility(listener.isFirstPage(fragment) ? View.INVISIBLE : View.VISIBLE);
        navigationButton.getLeft().setEnabled(true);
        navigationButton.getLeft().setText(R.string.app_previous_action);
        navigationButton.getRight().setText(R.string.app_next_action);

        return navigationButton;
    }

    public NumberKeyView getLeft() {
        return left;
    }

    public NumberKeyView getRight() {
        return right;
    }

    private static class EditNextClickListener implements View.OnClickListener {
        private OnNavigationListener listener;

        public EditNextClickListener(OnNavigationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Forwards to the next-page action.
            listener.onEditNext();
        }
    }

    private static class EditDoneClickListener implements View.OnClickListener {
        private OnNavigationListener listener;

        public EditDoneClickListener(OnNavigationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Forwards to the done action.
            listener.onEditDoneOrNext();
        }
    }
}
