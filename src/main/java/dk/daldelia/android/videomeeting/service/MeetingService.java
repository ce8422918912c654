/*
 * Fetches the meeting list and one meeting's address from a REST API off the calling thread. Each
 * public method wraps a private blocking call in an AbstractAsync task built with the given
 * listener, starts it with execute and returns the wrapper. Both requests go through
 * AbstractService.restApiGet, which maps the response to the requested class.
 */
package dk.daldelia.android.videomeeting.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.videomeeting.model.Meeting;
import dk.daldelia.android.videomeeting.model.MeetingUrl;

import org.springframework.http.MediaType;

public class MeetingService {
    public static final String MEETINGS_PATH = "meetings";


    public static AbstractAsync.AsyncTaskWrapper<Void, Meeting[]> getMeetings(IResponseListener<Meeting[]> listener) {
        return new AbstractAsync<Void, Meeting[]>(listener) {
            @Override
            protected Meeting[] doInBackgroundImp(Void... params) throws Exception {
                return getMeetings();
            }
        }.execute();
    }

    private static Meeting[] getMeetings() throws Exception {
        return AbstractService.restApiGet(MEETINGS_PATH, 1, null, Meeting[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * The id is captured from this call rather than passed as a task parameter, so execute is
     * called with no arguments and doInBackgroundImp ignores params.
     */
    public static AbstractAsync.AsyncTaskWrapper<String, MeetingUrl> getMeetingUrl(IResponseListener<MeetingUrl> listener, final String id) {
        return new AbstractAsync<String, MeetingUrl>(listener) {
            @Override
            protected MeetingUrl doInBackgroundImp(String... params) throws Exception {
                return getMeeting(id);
            }
        }.execute();
    }

    private static MeetingUrl getMeeting(String id) throws Exception {
        // Builds the path from MEETINGS_PATH, so an id of 42 requests meetings/42/url.
        return AbstractService.restApiGet(MEETINGS_PATH + "/" + id + "/url", 1, null, MeetingUrl.class, MediaType.APPLICATION_FORM_URLENCODED);
    }
}
