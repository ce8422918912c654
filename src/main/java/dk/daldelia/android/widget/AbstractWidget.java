/*
 * Provides the common frame for a dashboard widget hosted by a WidgetContainer: a header with
 * title and expand/collapse checkbox, a progress indicator, a message frame with optional retry,
 * an optional footer toolbar, and the subclass's own content view inside it. Call order matters:
 * onAttached stores the container, and getContext and nearly every helper go through it;
 * onCreateWidgetView then inflates the frame and restores the expanded flag; onFragmentCreated
 * wires the header and calls onWidgetCreated. The expanded flag is shared by the checkbox,
 * expand/collapse, full-screen switching and saved state. Dialogs, activities, permissions and
 * layout changes are passed to the container tagged with this widget's id.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnOverviewChangedListener;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.ui.AnimationUtils;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the title, content view, footer menu, security flag and service availability;
 * the base class owns the surrounding views and the lifecycle.
 */
public abstract class AbstractWidget implements IDashboardWidget, ActivityProvider, OnOverviewChangedListener {

	/**
	 * mState becomes STATE_USER_INVALID in onCreateWidgetView when a secure widget is created
	 * while logged out, and no code here sets it back, so onWidgetCreated is then never called for
	 * this instance.
	 */
	private static final int STATE_OK = 0;
	private static final int STATE_USER_INVALID = 2;
	
	/**
	 * Key for the expanded flag inside the widget's own nested bundle, not the shared outer
	 * bundle.
	 */
	private static final String DATA_EXPANDED = AbstractWidget.class.getSimpleName() +".DATA_EXPANDED";

	/**
	 * Values returned by getLayoutState: fullScreen sets 1 and widgetScreen sets 2.
	 */
	protected static final int LAYOUT_STATE_FULL_SCREEN = 1;
	protected static final int LAYOUT_STATE_WIDGET = 2;
	
	private int mState = STATE_OK;
	private ViewGroup mRootView;
	private ViewGroup mWidgetContainerView;
	private View mCounterBatch;
	private View mWidgetDividerTop;
	private View mWidgetHeader;
	private View mExpandCollapseDivider;
	private View mWidgetDividerBottom;
	private Toolbar mWidgetToolbar;
	private boolean mRunning;
	private View mWidgetView;
	private Map<String, Object> mArguments;
	private View mProgressIndicator;
	private final String mId;
	private TextView mTitleView;
	private CheckBox mCheckBox;
	private boolean mExpanded;
	private WidgetContainer mWidgetContainer;
	private View mWidgetMessageFrame;
	private ViewGroup mWidgetLayout2;
	private int mLayoutState = LAYOUT_STATE_WIDGET;
	/**
	 * True only when fullScreen had to expand a collapsed widget, so widgetScreen knows to
	 * collapse it again.
	 */
	private boolean mExpandedForFullScreen = false;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so widgets must be
	 * constructed on a thread that has one.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * The arguments map is kept by reference; addArgument writes into it, so it must be non-null
	 * and mutable for that call to work.
	 */
	public AbstractWidget(String id, boolean expanded, Map<String, Object> arguments) {
		mExpanded = expanded;
		mArguments = arguments;
		mId = id;
	}

	protected boolean isRunning() {
		return mRunning;
	}

	protected void running() {
		running(true);
	}
	
