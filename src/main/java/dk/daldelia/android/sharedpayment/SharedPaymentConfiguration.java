/*
 * Declares the hooks an app variant supplies to the shared payment screens. These are the outbox
 * fragment and edit screen for an item, and the start states for the date wizard, outbox and
 * outbox details. They also include the intents and title string resources for the payment and
 * transfer entry points.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.sharedpayment.outbox.AbstractKidOutboxFragment;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

public interface SharedPaymentConfiguration {

    AbstractKidOutboxFragment getKidOutboxFragment(OutboxPaymentListItem outboxPaymentListItem);

    /**
     * The incoming state is typed only as some enum, so each implementation decides which states
     * it accepts.
     */
    Intent getPaymentEditActivity(Context context, OutboxDetailsPaymentCard outboxPaymentListItem,
            Enum<?> incommingState);

    AbstractDateFragment.State getWizardDateState();

    OutboxActivity.State getOutboxState();

    OutboxDetailsActivityDK.State getOutboxDetailState();

    Intent getPaymentIntent(Context context);

    int getPaymentTitleResourceId();

    int getTransferTitleResourceId();

    Intent getTransferIntent(Context context);
}
