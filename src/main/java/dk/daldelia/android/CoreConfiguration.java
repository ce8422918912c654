/*
 * Contract for building Intents that open the account-movement, PSD2 authentication and PSD2
 * signing screens from a context and the given id, authorization or URL.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;

public interface CoreConfiguration {

    Intent getAccountMovementIntent(Context context, String accountId);

    Intent getPSD2AuthenticationIntent(Context context, String authorization, String url);

    Intent getPSD2SigningIntent(Context context, String authorization, String url);
}
