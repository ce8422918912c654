/*
 * Base for Kid outbox fragments: a task-running fragment that yields an OutboxDetailsPaymentCard
 * and also answers the outbox actions.
 */
package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

public abstract class AbstractKidOutboxFragment extends TaskManagerFragment<Void, OutboxDetailsPaymentCard> implements OutboxActionInterface {
    protected abstract boolean handleOnBackPressed();
}
