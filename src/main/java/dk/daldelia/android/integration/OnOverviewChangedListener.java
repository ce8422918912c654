/*
 * Called by OverviewService.resetOverview after the cached overview is cleared, except when the
 * reset is part of a logout.
 */
package dk.daldelia.android.integration;

public interface OnOverviewChangedListener {

  void overviewChanged();

}
