/*
 * Callbacks for created transfers and giros, each given a TransferType; OverviewService reacts
 * only to the outtray type.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.model.TransferType;

public interface OnTransferCreatedListener {

    void transferCreated(TransferType transferType);
    void giroCreated(TransferType transferType);

}
