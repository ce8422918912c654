/*
 * Fetches the app configuration once at a time through CoreService and reports to an optional
 * Callback. The ready event is sent on the first start that has a callback, then each fetch
 * reports a non-null model before the done event.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;

public class AppConfigurationWorker extends AbstractWorker<AppConfigurationWorker.Callback> {

	/**
	 * Ensures appConfigurationWorkerReady is sent only once per instance, and only after a
	 * callback is present.
	 */
	private boolean started = false;

	static AppConfigurationWorker newInstance() {
		return new AppConfigurationWorker();
	}

	@Override
	protected void start() {
		super.start();
		if (hasCallback() && !started) {
			getCallback().appConfigurationWorkerReady();
			started = true;
		}
	}

	public void getAppConfiguration() {

		// A call made while a fetch is in progress is ignored, so overlapping requests never
		// start.
		if (isRunning())
			return;

		running();

		CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {
			@Override
			public void success(AppConfigurationModel result) {
				// A null result sends no model event; done still follows.
				if (result == null) {
					return;
				}

				if (AppConfigurationWorker.this.hasCallback())
					AppConfigurationWorker.this.getCallback().appConfigurationWorkerModelReceived(result);
			}

			@Override
			public void done() {
				super.done();

				// The worker is marked stopped before the done callback, so the callback may start
				// a new fetch.
				AppConfigurationWorker.this.stopped();

				if (AppConfigurationWorker.this.hasCallback())
					AppConfigurationWorker.this.getCallback().appConfigurationWorkerDone();
			}
		});
	}

	public interface Callback {
		void appConfigurationWorkerDone();
		
		void appConfigurationWorkerModelReceived(AppConfigurationModel model);

		void appConfigurationWorkerReady();
	}

}
