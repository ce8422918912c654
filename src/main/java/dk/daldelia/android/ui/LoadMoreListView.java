/*
 * Extends ListView with a footer that shows paging progress through a small state machine. Callers
 * move it with running, stopped, error, done and reset; each stores the new status and lets
 * setupLoadmoreFooterView show, hide or detach the footer to match. The footer is added at
 * construction, removed on DONE and added back by reset coming from DONE. The status and the label
 * text are saved in a Bundle with the parent state and applied again on restore.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.R;

public class LoadMoreListView extends ListView {

    private static final String SUPER_INSTANCE_STATE = LoadMoreListView.class.getName() + "SUPER_INSTANCE_STATE";
    private static final String FOOTER_TEXT_STATE = LoadMoreListView.class.getName() + "FOOTER_TEXT_STATE";
    private static final String FOOTER_STATUS_STATE = LoadMoreListView.class.getName() + "FOOTER_VISIBLE_STATE";
    /**
     * Starts at NEW, so the footer stays hidden until loading begins.
     */
    private Status mStatus = Status.NEW;
    private View mFooterView;
    private View mLoadMoreProgress;
    private TextView mFooterLabel;
    private View mButtonRetry;
    /**
     * Last label passed to running, kept so a restore can show it again.
     */
    private String mFooterText;


    private OnRetryClickListener onRetryClickListener;

    public LoadMoreListView(Context context) {
        super(context);
        addLoadmoreFooterView();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLoadmoreFooterView();
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addLoadmoreFooterView();
    }

    private void addLoadmoreFooterView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is passed only so the footer gets layout params; addFooterView attaches it.
        mFooterView = inflater.inflate(R.layout.load_more_footer_with_retry, this, false);
        mLoadMoreProgress = mFooterView.findViewById(R.id.loadMoreProgress);
        mFooterLabel = ((TextView) mFooterView.findViewById(R.id.load_more_footer_text));
        mButtonRetry = mFooterView.findViewById(R.id.retryButton);
        mButtonRetry.setVisibility(View.GONE);
        mButtonRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onRetryClickListener!=null) onRetryClickListener.onRetryClicked();
            }
        });
        // Added as not selectable, so tapping the footer does not count as an item click; the
        // retry button handles its own clicks.
        addFooterView(mFooterView, null, false);
        setupLoadmoreFooterView();
    }

    private void setupLoadmoreFooterView() {
        // GONE hides the footer but leaves it attached, while DONE detaches it.
        switch (mStatus) {
            case NEW:
                mFooterView.setVisibility(View.GONE);
                break;
            case RUNNING:
                mFooterView.setVisibility(View.VISIBLE);
                mLoadMoreProgress.setVisibility(View.VISIBLE);
                // Hidden while loading, so retry cannot be pressed during a running load.
                mButtonRetry.setVisibility(View.INVISIBLE);
                // A null text leaves whatever the label showed before.
                if (mFooterText != null && mFooterLabel != null) {
                    mFooterLabel.setText(mFooterText);
                }
                break;
            case STOPPED:
                mFooterView.setVisibility(View.GONE);
                break;
            case DONE:
                removeFooterView(mFooterView);
                break;
            case ERROR:
                // Without a retry listener an error ends paging like DONE, and mStatus becomes
                // DONE so reset re-adds the footer.
                if (onRetryClickListener == null) {
                    mStatus = Status.DONE;
                    this.removeFooterView(mFooterView);
                } else {
                    mFooterView.setVisibility(View.VISIBLE);
                    mLoadMoreProgress.setVisibility(View.INVISIBLE);
                    mButtonRetry.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only false has an effect, ending paging through done; true keeps the current state, and
     * reset is what starts paging again.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        if (!enabled) {
            done();
        }
    }

    public void running(int resId) {
        running(getResources().getString(resId));
    }

    public void running(String loadMoreText) {
        mStatus = Status.RUNNING;
        mFooterText = loadMoreText;
        setupLoadmoreFooterView();

    }

    public void stopped() {
        mStatus = Status.STOPPED;
        setupLoadmoreFooterView();
    }

    /**
     * Retry is shown only if a listener is already set, so call setOnRetryClickListener before
     * error; otherwise the list ends up DONE.
     */
    public void error() {
        mStatus = Status.ERROR;
        setupLoadmoreFooterView();
    }


    /**
     * Adds the footer back when coming from DONE, the state that removes it, and then hides it as
     * NEW.
     */
    public void reset() {
        if (mStatus == Status.DONE) {
            this.addFooterView(mFooterView, null, false);
        }
        mStatus = Status.NEW;
        setupLoadmoreFooterView();
    }

    public void done() {
        mStatus = Status.DONE;
        setupLoadmoreFooterView();
    }

    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    public void setOnRetryClickListener(OnRetryClickListener onRetryClickListener) {
        this.onRetryClickListener = onRetryClickListener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_INSTANCE_STATE, superState);
        bundle.putString(FOOTER_TEXT_STATE, mFooterText);
        // The enum is stored as Serializable and cast back on restore.
        bundle.putSerializable(FOOTER_STATUS_STATE, mStatus);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable(SUPER_INSTANCE_STATE);
            super.onRestoreInstanceState(superState);
            mFooterText = bundle.getString(FOOTER_TEXT_STATE);
            // A saved DONE removes the footer the constructor just added, and a saved ERROR shows
            // retry only if a listener is set by this point.
            mStatus = (Status) bundle.getSerializable(FOOTER_STATUS_STATE);
            setupLoadmoreFooterView();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public boolean removeFooterView(View v) {
        if (getAdapter() != null) {
            return super.removeFooterView(v);
        } else {
            return false;
        }
    }

    private enum Status {
        NEW,
        RUNNING,
        STOPPED,
        DONE,
        ERROR
    }


    public static interface OnRetryClickListener {
        void onRetryClicked();
    }
}
