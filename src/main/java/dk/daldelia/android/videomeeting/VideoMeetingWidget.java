/*
 * Shows the user's video meetings as a two-row list inside a widget. The list is fetched through
 * MeetingService, and a one-second countdown timer keeps it live by re-rendering each row's status
 * text and recounting how many meetings can be joined. A meeting counts as active from fifteen
 * minutes before its start until its end, and only active rows react to a tap. A tap checks that
 * the Webex Meetings app is installed, offering its store page if not, then fetches the meeting
 * URL and opens it, showing WebexUserInfoDialogFragment first unless the user opted out. The
 * compact widget layout shows the first three meetings and the full-screen layout shows all of
 * them, and both are built by setupMeetingList. The active count goes to the widget badge through
 * onCounterBatchChanged and is mirrored in mActiveMeetings so an unchanged count is not sent
 * again.
 */
package dk.daldelia.android.videomeeting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.videomeeting.model.Meeting;
import dk.daldelia.android.videomeeting.model.MeetingUrl;
import dk.daldelia.android.videomeeting.service.MeetingService;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Receives row taps as the adapter callback and dialog answers as the GenericDialog callback; both
 * dialogs it opens report back through questionOk with their request code.
 */
public class VideoMeetingWidget extends AbstractWidget implements WidgetListRecyclerAdapterTwoRows.Callback, GenericDialog.Callback {
    private static final String TAG = VideoMeetingWidget.class.getSimpleName();
    private static final String TAG_WEBEX_USER = VideoMeetingWidget.class.getSimpleName() + ".WEBEX_USER";
    /**
     * Bundle key under which the loaded Meeting array is saved and restored when the widget is
     * recreated.
     */
    private static final String DATA_MEETING_LIST = VideoMeetingWidget.class.getName() + ".DATA";

    /**
     * Row limit in the widget layout; having more meetings than this also makes the full-screen
     * menu item visible, e.g. four meetings show three rows plus the toggle.
     */
    private static final int VIDEO_MEETING_WIDGET_SIZE_WIDGET_STATE = 3;

    /**
     * One hour in milliseconds; with a one-second tick, the list is refreshed up to 3600 times
     * before the timer finishes.
     */
    private static final int TIMER_DURATION = 60 * 60 * 1000;
    private static final int TIMER_TICK = 1000;
    static final String WEBEX_MARKET_URI_STRING = "market://details?id=com.cisco.webex.meetings";
    /**
     * Lead time in minutes: a meeting becomes active, joinable and bold this long before its
     * start.
     */
    private static final int MINUTES_TO_START = 15;
    /**
     * Request codes passed to the dialogs and matched in questionOk: the install prompt uses 100
     * and the user-info dialog uses 101.
     */
    static final int REQUEST_CODE_WEBEX = 100;
    static final int REQUEST_CODE_WEBEX_USER_INFO = 101;

    private View mEmptyView;

    private CountDownTimer mCountDownTimer;
    /**
     * Last loaded meetings in server order; row i in the adapter is built from mMeetings[i], and
     * updateMeetingList relies on that index match.
     */
    private Meeting[] mMeetings;
    /**
     * URL from the latest getMeetingUrl response, held so the user-info dialog's OK answer can
     * launch it later.
     */
    private String mMeetingUrl;
    private MenuItem mMenuItemFullscreen;

    /**
     * Active count last sent to the badge; it is compared before each onCounterBatchChanged so the
     * badge changes only when the count does.
     */
    private int mActiveMeetings;

