package dk.daldelia.android.sharedpayment.wizard;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageCounter;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.io.Serializable;

/**
 * Abstract activity for handling wizard forms. Each wizard page will be a seperate {@link Fragment}
 * which handles a subcategory of the form. All pages controlled from ViewPager.
 *
 * @param <T> The type of the form
 * @param <P> The enum type of the pages
 */
public abstract class AbstractWizardFormActivity<T extends Serializable, P extends Enum<?> > extends AbstractSignActivity
        implements OnNavigationListener {

    /**
     * The keys are prefixed with the class name so they do not clash with the extras of subclasses
     * or callers.
     */
    private static final String DATA_PAGE = AbstractWizardFormActivity.class.getName() + ".Page";
    private static final String DATA_OBJECT = AbstractWizardFormActivity.class.getName() + ".dataObject";
    private static final String DATA_FRAGMENT_PAGE_TAG = AbstractWizardFormActivity.class.getName() + ".pageTag";

    private AbstractEditFormAdapter adapter;
    private T dataset;
    private P currentPage;

    /**
     * Helper method to format arguments
     *
     * @param dataset   The data to pass
     * @param startPage The page to navigate to
     * @param <T>       The type of data
     * @return A {@link Bundle} with the data and the start page
     */
    protected static <T extends Serializable, P extends Enum<?>> Bundle newArguments(final T dataset, final P startPage) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_PAGE, startPage);
        bundle.putSerializable(DATA_OBJECT, dataset);
        return bundle;
    }

    /**
     * The cast is unchecked, so the caller's T must match the dataset type the wizard was given.
     * The value is null if the result carries no dataset.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T parseTransfer(final Intent result) {
        return (T) result.getSerializableExtra(DATA_OBJECT);
    }

    @Override
    protected final AbstractTaskActivity.PagerType getPagerType() {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore state
        if (savedInstanceState != null) {
            dataset = (T) savedInstanceState.getSerializable(DATA_OBJECT);
            currentPage = (P) savedInstanceState.getSerializable(DATA_PAGE);
        }
        if (dataset == null) {
            dataset = (T) getIntent().getSerializableExtra(DATA_OBJECT);
        }
        if (currentPage == null) {
           currentPage = (P) getIntent().getSerializableExtra(DATA_PAGE);
            if (currentPage == null) {
                // With no start page given, the wizard starts at the first page. getPages() must
                // not be empty here.
                currentPage = getPages()[0];
            }
        }
        // This must run after dataset and currentPage are set, because it reads currentPage.
        initViewPagerAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_OBJECT, dataset);
        outState.putSerializable(DATA_PAGE, currentPage);
    }

    protected final T getDataset() {
        return dataset;
    }

    protected final Fragment getRegisteredPage(P page) {
        if (adapter == null) {
            // No adapter, therefore no fragments
            return null;
        } else {
            return adapter.getRegisteredPage(page);
        }
    }

    /**
     * Initializes the {@link #adapter} for the {@link ViewPager} and add a {@link ViewPager.OnPageChangeListener}.
     * Therefore it is important that {@link #dataset} and {@link #currentPage} is already initialized at this point.
     */
    protected void initViewPagerAdapter() {
        // If the pager already has an adapter, the listener and current item are not set again.
        if (getViewPager().getAdapter() != null) {
            // Adapter already set
            return;
        }
        // The adapter is created only once and reused on later calls.
        if (adapter == null) {
            adapter = onCreateNewAdapter();
            onAdapterCreated();
        }
        getViewPager().setAdapter(adapter);
        getLinePageIndicator().setViewPager(getViewPager());
        // setCurrentItem is called after setAdapter, because the pager has no pages to select
        // before that.
        getViewPager().setCurrentItem(getPageIndex(currentPage));
        getSupportActionBar().setSubtitle(getSubTitleId(currentPage));
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The position indexes getPages(), so the page array must not change while the
                // pager is showing.
                currentPage = getPages()[position];
                ActionBar supportActionBar = getSupportActionBar();
                supportActionBar.setSubtitle(getSubTitleId(currentPage));
                AbstractWizardFormActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Returns the current active pages
     *
     * @return The pages as array
     */
    protected abstract P[] getPages();

    /**
     * Returns the resource id for a subtitle, for the given page
     *
     * @param page The current page
     * @return The resource id of the subtitle
     */
    protected abstract int getSubTitleId(final P page);

    /**
     * This method will be called directly after {@link #adapter} is created in {@link #initViewPagerAdapter()}
     */
    protected void onAdapterCreated() {
    }

    /**
     * Creates a new {@link AbstractEditFormAdapter} for the pages.
     *
     * @return A new {@link AbstractEditFormAdapter} instance
     */
    protected abstract AbstractEditFormAdapter onCreateNewAdapter();

    /**
     * This method will be called when a new page has been selected in viewpager, {@link ViewPager.OnPageChangeListener}.
     * This is an empty implementation for subclasses to override.
     *
     * @param position The index of the page
     */
    protected void onPageSelected(final int position) {
    }

    /**
     * Always show up.
     *
     * @see AbstractTaskActivity
     */
    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    public final void onEditNext() {
        // On the last page, Next saves the dataset as the result and closes the wizard.
        if (getViewPager().getCurrentItem() + 1 < getPages().length) {
            getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
        } else {
            saveResult();
            finish();
        }
    }

    @Override
    public void onEditDoneOrNext() {
        saveResult();
        finish();
    }

    /**
     * Helper method - goes one page forwards
     */
    protected void nextPage() {
        onEditNext();
    }

    @Override
    public boolean isFirstPage(final Fragment fragment) {
        return getPage(fragment) == getPages()[0];
    }

    @Override
    public boolean isLastPage(final Fragment fragment) {
        return getPage(fragment) == getPages()[getPages().length - 1];
    }

    @SuppressWarnings("unchecked")
    public P getPage(final Fragment fragment) {
        // The tag is written in getItem. A fragment that was not created through the adapter
        // returns null here, or throws if it has no arguments.
        return (P) fragment.getArguments().getSerializable(DATA_FRAGMENT_PAGE_TAG);
    }

    @Override
    public void onBackPressed() {
        // Back also saves the result with RESULT_OK, so the caller receives the edited dataset
        // even when the user backs out.
        saveResult();
        super.onBackPressed();
    }

    /**
     * A null page or a page that is not in getPages() falls back to index 0.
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
        // Default to first page
        return 0;
    }

    private void saveResult() {
        final Intent intent = new Intent();
        intent.putExtra(DATA_OBJECT, dataset);
        setResult(RESULT_OK, intent);
    }

    public abstract class AbstractEditFormAdapter extends MobilbankPageFragmentStatePagerAdapter<P, Fragment>
            implements LinePageCounter {

        public AbstractEditFormAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            P page = getPages()[position];
            final Fragment fragment = getFragment(page);
            addPage(fragment, page);
            // getFragment must return a fragment whose arguments Bundle is already set, or this
            // line throws a NullPointerException.
            fragment.getArguments().putSerializable(DATA_FRAGMENT_PAGE_TAG, page);
            return fragment;
        }

        @Override
        public int getCount() {
            return getPages().length;
        }

        @Override
        public int getLinePageCount() {
            return getPages().length;
        }

        /**
         * Create the {@link Fragment} to be installed on this index
         *
         * @param page The page with enum index of the {@link Fragment}
         * @return The {@link Fragment} with entered data
         */
        protected abstract Fragment getFragment(final P page);

    }
}