	/**
	 * Hides any earlier error message so a new load replaces it; passing false makes the indicator
	 * INVISIBLE, which keeps its space in the layout.
	 */
	protected void running(boolean showProgressIndicator) {
		mRunning = true;
		mWidgetMessageFrame.setVisibility(View.GONE);
		if (mProgressIndicator != null) {
			mProgressIndicator.bringToFront();
			mProgressIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	protected void done() {
		done(true);
	}
	
	/**
	 * done(false) clears the running flag but leaves the indicator visible.
	 */
	protected void done(boolean hideProgressIndicator) {
		mRunning = false;
		if (mProgressIndicator != null) {
			mProgressIndicator.setVisibility(hideProgressIndicator ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/**
	 * Must run before any method that uses mWidgetContainer. Registration here and removal in
	 * onDestroy both check isOverviewChangedListener, so a subclass must return the same value at
	 * both times.
	 */
	@Override
	public void onAttached(WidgetContainer widgetContainer) {
		mWidgetContainer = widgetContainer;
		
		if (isOverviewChangedListener()) {
			GenericListener.registerListener(this, OnOverviewChangedListener.class);
		}
	}
	
	@Deprecated
	protected Fragment getParentFragment() {
		return mWidgetContainer.getParent();
	}

	public Context getContext() {
		return mWidgetContainer.getContext();
	}

	protected Resources getResources() {
		return getContext().getResources();
	}

	@Override
	public final View onCreateWidgetView(ViewGroup parent, Bundle savedInstanceState) {
		if (!isUserStateValid()) {
			mState = STATE_USER_INVALID;
		}

		mRootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.widget_layout, parent, false);
		if (!useDefaultPadding()) {
			// remove padding:
			ViewGroup containerView = (ViewGroup) mRootView.findViewById(R.id.widgetPaddingContainer);
			containerView.setPadding(0, 0, 0, 0);
		}
		mCounterBatch = mRootView.findViewById(R.id.widgetCounterBatch);
		mWidgetDividerTop = mRootView.findViewById(R.id.widgetDividerTop);
		mWidgetHeader = mRootView.findViewById(R.id.widgetHeader);
		mWidgetDividerBottom = mRootView.findViewById(R.id.widgetDividerBottom);
		mWidgetContainerView = (ViewGroup) mRootView.findViewById(R.id.widgetContainer);
		mProgressIndicator = mRootView.findViewById(R.id.widgetProgressBarCircle);
		mWidgetMessageFrame = mRootView.findViewById(R.id.widgetMessageFrame);
		mWidgetMessageFrame.setVisibility(View.GONE);
		mWidgetLayout2 = (ViewGroup) mRootView.findViewById(R.id.widgetLayout2);

		// Each widget keeps its state in a bundle nested under its id, so several widgets can
		// share one savedInstanceState without key clashes.
		Bundle widgetInstanceBundle = getWidgetInstanceBundle(savedInstanceState);

		if (widgetInstanceBundle != null) {
			// A saved value overrides the expanded flag given to the constructor; with no saved
			// entry the constructor value stays.
			mExpanded = widgetInstanceBundle.getBoolean(DATA_EXPANDED, mExpanded);
		}

		mWidgetToolbar = (Toolbar) mRootView.findViewById(R.id.widgetToolbar);
		if (hasFooterToolbar()) {
			mWidgetToolbar.inflateMenu(getWidgetFooterMenuResourceId());
			mWidgetToolbar.setOnMenuItemClickListener(getWidgetFooterOnMenuItemClickListener());
		} else {
			mWidgetToolbar.setVisibility(View.GONE);
			mWidgetDividerBottom.setVisibility(View.GONE);
		}

		// The subclass receives the widget's own bundle, the same one onWidgetCreated receives.
		mWidgetView = onCreateView(mWidgetContainerView, widgetInstanceBundle);
		// A subclass may return null from onCreateView, in which case the container view stays
		// empty.
		if (mWidgetView != null) {
			mWidgetContainerView.addView(mWidgetView);
		}


		return mRootView;
	}

	/**
	 * Returns null both when there is no saved state and when it holds no entry for this widget's
	 * id.
	 */
	private Bundle getWidgetInstanceBundle(Bundle savedInstanceState) {
		return savedInstanceState != null ? savedInstanceState.getBundle(getWidgetBundleKey()) : null;
	}

	private String getWidgetBundleKey() {
		return mId;
	}

	/**
	 * The checkbox's initial state comes from mExpanded, and switchShowHideWidget is called once
	 * with it so the container is told and the content is animated to match before any click.
	 */
	private void setupHeaderView(Bundle savedInstanceState) {
		ViewGroup header = ((ViewGroup) mRootView.findViewById(R.id.widgetHeader));
		if (hasHeaderView()) {
			header.setVisibility(View.VISIBLE);
			mCheckBox = (CheckBox) header.findViewById(R.id.widgetExpandCollapseCheckbox);
			mTitleView = (TextView) header.findViewById(R.id.widgetTitle);
			mTitleView.setText(getTitle());

			mExpandCollapseDivider = header.findViewById(R.id.widgetHeaderDivider);
			mCheckBox.setChecked(mExpanded);
			mCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					switchShowHideWidget(cb.isChecked());

				}

			});

			adjustExpandCollapseViews();

			switchShowHideWidget(mCheckBox.isChecked());
		} else {
			header.setVisibility(View.GONE);
			mWidgetDividerTop.setVisibility(View.GONE);
		}
	}

	/**
	 * The toggle is shown only when the user is logged in and the subclass allows expanding;
	 * otherwise the checkbox and its divider are GONE.
	 */
	private void adjustExpandCollapseViews() {
		if (isExpandableInternal()) {
			setExpandCollapseVisibility(View.VISIBLE);
		} else {
			setExpandCollapseVisibility(View.GONE);
		}
	}

	/**
	 * The parameter is a View visibility constant (VISIBLE or GONE), not a boolean.
	 */
	private void setExpandCollapseVisibility(int visibility) {
		mExpandCollapseDivider.setVisibility(visibility);
		mCheckBox.setVisibility(visibility);
	}

	/**
	 * The container is told the new state before the widget expands or collapses itself.
	 */
	private void switchShowHideWidget(boolean checked) {
		mWidgetContainer.onExpand(getId(), checked);
		if (checked) {
			expand();
		} else {
			collapse();
		}
	}

	protected boolean isWidgetInDefaultDomain() {
		return mWidgetContainer.isWidgetInDefaultDomain();
	}

	@Override
	public final void onFragmentCreated(Bundle savedInstanceState) {
		setupHeaderView(getWidgetInstanceBundle(savedInstanceState));

		if (isUserStateValid()) {
			if (mState == STATE_OK) {
				onWidgetCreated(getWidgetInstanceBundle(savedInstanceState));
			}
		} else {
			onUserStateInvalid(savedInstanceState);
		}
	}

	/**
	 * Only the content and footer are hidden; the header and title stay visible.
	 */
	private void onUserStateInvalid(Bundle savedInstanceState) {
		if (mWidgetView != null) {
			mWidgetView.setVisibility(View.GONE);
		}
		if (mWidgetToolbar != null) {
			mWidgetToolbar.setVisibility(View.GONE);
		}
	}

	private boolean isExpandableInternal() {
		if (!MobilebankApplication.isLoggedIn())
			return false;

		return isExpandable();
	}

	@Override
	public final void collapse() {
		mExpanded = false;
		onWidgetExpand(false);
	}

	@Override
	public final void expand() {
		mExpanded = true;
		onWidgetExpand(true);

		refreshCheckbox();
	}

	// Keeps the header checkbox in sync when the widget is expanded without using the checkbox.
	private final void refreshCheckbox() {
		if (mCheckBox != null) {
			mCheckBox.setChecked(mExpanded);
		}
	}

	/**
	 * The animation is chosen from mExpanded rather than the parameter; expand and collapse set
	 * both to the same value before calling this. The top divider shows only when expanded and a
	 * header exists.
	 */
	protected void onWidgetExpand(boolean expand) {
		if (mWidgetContainerView != null) {
			if (isExpanded()) {
				AnimationUtils.expand(mWidgetContainerView);
			} else {
				AnimationUtils.collapse(mWidgetContainerView);
			}
		}

		if (mWidgetDividerTop != null) {
			mWidgetDividerTop.setVisibility(expand && hasHeaderView() ? View.VISIBLE : View.GONE);
		}
	}

	protected boolean isExpanded() {
		return mExpanded;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Bundle widgetState = getWidgetInstanceBundle(outState);

		if (widgetState == null) {
			widgetState = new Bundle();
			outState.putBundle(getWidgetBundleKey(), widgetState);
		}
		widgetState.putBoolean(DATA_EXPANDED, mExpanded);

		onSaveWidgetInstanceState(widgetState);
	}

	public void onSaveWidgetInstanceState(Bundle widgetInstanceBundle) {
	}

	/**
	 * Returns null until onCreateWidgetView has inflated the root view.
	 */
	protected final <T extends View> T findViewById(int id) {
		if (mRootView != null) {
			return mRootView.findViewById(id);
		}

		return null;
	}

	protected abstract int getWidgetFooterMenuResourceId();

	public void onWidgetCreated(Bundle savedInstanceState) {

	}

	/**
	 * The cast is unchecked, so a value of another type fails only where the caller assigns it.
	 * Returns null when the map is null or the key is absent.
	 */
	protected <T> T getArgument(String key) {
		return mArguments != null ? (T) mArguments.get(key) : null;
	}

	protected <T> void addArgument(String key, T value) {
		mArguments.put(key, value);
	}

	protected abstract Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener();

	protected abstract CharSequence getTitle();

	protected boolean hasHeaderView() {
		return true;
	}

	/**
	 * Integer.MIN_VALUE from getWidgetFooterMenuResourceId means no menu; a toolbar needs both a
	 * menu and a click listener, otherwise it and the bottom divider are hidden.
	 */
	protected boolean hasFooterToolbar() {
		return getWidgetFooterMenuResourceId() != Integer.MIN_VALUE && getWidgetFooterOnMenuItemClickListener() != null;
	}

	protected boolean isExpandable() {
		return true;
	}

	protected abstract View onCreateView(ViewGroup parent, Bundle savedInstanceState);

	@Override
	public abstract boolean isServiceAvailable(ServiceConfiguration serviceConfiguration);

	protected abstract boolean isSecure();

	protected boolean useDefaultPadding() {
		return true;
	}

	@Override
	public boolean isOverviewChangedListener() {
		return false;
	}

	@Override
	public void onDestroy() {
		if (isOverviewChangedListener()) {
			GenericListener.unregisterListener(this, OnOverviewChangedListener.class);
		}
	}

	@Override
	public final String getId() {
		return mId;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onVisible() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Non-secure widgets are always valid; secure ones need a logged-in user.
	 */
	private boolean isUserStateValid() {
		return isSecure() ? isLoggedIn() : true;
	}

	protected final boolean isLoggedIn() {
		return MobilebankApplication.isLoggedIn();
	}

	@Override
	public AbstractTaskActivity getTaskActivity() {
		return mWidgetContainer.getTaskActivity();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
	}

	public void startActivity(Intent intent) {
		mWidgetContainer.startActivity(getId(), intent);
	}

	protected void startActivityForResult(int requestCode, Intent intent) {
		mWidgetContainer.startActivityForResult(getId(), requestCode, intent);
	}

	protected void requestPermissions(final String[] permissions, final int requestCode) {
		mWidgetContainer.requestPermissions(getId(), permissions, requestCode);
	}

	protected final View getWidgetView() {
		return mWidgetView;
	}

	protected final ViewGroup getWidgetContainerView() {
		return mWidgetContainerView;
	}

	@Override
	public void alertOk(int requestCode) {
		// Subclasses to override, if necessary.
	}

	public void showAlertDialog(int title, int message) {
		mWidgetContainer.showAlertDialog(title, message);
	}

	public void showAlertDialog(String title, String message) {
		mWidgetContainer.showAlertDialog(title, message);
	}

	@Override
	public void questionOk(int requestCode) {
		// Subclasses to override, if necessary.
	}

	public void showAlertDialog(String title, String message, int requestCode) {
		mWidgetContainer.showAlertDialog(getId(), title, message, requestCode);
	}

	public void showConfirmationDialog(int title, int message, int requestCode) {
		mWidgetContainer.showConfirmationDialog(getId(), title, message, requestCode);
	}

	public void showConfirmationDialog(String title, String message, int requestCode) {
		mWidgetContainer.showConfirmationDialog(getId(), title, message, requestCode);
	}

	public void showCustomDialog(GenericDialog dialog, int okRequestCode) {

		mWidgetContainer.showCustomDialog(getId(), dialog, okRequestCode);

	}

	protected final BankConfiguration getBankConfiguration() {
		return MobilebankConfiguration.getInstance();
	}

	protected final void showToolBar() {
		mWidgetToolbar.setVisibility(View.VISIBLE);
	}

	protected void hideToolBar() {
		mWidgetToolbar.setVisibility(View.GONE);
	}

	/**
	 * Does nothing, not even notify the container, if the badge view is missing. A count below 1
	 * (0 or negative) clears the badge; otherwise, e.g. 3, a drawable showing "3" is set. The
	 * container is told the count in both cases.
	 */
	protected final void onCounterBatchChanged(int batchCount) {
		if (mCounterBatch == null) {
			return;
		}

		if (batchCount < 1) {
			mCounterBatch.setBackground(null);
		} else {
			CounterBatchDrawable drawable = new CounterBatchDrawable(getContext(), String.valueOf(batchCount), CounterBatchDrawable.GRAVITY_CENTER);
			mCounterBatch.setBackground(drawable);
		}

		mWidgetContainer.counterBatchChanged(getId(), batchCount);
	}

	/**
	 * Network errors are ignored here; only a successful result reaches onOverViewLoaded.
	 */
	protected void loadOverView() {
		OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {

			@Override
			public void success(Overview resultObject) {
				onOverViewLoaded(resultObject);
			}

			@Override
			public void error(NetworkError networkError, Overview responseObject) {
			}

		});
	}

	@Override
	public void overviewChanged() {
		if (isOverviewChangedListener()) {
			loadOverView();
		}
	}

	protected void onOverViewLoaded(Overview resultObject) {
		// Free to implement
	}

	public Toolbar getWidgetToolbar() {
		return mWidgetToolbar;
	}

	protected View getWidgetHeader() {
		return mWidgetHeader;
	}

	/**
	 * Hides the toggle, expands a collapsed widget and remembers that it did, stretches the inner
	 * layout to MATCH_PARENT, then asks the container to lay out full screen; onFullScreenLayout
	 * runs only when the container reports completion.
	 */
	protected void fullScreen() {
		mLayoutState = LAYOUT_STATE_FULL_SCREEN;
		// Hide header button (-drop-down)
		if (hasHeaderView()) {
			setExpandCollapseVisibility(View.GONE);
		}
		if (!isExpanded()) {
			expand();
			mExpandedForFullScreen = true;
		}

		// Set widget layout height to maximum
		mWidgetLayout2.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		mWidgetLayout2.requestLayout();

		mWidgetContainer.onFullScreenLayout(getId(), new WidgetContainer.OnFullScreenLayoutListener() {
			@Override
			public void onFullScreenLayoutCompleted() {
				onFullScreenLayout();
			}
		});
	}

	protected int getWidgetContainerViewHeight() {
		return mWidgetContainerView.getHeight();
	}

	protected void onFullScreenLayout() {
		// Free to implement
	}

	/**
	 * Restores the toggle, lets the subclass react, sets the root view to WRAP_CONTENT and tells
	 * the container. The root's layout params must be MarginLayoutParams or the cast fails. A
	 * widget that fullScreen expanded is collapsed again and the checkbox updated, since collapse
	 * does not refresh it.
	 */
	protected void widgetScreen() {
		mLayoutState = LAYOUT_STATE_WIDGET;
		if (hasHeaderView()) {
			adjustExpandCollapseViews();
		}
		onWidgetLayout();

		// set widget layout height to wrap_content
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mRootView.getLayoutParams();
		marginLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mRootView.requestLayout();

		mWidgetContainer.onWidgetLayout(getId());

		if (mExpandedForFullScreen) {
			collapse();
			mExpandedForFullScreen = false;
			refreshCheckbox();
		}
	}

	protected int getLayoutState() {
		return mLayoutState;
	}

	protected void onWidgetLayout() {
		// Free to implement
	}

	protected void openSelector(DropzoneRecyclerAdapter adapter, DropzoneDropListener dropzoneDropListener, int title) {
		mWidgetContainer.openSelector(adapter, dropzoneDropListener, title);
	}

	protected View getTabTitleView() {
		return mWidgetContainer.getTabTitleView();
	}

	protected void scrollToView(View view) {
		mWidgetContainer.scrollToView(view);
	}

	protected void scrollToView(final View view, IResponseListener onActionListener) {
		mWidgetContainer.scrollToView(view, onActionListener);
	}

	protected void closeSelector() {
		mWidgetContainer.closeSelector();
	}

	protected void addAccountTransactionListWidget(HashMap<String, Object> widgetArguments) {
		mWidgetContainer.addAccountTransactionListWidget(widgetArguments, mId);
	}

	protected void updateAccountTransactionListWidgetArgument(String key, Serializable value) {
		mWidgetContainer.updateAccountTransactionListWidgetArgument(key, value, mId);
	}
	
	/**
	 * A null or empty subtitle leaves the view as it was; it does not hide a subtitle set earlier.
	 */
	protected void setSubTitle(String subTitle) {
		if (mRootView != null) {
			TextView subTitleView = ((TextView) mRootView.findViewById(R.id.widgetSubTitle));
			if (subTitleView != null && !TextUtils.isEmpty(subTitle)) {
				subTitleView.setText(subTitle);
				subTitleView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void removeWidget(boolean persist) {
		mWidgetContainer.removeWidget(getId(), persist);
	}

	@Override
	public ViewGroup getRootView() {
		return mRootView;
	}

	protected void setGenericMessage(int message) {
		setGenericMessage(message, null);
	}
	/**
	 * Resolves the string resource through the container's context, so the widget must be
	 * attached.
	 */
	protected void setGenericMessage(int message, final View.OnClickListener onClickListener) {
		String messageText = getResources().getString(message);
		setGenericMessage(messageText, onClickListener);
	}

	protected void setGenericMessage(String message) {
		setGenericMessage(message, null);
	}

	/**
	 * Needs onCreateWidgetView to have run and a non-null content view. The message frame replaces
	 * the content until running() hides it or retry is pressed; the retry button shows only with a
	 * listener, and a click restores the content before calling that listener.
	 */
	protected void setGenericMessage(String message, final View.OnClickListener onClickListener) {
		final View retryButton = mWidgetMessageFrame.findViewById(R.id.widgetRetryButton);
		mWidgetMessageFrame.setVisibility(View.VISIBLE);
		mWidgetMessageFrame.bringToFront();
		mWidgetView.setVisibility(View.GONE);
		TextView messageTextView = ((TextView) mWidgetMessageFrame.findViewById(R.id.widgetMessage));

		messageTextView.setText(message);

		if (onClickListener == null) {
			retryButton.setVisibility(View.GONE);
		} else {
			retryButton.setVisibility(View.VISIBLE);
			retryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mWidgetMessageFrame.setVisibility(View.GONE);
					mWidgetView.setVisibility(View.VISIBLE);
					onClickListener.onClick(v);
				}
			});
		}
	}
	
	/**
	 * Inner class, so errors are shown in this widget's message frame. API exceptions get the base
	 * handling first and then the message; network errors only show the message.
	 */
	public abstract class WidgetResponseListener <T> extends AbstractResponseListener<T> {

		/**
		 * May be null, in which case the error message appears without a retry button.
		 */
		final View.OnClickListener retryHandler;

		public WidgetResponseListener(ActivityProvider provider, final View.OnClickListener retryHandler) {
			// -1 is passed on as the default request code.
			this(provider, -1, retryHandler);
		}

		public WidgetResponseListener(ActivityProvider provider, int requestCode, final View.OnClickListener retryHandler) {
			super(provider, requestCode);
			this.retryHandler = retryHandler;
		}

		@Override
		public void apiException(RestApiException responseObject) {
			super.apiException(responseObject);
			setGenericMessage(responseObject.getMessage(),retryHandler);
		}

		@Override
		public void error(NetworkError networkError, T responseObject) {
			setGenericMessage(networkError.getMessage(), retryHandler);
		}
		
	}

}
