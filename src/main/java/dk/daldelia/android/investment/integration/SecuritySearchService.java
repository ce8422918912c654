/*
 * Runs security searches and quote lookups against the investment REST API on background threads,
 * and loads quotes for individual RecyclerView rows. Each public query, getQuotes and expand
 * method wraps a private blocking version in an AbstractAsync task run on
 * AsyncTask.THREAD_POOL_EXECUTOR, which reports to an IResponseListener. Overview search results
 * are kept in a shared LRU cache keyed by the raw query text and grouped by SecurityType; expand
 * replaces one group inside an entry that is already cached, and an agreement change empties the
 * whole cache. QuotesLoader tags each row's itemView with a weak holder of its current task, so a
 * rebound row cancels stale work and a task only reports back while it is still that row's task.
 */
package dk.daldelia.android.investment.integration;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.SecurityGroupModel;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Provides search api.
 */
public class SecuritySearchService {
	private static final String TAG = "SecuritySearchService";

	private static final String REQ_PARAM_QUERY = "q";
	/**
	 * LruCache counts entries here because sizeOf is not overridden, so at most 50 distinct query
	 * strings are kept and the least recently used one is dropped first.
	 */
	private static final LruCache<String, Map<SecurityType, SecurityGroupModel>> mSearchResultCache = new LruCache<>(50);

	static {
		// Registered once, when the class is loaded; clearing on an agreement change keeps cached
		// searches made under a previous agreement from being returned.
		GenericListener.registerListener(new OnAgreementChangedListener() {
			@Override
			public void agreementChanged() {
				mSearchResultCache.evictAll();
			}
		}, OnAgreementChangedListener.class);
	}

