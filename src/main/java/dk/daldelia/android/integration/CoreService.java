/*
 * Static entry points for core server calls: ping, logout, shared session, app configuration and
 * cache invalidation. Each public method runs a blocking package-level call inside an
 * AbstractAsync task and returns the executed wrapper. The shared session is cached in a static
 * field that a static block clears on logout, language change or agreement change. App
 * configuration is cached on the session handler, and OnAppConfigurationLoaded listeners are
 * notified only when it is actually fetched.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.model.miscellanious.SharedSessionRequest;
import dk.daldelia.android.responses.Response;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SilentListener;

import java.util.ArrayList;

import org.springframework.http.MediaType;

public class CoreService {

    public static void registerOnAppConfigurationLoadedListener(OnAppConfigurationLoaded listener) {
        GenericListener.registerListener(listener, OnAppConfigurationLoaded.class);
    }

    public static void unregisterOnAppConfigurationLoadedListener(OnAppConfigurationLoaded listener) {
        GenericListener.unregisterListener(listener, OnAppConfigurationLoaded.class);
    }

    /**
     * One shared SilentListener is used by the fire-and-forget tasks, so their results and errors
     * are not sent to any caller's listener.
     */
    private static final SilentListener<Void> SILENT_LISTENER = new SilentListener<Void>();

    /**
     * Pings in the background and throws the response away; the task's result is always null.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Void> silentPing() {
        AbstractAsync<Void, Void> task = new AbstractAsync<Void, Void>(SILENT_LISTENER) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                ping();
                return null;
            }
        };
        return task.execute();
    }

    static Response ping() throws Exception {
        return AbstractService.ping();
    }

    static void logOut(final SessionHandler sessionHandler) throws Exception {
        AbstractService.logout(sessionHandler);
    }

    /**
     * Returns nothing to the caller and overrides the post-execute hook with an empty body, so
     * once the logout request has run there is nothing left to handle.
     */
    static void silentLogOut(final SessionHandler sessionHandler) {
        AbstractAsync<Void, Void> task = new AbstractAsync<Void, Void>(SILENT_LISTENER) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                logOut(sessionHandler);
                return null;
            }

            @Override
            protected void onPostExecuteImp(Void result) {
                //Do nothing
            }
        };
        task.execute();
    }

    /**
     * Cached shared session; null means the next call with caching allowed will fetch again.
     */
    private static SharedSession sharedSession = null;

    static {
        // These three registrations each set the cache to null on logout, language change or
        // agreement change, so the next cached read fetches a session that matches the new state.
        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler originalSession) {
                sharedSession = null;
            }
        }, OnLogoutListener.class);
        GenericListener.registerListener(new MobilebankApplication.OnLanguageChangedListener() {
            @Override
            public void onLanguageChanged(Language language) {
                sharedSession = null;
            }
        }, MobilebankApplication.OnLanguageChangedListener.class);
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                sharedSession = null;
            }
        }, OnAgreementChangedListener.class);
    }

    /**
     * Runs getSharedSession(true), which returns the cached session when there is one and
     * otherwise fetches it.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, SharedSession> getCachedSharedSession(final IResponseListener<SharedSession> listener) {
        AbstractAsync<Void, SharedSession> task = new AbstractAsync<Void, SharedSession>(listener) {
            @Override
            protected SharedSession doInBackgroundImp(Void... params) throws Exception {
                return getSharedSession(true);
            }
        };
        return task.execute();
    }

    /**
     * Runs getSharedSession(false), which always posts to the server and replaces the cache.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, SharedSession> getSharedSession(final IResponseListener<SharedSession> listener) {
        AbstractAsync<Void, SharedSession> task = new AbstractAsync<Void, SharedSession>(listener) {
            @Override
            protected SharedSession doInBackgroundImp(Void... params) throws Exception {
                return getSharedSession(false);
            }
        };
        return task.execute();
    }

    /**
     * With allowCache true and a cached value, no request is made; with allowCache false the post
     * is always sent and its result overwrites the field. If the post throws, the previous cached
     * value is left unchanged.
     */
    static SharedSession getSharedSession(boolean allowCache) throws Exception {
        if (allowCache && sharedSession != null) {
            return sharedSession;
        }
        sharedSession = AbstractService.restApiPostJson("customcontent/sharedsession", 1, new SharedSessionRequest(), SharedSession.class, false);
        return sharedSession;
    }

    /**
     * Synchronized so that concurrent callers cannot both fetch and both notify: the first caller
     * fetches, stores the result on the session handler and notifies listeners, and later callers
     * get the stored model. Listeners run while the lock is held, on the calling thread.
     */
    static synchronized AppConfigurationModel getAppConfiguration() throws Exception {
        AppConfigurationModel siteInfo;
        if (AbstractService.getSessionHandler().getAppConfiguration() != null) {
            siteInfo = AbstractService.getSessionHandler().getAppConfiguration();
        } else {
            siteInfo = AbstractService.restApiGet("miscellaneous/siteInformation", 1, null, AppConfigurationModel.class, MediaType.APPLICATION_FORM_URLENCODED);
            AbstractService.getSessionHandler().setAppConfiguration(siteInfo);
            notifyAppConfigurationLoaded();
        }
        return siteInfo;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, AppConfigurationModel> getAppConfiguration(final IResponseListener<AppConfigurationModel> listener) {
        AbstractAsync<Void, AppConfigurationModel> task = new AbstractAsync<Void, AppConfigurationModel>(listener) {
            @Override
            protected AppConfigurationModel doInBackgroundImp(Void... params) throws Exception {
                return getAppConfiguration();
            }
        };
        return task.execute();
    }

    /**
     * Posts the given list of cache keys to the invalidate endpoint; the result is Void.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Void> invalidateCache(IResponseListener<Void> listener, final ArrayList<String> cacheStrings) {
        AbstractAsync<Void, Void> task = new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return invalidateCache(cacheStrings);
            }
        };
        return task.execute();
    }

    private static Void invalidateCache(ArrayList<String> cacheStrings) throws Exception {
        return AbstractService.restApiPostJson("cache/invalidate", 1, cacheStrings, Void.class, false);
    }


    /**
     * Calls onAppConfigurationLoaded on each listener registered for OnAppConfigurationLoaded.
     */
    private static void notifyAppConfigurationLoaded() {
        GenericListener.notify(new GenericListener.Visitor<OnAppConfigurationLoaded>() {

            @Override
            public void visit(OnAppConfigurationLoaded listener) {
                listener.onAppConfigurationLoaded();
            }
        }, OnAppConfigurationLoaded.class);
    }

}
