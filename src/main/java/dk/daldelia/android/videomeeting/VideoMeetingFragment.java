package dk.daldelia.android.videomeeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.videomeeting.model.Meeting;
import dk.daldelia.android.videomeeting.model.MeetingUrl;
import dk.daldelia.android.videomeeting.service.MeetingService;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.util.ArrayList;
import java.util.List;

public class VideoMeetingFragment
        extends AbstractTaskFragment
        implements WidgetListRecyclerAdapterTwoRows.Callback {

    private static final String TAG = VideoMeetingWidget.class.getSimpleName();

    private static final String DATA_MEETING_LIST = VideoMeetingWidget.class.getName() + ".DATA";

    private static final int TIMER_DURATION = (60 * 60) * 1000; // 1 hour
    private static final int TIMER_TICK = 1000;   // One second

    private WidgetListRecyclerAdapterTwoRows<VideoMeetingWidget.MeetingListItem> mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private Callback mCallback;
    private String mMeetingUrl;
    private int mActiveMeetings;
    private Meeting[] mMeetings;
    private CountDownTimer mCountDownTimer;

    public static VideoMeetingFragment newInstance() {
        return new VideoMeetingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.videomeeting_widget, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement Callback; otherwise this cast throws
        // ClassCastException on attach.
        this.mCallback = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mRecyclerView = (RecyclerView) findViewById(R.id.videoMeetingRecyclerView);
        FrameLayout fl = (FrameLayout) findViewById(R.id.videoMeetingFrame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fl.getLayoutParams();
        // The frame is stretched to fill its parent so the list and the empty view use the whole
        // fragment area.
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        fl.setLayoutParams(params);
        float padding = getResources().getDimension(R.dimen.padding) + getResources().getDimension(R.dimen.listview_item_padding);
        // Set padding for the widget, using density independent pixels.
        float scale = getResources().getDisplayMetrics().density;
        // Dividing by density turns the summed dimension into a smaller pixel count; for example
        // 24 px at density 2.0 gives 12 px of padding on each side.
        int padPixels = (int) (padding / scale);
        this.mRecyclerView.setPadding(padPixels, padPixels, padPixels, padPixels);
        this.mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        this.mEmptyView = findViewById(android.R.id.empty);

        if (savedInstanceState != null) {
            // Saved state wins over an in-memory list; a non-null list here means loadMeetings()
            // is skipped entirely, so an empty saved array shows the empty view without a new
            // download.
            mMeetings = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_MEETING_LIST), Meeting.class);
        }

        if (mMeetings != null) {
            // Use cached data to create the meeting list.
            setupMeetingList();

            if (mMeetings.length > 0) {
                // There are meetings in the list, start timer.
                startTimer();
            }
        } else {
            // No cached meeting data, download it from the API.
            loadMeetings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the meeting list to this fragment's saved state, to be used when the fragment
        // is re-created (i.e. after a configuration change such as screen density or screen orientation change).
        outState.putSerializable(DATA_MEETING_LIST, mMeetings);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops onTick() from touching the adapter and views after the fragment is
        // gone.
        stopTimer();
        super.onDestroy();
    }

    private void loadMeetings() {
        // Guards against starting a second request while one is in flight.
        if (isRunning()) return;

        runAndShowProgressIndicator();
        MeetingService.getMeetings(new AbstractResponseListener<Meeting[]>(this) {
            @Override
            public void success(Meeting[] meetings) {
                onMeetingListLoaded(meetings);
            }

            @Override
            public void done() {
                // The progress indicator is hidden and the task marked stopped in done(), so this
                // also happens when the request fails and success() is never called.
                super.done();
                hideProgressIndicator();
                stopped();
            }
        });
    }

    private void onMeetingListLoaded(Meeting[] meetings) {
        mMeetings = meetings;

        setupMeetingList();

        // The timer is only needed when there is something to refresh.
        if (mMeetings != null && mMeetings.length > 0) {
            startTimer();
        }
    }

    /**
     * Set up the meeting list based on the contents in {@link #mMeetings}.
     *
     * Shows the empty view when there are no meetings. Otherwise a new adapter is created with
     * one item model per meeting, and the number of active meetings is counted. The running
     * timer keeps the items up to date through {@link #updateMeetingList()}.
     */
    private void setupMeetingList() {
        // A null list and an empty list are treated alike: the empty view shows and any old
        // adapter is removed.
        if (mMeetings == null || mMeetings.length < 1) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(null);
            return;
        }

        mEmptyView.setVisibility(View.GONE);

        List<VideoMeetingWidget.MeetingListItem> meetingListItems = new ArrayList<>();

        // Count the number of active meetings.
        int activeMeetings = 0;

        // Put every meeting inside a meeting item model, which can be displayed in the recycler view.
        for (Meeting meeting : mMeetings) {
            VideoMeetingWidget.MeetingListItem md = VideoMeetingWidget.MeetingListItem.createMeetingListItem(meeting);
            if (VideoMeetingWidget.MeetingListItem.isActive(md.domainModel)) {
                activeMeetings++;
            }
            meetingListItems.add(md);
        }

        // Insert the adapter into the recycler view.
        mRecyclerView.setAdapter(mAdapter = new WidgetListRecyclerAdapterTwoRows<>(meetingListItems, this));

        // Note that the meeting count contains the number of active meetings found by
        // VideoMeetingWidget.MeetingListItem.isActive(Meeting).
        if (activeMeetings != mActiveMeetings) {
            mActiveMeetings = activeMeetings;
        }
    }

    /**
     * Updates the meeting list by replacing every item in {@link #mAdapter} that differs from a
     * freshly created item for the same meeting, and calling
     * {@link WidgetListRecyclerAdapterTwoRows#notifyItemChanged(int)} for it.
     * <p/>
     * The number of active meetings is counted again as well.
     */
    private void updateMeetingList() {
        if (mMeetings == null || mMeetings.length < 1) {
            // updateMeetingList() should not be called when the meeting list is empty, but in case this happens,
            // check for that state and return immediately.
            return;
        }

        // Counters.
        int activeMeetings = 0;

        // Only update the meeting data in the adapter, and notify the recycler view that its data set has changed.
        // Only call these methods, however, if fresh data in the adapter is actually different than what is being displayed.
        int size = mAdapter.getItemCount();
        // Indexes mMeetings by adapter position, so both must hold the same meetings in the same
        // order; mMeetings is only replaced together with a new adapter in setupMeetingList(),
        // which keeps the sizes equal.
        for (int i=0; i<size; i++) {
            // A fresh item is built every tick so that time-dependent state, such as whether a
            // meeting is active, is recomputed without a new download.
            VideoMeetingWidget.MeetingListItem newItem = VideoMeetingWidget.MeetingListItem.createMeetingListItem(mMeetings[i]);

            VideoMeetingWidget.MeetingListItem currentItem = mAdapter.getItem(i);

            // Only update the data when it's actually different.
            if (!currentItem.equals(newItem)) {
                mAdapter.setItem(i, newItem);
                mAdapter.notifyItemChanged(i);
            }
            if (VideoMeetingWidget.MeetingListItem.isActive(newItem.domainModel)) {
                activeMeetings++;
            }
        }

        // Note that the meeting count contains the number of active meetings found by
        // VideoMeetingWidget.MeetingListItem.isActive(Meeting).
        if (activeMeetings != mActiveMeetings) {
            mActiveMeetings = activeMeetings;
        }
    }

    /**
     * Launch an active Meeting in the Webex Meetings application if possible. In order to launch a meeting,
     * a server issued meeting url is needed which is obtained by the
     * {@link MeetingService#getMeetingUrl} method.
     */
    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T itemModel, int group) {
        // Taps on meetings that are not active are ignored.
        if (VideoMeetingWidget.MeetingListItem.isActive((Meeting) itemModel.domainModel)) {
            startMeeting((VideoMeetingWidget.MeetingListItem) itemModel);
        }
    }

    /**
     * Launches a meeting in the Webex Meetings Application. If the application is not installed,
     * the activity is asked to let the user confirm installing it.
     * @param item containing the meeting to launch.
     */
    private void startMeeting(final VideoMeetingWidget.MeetingListItem item) {
        // First, make sure that the Cisco Webex Meetings application is supported (installed).
        if (!isWebexMeetingsSupported(getContext())) {

            // It is not. Ask the activity to offer the installation instead.
            mCallback.confirmVideoMeetingInstall(R.string.videomeeting_install_title, R.string.videomeeting_install_text, VideoMeetingWidget.REQUEST_CODE_WEBEX);
            return;
        }

        // Checked after the install test, so the install prompt can appear even while another
        // request is running.
        if (isRunning()) return;

        runAndShowProgressIndicator();

        // Get the server issued and meeting specific meeting url and launch it in the Cisco Webex Meetings application.
        MeetingService.getMeetingUrl(new AbstractResponseListener<MeetingUrl>(this) {
            @Override
            public void success(MeetingUrl meetingUrl) {
                // A null result or an empty url does nothing further, leaving mMeetingUrl at its
                // previous value.
                if (meetingUrl != null && !TextUtils.isEmpty(meetingUrl.getMeetingUrl())) {

                    Log.d(TAG, "Got this url: " + meetingUrl.getMeetingUrl());
                    mMeetingUrl = meetingUrl.getMeetingUrl();   // Kept for launchWebexMeeting().

                    // Check if the user informational (half)dialog has been marked as permanently hidden...
                    if (!PreferenceUtils.getMobilbankPreferences().getBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(), false)) {

                        // ...It has not, so ask the activity to create it.
                        mCallback.showWebexUserInfoDialog();
                    } else {

                        // ...it has. Just go ahead and immediately launch the Video Meeting that was selected.
                        launchWebexMeeting();
                    }
                }
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
            }
        }, item.domainModel.getId());
    }

    void launchWebexMeeting() {
        // Does nothing until a url has been received from getMeetingUrl().
        if (!TextUtils.isEmpty(mMeetingUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMeetingUrl)));
        }
    }

    /**
     * Ensures that the Cisco Webex Meetings applications, which can be used to host video meetings with,
     * is installed and supported on the user's device.
     * @param context needed in order to use the PackageManager.
     * @return true if the application is supported, false otherwise.
     */
    private boolean isWebexMeetingsSupported(Context context) {
        Intent intent = new Intent();
        // An explicit package with no action or data makes the query match any activity of that
        // package.
        intent.setPackage("com.cisco.webex.meetings"); // Package name for Cisco Webex Meetings application.
        // Search for application that matches the package name. If the result list is larger than 0, the application specified is installed.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL).size() > 0;
    }


    private void startTimer() {
        Log.d(TAG, "Starting timer");
        // A second call while a timer exists is a no-op, so reloading the list never stacks
        // timers.
        if (mCountDownTimer == null) {
            // Ticks once per second for one hour and then stops; onFinish() does nothing, so after
            // an hour the list no longer refreshes until the fragment is re-created or the list
            // reloaded.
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
            // The field is not cleared, so a later startTimer() on this instance would not create
            // a new timer.
            mCountDownTimer.cancel();
        }
    }

    interface Callback {
        void showWebexUserInfoDialog();

        void confirmVideoMeetingInstall(int title, int message, int requestCode);
    }
}
