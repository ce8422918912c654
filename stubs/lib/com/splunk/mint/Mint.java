/*
 * Stand-in for Mint of the Splunk MINT crash-reporting SDK, which Maven Central does not serve.
 * Written from the app's one call: it starts no session and sends nothing, it only logs the call.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    public static void initAndStartSessionHEC(Context context, String collectorUrl, String token) {
        Log.i("Mint", "Crash reporting is not part of this build; no session started for " + collectorUrl);
    }
}
