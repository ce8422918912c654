/*
 * Keeps the current user's favorite securities as an in-memory list tied to a user-and-agreement
 * key, and mirrors that list to one private file per key using the shared ObjectMapper. A lazily
 * created singleton loads the list for the current key on construction, then listens for agreement
 * changes and logouts. On either event the list is written out under the old key; on agreement
 * change the list for the new key is then loaded. Adding or deleting a favorite saves the whole
 * list in the background and notifies OnFavoritesChanged listeners. After logout the list is null,
 * and each method that reads or changes it checks for that first.
 */
package dk.daldelia.android.investment.integration;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.GenericListener.Visitor;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnFavoritesChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.investment.InvestmentConfigurationProvider;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class should keep track of users favorite securities, stored per agreement.
 */
public class FavoritesArchive implements OnAgreementChangedListener, OnLogoutListener {

	private static final String TAG = FavoritesArchive.class.getSimpleName();
	private static FavoritesArchive instance;
	/**
	 * Null after logout until the next agreement change; otherwise it is never null, because
	 * loadFavorites falls back to an empty list.
	 */
	private ArrayList<SecurityModel> mFavoriteSecurities;
	/**
	 * %s is replaced by the agreement key, giving one file per user and agreement, with the class
	 * name as prefix.
	 */
	private static final String FAVORITES_FILE_NAME_FORMAT =  FavoritesArchive.class.getName() + "_%s.FAVORITES_FILE_NAME";
	private String mAgreementKey;
	
	/**
	 * 
	 * Use this when showing up favorites assets views.
	 */
	public static void registerOnFavoritesChanged(OnFavoritesChanged listener) {
		GenericListener.registerListener(listener, OnFavoritesChanged.class);
	}

	public static void unregisterOnFavoritesChanged(OnFavoritesChanged listener) {
		GenericListener.unregisterListener(listener, OnFavoritesChanged.class);
	}

	public static FavoritesArchive getInstance() {
		if(instance != null) {
			return instance;
		}
		instance = new FavoritesArchive();
		return instance;
	}
	
	private FavoritesArchive() {
		// Called before registering; mFavoriteSecurities is still null here, so nothing is saved
		// and only the load happens.
		agreementChanged();
		GenericListener.registerListener(this,
				OnAgreementChangedListener.class);
		GenericListener.registerListener(this, OnLogoutListener.class);
	}
	
	@Override
	public void agreementChanged() {
		// Store current favorites
		if(mFavoriteSecurities != null) {
			// This save must run before mAgreementKey is replaced, or the outgoing favorites would
			// be written into the new agreement's file.
			saveFavoritesToDiscAsync(mAgreementKey, mFavoriteSecurities);
		}
		
		// Get the favorites for this agreement
		mAgreementKey = InvestmentConfigurationProvider.getInvestmentConfiguration().getUserAndAgreementIdentifier();
		mFavoriteSecurities = loadFavorites();
	}

