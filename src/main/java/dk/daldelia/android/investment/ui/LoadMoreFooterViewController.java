/*
 * Runs a footer view for a paged list that shows either a retry button or a progress indicator,
 * depending on a four-value state. onCreateView must run first: it inflates the footer, wires the
 * button to the listener, restores any saved state from the bundle and applies it. Before that,
 * the setters and state methods would touch null views. Every state change ends in onStateChanged,
 * which sets the visibility of the footer, button and progress container. onSaveInstanceState
 * writes the state to a bundle under a key built from the class name, so the next onCreateView can
 * restore it.
 */
package dk.daldelia.android.investment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.investment.R;

public class LoadMoreFooterViewController {

//================================================================================================
// Enumerations
//================================================================================================

    public enum State {
        /**
         * INITIAL and DONE hide the whole footer, IDLE shows the retry button, and LOADING shows
         * the progress container in its place.
         */
        INITIAL, LOADING, IDLE, DONE
    }

//================================================================================================
// Class Constants
//================================================================================================

    private static final String DATA_STATE = LoadMoreFooterViewController.class
            .getName()
            + ".DATA_STATE";

//================================================================================================
// Attributes
//================================================================================================

    private OnLoadMoreListener mOnLoadMoreListener;

    private View mLoadmoreView;

    private TextView mButton;

    private TextView mLable;

    private View mLoadmoreContainer;

    private State mState = State.INITIAL;

//================================================================================================
// Methods
//================================================================================================

    public void onCreateView(ViewGroup parent, OnLoadMoreListener onLoadMoreListener, Bundle savedInstanceState) {

        mOnLoadMoreListener = onLoadMoreListener;

        // Inflated with attachToRoot false, so the caller must add getLoadmoreView() to its own
        // layout.
        mLoadmoreView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.load_more_footer_with_retry, parent,
                        false);
        mButton = (TextView) mLoadmoreView
                .findViewById(R.id.retryButton);

        mButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, clicks on the button do nothing.
                if (mOnLoadMoreListener != null) {
                    mOnLoadMoreListener.onLoadMoreRequested();
                }
            }
        });

        mLable = (TextView) mLoadmoreView
                .findViewById(R.id.load_more_footer_text);
        mLoadmoreContainer = mLoadmoreView.findViewById(R.id.loadMoreProgress);

        // Restore our state...
        if (savedInstanceState != null) {
            // A missing key or a null value leaves the current state, INITIAL on first creation,
            // as it is.
            State dataState = (State) savedInstanceState.getSerializable(DATA_STATE);
            if (dataState != null) {
                this.mState = dataState;
            }
        }
        // Applied even when nothing was restored, so a fresh footer starts hidden in INITIAL.
        setState(mState);

    }

    public View getLoadmoreView() {
        return mLoadmoreView;
    }

    public void setLoadLoadingLable(String loadingLable) {
        mLable.setText(loadingLable);
    }

    public void setButtonLabel(String buttonLable) {
        this.mButton.setText(buttonLable);
    }

    public void loadMoreDone() {
        setState(State.DONE);
        onStateChanged();
    }

    public void loadMoreIdle() {
        // Once DONE, idle requests are ignored so a finished list does not show the retry button
        // again; only loadMore or setState move the state out of DONE.
        if (mState != State.DONE) {
            setState(State.IDLE);
            onStateChanged();
        }
    }

    public void loadMore() {
        setState(State.LOADING);
        onStateChanged();
    }

    public boolean isLoading() {
        return mState == State.LOADING;
    }

    private void onStateChanged() {
        switch (mState) {
            case INITIAL:
            case DONE:
                mLoadmoreView.setVisibility(View.GONE);
                break;
            case IDLE:
                mLoadmoreView.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.VISIBLE);
                mLoadmoreContainer.setVisibility(View.GONE);
                break;
            case LOADING:
                // While loading, the button is hidden, so the user cannot fire another request
                // until the state goes back to IDLE.
                mLoadmoreView.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.GONE);
                mLoadmoreContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Takes any state without checks, including a move out of DONE, and needs the views created by
     * onCreateView.
     */
    public void setState(State state) {
        this.mState = state;
        onStateChanged();
    }

    public State getState() {
        return mState;
    }

    public void onSaveInstanceState(Bundle outState) {
        // The enum is Serializable, so it is stored as it is and read back by onCreateView under
        // the same key.
        outState.putSerializable(DATA_STATE, this.mState);
    }

//================================================================================================
// Interfaces
//================================================================================================

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }

}
