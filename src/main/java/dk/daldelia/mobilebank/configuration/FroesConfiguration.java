/*
 * Danish configuration for the froes app id, identical to DanishBaseConfiguration except that card
 * blocking uses the Froes-specific state.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;

import dk.daldelia.android.wallet.blockcard.BlockCardState;

public class FroesConfiguration extends DanishBaseConfiguration {

    public FroesConfiguration(Context context) throws Exception {
        super(context);
    }

    @Override
    public BlockCardState getBlockCardState() {
        return new BlockCardState.FroesState();
    }
}
