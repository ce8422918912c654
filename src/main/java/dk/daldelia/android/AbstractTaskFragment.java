package dk.daldelia.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.ui.AbstractTextViewWithCopyPaste;
import dk.daldelia.android.util.ColorUtils;

import java.io.Serializable;

/**
 * Baseclass implementing common functionality
 */
public abstract class AbstractTaskFragment extends Fragment implements ActivityProvider {

    private static final String PROGRESS_SHOWING = "PROGRESS_SHOWING";
    private static final String OTP_SHOWING = "OTP_SHOWING";
    private static final String DATA_OVERLAY_CLOSED = "DATA_OVERLAY_CLOSED";
    public static Object sObjectWithCopyPaste;

    /** Bool to indicate if this task is processing or not */
    private boolean running;
    /** Indicator is progress is displayed or not */
    private boolean progressShowing;
    /** Indication if the OTP is showing or not */
    private boolean otpShowing;

    private boolean overlayClosed = false;

    private AbstractTextViewWithCopyPaste copyPasteView;

    private static final String DATA_CLASS = AbstractTaskFragment.class.getName()+"Class";
    
    // allow the client to register for ping events
    private Pingable pingable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retention is decided once, at creation; a subclass changes it only by overriding
        // doRetain, and with the default of true the field state survives a configuration change
        // without going through the Bundle.
        setRetainInstance(doRetain());
    }
    
    /**
     * Override this method to authorize for retain instance.
     * @return true to retain the instance
     */
    protected boolean doRetain() {
        return true;        
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The ping target is kept only when the hosting activity implements Pingable; otherwise
		// pingable stays null and ping() does nothing.
		if( activity instanceof Pingable ) {
			pingable = (Pingable) activity;
		}
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(PROGRESS_SHOWING, progressShowing);
        outState.putBoolean(OTP_SHOWING, otpShowing);
        outState.putBoolean(DATA_OVERLAY_CLOSED, overlayClosed);
        // The concrete class name is stored so isCorrectSavedInstanceState can tell whether a
        // restored Bundle was written by this same fragment type.
        outState.putString(DATA_CLASS, getClass().getName());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any view picked for the context menu belongs to the old view hierarchy, so it is dropped
        // when the activity is (re)created.
        copyPasteView = null;

        // Without a saved state the flags keep their field values, which is what a retained
        // instance relies on.
        if (savedInstanceState != null) {
            progressShowing = savedInstanceState.getBoolean(PROGRESS_SHOWING);
            otpShowing = savedInstanceState.getBoolean(OTP_SHOWING);
        }

        if (savedInstanceState != null) {
            // A missing key reads as false, so the overlay is shown again unless a saved state
            // recorded it as closed.
            setOverlayClosed(savedInstanceState.getBoolean(DATA_OVERLAY_CLOSED, /* default value */ false));
        }

        // The overlay is inserted only when the subclass supplies one and it was not closed, and
        // only into an AbstractTaskActivity host.
        if (!isOverlayClosed() && getOverlay() != null) {
            AbstractTaskActivity abstractTaskActivity = getAbstractTaskActivity();
            if (abstractTaskActivity != null) {
                ((AbstractTaskActivity) getActivity()).insertOverlay(getOverlay());
            }
        }

    }
    @Override
	public void onResume() {
    	super.onResume();
    	// Every resume notifies the hosting activity, if it is Pingable.
    	ping();
	}
    
	protected void ping() {
		if( pingable != null ) {
			pingable.ping();
		}		
	}

	/**
	 * True only for a non-null Bundle whose stored class name equals this class; a Bundle without
	 * DATA_CLASS makes the equals call throw.
	 */
	protected final boolean isCorrectSavedInstanceState(Bundle savedInstanceState) {
		Log.d("TESTDATA", "thisObject:"+this.getClass().getName() +"isCorrect:"+ (savedInstanceState != null && savedInstanceState.getString(DATA_CLASS).equals(this.getClass().getName())));
		return savedInstanceState != null && savedInstanceState.getString(DATA_CLASS).equals(this.getClass().getName());
	}

    /**
     * Subclasses return an overlay to have it inserted in onActivityCreated; null means no
     * overlay.
     */
    protected AbstractTaskActivity.Overlay getOverlay() {
        return null;
    }

    private boolean isOverlayClosed() {
        return overlayClosed;
    }

    protected void setOverlayClosed(boolean overlayClosed) {
        this.overlayClosed = overlayClosed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The logout menu item is consumed here for every fragment; any other item goes to the
        // default handling.
        if (item.getItemId() == R.id.action_logout) {
            getTaskActivity().logoutWithGetOverview(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Reset first so a context menu opened on a plain view never routes its items to an
        // earlier copy/paste view.
        copyPasteView = null;
        if (v instanceof AbstractTextViewWithCopyPaste) {
            copyPasteView = (AbstractTextViewWithCopyPaste) v;
            getActivity().getMenuInflater().inflate(R.menu.copy_paste_context_menu, menu);
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
		pingable = null;
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // While a copy/paste view is selected, all context items are handed to it and its result
        // is returned.
        if (copyPasteView != null) {
            return copyPasteView.handleAction(item.getItemId());
        }
        return super.onContextItemSelected(item);

    }

    @Override
    public void registerForContextMenu(View view) {
        // Copy/paste text views are not registered here and return before reaching the Fragment
        // implementation.
        if (view instanceof AbstractTextViewWithCopyPaste) {
            return;
        }
        super.registerForContextMenu(view);
    }


    /**
     * Returns null both when detached and when the host is some other activity type, so callers
     * can skip work instead of failing a cast.
     */
    public AbstractTaskActivity getAbstractTaskActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (activity instanceof AbstractTaskActivity) {
            return (AbstractTaskActivity) activity;
        }
        return null;
    }

    public AbstractSignActivity getAbstractSignActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (activity instanceof AbstractSignActivity) {
            return (AbstractSignActivity) activity;
        }
        return null;
    }



    /**
     * Show the progress indicator
     *
     */
    protected void showProgressIndicator() {
        View view = getView();
        if (view != null) {
            View progressIndicator = view.findViewById(R.id.progressBarCircle);
            // Shown only when hidden, so repeated calls do not announce loading again.
            if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
                progressIndicator.setVisibility(View.VISIBLE);
                // If talkback is enabled also notify the user about the progress.
                if (((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled() && view.isShown()) {
                    DefaultToast.showShortToast(R.string.app_loading_label);
                }
            }
        }
        // The flag is set even when there is no view or no indicator, so it reflects the requested
        // state, which onSaveInstanceState stores.
        progressShowing = true;
    }


    protected void showMenuProgressIndicator(int id) {
        getTaskActivity().showMenuProgressIndicator(id);
        progressShowing = true;
    }

    /**
     * Hide the progress indicator
     */
    public void hideProgressIndicator() {
        View view = getView();
        if (view != null) {
            View progressIndicator = view.findViewById(R.id.progressBarCircle);
            if (progressIndicator != null && progressIndicator.getVisibility() == View.VISIBLE) {
                // INVISIBLE rather than GONE, so the indicator keeps its layout space and nothing
                // shifts.
                progressIndicator.setVisibility(View.INVISIBLE);
            }
        }
        progressShowing = false;
    }

    /**
     * The id is ignored; this calls the same activity method as the no-argument overload.
     */
    @Deprecated
    protected void hideMenuProgressIndicator(int id) {
        getTaskActivity().hideMenuProgressIndicator();
        progressShowing = false;
    }

    protected void hideMenuProgressIndicator() {
        getTaskActivity().hideMenuProgressIndicator();
        progressShowing = false;
    }

    /**
     * Show progress dialog.
     *
     * @param text
     */
    protected void showProgressDialog(CharSequence text) {
        AbstractTaskActivity taskActivity = getAbstractTaskActivity();
        if (taskActivity != null) {
            taskActivity.showProgressDialog(text);
        }
    }

    protected void showProgressDialog(int stringId) {
        showProgressDialog(getResources().getString(stringId));
    }

    /**
     * Cancel the progress dialog (if any).
     */
    protected void cancelProgressDialog() {
        AbstractTaskActivity taskActivity = getAbstractTaskActivity();
        if (taskActivity != null) {
            taskActivity.cancelProgressDialog();
        }
    }

    /**
     * Use the common Application to read anything
     */
    protected MobilebankApplication getMobilbankApplication() {
        return MobilebankApplication.getMobilbankApplication();
    }

    /**
     * Give access to the BankConfiguration for handling bank specific format using the current as default
     * @return BankConfiguration
     */
    protected BankConfiguration getBankConfiguration() {
        // Always the shared MobilebankConfiguration instance; subclasses may override for another
        // configuration.
        return MobilebankConfiguration.getInstance();
    }

    /**
     * Returns null before the view exists or after it is destroyed, instead of throwing.
     */
    protected <T extends View> T findViewById(int viewId) {
        View root = getView();
        if (root != null) {
            return root.findViewById(viewId);
        } else {
            return null;
        }
    }

    /**
     * Show alert dialog with content
     *
     * @param title Title of the dialog
     * @param message Message content
     */
    public void showAlertDialog(final String title, final String message) {
        getTaskActivity().showAlertDialog(title, message);
    }

    /**
     * Show alert dialog with content
     *
     * @param titleId Id of String resource which is the title of the dialog
     * @param messageId ID of String resource which is the message text of dialog
     */
    public void showAlertDialog(int titleId, int messageId) {
        getTaskActivity().showAlertDialog(titleId, messageId);
    }

    /**
     * Return the text color to use when a error has happened.
     * @return the color
     */
    protected int getErrorTextColor() {
        return ColorUtils.getErrorTextColor(this.getActivity());
    }

    /**
     * Return the text color to use negative amounts - maybe different from errors
     *
     * @return the color
     */
    protected int getNegativeAmountTextColor() {
        // The same color as errors for now; kept separate so negative amounts can be given their
        // own color.
        return ColorUtils.getErrorTextColor(this.getActivity());
    }

    /**
     * Return color for standard texts, secondary color
     * @return color
     */
    protected int getSecondaryTextColor() {
        return ColorUtils.getSecondaryTextColor(this.getActivity());
    }

    /**
     * Return color for standard texts, primary color
     * @return color
     */
    protected int getPrimaryTextColor() {
        return ColorUtils.getPrimaryTextColor(this.getActivity());
    }

    /**
     * Cast current activity as AbstractTaskActivity
     *
     * @return current activity as AbstractTaskActivity
     */
    @Override
    public AbstractTaskActivity getTaskActivity() {
        // Unchecked cast: fails with ClassCastException under a host that is not an
        // AbstractTaskActivity; getAbstractTaskActivity returns null instead.
        return (AbstractTaskActivity) getActivity();
    }

    public boolean isProgressShowing() {
        return progressShowing;
    }

    /**
     * Enable or disable all the given ids in the inheriting class (using the current view)
     * @param enabled
     * @param viewids The view ids to be enabled or disabled
     */
    protected void enableViews(boolean enabled, int... viewids) {

        // Requires a created view and existing ids; a null view or a missing id throws.
        View view = getView();
        for (int viewid : viewids) {
            view.findViewById(viewid).setEnabled(enabled);
        }
    }

    /**
     * Enable or disable the view and, recursively, all nested children of any ViewGroup.
     * @param enabled
     * @param ignore Currently not used
     */
    protected void enableControls(View view, boolean enabled, int... ignore) {

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int index=0; index<viewGroup.getChildCount(); index++) {
                // The ignore ids are not passed down and are never consulted, so every descendant
                // is switched.
                enableControls(viewGroup.getChildAt(index), enabled);
            }
        }
        // The container itself is switched after its children.
        view.setEnabled(enabled);
    }

    public void enableForm(View form, boolean enabled) {
        if (form instanceof ViewGroup) {
            ViewGroup children = (ViewGroup) form;
            for (int i = 0; i < children.getChildCount(); i++) {
                enableForm(children.getChildAt(i), enabled);
            }
        }
        // Only text views (EditText and CheckBox and RadioButton are TextView subclasses) change
        // state; containers and other widgets keep theirs.
        if (form instanceof EditText || form instanceof TextView || form instanceof CheckBox || form instanceof RadioButton) {
            form.setEnabled(enabled);
        }
    }

    /**
     * If true processing is running!
     * @return true if running
     */
    protected boolean isRunning() {
        return running;
    }

    /**
     * Mark this fragment as running
     *
     */
    protected void running() {
        running = true;
    }

    /**
     * Stop running indicator when needed
     *
     * @see #running()
     */
    public void stopped() {
        running = false;
    }

    protected <T> T getSerializable(String key, Bundle savedInstanceState) {
        // Returns null for a missing key; the Bundle itself must be non-null. The cast to T is
        // unchecked and fails only where the caller uses the value.
        if (savedInstanceState.getSerializable(key) != null) {
            return (T) savedInstanceState.getSerializable(key);
        } else {
            return null;
        }
    }

    /**
     * Call {@link #running()} and {@link #showProgressIndicator()}
     */
    protected void runAndShowProgressIndicator() {
        running();
        showProgressIndicator();
    }

    /**
     * Call {@link #stopped()} and {@link #hideProgressIndicator()}
     */
    protected void stopAndHideProgressIndicator() {
        stopped();
        hideProgressIndicator();
    }


    /**
     * Set amount value in given view in the corrent view. The view must be of type TextView or subclass (error will be logged).
     * If the amount is negative then the text color is set to the error color
     * @param viewId
     * @param amount
     * @return the TextView just updated, can be null if the value could not be set properly
     */
    protected TextView setAmountText(int viewId, Amount amount) {
        String textValue = getBankConfiguration().formatAmount(amount, false);
        TextView view = setText(viewId, textValue);
        // Only the error color is applied for negatives; a non-negative amount does not reset a
        // color set earlier. The amount must be non-null.
        if (view != null && amount.getValue() < 0) {
            view.setTextColor(getErrorTextColor());
        }
        return view;
    }

    /**
     * Set text value in given view in the corrent view. The view must be of type TextView or subclass (error will be logged).
     * @param viewId
     * @param textValue
     * @return the TextView just updated, can be null if the value could not be set properly    
     */
    protected TextView setText(int viewId, String textValue) {
		// Each failure is logged with the text and yields null, so callers must check the result.
		View parent = getView();
		if( parent == null ) {
			Log.e(getClass().getSimpleName(), "RootView is null, Cannot set value '" +textValue+ "' in view");
			return null;
		}
        View view = parent.findViewById(viewId);
        if (view == null) {
            Log.e(getClass().getSimpleName(), "Cannot find view, Cannot set value '" +textValue+ "' in view");
            return null;
        } else if (!(view instanceof TextView)) {
        	Log.e(getClass().getSimpleName(), "View is not a textview, Cannot set value '" +textValue+ "' in view");
            return null;
        }
        TextView textView = (TextView) view;
        textView.setText(textValue);
        return textView;
    }

    /**
     * Method to override if the campaign banner must be shown on this fragment
     * @return false (default) to hide the campaign banner 
     */
    protected boolean useCampaign() {
    	// Defaults to false, so the campaign banner is hidden unless a subclass overrides this.
    	return false;
    }
}
