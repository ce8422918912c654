/*
 * Runs a multi-page wizard in a ViewPager with a line indicator, with the page order given by
 * getPages. The pager exposes pages only up to and including the first page not marked valid, so
 * the user cannot move past an unfinished page. setValidPage updates validPageMap and refreshes
 * the adapter. The dataset, current page, valid map and request flag are saved and restored around
 * onCreate, which then creates the adapter once. Back leaves directly until the user has moved
 * forward with onEditNext, and after that a confirmation dialog is shown first.
 */
package dk.daldelia.android.wizard;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageCounter;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.R;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Wizard flow handling, this class must always be used with predefined pages to be used. The class implements the
 * ViewPager in combination with LinePageIndicator style.
 *
 * @param <T> The dataset used in the wizard
 * @param <P> Different pages to be displayed
 */
public abstract class AbstractWizardFlow<T extends Serializable, P extends Serializable> extends AbstractSignActivity implements OnNavigationListener,
        EditDoneInterface {

    /**
     * Lets questionOk tell the back confirmation apart from other questions.
     */
    private static final int DATA_BACK_DIALOG_REQUEST_CODE = 456;
    private static final String DATA_PAGE = AbstractWizardFlow.class.getName() + ".Page";
    private static final String DATA_VALID_PAGE_MAP = AbstractWizardFlow.class.getName() + ".ValidPageMap";
    private static final String DATA_GENERIC_OBJECT = AbstractWizardFlow.class.getName() + ".dataGenericObject";
    private static final String DATA_FRAGMENT_PAGE_TAG = AbstractWizardFlow.class.getName() + ".pageTag";
    private static final String DATA_EMTHY_REQUEST = AbstractWizardFlow.class.getName() + ".emthyRequest";

    /**
     * Shared with the inner adapter, whose getCount and setValidPage read and write it. A missing
     * entry counts as not valid.
     */
    private HashMap<P, Boolean> validPageMap;

    /**
     * Stays true until onEditNext runs. When saved state lacks the key, it is restored as false.
     */
    private boolean emthyRequest = true;

    private AbstractWizardAdapter adapter;
    private P currentPage;
    private T genericDataset;


    /**
     * Empties the dataset so its as created from begin, then resets each of the fragments. This will make any currently
     * shown fragments empty. This command will set current viewPage to 0
     */
    protected final void reset() {
        // After the map is cleared, getCount returns 1, so only the first page stays reachable.
        // Fragments that do not implement ResetFragment keep their state.
        getViewPager().setCurrentItem(0);
        genericDataset = onCreateNewDataset();//Create new dataset
        for (P p : getPages()) {
            Fragment fragment = getRegisteredPage(p);
            if (fragment != null && fragment instanceof ResetFragment) {
                ((ResetFragment) fragment).reset();
            }
        }
        validPageMap.clear();
        notifyDataSetChanged();
        getViewPager().setScrollable(true);
    }

    @Override
    protected final AbstractTaskActivity.PagerType getPagerType() {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    protected final void setValidPage(P page, boolean valid) {
        // Calls made before the adapter exists are ignored.
        if (adapter == null) {
            return;
        }
        Boolean wasValid = adapter.setValidPage(page, valid);
        // A missing previous value counts as false. For example, a first call setValidPage(p,
        // true) differs from false and refreshes, while setValidPage(p, false) does not.
        wasValid = wasValid == null ? false : wasValid;
        if (wasValid != valid) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values take priority. Missing ones are filled with a new dataset, the first
        // page and an empty map.
        if (savedInstanceState != null) {
            genericDataset = (T) savedInstanceState.getSerializable(DATA_GENERIC_OBJECT);
            currentPage = (P) savedInstanceState.getSerializable(DATA_PAGE);
            validPageMap = (HashMap<P, Boolean>) savedInstanceState.getSerializable(DATA_VALID_PAGE_MAP);
            emthyRequest = savedInstanceState.getBoolean(DATA_EMTHY_REQUEST, false);
        }
        if (genericDataset == null) {
            genericDataset = onCreateNewDataset();
        }
        if (currentPage == null) {
            currentPage = getPages()[0];
        }
        if(validPageMap == null) {
            validPageMap = new HashMap<P, Boolean>();
        }
        initViewPagerAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_GENERIC_OBJECT, genericDataset);
        outState.putSerializable(DATA_PAGE, currentPage);
        outState.putSerializable(DATA_VALID_PAGE_MAP, validPageMap);
        outState.putBoolean(DATA_EMTHY_REQUEST, emthyRequest);
    }

    protected final T getGenericDataset() {
        return genericDataset;
    }

    /**
     * Gets the given Fragment if the Fragment has been registered!
     *
     * @param page the page tag
     * @return Null if the fragment has not been registered, otherwise fragment
     */
    protected final Fragment getRegisteredPage(P page) {
        if (adapter == null) {
            return null;
        }
        return adapter.getRegisteredPage(page);
    }


    protected void onPageSelected(int position) { }

    /**
     * Inits the adapter used in the ViewPagerIndicator
     */
    protected void initViewPagerAdapter() {
        // Returns early when the pager already has an adapter, so repeated calls do not rebind it.
        if (getViewPager().getAdapter() != null) {
            return;
        }
        if (adapter == null) {
            adapter = onCreateNewAdapter();
            onAdapterCreated();
        }
        getViewPager().setAdapter(adapter);
        getLinePageIndicator().setViewPager(getViewPager());
        // getPageIndex falls back to 0 for an unknown page.
        getViewPager().setCurrentItem(getPageIndex(currentPage));//Select current page
        getSupportActionBar().setSubtitle(getSubTitleId(currentPage));
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Tracks the selected page for saving and for the subtitle, then calls the
                // overridable hook.
                currentPage = getPages()[position];
                ActionBar supportActionBar = getSupportActionBar();
                supportActionBar.setSubtitle(getSubTitleId(currentPage));
                AbstractWizardFlow.this.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public void onEditNext() {
        // Marks the wizard as having data, so back asks for confirmation from now on. ViewPager
        // clamps the index to getCount minus 1, so this cannot pass the first page that is not
        // valid.
        emthyRequest = false;
        getViewPager().setCurrentItem(getViewPager().getCurrentItem()+1);
    }

    @Override
    public void onEditDoneOrNext() {
        // Done behaves the same as Next.
        onEditNext();
    }

    protected void nextPage() {
        onEditNext();
    }

    protected void prevPage() {
        // ViewPager clamps this at index 0 on the first page.
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() - 1);
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // Compares the page stored by getItem with the first page by identity, so the fragment
        // must come from this adapter.
        return fragment.getArguments().getSerializable(DATA_FRAGMENT_PAGE_TAG) == getPages()[0];
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return fragment.getArguments().getSerializable(DATA_FRAGMENT_PAGE_TAG) == getPages()[getPages().length - 1];
    }

    @Override
    public void errorDismissed(int requestCode, int error) {
        super.errorDismissed(requestCode, error);
        // Swiping is re-enabled after an error is dismissed, and the activity finishes when no
        // page is current.
        getViewPager().setScrollable(true);
        if (currentPage == null) {
            finish();
        }
    }

    private void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Searches linearly by identity and returns 0 for a null or unknown page.
     */
    private int getPageIndex(P page) {
        if (page == null) {
            return 0;
        }
        P[] pages = getPages();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        if(emthyRequest) {
            super.onBackPressed();
        } else  {
            showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.app_closeWizard_label, DATA_BACK_DIALOG_REQUEST_CODE);
        }
    }

    @Override
    public void questionOk(int requestCode) {
        // Only the back confirmation leaves the wizard, and other answers go to the superclass.
        if(DATA_BACK_DIALOG_REQUEST_CODE == requestCode) {
            super.onBackPressed();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    protected final boolean showActionbarUp() {
        return true;
    }

    protected abstract P[] getPages();

    protected abstract int getSubTitleId(P currentPage);

    protected abstract AbstractWizardAdapter onCreateNewAdapter();

    protected abstract T onCreateNewDataset();

    protected void onAdapterCreated() { }

    protected abstract class AbstractWizardAdapter extends MobilbankPageFragmentStatePagerAdapter<P, Fragment> implements LinePageCounter {

        /**
         * Use this method to set a page valid or not, internally in the adapter
         *
         * @param page the page to set the validation for
         * @param valid boolean indicating whether the page was valid or not
         * @return the previous value
         */
        Boolean setValidPage(P page, boolean valid) {
            // Returns the previous value, which is null when the page had none.
            return validPageMap.put(page, valid);
        }


        public AbstractWizardAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int i) {
            // Registers the fragment through addPage so getRegisteredPage can find it, then tags
            // its arguments with the page. getFragment must therefore return a fragment whose
            // arguments are not null.
            P page = getPages()[i];
            Fragment fragment = getFragment(page);
            addPage(fragment, page);
            fragment.getArguments().putSerializable(DATA_FRAGMENT_PAGE_TAG, page);
            return fragment;
        }


        @Override
        public int getCount() {
            // Counts pages up to and including the first page not marked valid. For example, with
            // pages A, B and C, where A is valid and B has no entry, the count is 2. With all
            // three valid it is 3, and with none it is 1.
            P[] pages = getPages();
            int count = pages.length;
            for (int i = 0; i < pages.length; i++) {
                if (validPageMap.get(pages[i]) == null || !validPageMap.get(pages[i])) {
                    return i + 1;
                }
            }
            return count;
        }

        @Override
        public int getLinePageCount() {
            // The indicator always shows every page, even those the pager does not expose yet.
            return getPages().length;
        }

        /**
         * Retrieves the correct fragment for the given page
         */
        protected abstract Fragment getFragment(P page);

    }

}
