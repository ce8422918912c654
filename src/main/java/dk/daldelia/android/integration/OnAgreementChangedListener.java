/*
 * Callback with one method signalling an agreement change; OverviewService clears its cached
 * overview when it fires.
 */
package dk.daldelia.android.integration;

public interface OnAgreementChangedListener {

  void agreementChanged();

}
