/*
 * Hosts one child fragment per page in a single container and shows only the page that the current
 * dataset maps to. onActivityCreated takes the dataset from an earlier setGenericDataset call,
 * saved state or the arguments, in that order. It then builds a child for every page through
 * getNewFragment and places the matching one with a child transaction. Later setGenericDataset
 * calls swap the shown child when the computed page changes, and they hand the old and new dataset
 * to updateFragment for every page. Until the view exists, fragmentMap is null and
 * setGenericDataset only stores the dataset for onActivityCreated to use.
 */
package dk.daldelia.android.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Abstract Poly fragment that is used to choose the correct view to be displayed based on the current state.
 */
public abstract class AbstractPolyFragment<T extends Serializable, P extends Serializable> extends AbstractTaskFragment implements ResetFragment {

    /**
     * One key serves both the arguments bundle and saved state, so onActivityCreated can read the
     * dataset from either place.
     */
    private static final String DATA_GENERIC_DATASET = AbstractPolyFragment.class.getName() + ".genericDataset";

    /**
     * Stays null until onActivityCreated runs, and setGenericDataset uses that to tell whether the
     * children exist yet.
     */
    private HashMap<P, Fragment> fragmentMap;
    private T genericDataset;
    private P currentPage;

    /**
     * Builds the arguments that onActivityCreated falls back to for the initial dataset.
     */
    public static <T extends Serializable> Bundle newBundle(T dataGenericDataset) {
        Bundle b = new Bundle();
        b.putSerializable(DATA_GENERIC_DATASET, dataGenericDataset);
        return b;
    }

    /**
     * Propagates the visibility hint to the active fragments
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Null until setGenericDataset has switched to a page, so early visibility changes reach
        // no child.
        Fragment fragment = getActiveFragment();
        if (fragment != null) {
            fragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void reset() {
        // Only children that implement ResetFragment are reset, and other pages are left
        // untouched.
        for (P page : getPages()) {
            Fragment fragment = fragmentMap.get(page);
            if (fragment instanceof ResetFragment) {
                ((ResetFragment) fragment).reset();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.abstract_poly_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is recreated on every call, so the null check in the loop below always builds a
        // fresh child through getNewFragment.
        fragmentMap = new HashMap<P, Fragment>(2);
        // A dataset passed to setGenericDataset before the view existed takes priority over saved
        // state and arguments.
        if (genericDataset == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(DATA_GENERIC_DATASET)) {
                genericDataset = (T) savedInstanceState.getSerializable(DATA_GENERIC_DATASET);
            } else {
                genericDataset = (T) getArguments().getSerializable(DATA_GENERIC_DATASET);
            }
        }
        P page = getCurrentPage(genericDataset);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (P p : getPages()) {
            Fragment f = fragmentMap.get(p);
            if (f == null) {
                f = getNewFragment(p, genericDataset);
                fragmentMap.put(p, f);
            }

            // Pages are compared by identity with ==, so getCurrentPage must return the same
            // instance that getPages holds.
            if (p == page) {
                ft.replace(R.id.container, f);
            }
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dataset goes into the arguments, not outState, so on recreation the containsKey
        // check fails and the latest dataset is read back from the arguments.
        getArguments().putSerializable(DATA_GENERIC_DATASET, genericDataset);
    }

    public void setGenericDataset(final T dataset) {
        if (fragmentMap == null) {
            genericDataset = dataset;
            return;
        }

        // currentPage starts null, so the first call after creation always performs a replace.
        // Later calls replace only when the page instance differs.
        P page = getCurrentPage(dataset);
        if (page != currentPage) {
            //Replace view
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragmentMap.get(page), page.toString());
            ft.addToBackStack(null);
            ft.commit();
            currentPage = page;
        }
        for (P p : getPages()) {
            Fragment f = fragmentMap.get(p);
            // Runs before genericDataset is overwritten below, so updateFragment receives the
            // previous dataset as the old value. Every page is updated, and show is true only for
            // the page now displayed.
            updateFragment(p, genericDataset, dataset, f, page == p);
        }

        genericDataset = dataset;
    }

    /**
     * Returns the child last shown by setGenericDataset, or null before any switch.
     */
    private Fragment getActiveFragment() {
        if (currentPage == null) {
            return null;
        }
        return fragmentMap.get(currentPage);
    }

    /**
     * Maps a dataset to the page that should be visible for it.
     */
    protected abstract P getCurrentPage(T dataset);

    /**
     * Called once per page each time onActivityCreated runs.
     */
    protected abstract Fragment getNewFragment(P pOfP, T genericDataset);

    /**
     * Called for every page on each dataset change, with show marking the page that is displayed.
     */
    protected abstract void updateFragment(P p, T oldGenericDataset, T genericDataset, Fragment fragment, boolean show);

    /**
     * Lists every page that gets a child fragment.
     */
    protected abstract P[] getPages();
}
