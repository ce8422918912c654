/*
 * Page indicator for a pager that shows either a line indicator or an "n/m" text label, depending
 * on the page count. Both come from an inflated layout; the line indicator's page change events
 * are relayed to an optional listener while the selected page is tracked, and pages are recounted
 * whenever the pager's adapter reports a change. setViewPager must be called before the count or
 * the text mean anything.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageIndicator;

import dk.daldelia.android.R;

public class CustomViewPagerIndicator extends FrameLayout {
	
	/**
	 * Page counts above this show text; equal or below show the line indicator.
	 */
	private int maxAmountBeforeText;
	private int sizeOfList; // size of list of views to iterate through.
	private LinePageIndicator indicator;
	private TextView text;
	private int currentPage;
	
	/**
	 * Inflation happens in the attribute constructor, which this one delegates to.
	 */
	public CustomViewPagerIndicator(Context context) {
		this(context, null);
	}

	public CustomViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);	
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.customviewpagerindicator, this, true);
	     
	    text = (TextView) findViewById(R.id.indicatorText);
	    
	    indicator = (LinePageIndicator) findViewById(R.id.indicator);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The text is updated even while hidden, so it is current when it is shown.
				currentPage = position;
				updateTextView();
				if (mListener != null ){
					mListener.onPageSelected(position);
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if (mListener != null ){
					mListener.onPageScrollStateChanged(state);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mListener != null ){
					mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}
		});
	}
		
	private void showCorrectView(int sizeOfList) {
		// With the default of 15, 15 pages show the line indicator while 20 pages show text,
		// "1/20" on the first page.
		if (sizeOfList > maxAmountBeforeText){
			updateTextView();
			text.setVisibility(VISIBLE);
			indicator.setVisibility(GONE);
		} else {
			text.setVisibility(GONE);
			indicator.setVisibility(VISIBLE);
		}
	}
	
    public LinePageIndicator getIndicator() {
		return indicator;
	}

    private void updateTextView() {
        // currentPage is zero-based, so index 2 of 20 reads "3/20".
        text.setText((currentPage+1) + "/" + sizeOfList);
    }
    
	public static final int DEFAULT_MAX_BEFORE_TEXT = 15;
	public static final int DEFAULT_INITIAL_PAGE = 0;
	private ViewPager.OnPageChangeListener mListener=null;
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}
	
	public void setViewPager(ViewPager view) {
		setViewPager(view,DEFAULT_INITIAL_PAGE,DEFAULT_MAX_BEFORE_TEXT);
	}
	
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view,initialPosition,DEFAULT_MAX_BEFORE_TEXT);
	}
 
	/**
	 * The pager must already have an adapter. Its page is set before the indicator attaches, then
	 * the indicator is moved to the same page, and the observer keeps the page count in step with
	 * later adapter changes.
	 */
	public void setViewPager(ViewPager view, int initialPageFocus,int maxAmountBeforeText) {
		final PagerAdapter adapter = view.getAdapter();
		
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateData(adapter);
			}
		});
		
		currentPage = initialPageFocus;
		this.maxAmountBeforeText = maxAmountBeforeText;
		
		view.setCurrentItem(initialPageFocus);
		indicator.setViewPager(view);
		indicator.setCurrentItem(initialPageFocus);
        
        updateData(adapter);
	}

	private void updateData(PagerAdapter adapter) {
		sizeOfList = adapter.getCount();
        showCorrectView(sizeOfList);
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	/**
	 * Only refreshes the line indicator; the page count is recounted by the adapter observer.
	 */
	public void notifyDataSetChanged() {
		indicator.notifyDataSetChanged();
	}
	
}
