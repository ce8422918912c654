/*
 * Expandable list that pages in more transactions when the user reaches the end. The scroll
 * listener installed by setLoadMoreListener loads more at once when every row fits on screen, or
 * arms pull-to-load-more when the last row is visible. onTouchEvent then turns an upward drag into
 * progress on the PullToloadMoreTransformer and starts loading at half the view height.
 * waitForNewData blocks further loads until the adapter reports a change through dataObserver.
 * setAdapter must run before scrolling, since the listener and observer use the transformer and
 * adapter it stores.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import dk.daldelia.android.PullToloadMoreTransformer;

public class ExpandableListViewPager extends ExpandableListView
{
    /**
     * Fraction of the view height that must be pulled to load more; at a height of 1000 px the
     * threshold is 500 px.
     */
    private final static float DEFAULT_REFRESH_SCROLL_DISTANCE = 0.5f;

    private final String TAG = ExpandableListViewPager.class.getSimpleName();

    LoadMoreListener loadMoreListener = null;
    AccountTransactionExpandableAdapter mInnerAdapter = null;
    private PullToloadMoreTransformer mPullToloadMoreTransformer = null;
    /**
     * On any adapter change the transformer is reset and waiting continues only if it still
     * reports running; when the adapter is not in load-more mode, clear() detaches the scroll
     * listener.
     */
    final DataSetObserver dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            waitForNewData = false;
            mPullToloadMoreTransformer.reset();

            waitForNewData = mPullToloadMoreTransformer.isRunning();
            if (mInnerAdapter.isLoadmore())
            {
                //append data
            }
            else
            {
                //refresh data
                clear();
            }
        }
    };

    /**
     * True while a load is pending; scroll events are ignored meanwhile.
     */
    private boolean waitForNewData = false;

    /**
     * Set only when the last row is visible in load-more mode; onTouchEvent handles pull gestures
     * only then.
     */
    private boolean mReadyForPullToLoadMore = false;

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState)
        {

        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
        {
            if (waitForNewData)
            {
                //ignore scroll events, while waiting for new data

            }
            else if (mPullToloadMoreTransformer != null && loadMoreListener != null && mInnerAdapter.isLoadmore())
            {
                // Every row fits on screen, for example first 0, visible 12, total 12, so no pull
                // is possible and loading starts at once.
                if (firstVisibleItem == 0 && visibleItemCount == totalItemCount)
                {
                    //<- List is not scrollable
                    loadMore();
                }
                else if (firstVisibleItem + visibleItemCount >= totalItemCount)
                {
                    //enable PullToLoadMore
                    mPullToloadMoreTransformer.prepare();
                    // Reached when the last row shows, for example first 8 plus visible 12 is at
                    // least total 20; touches now count as pull gestures.
                    mReadyForPullToLoadMore = true;
                }
                else
                {
                    mReadyForPullToLoadMore = false;
                }
            }
        }
    };

    /**
     * Y of the first move event of the current pull; 0 means not yet recorded.
     */
    private float mBeginY = 0;
    /**
     * Distance pulled upward so far; positive when the finger is above its start.
     */
    private float scrollLength = 0;

    public ExpandableListViewPager(final Context context)
    {
        super(context);
    }

    public ExpandableListViewPager(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

    }

    public ExpandableListViewPager(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

    }

    /**
     * Paging stays inactive until this installs the scroll listener.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener)
    {
        setOnScrollListener(onScrollListener);
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Footers are added as non-selectable views before the adapter is set, and the observer is
     * registered so that data changes end the waiting state.
     */
    public void setAdapter(final AccountTransactionExpandableAdapter adapter, final PullToloadMoreTransformer pullToLoadmoreTransformer)
    {
        mPullToloadMoreTransformer = pullToLoadmoreTransformer;
        waitForNewData = pullToLoadmoreTransformer.isRunning();

        setFooterDividersEnabled(false);

        mInnerAdapter = adapter;

        // Add all footers to the expandable list view.
        final View[] footers = pullToLoadmoreTransformer.getFooters();
        for (final View footer : footers)
        {
            addFooterView(footer, null, false);
        }

        adapter.registerDataSetObserver(dataObserver);
        super.setAdapter(adapter);
    }

    /**
     * Only detaches the scroll listener, which stops paging; refresh() attaches it again.
     */
    public void clear()
    {
        setOnScrollListener(null);
    }

    public int getInnerCount()
    {
        return mInnerAdapter != null ? mInnerAdapter.getPagerCount() : 0;
    }

    public void refresh()
    {
        clear();
        setOnScrollListener(onScrollListener);
    }

    /**
     * Marks the start of loading on the transformer, blocks further loads until dataObserver fires
     * and disarms the pull before asking the listener for items.
     */
    private void loadMore()
    {
        mPullToloadMoreTransformer.beginLoadMore();
        waitForNewData = true;
        mReadyForPullToLoadMore = false;
        loadMoreListener.loadMoreItems();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev)
    {
        if (mReadyForPullToLoadMore)
        {
            // On release the pull is cancelled; if the finger had moved up, the event is consumed
            // so the list does not also handle it.
            if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                //touch released
                mPullToloadMoreTransformer.cancel();
                mBeginY = 0;
                if (scrollLength > 0)
                {
                    scrollLength = 0;
                    return true;
                }

            }
            else
            {
                //touch is being pulled up
                float currentY = ev.getY();
                // The first move after a release records the start, since the release resets
                // mBeginY to 0.
                if (mBeginY == 0)
                {
                    mBeginY = currentY;
                }
                scrollLength = mBeginY - currentY;
                if (scrollLength >= 0)
                {
                    //pulling up
                    float refreshDistance = getHeight() * DEFAULT_REFRESH_SCROLL_DISTANCE;

                    // Example: a start at y 900 and a finger at y 700 give scrollLength 200; at
                    // height 1000 the ratio is 200 / 500 = 0.4, reported as progress, and at y 400
                    // the ratio reaches 1.0, so loading starts.
                    final float ratio = scrollLength / refreshDistance;
                    if (ratio < 1.0)
                    {
                        mPullToloadMoreTransformer.onPulled(ratio);
                    }
                    else
                    {
                        loadMore();
                    }
                    return true;
                }
            }
        }


        // Downward moves and touches while not armed keep the normal list behaviour.
        return super.onTouchEvent(ev);
    }

    public interface LoadMoreListener
    {
        public void loadMoreItems();
    }
}