    private WidgetListRecyclerAdapterTwoRows<MeetingListItem> mMeetingListItemWidgetListRecyclerAdapterTwoRows;
    private RecyclerView mRecyclerView;

    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Toggles between layouts and changes the title to name the other layout; this branch
            // reaches return false, while the getting-started item reports the click as consumed.
            if (item.getItemId() == R.id.action_full_screen) {
                // layout state 2: widget layout
                if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                    fullScreen();
                    item.setTitle(R.string.app_showWidget_action);
                } else {
                    widgetScreen();
                    item.setTitle(R.string.app_showAll_action);
                }
            } else if (item.getItemId() == R.id.videomeeting_widget_action_getting_started) {
                startActivity(GettingStartedPagesActivity.getLauncherIntent(getContext()));
                return true;
            }
            return false;
        }
    };


    public VideoMeetingWidget(String viewType, boolean expanded, Map<String, Object> transientData) {
        super(viewType, expanded, transientData);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.videomeeting_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // Stays hidden until setupMeetingList finds more meetings than fit the widget layout.
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        mMenuItemFullscreen.setVisible(false);
        mRecyclerView = (RecyclerView) findViewById(R.id.videoMeetingRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.
                VERTICAL));
        mEmptyView = findViewById(android.R.id.empty);
        // A restored array skips the network call, and the timer restarts only when there are
        // meetings to tick over; loadOverView runs in both cases.
        if (savedInstanceState != null) {
            mMeetings = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_MEETING_LIST), Meeting.class);
        }
        if (mMeetings != null) {
            setupMeetingList();
            if (mMeetings.length > 0) {
                startTimer();
            }
        } else {
            loadMeetings();
        }
        loadOverView();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // May store null when nothing has loaded yet or a refresh has cleared the list;
        // onWidgetCreated then loads afresh.
        outState.putSerializable(DATA_MEETING_LIST, mMeetings);

    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    private void loadMeetings() {
        // Returns early while isRunning() is true; running() marks the start, and the listener's
        // done() calls VideoMeetingWidget.done() at the end.
        if (isRunning()) return;
        running();
        // The click listener given to WidgetResponseListener calls loadMeetings again and serves
        // as the retry action.
        MeetingService.getMeetings(new WidgetResponseListener<Meeting[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMeetings();
            }
        }) {
            @Override
            public void success(Meeting[] value) {
                onMeetingListLoaded(value);
            }

            @Override
            public void done() {
                // Both calls are needed: super.done() completes the listener's own handling, and
                // the outer call pairs with running() in loadMeetings.
                super.done();
                VideoMeetingWidget.this.done();
            }

        });
    }

    /**
     * A null response is kept as null, and setupMeetingList shows it as the empty view.
     */
    private void onMeetingListLoaded(Meeting[] value) {
        mMeetings = value;
        setupMeetingList();
        if (mMeetings != null && mMeetings.length > 0) {
            startTimer();
        }
    }

    private void setupMeetingList() {
        // Empty case: shows the placeholder, removes the adapter and sends zero to the badge
        // without changing mActiveMeetings.
        if (mMeetings == null || mMeetings.length < 1) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(null);
            onCounterBatchChanged(0);
            return;
        }
        if (mMeetings.length > VIDEO_MEETING_WIDGET_SIZE_WIDGET_STATE) {
            mMenuItemFullscreen.setVisible(true);
        } else {
            mMenuItemFullscreen.setVisible(false);
        }
        mEmptyView.setVisibility(View.GONE);
        List<MeetingListItem> meetingListItemList = new ArrayList<MeetingListItem>();
        int activeItems = 0;
        // Rebuilds every row from scratch; in widget state the loop visits all meetings but adds
        // only the first three, e.g. five meetings give rows for indices 0 to 2.
        switch (getLayoutState()) {
            case LAYOUT_STATE_FULL_SCREEN: // full screen layout: all meetings
                for (Meeting meeting : mMeetings) {
                    MeetingListItem meetingListItem = MeetingListItem.createMeetingListItem(meeting);
                    if (MeetingListItem.isActive(meetingListItem.domainModel)) {
                        activeItems+=1;
                    }
                    meetingListItemList.add(meetingListItem);
                }
                break;
            case LAYOUT_STATE_WIDGET: // widget layout: at most three meetings
                int i = 0;
                for (Meeting meeting : mMeetings) {
                    if (i < VIDEO_MEETING_WIDGET_SIZE_WIDGET_STATE) {
                        MeetingListItem meetingListItem = MeetingListItem.createMeetingListItem(meeting);
                        if (MeetingListItem.isActive(meetingListItem.domainModel)) {
                            activeItems+=1;
                        }
                        meetingListItemList.add(meetingListItem);
                        i++;
                    }
                }
                break;
        }
        // A new adapter replaces the old one each time, so the timer's updateMeetingList works on
        // the current set of rows.
        mMeetingListItemWidgetListRecyclerAdapterTwoRows = new WidgetListRecyclerAdapterTwoRows<MeetingListItem>(meetingListItemList, this);
        mRecyclerView.setAdapter(mMeetingListItemWidgetListRecyclerAdapterTwoRows);

        if (activeItems != mActiveMeetings) {
            mActiveMeetings = activeItems;
            onCounterBatchChanged(activeItems);
        }
    }

    /**
     * Runs on every tick: instead of rebuilding, it recreates each visible row from its meeting
     * and swaps in only the rows whose status texts differ, so the RecyclerView redraws just
     * those; the loop is bounded by the adapter's count, which is at most three in the widget
     * layout.
     */
    private void updateMeetingList() {
        if (mMeetings != null && mMeetings.length > 0) {
            int activeItems = 0;
            int count = mMeetingListItemWidgetListRecyclerAdapterTwoRows.getItemCount();
            for (int i = 0; i < count; i++) {
                MeetingListItem meetingListItem = MeetingListItem.createMeetingListItem(mMeetings[i]);
                // MeetingListItem.equals compares only the two end texts, so a change to the
                // subject or host alone does not replace a row, while the countdown text changing
                // each second does.
                if (!mMeetingListItemWidgetListRecyclerAdapterTwoRows.getItem(i).equals(meetingListItem)) {
                    mMeetingListItemWidgetListRecyclerAdapterTwoRows.setItem(i, meetingListItem);
                    mMeetingListItemWidgetListRecyclerAdapterTwoRows.notifyItemChanged(i);
                }
                // Recounting here catches meetings that cross the 15-minute threshold or end
                // between ticks, e.g. a 14:00 meeting joins the count just after 13:45.
                if (MeetingListItem.isActive(meetingListItem.domainModel)) {
                    activeItems++;
                }
            }
            if (activeItems != mActiveMeetings) {
                mActiveMeetings = activeItems;
                onCounterBatchChanged(activeItems);
            }
        }
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T model, int position) {
        // Taps on inactive rows are ignored; whether a meeting is active is checked again at tap
        // time rather than taken from how the row was rendered.
        if (MeetingListItem.isActive((Meeting) model.domainModel)) {
            startMeeting((MeetingListItem) model);
        }
    }

    private void startMeeting(final MeetingListItem model) {
        // The install check comes before running(), so showing the install prompt leaves the
        // running state untouched.
        if (!isWebexMeetingsSupported(getContext())) {
            showConfirmationDialog(R.string.videomeeting_install_title, R.string.videomeeting_install_text, REQUEST_CODE_WEBEX);
            return;
        }

        if (isRunning()) return;
        running();

        MeetingService.getMeetingUrl(new AbstractResponseListener<MeetingUrl>(this) {
            @Override
            public void success(MeetingUrl value) {
                // A missing or empty URL ends here with nothing launched and mMeetingUrl
                // unchanged.
                if (value == null || TextUtils.isEmpty(value.getMeetingUrl())) return;
                Log.d(TAG, "Got this url: " + value.getMeetingUrl());
                mMeetingUrl = value.getMeetingUrl();
                // The preference defaults to false, so the info dialog appears until the user
                // ticks its checkbox; its OK answer arrives in questionOk with
                // REQUEST_CODE_WEBEX_USER_INFO.
                if (!PreferenceUtils.getMobilbankPreferences()
                        .getBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(), false)) {
                    showCustomDialog(WebexUserInfoDialogFragment.newInstance(REQUEST_CODE_WEBEX_USER_INFO), REQUEST_CODE_WEBEX_USER_INFO);
                } else {
                    launchWebexMeeting();
                }
            }

            @Override
            public void done() {
                super.done();
                VideoMeetingWidget.this.done();
            }

        }, model.domainModel.getId());
    }

    private void launchWebexMeeting() {
        // Returns without launching if no URL has been stored yet.
        if (TextUtils.isEmpty(mMeetingUrl)) return;
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMeetingUrl)));
    }

    @Override
    public void questionOk(int id) {
        // 100 opens the store page for the Webex Meetings app through the market: scheme; 101
        // means the user acknowledged the info dialog, so the stored URL is opened.
        if (id == REQUEST_CODE_WEBEX) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(WEBEX_MARKET_URI_STRING));
            startActivity(intent);
        } else if (id == REQUEST_CODE_WEBEX_USER_INFO) {
            launchWebexMeeting();
        }
    }

    @Override
    public void questionCancelled(int id) {

    }

    @Override
    public void questionNeutral(int id) {

    }

    @Override
    public void alertOk(int id) {

    }

    /**
     * Any activity declared by the com.cisco.webex.meetings package counts as installed: the
     * intent carries only the package, and MATCH_ALL asks for results without the platform's usual
     * filtering.
     */
    private boolean isWebexMeetingsSupported(Context context) {
        final Intent queryIntent = new Intent();
        queryIntent.setPackage("com.cisco.webex.meetings");
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_ALL);
        return (list.size() > 0);
    }

    private void startTimer() {
        Log.d(TAG, "Starting timer");
        // Created once: while the field holds a timer, later calls after loads or restores do
        // nothing, so a single ticker drives updateMeetingList.
        if (mCountDownTimer == null) {
            mCountDownTimer = new CountDownTimer(TIMER_DURATION, TIMER_TICK) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateMeetingList();
                }

                @Override
                public void onFinish() {

                }
            }.start();
        }
    }

    private void stopTimer() {
        Log.d(TAG, "Stopping timer");
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onFullScreenLayout() {
        setupMeetingList();
    }

    @Override
    protected void onWidgetLayout() {
        setupMeetingList();
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.videomeeting_widget_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The widget is offered only when the configuration's isNetmeeting flag is set;
        // isWidgetAvailable applies the same test to the widget configuration.
        return serviceConfiguration.isNetmeeting();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfiguration) {
        return widgetServiceConfiguration.isNetmeeting();
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        // The overview's count seeds mActiveMeetings, so the first local recount updates the badge
        // only if it differs.
        mActiveMeetings = overview.getActiveMeetingCount();
        onCounterBatchChanged(overview.getActiveMeetingCount());
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    public void onRefresh() {
        // Clearing the array first stops the timer's updateMeetingList from working on old data
        // until the reload arrives.
        mMeetings = null;
        loadMeetings();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.videomeeting_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> widgetActions = new ArrayList<WidgetAction>();
        // Single shortcut action: its count is the overview's active meetings, and it opens
        // VideoMeetingActivity labelled with the widget's title.
        widgetActions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return overview.getActiveMeetingCount();
            }

            @Override
            public Intent getAction() {
                return VideoMeetingActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
        });
        return widgetActions;
    }


    /**
     * Row model for one meeting: the top line holds the subject and a start or join text, the
     * bottom line holds the host and a timing status; the texts are fixed when the item is
     * created, so rows change only when the timer recreates them.
     */
    static class MeetingListItem extends ListItemModel<Meeting> implements Serializable {

        private static MobilebankApplication context = MobilebankApplication.getMobilbankApplication();
        /**
         * Prints a period as two-digit minutes and seconds, e.g. 14 minutes 30 seconds as 14:30;
         * hours are not printed, which fits because an active meeting starts less than 15 minutes
         * away.
         */
        private static PeriodFormatter formatter = new PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendMinutes()
                .appendSuffix(":")
                .appendSeconds()
                .toFormatter();

        public MeetingListItem(CharSequence beginTop, CharSequence endTop, CharSequence beginBottom, CharSequence endBottom, Meeting domainModel) {
            super(beginTop, endTop, beginBottom, endBottom, domainModel);
        }

        public static MeetingListItem createMeetingListItem(Meeting meeting) {
            // Active meetings get a bold subject.
            CharSequence top = isActive(meeting) ? new StyledText(meeting.getSubject()).makeBold() : new StyledText(meeting.getSubject());
            CharSequence endTop = getTopEndText(meeting);
            CharSequence bottom = new StyledText(context.getString(R.string.videomeeting_host_prefix) + ": " + meeting.getHost());
            CharSequence endBottom = getBottomEndText(meeting);
            return new MeetingListItem(top, endTop, bottom, endBottom, meeting);
        }

        public static CharSequence getTopEndText(Meeting meeting) {
            CharSequence topEnd;
            if (isActive(meeting)) {
                // Active rows invite joining in bold primary color; other rows show the start's
                // display value.
                topEnd = new StyledText(context.getString(R.string.videomeeting_join_now)).makeBold().setColor(R.attr.colorPrimary);
            } else {
                topEnd = new StyledText(meeting.getTime().getStart().getDisplayValue());
            }
            return topEnd;
        }

        /**
         * Active and still upcoming gives "starts in" with a countdown, e.g. 14:30 at 13:45:30 for
         * a 14:00 start; active and already running gives a started label; inactive and past its
         * end gives an ended label; otherwise the start and end are shown as HH:mm, e.g. 14:00 -
         * 15:00.
         */
        public static CharSequence getBottomEndText(Meeting meeting) {
            CharSequence bottomEnd = null;
            DateTime now = new DateTime();
            if (isActive(meeting)) {
                if (now.isBefore(meeting.getTime().getStart().getTimestamp())) {
                    Period period = new Period(now, meeting.getTime().getStart().getTimestamp());
                    bottomEnd = new StyledText(context.getString(R.string.videomeeting_starts_in) + ": " + period.toString(formatter)).setColor(R.attr.colorPrimary);
                } else if (now.isAfter(meeting.getTime().getStart().getTimestamp()) && now.isBefore(meeting.getTime().getEnd().getTimestamp())) {
                    bottomEnd = new StyledText(context.getString(R.string.videomeeting_meeting_started)).setColor(R.attr.colorPrimary);
                }
            } else {
                if (now.isAfter(meeting.getTime().getEnd().getTimestamp())) {
                    bottomEnd = new StyledText(context.getString(R.string.videomeeting_meeting_ended));
                } else {
                    String start = meeting.getTime().getStart().getTimestamp().toString("HH:mm");
                    String end = meeting.getTime().getEnd().getTimestamp().toString("HH:mm");
                    bottomEnd = new StyledText(start + " - " + end);

                }
            }
            return bottomEnd;
        }

        /**
         * True from MINUTES_TO_START before the start until the end, with both bounds exclusive:
         * for a 14:00–15:00 meeting, 13:45:00 is not active, 13:45:01 is, and 15:00:00 is not.
         */
        static boolean isActive(Meeting meeting) {
            return meeting.getTime().getStart().getTimestamp().isBefore(new DateTime().plusMinutes(MINUTES_TO_START)) && new DateTime().isBefore(meeting.getTime().getEnd().getTimestamp());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality rests only on the two right-hand texts compared as strings, which is what
            // updateMeetingList needs to detect a status change.
            return endTop.toString().equals(((MeetingListItem) o).endTop.toString()) &&
                    endBottom.toString().equals(((MeetingListItem) o).endBottom.toString());
        }

    }
}
