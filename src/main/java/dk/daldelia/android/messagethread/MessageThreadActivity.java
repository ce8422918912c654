package dk.daldelia.android.messagethread;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Shows one message thread: its messages, attachments and the reply field. The attach menu item
 * asks for the camera permission, then lets the user pick a file or take a photo.
 */
public class MessageThreadActivity extends AbstractTaskActivity implements MessageThreadFragment.CallBack {
    private static final String TAG = MessageThreadActivity.class.getName() + ".TAG";
    private static final String DATA_MESSAGE_THREAD = MessageThreadActivity.class.getName() + ".DATA_MESSAGE_THREAD";
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 4301;

    private MessageThreadFragment mFragment;

    public static Intent getLauncherIntent(Context context, MessageThread messageThread) {
        final Intent intent = new Intent(context, MessageThreadActivity.class);
        intent.putExtra(DATA_MESSAGE_THREAD, messageThread);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.communication_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCommunicationRead();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        mFragment = (MessageThreadFragment) fragmentManager.findFragmentByTag(TAG);
        if (mFragment == null) {
            final MessageThread messageThread = (MessageThread) getIntent().getSerializableExtra(DATA_MESSAGE_THREAD);
            mFragment = MessageThreadFragment.newInstance(messageThread);
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
        final MessageThread messageThread = (MessageThread) getIntent().getSerializableExtra(DATA_MESSAGE_THREAD);
        if (messageThread != null) {
            setSubtitle(messageThread.getSubject());
        }
    }

    @Override
    public int getMenuLayout() {
        return R.menu.messagethread_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_attach) {
            requestPermission(REQUEST_CODE_CAMERA_PERMISSION);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // Without the camera only a file can be picked.
            mFragment.attachFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GetOrCaptureUtil.REQUEST_CODE_GET_OR_CAPTURE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                mFragment.handleFile(data);
            } else {
                mFragment.handleImageCapture(data);
            }
        }
    }

    @Override
    public void enablePaging(boolean flag) {
        // A single thread is shown, there is no pager to lock.
    }

    @Override
    public void messageAdded(Message message) {
        setResult(RESULT_OK);
    }

    @Override
    public void messageThreadLoaded(MessageThread messageThread) {
        setSubtitle(messageThread.getSubject());
    }

    @Override
    public void onFileAttached(FileRef fileRef) {
    }

    @Override
    public void requestPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mFragment.attachFile();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }
}
