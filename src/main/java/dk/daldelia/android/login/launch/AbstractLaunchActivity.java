/*
 * Shows a paged welcome or what's-new carousel built from a Launch response that a LaunchWorker
 * fragment fetches. onCreate finds or adds the worker by tag and restores the page position and
 * the serialized response. onResume then either builds the pager from the restored response or
 * asks the worker to fetch one, and onSuccess stores the fetched result and builds the pager.
 * Subclasses choose which page list fills the adapter in setAdapterData. The adapter also acts as
 * the background provider, loading page images from assets or from the private launch-image
 * directory, while the indicator listener keeps the background switcher and currentPosition in
 * step with the visible page.
 */
package dk.daldelia.android.login.launch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.model.LaunchPage;
import dk.daldelia.android.login.launch.model.Resource;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.ui.BackgroundSwitcher;
import dk.daldelia.android.ui.ViewPagerCustomDuration;
import dk.daldelia.android.util.ImageLoader;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.io.File;

public abstract class AbstractLaunchActivity extends AbstractTaskActivity
        implements LaunchWorker.Callback {

    /**
     * The keys are prefixed with the class name so these saved-state entries and the fragment tag
     * stay distinct from keys used by other classes.
     */
    protected static final String DATA_CURRENT_PAGE_POSITION = AbstractLaunchActivity.class
            .getName() + "DATA_CURRENT_PAGE_POSITION";

    protected static final String DATA_LAUNCH_RESPONSE = AbstractLaunchActivity.class.getName()
            + "DATA_LAUNCH_RESPONSE";

    private static final String TAG_LAUNCH_WORKER = AbstractLaunchActivity.class.getName() + "TAG_LAUNCH_WORKER";

    private ViewPagerCustomDuration pager;

    private FirstLaunchPagerAdapter adapter;

    private int currentPosition = 0;

    private LaunchWorker worker;

    private Launch launchResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated, the fragment manager brings back the worker added
        // earlier under this tag, so it is reused instead of a second worker being added.
        worker = (LaunchWorker) getSupportFragmentManager().findFragmentByTag(TAG_LAUNCH_WORKER);

        if (worker == null) {
            worker = LaunchWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(worker, TAG_LAUNCH_WORKER).commit();
        }

        // Restoring the response as well as the position lets onResume rebuild the pager without
        // fetching again; a fresh start leaves position 0 and a null response.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(DATA_CURRENT_PAGE_POSITION);
            launchResponse = (Launch) savedInstanceState.getSerializable(DATA_LAUNCH_RESPONSE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // setup runs on every resume that has a response, so each resume builds a new adapter;
        // with no response yet, a fetch starts and onSuccess calls setup when it arrives.
        if (launchResponse != null) {
            setup();
        } else {
            worker.getLaunchData();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current page; the pager is not set up until launch data has arrived
        outState.putInt(DATA_CURRENT_PAGE_POSITION, getPager() != null ? getPager().getCurrentItem() : currentPosition);

        // This is null if the fetch had not finished, and the restored null makes onResume start a
        // new fetch.
        outState.putSerializable(DATA_LAUNCH_RESPONSE, launchResponse);

    }

    /**
     * Builds the adapter, has the subclass fill it, and then wires the pager, background switcher
     * and indicator. getCount reads the adapter's pages array, so setAdapterData must have called
     * setPageData before the adapter is attached.
     */
    private void setup() {
        adapter = new FirstLaunchPagerAdapter();
        setAdapterData(adapter);
        pager = (ViewPagerCustomDuration) findViewById(R.id.firstlaunchPager);
        pager.setAdapter(adapter);
        pager.setScrollDurationFactor(1.5);
        // currentPosition is the saved page or the last selected one, so a rebuilt pager returns
        // to where the user was.
        pager.setCurrentItem(currentPosition, true);
        pager.setPageTransformer(true, new CustomPageTransformer());

        final BackgroundSwitcher backgroundSwitcher = (BackgroundSwitcher) findViewById(R.id.firstlaunch_background_switcher);
        // The switcher is seeded with the page now shown, so its first background matches the
        // pager.
        backgroundSwitcher.setBackgroundResourceProvider(adapter, getPager().getCurrentItem());

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.firstlaunch_circle_indicater);
        circlePageIndicator.setViewPager(getPager());

        // The indicator takes over the pager's page events once setViewPager is called, so the
        // listener is registered on the indicator, which forwards them here.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // For example, a swipe halfway from page 1 to page 2 reports position 1 and offset
                // 0.5, letting the switcher blend the two backgrounds.
                backgroundSwitcher.onProgress(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                backgroundSwitcher.onBackgroundSelected(position);
                // This is kept so that a later setup call and onSaveInstanceState before the pager
                // exists both use the page the user last selected.
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With a single page, the dots show nothing useful and are hidden.
        if (getAdapter().getCount() == 1) {
            circlePageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.firstLaunch_signup_title;
    }

    public ViewPagerCustomDuration getPager() {
        return pager;
    }

    public void setPager(ViewPagerCustomDuration pager) {
        this.pager = pager;
    }

    public FirstLaunchPagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(FirstLaunchPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration aConfiguration) {
        // Firstlaunch is always available
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

    /**
     * The worker calls this with the fetched response; the response is kept for
     * onSaveInstanceState and future resumes before the pager is built.
     */
    @Override
    public void onSuccess(Launch launchResponse) {
        this.launchResponse = launchResponse;
        setup();
    }

    /**
     * These read launchResponse directly, so they work only after it has been set, as it is
     * whenever setup calls setAdapterData.
     */
    protected LaunchPage[] getWhatsNewPageList() {
        return launchResponse.getWhatsNewPageList();
    }

    protected LaunchPage[] getWelcomePageList() {
        return launchResponse.getWelcomePageList();
    }

    protected abstract void setAdapterData(FirstLaunchPagerAdapter adapter);

    /**
     * Serves one LaunchFragment per page and, for the background switcher, the name and bitmap of
     * each page's resource. It has no pages until setPageData is called.
     */
    protected class FirstLaunchPagerAdapter extends MobilbankFragmentStatePagerAdapter<LaunchFragment>
            implements BackgroundSwitcher.BackgroundResourceProvider {


        // Pages from either the welcome list or the whats new list
        private LaunchPage[] pages;

        public FirstLaunchPagerAdapter() {
            super(AbstractLaunchActivity.this.getSupportFragmentManager());
        }

        @Override
        public LaunchFragment getItem(int row) {
            // Each call creates a new fragment that carries its page in its arguments.
            return LaunchFragment.newInstance(pages[row]);
        }


        @Override
        public int getCount() {
            return pages.length;
        }

        /**
         * Finds the first page whose resource name equals resourceId, then decodes that image from
         * the assets root or from the private launch-image directory, depending on the resource's
         * location. The result is null when no page matches, and BitmapFactory.decodeFile also
         * returns null for a missing or unreadable file.
         */
        @Override
        public Bitmap processBitmap(String resourceId) {

            Resource resource = null;
            // Get resource from list of pages
            for (LaunchPage page : pages) {
                if (page.getResource().getName().equals(resourceId)) {
                    resource = page.getResource();
                    break;
                }
            }

            Bitmap bitmap = null;

            if (resource != null) {
                if (resource.getLocation() == LaunchCacheManager.Location.ASSET) {
                    bitmap = ImageLoader.getBitmapFromAsset(getApplicationContext(), "",
                            resource.getName());
                } else {
                    File imagePath = MobilebankApplication.getMobilbankApplication().getDir(LaunchCacheManager.LAUNCH_IMAGES_FILESYSTEM,
                            MODE_PRIVATE);
                    File imageFile = new File(imagePath, resource.getName());
                    bitmap = BitmapFactory.decodeFile(imageFile.toString());
                }
            }

            return bitmap;
        }

        @Override
        public String getResourceId(BackgroundSwitcher.Direction direction, int position) {
            // The lookup runs twice, and a null name is returned for the missing neighbour at
            // either end of the list.
            return getResource(direction, position) != null ? getResource(direction, position).getName() : null;
        }

        public void setPageData(LaunchPage[] pageDataList) {
            // An empty list is rejected here, so getCount is at least 1 once pages are set; a null
            // array fails on the length check instead.
            if (pageDataList.length == 0) {
                throw new IllegalStateException("Size welcome/whatsnew pageDataList is zero");
            }
            this.pages = pageDataList;
        }

        private Resource getResource(BackgroundSwitcher.Direction state, int position) {

            switch (state) {
                case UNKNOWN:
                    return getCurrentBackground(position);

                case PREVIOUS:
                    return getPreviousBackground(position);

                case NEXT:
                    return getNextBackground(position);
            }

            // This covers any Direction constant other than the three handled above.
            return null;
        }

        private Resource getPreviousBackground(int position) {
            // The first page has no previous page, so the switcher gets no resource to blend
            // toward.
            if (position == 0) {
                return null;
            } else {
                return pages[position - 1].getResource();
            }
        }

        private Resource getCurrentBackground(int position) {
            return pages[position].getResource();
        }

        private Resource getNextBackground(int position) {
            // For example, with 3 pages, position 1 gives the resource of pages[2], while position
            // 2 is the last page and gives null.
            if (position < pages.length - 1) {
                return pages[position + 1].getResource();
            } else {
                return null;
            }
        }
    }


    public interface State {
        /**
         * @return correct view based on a certain condition of the firstlaunch state
         */
        int inflateCorrectView();
    }

    /**
     * Gives a zoom-out effect, where pages shrink and fade as they move away from the centre.
     * position is the page's offset in page widths, so 0 is centred and -1 or 1 is one full page
     * to the side.
     */
    private class CustomPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages more than one width off screen are made fully transparent.
            if (position < -1) { // [-Infinity,-1)

                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]

                // The scale clamps to 0.85 once the page is 0.15 or more away from centre; for
                // example, position 0.1 gives 0.9.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));

                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                // The shrunken page is shifted back toward the centre, rightward when it is on the
                // left and leftward when it is on the right, so the gap between pages stays small.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Alpha maps scale 0.85 to 1 onto 0.5 to 1; for example, scale 0.9 gives 0.5 +
                // (0.05 / 0.15) * 0.5 ≈ 0.67.
                view.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)));

            } else { // (1,+Infinity]

                view.setAlpha(0);

            }

        }

    }

}
