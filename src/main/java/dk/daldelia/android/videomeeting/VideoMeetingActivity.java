/*
 * Hosts the video meeting screen in a single VideoMeetingFragment and answers that fragment's
 * callbacks. A confirmed question either opens an app store listing through a market URI or asks
 * the fragment to launch the meeting, depending on its request code.
 */
package dk.daldelia.android.videomeeting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class VideoMeetingActivity extends AbstractTaskActivity implements VideoMeetingFragment.Callback {
	private static final String TAG = VideoMeetingActivity.class.getName() + ".TAG";

	private VideoMeetingFragment mFragment;

	public static Intent getLauncherIntent(Context context) {
		Intent intent = new Intent(context, VideoMeetingActivity.class);

		return intent;
	}

	@Override
	protected int getTitleId() {
		return R.string.videomeeting_widget_title;
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	/**
	 * Reports the service as available whatever configuration is passed.
	 */
	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the FragmentManager restores the earlier fragment under this tag, so a
		// new one is added only when none is found; otherwise a second copy would be stacked on
		// the first.
		mFragment = (VideoMeetingFragment) fragmentManager.findFragmentByTag(TAG);

		if (mFragment == null) {
			mFragment = VideoMeetingFragment.newInstance();
			fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
		}
	}

	@Override
	public void questionOk(int type) {
		// Only the two request codes below are acted on; any other type is ignored.
		if(type == VideoMeetingWidget.REQUEST_CODE_WEBEX){
			Intent webexinstallintent = new Intent(Intent.ACTION_VIEW);
			webexinstallintent.setData(Uri.parse("market://details?id=com.cisco.webex.meetings"));
			startActivity(webexinstallintent);
		}
		else if(type == VideoMeetingWidget.REQUEST_CODE_WEBEX_USER_INFO){
			mFragment.launchWebexMeeting();
		}
	}

	@Override
	public void alertOk(int type) {
		//not needed
	}

	@Override
	public void questionCancelled(int type) {
		//not needed
	}

	@Override
	public void confirmVideoMeetingInstall(int dialogTitle, int dialogMessage, int position) {
		showConfirmationDialog(dialogTitle, dialogMessage, position);
	}

	@Override
	public void showWebexUserInfoDialog() {
		// The dialog is created with REQUEST_CODE_WEBEX_USER_INFO, the same code questionOk checks
		// before calling launchWebexMeeting.
		showCustomDialog(WebexUserInfoDialogFragment.newInstance(VideoMeetingWidget.REQUEST_CODE_WEBEX_USER_INFO));
	}
}
