package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider below each RecyclerView row, except next to rows tagged
 * "no_divider". No divider is drawn under a tagged row, or above one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mDivider;

    public DividerItemDecoration(Context context) {
        // Reads android:listDivider from the context's theme; the TypedArray is recycled once the
        // drawable is taken.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // For the last child, getChildAt returns null, so the last row still gets a divider
            // unless it is tagged.
            View nextChild = parent.getChildAt(i + 1);
            if (nextChild != null && nextChild.getTag() != null && nextChild.getTag().equals("no_divider") ) {
                continue;
            }
            if (child.getTag() != null && child.getTag().equals("no_divider") ) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider spans the padded width and starts below the bottom margin. For example,
            // a child bottom of 200, a margin of 8 and an intrinsic height of 2 give bounds from
            // 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