	/**
	 * Runs on the thread pool executor, so quote requests can run in parallel with other tasks.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void,SecurityModel[]> getQuotes(IResponseListener<SecurityModel[]> responseListener, final String source, final List<String> ids) {
		return new AbstractAsync<Void,SecurityModel[]>(responseListener) {
			@Override
			protected SecurityModel[] doInBackgroundImp(Void... params) throws Exception {
				return getQuotes(source, ids);
			}
		}.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static SecurityModel[] getQuotes(String source, final List<String> ids) throws Exception {
		// The ids are joined with commas and URL-encoded as one path segment, so ["A","B"] becomes
		// "A%2CB"; source is appended without encoding.
		return AbstractService.restApiGet("investment/market/securities/list/" + source + "/" + URLEncoder.encode(TextUtils.join(",", ids), "utf-8"), 1, null, SecurityModel[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void,SecurityGroupModel[]> query(IResponseListener<SecurityGroupModel[]> responseListener, final String query) {
		return new AbstractAsync<Void,SecurityGroupModel[]>(responseListener) {
			@Override
			protected SecurityGroupModel[] doInBackgroundImp(Void... params) throws Exception {
				return query(query);
			}
		}.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static SecurityGroupModel[] query(final String query) throws Exception {
		// On a hit, the groups are copied into a new array in the map's insertion order, including
		// any group that expand has since replaced.
		Map<SecurityType, SecurityGroupModel> securityGroupMap = mSearchResultCache.get(query);
		if (securityGroupMap != null) {
			List<SecurityGroupModel> safeGroupList = new ArrayList<>();
			for (SecurityGroupModel model : securityGroupMap.values()) {
				safeGroupList.add(model);
			}
			return safeGroupList.toArray(new SecurityGroupModel[safeGroupList.size()]);
		} else {
			MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
			// The server receives the URL-encoded query, while the cache key stays the raw text,
			// so expand can find the entry by the same raw string.
			map.add(REQ_PARAM_QUERY, prepareQuery(query));
			SecurityGroupModel[] results = AbstractService.restApiGet("investment/market/search/overview", 1, map, SecurityGroupModel[].class, MediaType.APPLICATION_FORM_URLENCODED);
			// A null response is not cached, so the next call with the same query asks the server
			// again.
			if (results != null) {
				securityGroupMap = new LinkedHashMap<>();
				for (SecurityGroupModel model : results) {
					// Groups with a null type are returned this time but left out of the cached
					// map, so a later cache hit returns fewer groups. If a type appears twice, the
					// later group wins but keeps the first one's position.
					if (model.getType() != null) 
						securityGroupMap.put(model.getType(), model);
				}
				mSearchResultCache.put(query, securityGroupMap);
			}
			return results;
		}
	}

	/**
	 * Falls back to the unencoded text if encoding fails; UTF-8 is a charset every Java platform
	 * must support.
	 */
	private static String prepareQuery(String query) {
		try {
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "Cannot encode  " + query);
		}
		return query;
	}

	/**
	 * Returns nothing, so unlike query and getQuotes the caller gets no handle to the task.
	 */
	public static void expand(IResponseListener<SecurityGroupModel> responseListener, final SecurityType securityType, final String query) {
		AbstractAsync<Void,SecurityGroupModel> abstractAsyncTask = new AbstractAsync<Void,SecurityGroupModel>(responseListener) {
			@Override
			protected SecurityGroupModel doInBackgroundImp(Void... params) throws Exception {
				return expand(securityType, query);
			}
		};
		abstractAsyncTask.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static SecurityGroupModel expand(final SecurityType securityType, String query) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
		// The query is sent as given, without prepareQuery, unlike the overview search.
		map.add(REQ_PARAM_QUERY, query);
		SecurityGroupModel result = AbstractService.restApiGet("investment/market/search/" + securityType.name(), 1, map, SecurityGroupModel.class, MediaType.APPLICATION_FORM_URLENCODED);
		if (result != null) {
			// The cached entry is changed only if this query is still in the cache. It is changed
			// in place, so the next query hit returns the expanded group at the old group's
			// position, or at the end if that type was absent.
			Map<SecurityType, SecurityGroupModel> securityGroupMap = mSearchResultCache.get(query);
			if (securityGroupMap != null) {
				securityGroupMap.put(securityType, result);
			}
		}
		return result;
	}

    /**
     * These callbacks arrive on the main thread through the AsyncTask's onPostExecute and
     * onCancelled.
     */
    public interface IQuotesLoaderListener<T> {
        void onException(Exception e);
        void onPostExecute(T result);

        void onCancelled(T result);
    }

    private static QuotesLoader mQuotesLoaderInstance = null;

    /**
     * Created lazily on first use and then shared, so the pause state applies to every row that
     * uses it.
     */
    public static QuotesLoader getQuotesLoader() {
        if (mQuotesLoaderInstance == null)
                mQuotesLoaderInstance = new QuotesLoader();
        return mQuotesLoaderInstance;
    }

    public static class QuotesLoader {
        /**
         * Guards mPauseWork and is the monitor that paused tasks wait on.
         */
        private final Object mPauseWorkLock = new Object();
        private boolean mPauseWork = false;

        /**
         * Returns false when the row's current task is for an equal SecurityModel, so the same
         * request is not started twice. Otherwise it cancels that task with interruption and
         * returns true. A row with no live task also returns true.
         */
        static boolean cancelPotentialWork(SecurityModel securityModel, RecyclerView.ViewHolder mViewHolder) {
            final QuotesLoaderTask quotesLoaderTask = getQuotesLoaderTask(mViewHolder);
            if (quotesLoaderTask != null) {
                SecurityModel taskSecurityModel = quotesLoaderTask.mSecurityModel;
                if ((taskSecurityModel == null) || (!taskSecurityModel.equals(securityModel))) {
                    quotesLoaderTask.cancel(true);
                    Log.d(TAG, "cancelPotentialWork - cancelled work for "
                            + securityModel);
                } else {
                    // The same work is already in progress.
                    return false;
                }
            }
            // No task associated with the ViewHolder, or an existing task was
            // cancelled
            return true;
        }

        /**
         * Returns null when the tag is missing, is not a holder, or the weakly held task has
         * already been collected.
         */
        private static QuotesLoaderTask getQuotesLoaderTask(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder != null) {
                final Object tag = viewHolder.itemView.getTag(R.id.quotes_loader_id);
                if (tag != null && tag instanceof QuotesLoaderTaskHolder) {
                    QuotesLoaderTaskHolder quotesLoaderTaskHolder = (QuotesLoaderTaskHolder) tag;
                    return quotesLoaderTaskHolder.getQuotesLoaderTask();
                }
            }
            return null;
        }

        public void loadQuotes(SecurityModel securityModel, RecyclerView.ViewHolder viewHolder, IQuotesLoaderListener<SecurityModel[]> iQuotesLoaderListener) {
            // The tag is set before execution, so getAttachedViewHolder in the background step
            // already sees this task as the row's current one.
            if (cancelPotentialWork(securityModel, viewHolder)) {
                final QuotesLoaderTask task = new QuotesLoaderTask(iQuotesLoaderListener, viewHolder, securityModel);
                QuotesLoaderTaskHolder quotesLoaderTaskHolder = new QuotesLoaderTaskHolder(task);
                viewHolder.itemView.setTag(R.id.quotes_loader_id, quotesLoaderTaskHolder);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        public void setPauseWork(boolean pauseWork) {
            synchronized (mPauseWorkLock) {
                mPauseWork = pauseWork;
                // Pausing only sets the flag, so tasks still waiting to fetch block in
                // doInBackground. Unpausing wakes every waiting task.
                if (!pauseWork) {
                    mPauseWorkLock.notifyAll();
                }
            }
        }

        class QuotesLoaderTask extends AsyncTask<Void, Void, SecurityModel[]> {
            private final IQuotesLoaderListener<SecurityModel[]> mListener;
            /**
             * Held weakly, so a queued task does not keep a recycled row alive.
             */
            private WeakReference<RecyclerView.ViewHolder> mQuotesLoaderTaskViewHolder;
            /**
             * Set on the background thread and delivered to the listener later, in onPostExecute
             * on the main thread.
             */
            private Exception mException = null;
            final SecurityModel mSecurityModel;

            QuotesLoaderTask(IQuotesLoaderListener<SecurityModel[]> listener, RecyclerView.ViewHolder viewHolder, SecurityModel securityModel) {
                this.mListener = listener;
                this.mSecurityModel = securityModel;
                this.mQuotesLoaderTaskViewHolder = new WeakReference<>(viewHolder);
            }

            @Override
            protected final SecurityModel[] doInBackground(Void... params) {
                try {
                    synchronized (mPauseWorkLock) {
                        // The loop rechecks after each wake. cancel(true) interrupts the waiting
                        // thread, the InterruptedException is logged, and the isCancelled check
                        // then ends the wait.
                        while (mPauseWork && !isCancelled()) {
                            try {
                                mPauseWorkLock.wait();
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                    // Skips the network call if the task was cancelled or the row has been rebound
                    // to another task. Otherwise it fetches quotes for just this one security id.
                    if (!isCancelled() && getAttachedViewHolder() != null) {
                        Log.d(TAG, "doInBackground Task running");
                        return getQuotes(mSecurityModel.getSource(), Collections.singletonList(mSecurityModel.getId()));
                    }
                    Log.d(TAG, "doInBackground Task cancelled");
                } catch (Exception e) {
                    mException = e;
                }
                return null;
            }

            @Override
            protected void onCancelled(SecurityModel[] securityModels) {
                super.onCancelled(securityModels);
                // Wakes threads waiting on the lock. Each one rechecks its own cancel flag and
                // waits again if work is still paused.
                synchronized (mPauseWorkLock) {
                    mPauseWorkLock.notifyAll();
                }
                mListener.onCancelled(securityModels);
            }

            @Override
            protected void onPostExecute(SecurityModel[] securityModels) {
                super.onPostExecute(securityModels);
                // A cancelled task reports onCancelled instead of a result.
                if (isCancelled()) {
                    mListener.onCancelled(securityModels);
                } else {
                    // If the row now belongs to another task, neither the result nor the exception
                    // is reported.
                    if (getAttachedViewHolder() != null) {
                        if (mException != null) {
                            mListener.onException(mException);
                        } else {
                            mListener.onPostExecute(securityModels);
                        }
                    }
                }
            }

            /**
             * Returns the row only while its tag still points at this task. It returns null if the
             * row was collected, retagged, or its holder's task reference was cleared.
             */
            private RecyclerView.ViewHolder getAttachedViewHolder() {
                RecyclerView.ViewHolder viewHolder = mQuotesLoaderTaskViewHolder.get();
                QuotesLoaderTask quotesLoaderTask = getQuotesLoaderTask(viewHolder);
                return (this == quotesLoaderTask) ? viewHolder : null;
            }
        }

        /**
         * The weak reference means the view tag alone does not keep a task reachable.
         */
        private static class QuotesLoaderTaskHolder {
            private final WeakReference<QuotesLoaderTask> mQuotesLoaderTaskWeakReference;

            private QuotesLoaderTaskHolder(QuotesLoaderTask quotesLoaderTask) {
                this.mQuotesLoaderTaskWeakReference = new WeakReference<>(quotesLoaderTask);
            }

            QuotesLoaderTask getQuotesLoaderTask() {
                return mQuotesLoaderTaskWeakReference.get();
            }

        }

    }
}
