/*
 * Shows one message thread as a chat list, lets the user write a reply with file attachments, and
 * opens the attachments of received messages. The host activity supplies a CallBack that is told
 * about loads, sent messages, attached files and whether paging may be enabled. Messages are
 * loaded through the inherited task machinery via getTaskProvider. The result replaces the
 * thread's list and rebuilds MessageAdapter and the attendee line. Pending attachments are kept in
 * mFiles, keyed by Uri, and sent with the text in addMessage. Tapping a received attachment
 * fetches its URL: calendar files become a calendar insert intent, and other files are queued in
 * DownloadManager and opened when onComplete hears that the download has finished.
 */
package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.messagethread.model.CalendarEvent;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.FileResource;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageList;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.service.MessageThreadService;
import dk.daldelia.android.task.AbstractAsync;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Loads with no input and yields a MessageList; the inherited isRunning and progress-indicator
 * methods act as one busy flag that gates sending and attachment requests.
 */
public class MessageThreadFragment extends TaskManagerFragment<Void, MessageList> {
    /**
     * Above this many attendees, the collapsed line shows only the first three first names plus a
     * count of the rest.
     */
    private static final int MAX_COLLAPSED_ATTENDEES = 3;
    /**
     * Static, so it is shared by every instance and survives fragment recreation. It holds the id
     * of the last download opened, with 0 meaning none, so openDownloadedFile can skip a second
     * completion notice for the same id.
     */
    private static long mDownloadId = 0;
	/**
	 * Bundle key for the thread in both the creation arguments and the saved state; also used as
	 * the log tag.
	 */
	private static final String TAG_MESSAGE_THREAD = MessageThreadFragment.class.getName() + ".TAG_MESSAGE_THREAD";
	private CallBack mCallBack;
	private MessageAdapter mAdapter;
	private MessageThread mMessageThread;
	private EditText mMessage;
    private ViewGroup mAttachments;
	private ImageView mSendIcon;
	private RelativeLayout mAttendeesGroup;
    private ImageButton mAttendeesToggle;
    private TextView mAttendees;

	private DownloadManager mDownloadManager;

	private boolean isEmptyText = true;
	private boolean isAttendeesCollapsed = true;
	/**
	 * Attachments waiting to be sent with the next message, keyed by file Uri so each file is
	 * attached once; reset empties it after a successful send.
	 */
	private Map<Uri, FileHandler> mFiles = new HashMap<>();

	/**
	 * Set to the attachment of the most recent download request.
	 */
	private FileRef lastDownload;
	/**
	 * Set to the resolved resource of the most recent download request.
	 */
	private FileResource lastDownloadOnline;

	private GetOrCaptureUtil mGetOrCaptureUtil;

	public MessageThreadFragment() {
	}

