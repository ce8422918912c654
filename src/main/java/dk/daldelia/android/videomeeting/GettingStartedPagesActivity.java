/*
 * Full-screen walkthrough that pages through six fixed getting-started pages, each shown as a
 * GettingStartedPageFragment. onCreate wires the pager, adapter and page indicator, then hands the
 * page array to the adapter, which builds one fragment per position when the pager asks for it.
 * The toolbar's close icon and the back button both end the activity through dismissed, with no
 * result set for the caller.
 */
package dk.daldelia.android.videomeeting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.ui.CustomViewPagerIndicator;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.videomeeting.model.GettingStartedPage;

public class GettingStartedPagesActivity extends FragmentActivity {
	/**
	 * Each page pairs a title string, a body string and a drawable; page 3 uses a separate
	 * Android-specific text.
	 */
	private static final GettingStartedPage gettingStartedPage1 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page1_title, R.string.videomeeting_gettingstarted_page1_text, R.drawable.gettingstarted_page1);
	private static final GettingStartedPage gettingStartedPage2 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page2_title, R.string.videomeeting_gettingstarted_page2_text, R.drawable.gettingstarted_page2);
	private static final GettingStartedPage gettingStartedPage3 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page3_title, R.string.videomeeting_gettingstarted_page3_text_android, R.drawable.gettingstarted_page3);
	private static final GettingStartedPage gettingStartedPage4 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page4_title, R.string.videomeeting_gettingstarted_page4_text, R.drawable.gettingstarted_page4);
	private static final GettingStartedPage gettingStartedPage5 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page5_title, R.string.videomeeting_gettingstarted_page5_text, R.drawable.gettingstarted_page5);
	private static final GettingStartedPage gettingStartedPage6 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page6_title, R.string.videomeeting_gettingstarted_page6_text, R.drawable.gettingstarted_page6);

	private MobilebankViewPager mPager;
	private CustomViewPagerIndicator mCustomViewPagerIndicator;
	private GettingStartedPagerAdapter mPagerAdapter;
	private Toolbar mToolbar;

	public static Intent getLauncherIntent(Context context) {
		Intent launcherIntent = new Intent(context, GettingStartedPagesActivity.class);
		return launcherIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gettingstarted_activity_layout);

		mPager = (MobilebankViewPager) findViewById(R.id.viewPager);

		// The adapter reports zero pages until setItems is called further down, so the pager
		// starts out empty.
		mPagerAdapter = new GettingStartedPagerAdapter();
		mPager.setAdapter(mPagerAdapter);

		mCustomViewPagerIndicator = (CustomViewPagerIndicator) findViewById(R.id.viewPagerIndicator);
		// The indicator is attached to the pager before the items are supplied; setItems then
		// calls notifyDataSetChanged so the pager picks up the six pages.
		mCustomViewPagerIndicator.setViewPager(mPager);

		mPagerAdapter.setItems(getGettingStartedPages());
		mCustomViewPagerIndicator.getIndicator().setUnselectedColor(Color.WHITE);

		mToolbar = (Toolbar) findViewById(R.id.gettingstarted_toolbar);

		// The close icon is tinted black with SRC_ATOP, which keeps the icon's shape and replaces
		// its colour.
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp);
		drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		mToolbar.setNavigationIcon(drawable);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissed();
			}
		});
	}

	/**
	 * Back is routed through dismissed, the same path as the toolbar close button.
	 */
	@Override
	public void onBackPressed() {
		dismissed();
	}

	private void dismissed() {
		finish();
	}

	/**
	 * Returns a new array on each call, but its elements are the shared static page objects.
	 */
	private GettingStartedPage[] getGettingStartedPages() {
		return new GettingStartedPage[]{gettingStartedPage1, gettingStartedPage2, gettingStartedPage3, gettingStartedPage4, gettingStartedPage5, gettingStartedPage6};
	}

	/**
	 * Supplies the pager with fragments built from the current page array; getItem expects a
	 * position below getCount.
	 */
	private class GettingStartedPagerAdapter extends MobilbankFragmentStatePagerAdapter<GettingStartedPageFragment> {
		private GettingStartedPage[] gettingStartedPages;

		public GettingStartedPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public GettingStartedPageFragment getItem(int position) {
			return GettingStartedPageFragment.newInstance(gettingStartedPages[position]);
		}

		public void setItems(GettingStartedPage[] gettingStartedPages) {
			this.gettingStartedPages = gettingStartedPages;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null array, as before setItems, counts as no pages.
			return gettingStartedPages == null ? 0 : gettingStartedPages.length;
		}
	}
}