	@Override
	public void loggedOut(SessionHandler originalSession) {
		// Store favorites and reset current data
		if(mFavoriteSecurities != null) {
			saveFavoritesToDiscAsync(mAgreementKey, mFavoriteSecurities);
			// Once this is null, add, delete and swap do nothing and isFavorite returns false
			// until agreementChanged loads a list again.
			mFavoriteSecurities = null;
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private ArrayList<SecurityModel> loadFavorites() {
		ArrayList<SecurityModel> res = null;
		try {
			MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
			// A missing file, an unreadable stream or a parse error all end in the catch, so a
			// user with no saved file starts with an empty list.
			FileInputStream is = app.openFileInput(getFilename(mAgreementKey));
			SecurityModel[] arr = ObjectMapperUtils.getObjectMapper().readValue(is, SecurityModel[].class);
			res = new ArrayList<SecurityModel>(Arrays.asList(arr));
		} catch (Exception ex) {
			Log.w(TAG, "error getting favorites", ex);
			res = null;
		}
		if(res == null) {
			res = new ArrayList<SecurityModel>();
		}
		return res;
	}

	public ArrayList<SecurityModel> getFavorites() {
		return mFavoriteSecurities;
	}

	public void swapElements(int sourcePosition, int targetPosition) {
		// Only reorders the list in memory: the new order is neither saved nor broadcast.
		// Out-of-range positions make Collections.swap throw IndexOutOfBoundsException.
		Log.d(TAG, String.format("swapElements sourcePosition: %s, targetPosition: %s", sourcePosition, targetPosition));
		if(mFavoriteSecurities != null) {
			Collections.swap(mFavoriteSecurities, sourcePosition, targetPosition);
		}
	}

	/**
	 * Add the specified asset to favorite list 
	 * and notifies listeners if this was done (if this favorite was not present before)
	 */
	public void addFavorite(SecurityModel favorite) {
		if(mFavoriteSecurities == null) {
			return;
		}
		// The duplicate check relies on SecurityModel.equals. New favorites go to the front, so
		// adding C to [A, B] gives [C, A, B].
		if (!mFavoriteSecurities.contains(favorite)) {
			mFavoriteSecurities.add(0, favorite);
			saveFavoritesToDiscAsync(mAgreementKey, mFavoriteSecurities);
			
			// Notify OnFavoritesChanged
			GenericListener.notify(new Visitor<OnFavoritesChanged>() {
				@Override
				public void visit(OnFavoritesChanged listener) {
					listener.onFavoriteChanged();
				}
				
			}, OnFavoritesChanged.class);
		}
	}

	public void deleteFavorite(String assetId) {
		if(mFavoriteSecurities == null) {
			return;
		}
		SecurityModel foundAsset = null;
		// If no id matches, foundAsset stays null and the overload below still runs, saving the
		// unchanged list and notifying listeners.
		for(SecurityModel asset : mFavoriteSecurities) {
			if(asset.getId().equals(assetId)) {
				foundAsset = asset;
				break;
			}
		}
		deleteFavorite(foundAsset);
	}
	
	public void deleteFavorite(SecurityModel favorite) {
		if(mFavoriteSecurities == null) {
			return;
		}
		// remove returns false for an absent favorite, but the save and the notification below
		// happen either way.
		mFavoriteSecurities.remove(favorite);
		saveFavoritesToDiscAsync(mAgreementKey, mFavoriteSecurities);
		
		// Notify OnFavoritesChanged
		GenericListener.notify(new Visitor<OnFavoritesChanged>() {
			@Override
			public void visit(OnFavoritesChanged listener) {
				listener.onFavoriteChanged();
			}
			
		}, OnFavoritesChanged.class);
	}

	/**
	 * @param assetId id of the security to look for
	 * @return true if a favorite with the given id exists
	 */
	public boolean isFavorite(String assetId) {
		if(mFavoriteSecurities == null) {
			return false;
		}
		boolean res = false;
		// A null or empty id returns false without scanning the list.
		if(!TextUtils.isEmpty(assetId)) {
			if (mFavoriteSecurities.size() > 0) {
				for (SecurityModel sec : mFavoriteSecurities) {
					if (sec.getId().equals(assetId)) {
						res = true;
						break;
					}
				}
			}
		}

		return res;
	}

	private static String getFilename(String aggreementKey) {
		return String.format(FAVORITES_FILE_NAME_FORMAT, aggreementKey);
	}
	

    /**
     * Synchronized on the class, so background saves run one at a time even when several are
     * started together; MODE_PRIVATE replaces any earlier contents of the file.
     */
    private synchronized static void saveFavoritesToDisc(final String fileName, final List<SecurityModel> data) throws Exception {
        final FileOutputStream fos = MobilebankApplication.getMobilbankApplication().openFileOutput(fileName, Context.MODE_PRIVATE);

        ObjectMapperUtils.getObjectMapper().writeValue(fos, data);

        fos.flush();
        fos.close();
    }

    /**
     * Saves favorites asynchronously and on THREAD_POOL_EXECUTOR for parallel execution
     */
    private static void saveFavoritesToDiscAsync(final String agreementKey, final List<SecurityModel> data) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Failures are only logged: the in-memory list stays as it is and callers are
                    // not told.
                    saveFavoritesToDisc(getFilename(agreementKey), data);
                } catch (Exception e) {
                    Log.e(TAG, "error saving favorites", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
