package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager whose height follows the page it shows, so pages of different heights fit.
 */
public class AdjustableViewPager extends ViewPager {

	public AdjustableViewPager(Context context) {
		super(context);
	}

	public AdjustableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View page = findPage(getCurrentItem());
		if (page != null) {
			// The page is measured with an unspecified height so it reports its natural height;
			// the width spec is passed through unchanged.
			page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = page.getMeasuredHeight();
			// A height of 0, for a page not yet measured or empty, keeps the spec given by the
			// parent.
			if (height > 0) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @return the child laid out at the given page position, else the first page child, else null
	 */
	private View findPage(int position) {
		// Pages sit side by side, each one content width plus page margin apart. For example,
		// width 1080, no padding, margin 20 and position 2 give a left edge of 2200.
		int pageLeft = getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin()) * position;
		View first = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Decor children are not pages and are skipped.
			if (((LayoutParams) child.getLayoutParams()).isDecor) {
				continue;
			}
			if (child.getLeft() == pageLeft) {
				return child;
			}
			if (first == null) {
				first = child;
			}
		}
		// Before the first layout no child sits at the expected left edge, so the first page child
		// is used.
		return first;
	}

	/**
	 * Measures the pager again for the page at the given position.
	 */
	public void reMeasureCurrentPage(int position) {
		// Both the page and the pager must ask for layout so that onMeasure runs again; onMeasure
		// then measures the current item.
		View page = findPage(position);
		if (page != null) {
			page.requestLayout();
		}
		requestLayout();
	}
}
