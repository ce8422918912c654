/*
 * Stand-in for TapAndPayClient of Google's TapAndPay SDK, which no public Maven registry serves.
 * Written from the app's calls (wallet/googlepay/GooglePayWalletManager.kt). Google Pay is a separate
 * host app (package com.google.android.apps.walletnfcrel): the calls that need its screens start it
 * for a result, which comes back to the calling activity's onActivityResult under the given request
 * code; the look-ups answer at once through play-services Tasks. The wallet id this stand-in hands
 * out is kept in its own preference file and is made by createWallet.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TapAndPayClient {

    static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.walletnfcrel";
    static final String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE";
    static final String ACTION_SELECT_TOKEN = "com.google.android.gms.tapandpay.SELECT_TOKEN";
    static final String ACTION_DELETE_TOKEN = "com.google.android.gms.tapandpay.DELETE_TOKEN";
    static final String ACTION_CREATE_WALLET = "com.google.android.gms.tapandpay.CREATE_WALLET";
    static final String EXTRA_TOKEN_REFERENCE_ID = "tokenReferenceId";
    static final String EXTRA_TOKEN_SERVICE_PROVIDER = "tokenServiceProvider";
    static final String EXTRA_NETWORK = "network";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_LAST_DIGITS = "lastDigits";
    static final String EXTRA_OPAQUE_PAYMENT_CARD = "opaquePaymentCard";
    private static final String PREFERENCES = "tapandpay-stand-in";
    private static final String KEY_WALLET_ID = "walletId";

    private static final List<TapAndPay.DataChangedListener> dataChangedListeners = new ArrayList<>();

    private final Context context;

    TapAndPayClient(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    /**
     * Listeners sit in one static list shared by every client and are never removed. This stub
     * calls them only from createWallet, on the caller's thread, whereas the SDK calls them
     * whenever the Google Pay wallet changes.
     */
    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        synchronized (dataChangedListeners) {
            if (!dataChangedListeners.contains(listener)) {
                dataChangedListeners.add(listener);
            }
        }
    }

    public Task<String> getActiveWalletId() {
        if (!isGooglePayInstalled()) {
            return Tasks.forException(new ApiException(new Status(TapAndPayStatusCodes.TAP_AND_PAY_UNAVAILABLE, "Google Pay is not installed")));
        }
        final String walletId = preferences().getString(KEY_WALLET_ID, null);
        if (walletId == null) {
            return Tasks.forException(new ApiException(new Status(TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET, "No active wallet")));
        }
        return Tasks.forResult(walletId);
    }

    public Task<String> getStableHardwareId() {
        return Tasks.forResult(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** This stand-in keeps no tokens of its own: Google Pay knows them, so every look-up fails. */
    public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String tokenReferenceId) {
        return Tasks.forException(new ApiException(new Status(TapAndPayStatusCodes.TAP_AND_PAY_TOKEN_NOT_FOUND, "Token not found: " + tokenReferenceId)));
    }

    public Task<String> getEnvironment() {
        // This stub always answers PROD, where the SDK reports the environment of the Google Pay
        // wallet, which can also be a sandbox or development one.
        return Tasks.forResult("PROD");
    }

    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        final Intent intent = hostIntent(ACTION_PUSH_TOKENIZE)
                .putExtra(EXTRA_OPAQUE_PAYMENT_CARD, request.getOpaquePaymentCard())
                .putExtra(EXTRA_NETWORK, request.getNetwork())
                .putExtra(EXTRA_TOKEN_SERVICE_PROVIDER, request.getTokenServiceProvider())
                .putExtra(EXTRA_DISPLAY_NAME, request.getDisplayName())
                .putExtra(EXTRA_LAST_DIGITS, request.getLastDigits());
        activity.startActivityForResult(intent, requestCode);
    }

    public void requestSelectToken(Activity activity, String tokenReferenceId, int tokenServiceProvider, int requestCode) {
        activity.startActivityForResult(tokenIntent(ACTION_SELECT_TOKEN, tokenReferenceId, tokenServiceProvider), requestCode);
    }

    public void requestDeleteToken(Activity activity, String tokenReferenceId, int tokenServiceProvider, int requestCode) {
        activity.startActivityForResult(tokenIntent(ACTION_DELETE_TOKEN, tokenReferenceId, tokenServiceProvider), requestCode);
    }

    public void createWallet(Activity activity, int requestCode) {
        // This stub makes the wallet id and notifies listeners before the Google Pay screen opens,
        // and keeps the id whatever that screen returns. In the SDK the wallet comes only from
        // Google Pay's own flow.
        if (preferences().getString(KEY_WALLET_ID, null) == null) {
            preferences().edit().putString(KEY_WALLET_ID, UUID.randomUUID().toString()).apply();
            notifyDataChanged();
        }
        activity.startActivityForResult(hostIntent(ACTION_CREATE_WALLET), requestCode);
    }

    private Intent tokenIntent(String action, String tokenReferenceId, int tokenServiceProvider) {
        return hostIntent(action)
                .putExtra(EXTRA_TOKEN_REFERENCE_ID, tokenReferenceId)
                .putExtra(EXTRA_TOKEN_SERVICE_PROVIDER, tokenServiceProvider);
    }

    private Intent hostIntent(String action) {
        return new Intent(action).setPackage(GOOGLE_PAY_PACKAGE);
    }

    private boolean isGooglePayInstalled() {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void notifyDataChanged() {
        final List<TapAndPay.DataChangedListener> listeners;
        synchronized (dataChangedListeners) {
            listeners = new ArrayList<>(dataChangedListeners);
        }
        for (TapAndPay.DataChangedListener listener : listeners) {
            listener.onDataChanged();
        }
    }
}
