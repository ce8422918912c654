package dk.daldelia.android.integration;

/**
 * Outbox-lytter.
 */
public interface OnOutboxChanged {

	/**
	 * Del af outboksen er slettet
	 */
	void outboxDeleted();

	/**
	 * Del af outboksen er ændret, fx bogført
	 */
	void outboxChanged();

}