	/**
	 * Stores the thread in the arguments so getInitialMessageThread can read it after the system
	 * recreates the fragment.
	 */
	public static MessageThreadFragment newInstance(final MessageThread messageThread) {
		final MessageThreadFragment fragment = new MessageThreadFragment();
		Bundle args = new Bundle();
		args.putSerializable(TAG_MESSAGE_THREAD, messageThread);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement CallBack; otherwise this cast throws
		// ClassCastException.
		mCallBack = (CallBack) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Register receiver for when a download is complete
        // The download provider is another app, so from Android 13 the receiver must be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // Inflate the layout for this fragment
		return inflater.inflate(R.layout.messagethread, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		getEmptyView().setText("");
		mMessage = (EditText) findViewById(R.id.inputMsg);
		mAttachments = (ViewGroup) findViewById(R.id.attachmentTable);
		mAttendeesGroup = (RelativeLayout) findViewById(R.id.attendees_group);
		mAttendees = (TextView) findViewById(R.id.attendees);
		mAttendeesToggle = (ImageButton) findViewById(R.id.attendees_toggle);
		// A saved thread takes precedence over the creation argument, so messages loaded before a
		// rotation are shown again without waiting for a reload.
		if (savedInstanceState != null) {
			mMessageThread = (MessageThread) savedInstanceState.getSerializable(TAG_MESSAGE_THREAD);
		} else {
			mMessageThread = getInitialMessageThread();
		}

		// The message list may still be null here; setAdapter then shows an empty list.
		setAdapter(mMessageThread.getMessageList());

		setCollapsedAttendees();

		mSendIcon = (ImageView) findViewById(R.id.btnSend);
		// Starts with the darker tint; onResume then sets the real state from the current text.
		toggleSendIcon(false);
		mSendIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMessage();
			}
		});

		mAttendeesToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleAttendees();
			}
		});
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if onCreateView never ran, so any failure here is swallowed.
        try {
            getContext().unregisterReceiver(onComplete);
        }catch (Exception e){
        	//ignore!
        }
    }

	/**
	 * Builds the attendee line from first names only. With up to three attendees, all are listed
	 * and the toggle is hidden. With more, the first three are listed and the rest are counted:
	 * five attendees give three names and a count of 2 in the plural string, and four give a count
	 * of 1 in the singular string. Without an attendee list, the whole group is hidden. Every path
	 * ends in the collapsed state with the expand icon.
	 */
	private void setCollapsedAttendees() {
		Log.d(TAG_MESSAGE_THREAD, "Called setCollapsedAttendees");
		String[] attendees = null;
		int numberOfAttendees = 0;
		if (mMessageThread != null && mMessageThread.getMessageList() != null && mMessageThread.getMessageList().getAttendees().length >= 0) {
			attendees = mMessageThread.getMessageList().getAttendees();
			numberOfAttendees = attendees.length;
		}
		StringBuilder attendeesString = new StringBuilder();
		if (attendees == null) {
			mAttendeesGroup.setVisibility(View.GONE);
		} else if (numberOfAttendees <= MAX_COLLAPSED_ATTENDEES) {
			// Show all teh firstnames
			mAttendeesGroup.setVisibility(View.VISIBLE);
			attendeesString.append(getString(R.string.communication_thread_attendees_to) + ": ");
			boolean firstName = true;
			for (String username : attendees) {
				if (firstName) {
					attendeesString.append(getFirstName(username));
					firstName = false;
				} else {
					attendeesString.append(", " + getFirstName(username));
				}
			}
			// Hide the expand button, as there are no more names to expand
			mAttendeesToggle.setVisibility(View.GONE);
		} else {
			// Show only some firstnames
			mAttendeesGroup.setVisibility(View.VISIBLE);
			attendeesString.append(getString(R.string.communication_thread_attendees_to) + ": ");
			boolean firstName = true;
			for (int i = 0; i < MAX_COLLAPSED_ATTENDEES; i++) {
				if (firstName) {
					attendeesString.append(getFirstName(attendees[i]));
					firstName = false;
				} else {
					attendeesString.append(", " + getFirstName(attendees[i]));
				}
				// Counts down the names already shown, so what remains is the number of hidden
				// attendees.
				numberOfAttendees--;
			}
			if (numberOfAttendees == 1) {
				attendeesString.append(" " + String.format(getString(R.string.communication_thread_attendees_other), numberOfAttendees));
			} else {
				attendeesString.append(" " + String.format(getString(R.string.communication_thread_attendees_others), numberOfAttendees));
			}
		}
		mAttendees.setText(attendeesString);
		isAttendeesCollapsed = true;
		mAttendeesToggle.setImageDrawable(getMobilbankApplication().getResources().getDrawable(R.drawable.ic_navigation_expand));
	}

	/**
	 * Lists every attendee's first name with no limit and switches the toggle to its collapse
	 * icon. It reads the message list without a null check, so it relies on the thread already
	 * holding one.
	 */
	private void setExpandedAttendees() {
		StringBuilder attendeesString = new StringBuilder();
		attendeesString.append(getString(R.string.communication_thread_attendees_to) + ": ");
		final String[] attendees = mMessageThread.getMessageList().getAttendees();
		boolean firstName = true;
		for (String username : attendees) {
			if (firstName) {
				attendeesString.append(getFirstName(username));
				firstName = false;
			} else {
				attendeesString.append(", " + getFirstName(username));
			}
		}
		mAttendees.setText(attendeesString);
		isAttendeesCollapsed = false;
		mAttendeesToggle.setImageDrawable(getMobilbankApplication().getResources().getDrawable(R.drawable.ic_navigation_collapse));
	}

	/**
	 * Flips between the two attendee renderings; isAttendeesCollapsed is set by whichever of them
	 * ran last.
	 */
	private void toggleAttendees() {
		if (isAttendeesCollapsed) {
			setExpandedAttendees();
		} else {
			setCollapsedAttendees();
		}
	}

	/**
	 * A new helper is created for each request. handleImageCapture later asks this same instance
	 * for the captured image Uri, so it must run after attachFile.
	 */
	public void attachFile() {
		mGetOrCaptureUtil = new GetOrCaptureUtil();
		mGetOrCaptureUtil.openMediaSelector(getActivity(), null, true);
	}

	/**
	 * Light gray when there is no text and darker gray when a message can be sent. The tint is
	 * only visual, because addMessage validates separately.
	 */
	private void toggleSendIcon(boolean isEmptyText) {
		mSendIcon.setColorFilter(isEmptyText ? Color.LTGRAY : Color.GRAY);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The watcher is attached only while the fragment is resumed, so text put into the field
		// earlier does not fire it; the icon is therefore recomputed from the current text right
		// here.
		mMessage.addTextChangedListener(mMessageTextWatcher);
		toggleSendIcon(TextUtils.isEmpty(mMessage.getText().toString()));
		// Rebuilds the attachment chips from mFiles, whose HashMap order may differ from the order
		// in which files were added.
		updateAttachmentsView();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMessage.removeTextChangedListener(mMessageTextWatcher);
	}

	/**
	 * Rejects only empty text, so attachments alone are not enough to send; shows a toast when the
	 * check fails.
	 */
	private boolean validate() {
		boolean valid = true;
		if (TextUtils.isEmpty(mMessage.getText().toString())) {
			valid = false;
			DefaultToast.showShortToast(R.string.communication_thread_emptyMessage);
		}
		return valid;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the thread together with any loaded messages, which onActivityCreated restores.
		outState.putSerializable(TAG_MESSAGE_THREAD, mMessageThread);
	}

	/**
	 * Skips the refresh when the view is gone, because a load can finish after the view is
	 * destroyed and every step below touches views.
	 */
	private void showMessageThread() {
		if (getView() != null && mMessageThread != null) {
			setAdapter(mMessageThread.getMessageList());
			setCollapsedAttendees();
			mCallBack.messageThreadLoaded(mMessageThread);
		}
	}

	/**
	 * Clearing the text fires the watcher while the fragment is resumed. togglePagingEnabled runs
	 * last, so paging reflects both the empty text and the empty attachment map.
	 */
	private void reset() {
		mMessage.setText(null);
		mMessage.clearFocus();
		mFiles.clear();
		mAttachments.removeAllViews();
		togglePagingEnabled();
	}

	/**
	 * A null list is replaced by an empty one so the adapter never has to deal with a missing
	 * list.
	 */
	private void setAdapter(MessageList messages) {
		if (messages == null) {
			messages = new MessageList();
			messages.setMessages(new Message[0]);
		}
		mAdapter = new MessageAdapter(messages);
		setAdapter(mAdapter);
	}

	/**
	 * Installs mAdapter on the list view, then updates the empty view to match it.
	 */
	private void setAdapter(MessageAdapter adapter) {
		getListView().setAdapter(mAdapter);
		handleEmptyText();
	}

	/**
	 * True only when at least one message is present; an empty thread counts as not loaded.
	 */
	private boolean messagesLoaded() {
		return mMessageThread != null && mMessageThread.getMessageList() != null && mMessageThread.getMessageList().getMessages().length > 0;
	}

	/**
	 * Always reads the thread passed to newInstance, never the restored or refreshed one; loadData
	 * uses it to fetch messages.
	 */
	public MessageThread getInitialMessageThread() {
		return (MessageThread) getArguments().getSerializable(TAG_MESSAGE_THREAD);
	}

	private ListView getListView() {
		return (ListView) getView().findViewById(R.id.list_view_messages);
	}

	/**
	 * The empty message appears only when the adapter has no rows and isLoaded reports true;
	 * otherwise the view is hidden and its text cleared.
	 */
	private void handleEmptyText() {
		TextView emptyView = getEmptyView();
		if (mAdapter.isEmpty() && isLoaded()) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(R.string.communication_thread_list_empty);
		} else {
			emptyView.setVisibility(View.GONE);
			emptyView.setText("");
		}
	}

	private TextView getEmptyView() {
		return (TextView) getView().findViewById(android.R.id.empty);
	}

	/**
	 * Ignored while any task is running, which stops a second tap from sending twice. On success,
	 * the text and attachments are cleared, the thread is reloaded, the host is told and a toast
	 * confirms the send; the progress indicator is hidden in done.
	 */
	private void addMessage() {
		if (isRunning()) {
			return;
		}
		if (validate()) {
			runAndShowProgressIndicator();
			// The text is captured once, so the message handed to the host matches what was sent
			// even after reset clears the field.
			final Message message = new Message(mMessage.getText().toString());
			MessageThreadService.addMessage(new AbstractResponseListener<Void>(this) {
				@Override
				public void success(Void result) {
					doSuccess();
				}

				@Override
				public void done() {
					super.done();
					stopAndHideProgressIndicator();
				}

				private void doSuccess() {
					reset();
					reload();
					mCallBack.messageAdded(message);
					showSuccessToast();
				}

				private void showSuccessToast() {
					DefaultToast.createText(getMobilbankApplication(), R.string.communication_thread_added, Toast.LENGTH_SHORT).show();
				}
			}, mMessageThread, message, mFiles);
		}
	}

	/**
	 * The load always fetches messages for the thread in the creation arguments. dataLoaded stores
	 * the result on mMessageThread and redraws the list and the attendee line.
	 */
	@Override
	protected TaskProvider<Void, MessageList> getTaskProvider() {
		return new TaskProvider<Void, MessageList>() {
			@Override
			public AbstractAsync.AsyncTaskWrapper<Void, MessageList> loadData(AbstractResponseListener<MessageList> listener) {
				return MessageThreadService.getMessages(listener, getInitialMessageThread());
			}

			@Override
			public void dataLoaded(MessageList result) {
				mMessageThread.setMessages(result);
				showMessageThread();
			}
		};
	}

	/**
	 * Loaded means that messages exist, so an empty thread reads as not loaded.
	 */
	@Override
	protected boolean isLoaded() {
		return messagesLoaded();
	}

	/**
	 * Paging is allowed only while nothing is drafted: any attachment disables it, and otherwise
	 * it follows whether the text box is empty.
	 */
	private void togglePagingEnabled() {
		if (!mFiles.isEmpty()) {
			mCallBack.enablePaging(false);
		} else {
			mCallBack.enablePaging(isEmptyText);
		}
	}

	/**
	 * The remove and open listeners look up mFiles by the clicked view's tag, so the helper must
	 * tag views with the attachment's map key.
	 */
	private void addAttachmentView(FileRef fileRef) {
		View.OnClickListener clickRemoveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the clicked view's parent takes away the whole attachment row.
				mFiles.remove(v.getTag());
				mAttachments.removeView((View) v.getParent());
			}
		};

		View.OnClickListener clickOpenListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onFileAttached(mFiles.get(v.getTag()).getFileRef());
			}
		};

		AttachmentViewHelper.addAttachmentView(getActivity(), mAttachments, fileRef, clickOpenListener, clickRemoveListener);
		// Paging is re-evaluated because an attachment has just been added.
		togglePagingEnabled();
	}

	/**
	 * Refuses to start while another task runs. On success, the file name's last dot decides the
	 * path, matched case-sensitively: 'invite.ics' gives '.ics' and takes the calendar path, while
	 * 'scan.PDF' or a name with no dot gives another or an empty extension and is downloaded.
	 */
	private void getDocumentURL(final FileRef fileRef) {
		if (isRunning()) {
			return;
		}
		runAndShowProgressIndicator();
		MessageThreadService.getAttachmentURL(new AbstractResponseListener<FileResource>(this) {
			@Override
			public void success(final FileResource result) {
				final String url = result.getUrl();
				final String filename = fileRef.getFileName();
				final int extensionStart = filename.lastIndexOf(".");
				final String extension = extensionStart >= 0 ? filename.substring(extensionStart) : "";
				if (extension.equals(".ics")) {
					// The indicator is left on here; handleCalendarFile sees the running task,
					// reuses it and hides it when its own request is done.
					handleCalendarFile(url);
				} else {
					// Downloads run in DownloadManager rather than as a task, so the indicator
					// stops before the request is queued.
					stopAndHideProgressIndicator();
					downloadFile(fileRef, result);
				}
			}

			@Override
			public void error(NetworkError networkError, FileResource tag) {
				super.error(networkError, tag);
				// Hides the indicator on failure, since neither branch of success ran.
				stopAndHideProgressIndicator();
			}
		}, fileRef);
	}

	/**
	 * Downloading the file provided
	 *
	 * @param file
	 */
	public void downloadFile(FileRef file, FileResource fileOnline) {
		// Records the resolved resource; the shared download step records the file reference.
		lastDownloadOnline = fileOnline;
		performDownloadFile(file, fileOnline);
	}

	/**
	 * Performing the download
	 *
	 * @param file
	 * @param fileOnline
	 */
	private void performDownloadFile(FileRef file, FileResource fileOnline) {
		lastDownload = file;

		final String url = fileOnline.getUrl();

		// The request saves to the app-specific external Downloads folder under the attachment's
		// name, may use Wi-Fi or mobile data, and carries the attachment's content type so the
		// opened file resolves to a matching viewer.
		final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription("...");
		request.setTitle(file.getFileName());
		// Media scanning and the notification shown on completion need API level 11 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, file.getFileName());

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setMimeType(file.getContentType());

		// enqueue returns the new download id, which is not kept; the completion broadcast
		// supplies the id instead.
		mDownloadManager.enqueue(request);
		// Clears the last opened id so the next completion is not treated as a repeat.
		mDownloadId = 0;
	}

	/**
	 * Runs for each download-complete broadcast. getUriForDownloadedFile returns null when the
	 * download did not succeed, and a toast reports that case.
	 */
	private void openDownloadedFile(final Intent intent) {
		long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        Log.d(TAG_MESSAGE_THREAD, "Download id: " + downloadId);
        final Uri fileUri = mDownloadManager.getUriForDownloadedFile(downloadId);
        if (fileUri == null) {
            DefaultToast.showLongToast(R.string.communication_error_content_read);
            return;
        }
        final String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);

        // Checked after the Uri lookup, so a repeat notice for the same id stops here. The id is
        // stored only once a viewer has been found and started.
        if (mDownloadId == downloadId) {
            Log.d(TAG_MESSAGE_THREAD, "Already opened this document... aborting");
            return;
        }

        Log.d(TAG_MESSAGE_THREAD, "Download mimeType: " + mimeType);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(fileUri, mimeType);

        // The viewer is another app, so it needs read permission for the download's content Uri.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // resolveActivity returns null when no installed app handles this type, and starting the
        // intent then would throw ActivityNotFoundException, so a toast is shown instead.
        if (target.resolveActivity(getActivity().getPackageManager()) != null) {
            Log.d(TAG_MESSAGE_THREAD, "Starting intent to view downloaded file: " + fileUri);
            mDownloadId = downloadId;
			startActivity(target);
		} else {
            Log.d(TAG_MESSAGE_THREAD, "Phone cannot handle mimeType: " + mimeType);
            DefaultToast.showLongToast(R.string.communication_error_content_open);
        }
	}

	/**
	 * Registers the photo just taken: it is added to the gallery, described through FileHandler
	 * and attached like a picked file, but without the duplicate and size checks of handleFile.
	 * Requires attachFile to have created mGetOrCaptureUtil.
	 */
	public void handleImageCapture(Intent returnIntent) {
		mGetOrCaptureUtil.addPictureToGallery(getActivity());
		final FileHandler handler = new FileHandler(mGetOrCaptureUtil.getCurrentImageUri());
		final FileRef fileRef = handler.getMetaData(getActivity());
		mFiles.put(fileRef.getFileUri(), handler);
		addAttachmentView(fileRef);
		mCallBack.onFileAttached(fileRef);
	}

	/**
	 * Attaches a picked file after three checks: the intent must carry a Uri, that Uri must not
	 * already be a key in mFiles, and the file must be at most 10 MB.
	 */
	public void handleFile(Intent returnIntent) {
		Uri fileUri = returnIntent.getData();
		if (fileUri == null) {
			DefaultToast.showShortToast(getResources().getString(R.string.communication_error_content_read));
			return;
		}
		if (mFiles.containsKey(fileUri)) {
			DefaultToast.showShortToast("The selected file is already attached");
			return;
		}
		FileHandler handler = new FileHandler(fileUri);
		FileRef fileRef = handler.getMetaData(getActivity());
		// Attachments are limited to 10 MB
		if (fileRef.getFileSize() > 10 * 1024 * 1024) {
			// 10 * 1024 * 1024 is 10485760 bytes; a file of exactly that size is accepted and one
			// byte more is refused. The same 10 is inserted into the error text.
			DefaultToast.showShortToast(getResources().getString(R.string.communication_error_attachment_size, 10));
			return;
		}
		mFiles.put(fileRef.getFileUri(), handler);
		addAttachmentView(fileRef);
		mCallBack.onFileAttached(fileRef);
	}

	/**
	 * Starts the indicator only when getDocumentURL has not already left it running. The fetched
	 * event opens the system calendar's insert screen with busy availability, and with start, end,
	 * title and description filled only where each is present.
	 */
	private void handleCalendarFile(final String url) {
		if (!isRunning()) {
			runAndShowProgressIndicator();
		}
		MessageThreadService.getCalendarEvent(new AbstractResponseListener<CalendarEvent>(this) {
			@Override
			public void success(final CalendarEvent event) {
				Intent intent = new Intent(Intent.ACTION_INSERT)
						.setData(CalendarContract.Events.CONTENT_URI)
						.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
				if (event.getStart() != null) {
					// The calendar extras take milliseconds since the epoch, which getTimeInMillis
					// supplies.
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStart().getTimeInMillis());
				}

				if (event.getEnd() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEnd().getTimeInMillis());
				}

				if (event.getTitle() != null) {
					intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
				}

				if (event.getSummary() != null) {
					intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getSummary());
				}

				startActivity(intent);
			}

			@Override
			public void done() {
				super.done();
				stopAndHideProgressIndicator();
			}
		}, url);
	}

	/**
	 * Renames a pending attachment and redraws all chips. fileUri must be a key in mFiles;
	 * otherwise the lookup returns null and the call throws.
	 */
	public void updateFileName(Uri fileUri, String fileName) {
		mFiles.get(fileUri).getFileRef().setFileName(fileName);
		updateAttachmentsView();
	}

	/**
	 * Removing all views first keeps chips from being duplicated when this runs on every resume;
	 * each re-added chip also re-evaluates paging.
	 */
	private void updateAttachmentsView() {
		mAttachments.removeAllViews();
		for (final FileHandler handler : mFiles.values()) {
			addAttachmentView(handler.getFileRef());
		}
	}

	/**
	 * Takes the text up to the first space, so 'Anna Berg' gives 'Anna'. A name with no non-space
	 * character has no token, and nextToken then throws NoSuchElementException.
	 */
	private String getFirstName(String fullname) {
		String firstname = new StringTokenizer(fullname, " ").nextToken();
		return firstname;
	}

	/**
	 * Picks an icon by the last extension, matched case-sensitively: 'photo.jpg' gets the picture
	 * icon, '.ics' files get the meeting icon, and 'photo.JPG' or a name without a dot gets the
	 * document icon.
	 */
	private static class FileTypeIcon {
		public static Drawable getDrawable(String attachmentFileName) {
			Resources res = MobilebankApplication.getMobilbankApplication().getResources();
			final int extensionStart = attachmentFileName.lastIndexOf(".");
			final String extension = extensionStart >= 0 ? attachmentFileName.substring(extensionStart) : "";
			switch (extension) {
				case ".bmp":
				case ".gif":
				case ".jpg":
				case ".png":
				case ".jpeg":
				case ".tiff":
					return res.getDrawable(R.drawable.icon_picture);
				case ".ics":
					return res.getDrawable(R.drawable.icon_plus_meeting);
				default:
					return res.getDrawable(R.drawable.icon_document);
			}
		}
	}

	/**
	 * Shows a MessageList as chat rows, using one layout for the customer's own messages and
	 * another for the other side.
	 */
	class MessageAdapter extends BaseAdapter {

		private MessageList messageList;

		public MessageAdapter(final MessageList messageList) {
			this.messageList = messageList;
		}

		public MessageList getMessagesList() {
			return messageList;
		}

		public void setMessages(MessageList messageList) {
			this.messageList = messageList;
		}

		@Override
		public int getCount() {
			// Assumes the list holds a non-null message array; setAdapter supplies an empty array
			// only when the list itself is null.
			return messageList.getMessages().length;
		}

		@Override
		public Message getItem(int position) {
			return messageList.getMessages()[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			final Message message = getItem(position);
			return message.isCustomer() ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Binds the sender, the text and a formatted date and time, then rebuilds the attachment
		 * rows from scratch.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Message message = getItem(position);
			View view = convertView;
			if (view == null) {
				if (message.isCustomer()) {
					view = onGetLayoutInflater(getArguments()).inflate(R.layout.messagethread_msg_item_me, parent, false);
				} else {
					view = onGetLayoutInflater(getArguments()).inflate(R.layout.messagethread_msg_item_them, parent, false);
				}
			}

			ViewHolder.getTextView(view, R.id.from).setText(message.getUsername());
			ViewHolder.getTextView(view, R.id.message).setText(message.getMessage());
			Date date = message.getDate().toDate();
			// Date and time are formatted separately by the app configuration and joined through
			// the app's date-time string.
			String dateAndTime = getString(R.string.app_datetime_string, MobilebankConfiguration.getInstance().formatDate(date), MobilebankConfiguration.getInstance().formatTime(date));
			ViewHolder.getTextView(view, R.id.date).setText(dateAndTime);

			if (message.getAttachments() != null && message.getAttachments().length > 0) {
				LinearLayout rowsLayout = (LinearLayout) ViewHolder.get(view, R.id.attachments);

                // Recycled rows may still hold another message's attachments, so the rows are
                // cleared before rebuilding; rows with no attachments are cleared and the icon
                // hidden below.
                rowsLayout.removeAllViews();

                for(FileRef atts: message.getAttachments()) {

                    ViewGroup fileGroupView = AttachmentViewHelper.createShowAttachmentViewGroup(getActivity(), rowsLayout);

                    final TextView fileNameView = (TextView) fileGroupView.findViewById(R.id.fileName);
                    fileNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The tag holds the FileRef set below, so the listener opens whichever
                            // attachment this recycled row now shows.
                            getDocumentURL((FileRef) v.getTag());
                        }
                    });
                    fileNameView.setText(atts.getFileName());
                    fileGroupView.setTag(atts);
                    fileNameView.setTag(atts);
                    final AppCompatImageView iconDocumentType = (AppCompatImageView) fileGroupView.findViewById(R.id.icon_documentType);
                    iconDocumentType.setImageDrawable(FileTypeIcon.getDrawable(atts.getFileName()));
                    rowsLayout.addView(fileGroupView);
                }

                ImageView attachmentIcon = (ImageView) ViewHolder.get(view, R.id.iconAttachment);
                // A layout may lack the attachment icon, hence the null check.
                if (attachmentIcon != null) {
                    attachmentIcon.setVisibility(View.VISIBLE);
                }
			} else {
				((LinearLayout) ViewHolder.get(view, R.id.attachments)).removeAllViews();
				ImageView attachmentIcon = (ImageView) ViewHolder.get(view, R.id.iconAttachment);
				if (attachmentIcon != null) {
					attachmentIcon.setVisibility(View.GONE);
				}
			}
			return view;
		}

		@Override
		public boolean isEmpty() {
			// Empty means the list holds no messages at all.
			return getCount() < 1;
		}
	}

	/**
	 * Implemented by the host activity. enablePaging says whether the surrounding pager may move;
	 * messageAdded and messageThreadLoaded report a sent message and a finished load.
	 * onFileAttached is called when a file is attached or when a pending attachment chip is
	 * tapped.
	 */
	interface CallBack {
		void enablePaging(boolean flag);

		void messageAdded(Message message);

		void messageThreadLoaded(MessageThread messageThread);

		void onFileAttached(FileRef fileRef);

		void requestPermission(int requestCode);
	}

	private TextWatcher mMessageTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Recomputed on every change so paging and the send tint follow the text immediately.
			isEmptyText = s.length() == 0;
			togglePagingEnabled();
			toggleSendIcon(isEmptyText);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

    /**
     * Registered in onCreateView and unregistered in onDestroy; every download-complete broadcast
     * it receives goes to openDownloadedFile.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d(TAG_MESSAGE_THREAD, "DownloadManager - onreceive : " + intent.getAction());
            openDownloadedFile(intent);
        }
    };
}
