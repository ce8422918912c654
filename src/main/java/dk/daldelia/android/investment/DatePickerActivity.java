/*
 * Hosts a DatePickerFragment in a popup layout so the user can pick an expiry date, then hands
 * that date back to the caller as an activity result. The caller builds the launch intent with
 * getLauncherIntent. onCreate reads the starting date from the intent, attaches the fragment once
 * and sets up a close icon on the toolbar. The fragment reports each change through onChanged,
 * which replaces mDate, and onEditDoneOrNext returns the latest mDate under DATA_EXPIRE_DATE with
 * RESULT_OK.
 */
package dk.daldelia.android.investment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.trade.DatePickerFragment;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.Date;

import org.joda.time.LocalDate;

public class DatePickerActivity extends AbstractTaskActivity implements AbstractDateFragment.OnDateChangedListener, OnNavigationListener {
    private static final String TAG_DATE_PICKER_FRAGMENT = DatePickerActivity.class.getName() + "TAG_DATE_PICKER_FRAGMENT";
    /**
     * The same extra key carries both the starting date into this activity and the chosen date
     * back out of it. Its value is a java.util.Date.
     */
    public static final String DATA_EXPIRE_DATE = DatePickerActivity.class.getName() + "DATA_EXPIRE_DATE";
    private static final String TAG = DatePickerActivity.class.getSimpleName();
    private Toolbar mToolbar;
    /**
     * The current selection. It starts as the launch date and onChanged replaces it.
     */
    private Date mDate;

    public static Intent getLauncherIntent(final Context context, final Date expireDate) {
        Intent intent = new Intent(context, DatePickerActivity.class);
        // A null date is replaced with the current time, so an intent built here always carries a
        // date for onCreate to read.
        intent.putExtra(DATA_EXPIRE_DATE, expireDate == null ? new Date() : expireDate);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_expires_date;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean showActionbarUp() { return true; }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration config) { return true; }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Reads the date put in by getLauncherIntent. This runs on every onCreate, and mDate is
        // not written to savedInstanceState.
        mDate = (Date) bundle.get(DATA_EXPIRE_DATE);

        final FragmentManager fm = getSupportFragmentManager();
        // Looks the fragment up by tag so that one restored after a configuration change is reused
        // instead of a second one being added.
        DatePickerFragment frag = (DatePickerFragment) fm.findFragmentByTag(TAG_DATE_PICKER_FRAGMENT);
        if (frag == null) {
            frag = DatePickerFragment.newInstance(mDate);
            fm.beginTransaction().add(getContentFrame(), frag, TAG_DATE_PICKER_FRAGMENT).commit();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getTitleId());
        // showActionbarUp always returns true here, so the close icon is always set.
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.icon_close);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finishes without calling setResult, so the caller receives Android's default
                    // RESULT_CANCELED and no date.
                    finish();
                }
            });
        }
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.popup_activity;
    }

    protected int getContentFrame() {
        return R.id.contentFrame;
    }

    @Override
    public void onChanged(LocalDate date, boolean fromUser) {
        Log.d(TAG, "Date selected: " + date);
        // Joda's toDate gives midnight of that day in the default time zone. The fromUser flag is
        // not used.
        mDate = date.toDate();
    }

    @Override
    public void onEditDoneOrNext() {
        Log.d(TAG, "onEditDoneOrNext...");
        final Intent data = new Intent();
        // Returns the last date reported by onChanged, or the launch date if the user made no
        // change.
        data.putExtra(DATA_EXPIRE_DATE, mDate);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onEditNext() {
        // Only logs: this screen has a single page, so there is no next page to move to.
        Log.d(TAG, "onEditNext...");
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // With a single page, this method and isLastPage both return true for any fragment.
        return true;
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return true;
    }
}
