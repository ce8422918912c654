/*
 * Talks to the server's communication API for message threads: listing threads, categories and
 * messages, creating threads, adding messages, and fetching attachment URLs, calendar data and
 * allowed attachment MIME types. Each public method wraps a package-level blocking call in an
 * AbstractAsync task that reports to the given listener. The blocking calls build a path under
 * "communication" and go through AbstractService. Creating a thread or adding a message sends JSON
 * when no files are given and a multipart form when they are. After the post returns,
 * MessageThreadListener subscribers are notified. Thread listing runs on a named serial executor;
 * the other tasks use plain execute().
 */
package dk.daldelia.android.messagethread.service;

import android.net.Uri;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.MessageThreadListener;
import dk.daldelia.android.integration.RestApiErrorException;
import dk.daldelia.android.messagethread.CalendarEventHelper;
import dk.daldelia.android.messagethread.FileHandler;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.messagethread.model.CalendarEvent;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.FileResource;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageAddRequest;
import dk.daldelia.android.messagethread.model.MessageList;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.model.MessageThreadCategory;
import dk.daldelia.android.messagethread.model.MessageThreadCategoryList;
import dk.daldelia.android.messagethread.model.MessageThreadCreateRequest;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.android.util.RenameableFileSystemResource;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class MessageThreadService {
    private static final String TAG = "MessageThreadService";
    /**
     * Root of every path built by buildApiPath; the other RESOURCE_ and VERB_ constants are the
     * segments appended after it.
     */
    private static final String RESOURCE_COMMUNICATION = "communication";
    private static final String RESOURCE_THREAD = "thread";
    private static final String RESOURCE_CATEGORY = "category";
    private static final String RESOURCE_MESSAGE = "message";
    private static final String RESOURCE_ATTACHMENT = "attachment";
    private static final String RESOURCE_MIMETYPES = "mimetypes";
    private static final String RESOURCE_URL = "url";
    private static final String VERB_LIST = "list";
    private static final String VERB_CREATE = "create";
    private static final String VERB_ADD = "add";
    private static final String SLASH = "/";
    /**
     * Form key under which every attachment part is added, so several files repeat the same key.
     */
    private static final String FILE_PARAM_NAME = "file";

    /**
     * Key passed to SerialExecutor.getInstance; every thread-list task is submitted to the
     * executor obtained with it.
     */
    private static final String MESSAGE_THREAD_EXECUTOR = "MESSAGE_THREAD_EXECUTOR";

    /**
     * Broadcasts onMessagesRead to MessageThreadListener subscribers without any thread-specific
     * data.
     */
    private static void notifyMessageThreadRead(final MessageThread msgThread) {
        GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
            @Override
            public void visit(MessageThreadListener listener) {
                listener.onMessagesRead();
            }
        }, MessageThreadListener.class);
    }

    /**
     * Async get of MessageThreads, run on the message thread serial executor.
     */
    public static AsyncTaskWrapper<Void, MessageThread[]> getMessageThreads(
            final IResponseListener<MessageThread[]> listener) {
        // Submitted to the shared executor, unlike the other tasks here, which call execute() with
        // no argument.
        return new AbstractAsync<Void, MessageThread[]>(listener) {
            @Override
            protected MessageThread[] doInBackgroundImp(Void... params) throws Exception {
                return getMessageThreads();
            }
        }.execute(SerialExecutor.getInstance(MESSAGE_THREAD_EXECUTOR));
    }

    /**
     * GETs "communication/thread/list" and maps the response array onto MessageThread objects.
     */
    static MessageThread[] getMessageThreads() throws Exception {

        final String resourceUrl = buildApiPath(RESOURCE_THREAD, VERB_LIST);

        return AbstractService.restApiGet(resourceUrl, 1, null, MessageThread[].class,
                MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * files maps each Uri to its handler and may be null or empty for a text-only thread.
     */
    public static AsyncTaskWrapper<Void, Void> createNewThread(final IResponseListener<Void> listener,
                                                               final MessageThread messageThread, final MessageThreadCategory messageCategory,
                                                               final Map<Uri, FileHandler> files) {

        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(Void... arg0) throws Exception {
                return createNewThread(messageThread, messageCategory, files);
            }
        }.execute();
    }

    static Void createNewThread(final MessageThread messageThread, final MessageThreadCategory messageCategory,
                                final Map<Uri, FileHandler> files) throws Exception {
        Void response;
        Log.d(TAG, "Creating new message thread with subject: " + messageThread.getSubject());
        // if we have attachment send multipart request
        if ((files != null && !files.isEmpty())) {
            // Attachments force the multipart route, which posts to thread/add instead of
            // thread/create.
            response = createNewThreadMultiValueMap(messageThread, messageCategory, files);
        } else {
            // else post with json request body
            final String resourceUrl = buildApiPath(RESOURCE_THREAD, VERB_CREATE);

            // The JSON route calls messageCategory.getEntityKey(), so a category is required here,
            // whereas the multipart route accepts a null category. The body carries the category
            // key, the subject and the first message text.
            response = AbstractService.restApiPostJson(resourceUrl, 1,
                    new MessageThreadCreateRequest(messageThread, messageCategory.getEntityKey()), Void.class, false);

            // Reached only if the post did not throw, so listeners are told only after a completed
            // request.
            GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                @Override
                public void visit(MessageThreadListener listener) {
                    listener.onNewMessageThreadCreated();
                }
            }, MessageThreadListener.class);
        }
        return response;
    }

    static Void createNewThreadMultiValueMap(final MessageThread messageThread,
                                             final MessageThreadCategory messageThreadCategory, final Map<Uri, FileHandler> files) throws Exception {

        Log.d(TAG, "Adding new multi part thread");
        Void response;
        // Posts to "communication/thread/add".
        final String urlToPost = buildApiPath(RESOURCE_THREAD, VERB_ADD);

        final MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<String, Object>();
        // File parts are added first. A file whose local path cannot be resolved throws here,
        // before anything is sent.
        addFileResources(files, postParameters);

        postParameters.add("subject", messageThread.getSubject());
        postParameters.add("message", messageThread.getFirstMessage());

        // categoryId is left out, not sent empty, when there is no category or it has no id.
        if (messageThreadCategory != null && messageThreadCategory.getId() != null) {
            postParameters.add("categoryId", messageThreadCategory.getId());
        }

        response = AbstractService.restApiPostMultipart(urlToPost, 1, postParameters, Void.class, false);

        GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
            @Override
            public void visit(MessageThreadListener listener) {
                listener.onNewMessageThreadCreated();
            }
        }, MessageThreadListener.class);

        return response;

    }

    /**
     * Same pattern as createNewThread: JSON or multipart is chosen by whether files were given.
     */
    public static AsyncTaskWrapper<Void, Void> addMessage(final IResponseListener<Void> listener, 
    		final MessageThread messageThread, final Message message, final Map<Uri, FileHandler> files) {
        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(Void... arg0) throws Exception {
                return addMessage(messageThread, message, files);

            }
        }.execute();
    }

    static Void addMessage(final MessageThread messageThread, final Message message, final Map<Uri, FileHandler> files)
            throws Exception {
        Void response;
        Log.d(TAG, "Adding message to thread: " + messageThread.getEntityKey());

        // if we have attachment send multipart request
        if ((files != null && !files.isEmpty())) {
            // Multipart goes to message/add with the thread's plain id; JSON goes to
            // message/create with the whole entity key map.
            response = addMessageMultiValueMap(messageThread, message, files);
        } else { // else post with json request body
            final String urlToPost = buildApiPath(RESOURCE_MESSAGE, VERB_CREATE);
            // Only the message text and the thread key are sent in the JSON body.
            response = AbstractService.restApiPostJson(urlToPost, 1,
                    new MessageAddRequest(message, messageThread.getEntityKey()), Void.class, false);

            GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                @Override
                public void visit(MessageThreadListener listener) {
                    listener.onMessageAdded();
                }
            }, MessageThreadListener.class);
        }
        return response;

    }

    static Void addMessageMultiValueMap(final MessageThread messageThread, final Message message,
                                        final Map<Uri, FileHandler> files) throws Exception {
        Void response;
        Log.d(TAG, "Adding multi part message to thread: " + messageThread.getEntityKey());
        final String urlToPost = buildApiPath(RESOURCE_MESSAGE, VERB_ADD);

        final MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<String, Object>();
        addFileResources(files, postParameters);

        // Needs the thread's key map to hold a String "threadId", since getId casts it.
        postParameters.add("threadId", messageThread.getId());
        postParameters.add("message", message.getMessage());

        response = AbstractService.restApiPostMultipart(urlToPost, 1, postParameters, Void.class, false);

        GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
            @Override
            public void visit(MessageThreadListener listener) {
                listener.onMessageAdded();
            }
        }, MessageThreadListener.class);
        return response;

    }

    /**
     * Async get messageList with the messages found within a thread.
     */
    public static AsyncTaskWrapper<Void, MessageList> getMessages(final IResponseListener<MessageList> listener,
                                                                  final MessageThread messageThread) {
        return new AbstractAsync<Void, MessageList>(listener) {
            @Override
            protected MessageList doInBackgroundImp(Void... arg0) throws Exception {
                return getMessages(messageThread);
            }

            @Override
            protected void onPostExecuteImp(MessageList result) {
                // The post-execute hook broadcasts that messages were read once the fetch task has
                // finished.
                MessageThreadService.notifyMessageThreadRead(messageThread);
            }
        }.execute();
    }

    static MessageList getMessages(MessageThread messageThread) throws Exception {
        Log.i(TAG, "Retrieving messageList for thread " + messageThread.getEntityKey());

        MessageList messageList;

        final String resourceUrl = buildApiPath(RESOURCE_MESSAGE, VERB_LIST);
        // Uses a POST with the thread's entity key map as the JSON body to select the thread.
        messageList = AbstractService.restApiPostJson(resourceUrl, 2, messageThread.getEntityKey(),
                MessageList.class, false);

        return messageList;
    }

    public static AsyncTaskWrapper<Void, MessageThreadCategoryList> getMessageThreadCategories(
            final IResponseListener<MessageThreadCategoryList> listener) {
        return new AbstractAsync<Void, MessageThreadCategoryList>(listener) {
            @Override
            protected MessageThreadCategoryList doInBackgroundImp(Void... params) throws Exception {
                return getMessageThreadCategories();
            }
        }.execute();
    }

    static MessageThreadCategoryList getMessageThreadCategories() throws Exception {

        final String resourceUrl = buildApiPath(RESOURCE_CATEGORY, VERB_LIST);
        // GETs "communication/category/list"; the JSON array becomes a MessageThreadCategoryList.
        MessageThreadCategoryList listOfCategories = AbstractService.restApiGet(resourceUrl, 1, null,
                MessageThreadCategoryList.class, MediaType.APPLICATION_FORM_URLENCODED);

        return listOfCategories;
    }

    public static AsyncTaskWrapper<Void, FileResource> getAttachmentURL(final IResponseListener<FileResource> listener,
                                                                        final FileRef fileRef) {
        return new AbstractAsync<Void, FileResource>(listener) {
            @Override
            protected FileResource doInBackgroundImp(Void... params) throws Exception {
                return getAttachmentURL(fileRef);
            }
        }.execute();
    }

    static FileResource getAttachmentURL(FileRef file) throws Exception {
        FileResource fileToReturn;
        final String resourceUrl = buildApiPath(RESOURCE_ATTACHMENT, RESOURCE_URL);

        // Posts the FileRef as JSON to "communication/attachment/url". Its @JsonIgnore members
        // (file name getter, size, Uri, content type getter) are left out, so the body carries the
        // document id.
        fileToReturn = AbstractService.restApiPostJson(resourceUrl, 1, file, FileResource.class, false);
        return fileToReturn;
    }

    public static AsyncTaskWrapper<Void, CalendarEvent> getCalendarEvent(final IResponseListener<CalendarEvent> listener,
                                                                         final String url) {
        return new AbstractAsync<Void, CalendarEvent>(listener) {
            @Override
            protected CalendarEvent doInBackgroundImp(Void... params) throws Exception {
                return getCalendarEvent(url);
            }
        }.execute();
    }

    static CalendarEvent getCalendarEvent(String url) throws Exception {
        CalendarEvent calendarEvent;

        // url is used as given, not built by buildApiPath. The raw bytes are decoded as UTF-8 and
        // parsed into an event by CalendarEventHelper.
        String calendarString = new String(AbstractService.get(url), "UTF-8");

        calendarEvent = CalendarEventHelper.createEvent(calendarString);

        return calendarEvent;
    }

    public static AsyncTaskWrapper<Void, String[]> getValidMimeTypes(final IResponseListener<String[]> listener) {
        return new AbstractAsync<Void, String[]>(listener) {
            @Override
            protected String[] doInBackgroundImp(Void... params) throws Exception {
                return getValidMimeTypes();
            }
        }.execute();
    }

    static String[] getValidMimeTypes() throws Exception {
        String request = buildApiPath(RESOURCE_ATTACHMENT, RESOURCE_MIMETYPES);
        String[] types = null;
        // Any failure is swallowed and null is returned, so callers must handle null instead of
        // expecting an exception.
        try {
            types = AbstractService.restApiGet(request, 1, null, String[].class,
                    MediaType.APPLICATION_FORM_URLENCODED);
        } catch (Exception e) {
            // on failure no mime types are returned
        }

        return types;
    }

    /**
     * Joins "communication" and each non-null segment with "/". For example, ("thread", "list")
     * gives "communication/thread/list", ("thread", null, "add") gives "communication/thread/add",
     * and no segments give "communication".
     */
    private static String buildApiPath(String... subPaths) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append(RESOURCE_COMMUNICATION);
        if (subPaths != null) {
            for (int i = 0; i < subPaths.length; i++) {
                if (subPaths[i] != null) {
                    apiPath.append(SLASH);
                    apiPath.append(subPaths[i]);
                }
            }
        }
        return apiPath.toString();
    }


    /**
     * Turns each file handler into one multipart part under the "file" key; only the map's values
     * are used, not its Uri keys. Does nothing when formData or files is null or empty.
     */
    private static void addFileResources(final Map<Uri, FileHandler> files,
                                         MultiValueMap<String, Object> formData)throws Exception {

        if (formData != null && files != null && !files.isEmpty()) {
            if (files != null && files.size() > 0) {

                for (FileHandler fileHandler : files.values()) {
                    Uri uri = fileHandler.getUri();
                    // Resolves the content Uri to a file system path. A null path aborts the whole
                    // request with a localized error that names the file.
                    String path = FileHandler.getPath(MobilebankApplication.getMobilbankApplication(), uri);
                    if (path == null) {
                        String fileName = fileHandler.getFileRef().getFileName();
                        String message = MobilebankApplication.getMobilbankApplication().getResources().getString(R.string.communication_error_attachment_send, fileName);
                        RestApiErrorException re = new RestApiErrorException(message,
                                false, false, false);
                        throw re;
                    }

                    HttpHeaders fileHeaders = new HttpHeaders();

                    // The part's type comes from FileRef.getContentType, which may be derived from
                    // the file name's extension.
                    fileHeaders.setContentType(MediaType.parseMediaType(fileHandler.getFileRef().getContentType()));

                    // The resource is built from the local path together with the FileRef's file
                    // name.
                    RenameableFileSystemResource fileSystemResource = new RenameableFileSystemResource(path,
                            fileHandler.getFileRef().getFileName());

                    // LinkedMultiValueMap keeps insertion order, so file parts come before the
                    // text fields the callers add afterwards.
                    formData.add(FILE_PARAM_NAME, new HttpEntity<Object>(fileSystemResource, fileHeaders));
                }
            }
        }

    }

}
