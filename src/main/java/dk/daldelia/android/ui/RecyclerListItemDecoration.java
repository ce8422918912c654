/*
 * Supplies dividers for a LinearLayoutManager list: the constructor reads the divider drawable
 * once from the theme, getItemOffsets reserves its intrinsic height (vertical) or width
 * (horizontal) after each item, and onDraw paints it into that gap.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;

/**
 * Draws the theme's widgetListDivider between the rows (vertical) or columns (horizontal) of a
 * list; none after the last one.
 */
public class RecyclerListItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mOrientation;

    public RecyclerListItemDecoration(Context context, int orientation) {
        // The attribute is read through a TypedArray so the current theme resolves it, and the
        // array must be recycled after use.
        final TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.widgetListDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // This is one less than the attached children, so the last child on screen gets no
        // divider, and with zero or one child the loop does not run.
        final int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // The divider starts below the child's bottom margin. For example, bottom 200 and
                // margin 8 with a 2 px divider give bounds from 208 to 210.
                final int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            } else {
                final int left = child.getRight() + params.rightMargin;
                mDivider.setBounds(left, parent.getPaddingTop(), left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Without a themed drawable no space is reserved, which matches onDraw drawing nothing.
        if (mDivider == null) {
            outRect.setEmpty();
        } else if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
