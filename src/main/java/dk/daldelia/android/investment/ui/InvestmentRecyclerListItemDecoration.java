package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;

/**
 * <p>InvestmentRecyclerListItemDecoration class.</p>
 */
@SuppressWarnings("WeakerAccess")
public class InvestmentRecyclerListItemDecoration
        extends RecyclerView.ItemDecoration {

    /**
     * Attribute read from the theme to get the divider drawable.
     */
    private static final int[] ATTRS = new int[]{R.attr.widgetListDivider};

    public static final int HORIZONTAL_LIST = LinearLayout.HORIZONTAL;

    public static final int VERTICAL_LIST = LinearLayout.VERTICAL;

    private int mOrientation;

    private Drawable mDivider;

    /**
     * The theme must supply widgetListDivider; the methods that draw and measure use mDivider
     * without a null check.
     */
    public InvestmentRecyclerListItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The TypedArray is recycled once the drawable has been read.
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Only the two LinearLayout constants are accepted; any other value throws.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * <p>drawVertical.</p>
     *
     * @param c      a {@link android.graphics.Canvas} object.
     * @param parent a {@link androidx.recyclerview.widget.RecyclerView} object.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // The last child is skipped, so no divider is drawn below the final visible row.
        final int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // draw only dividers whose DividerState is SHOW
            // by default all dividers are visible
            if (getDividerState(child) == DividerState.SHOW) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                // The divider starts under the child's bottom margin, in the gap that
                // getItemOffsets reserves.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * <p>drawHorizontal.</p>
     *
     * @param c      a {@link android.graphics.Canvas} object.
     * @param parent a {@link androidx.recyclerview.widget.RecyclerView} object.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        // Unlike drawVertical, every child gets a divider here, including the last.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // draw only dividers whose DividerState is SHOW
            // by default all dividers are visible
            if (getDividerState(child) == DividerState.SHOW) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + mDivider.getIntrinsicWidth();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Returns current {@link DividerState} for the given view. Default value is {@link DividerState#SHOW}
     */
    private DividerState getDividerState(View view) {
        Object tag = view.getTag(getTagId());
        // A missing tag, or a tag of another type, counts as SHOW.
        if (tag != null && tag instanceof DividerState) {
            return (DividerState) tag;
        } else {
            return DividerState.SHOW;
        }
    }

    /**
     * Tag id that is used to tag views with the {@link DividerState} they need.
     */
    public static int getTagId() {
        return R.id.recycler_item_decoration_state;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item reserves space even if its divider is hidden, so row spacing stays the same.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * Whether the divider of a view is drawn.
     */
    public enum DividerState {
        SHOW,
        HIDE
    }
}
