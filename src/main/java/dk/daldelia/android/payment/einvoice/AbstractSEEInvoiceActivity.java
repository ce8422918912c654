package dk.daldelia.android.payment.einvoice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;

import java.io.File;
import java.util.List;

/**
 * Base activity class, containing all common methods for the Activities handling einvoices.
 */
public class AbstractSEEInvoiceActivity extends AbstractSignActivity
	implements SpecificationDownloadWorker.Callback {

	// For storing PDF specification loading task.
	private static final String TAG_DOWNLOAD_WORKER = SEEInvoiceListActivity.class.getName() + "TAG_DOWNLOAD_WORKER";
	/**
	 * Headless fragment that downloads the specification PDF; kept in the FragmentManager under
	 * TAG_DOWNLOAD_WORKER so it survives recreation.
	 */
	private SpecificationDownloadWorker mWorker;

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration config) {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.einvoice_title;
	}

	@Override
	public void onWorkerStarted() {
		//Do not need to implement any functionality when worker starts.
	}

	@Override
	public void onWorkerDone() {
		//Do not need to implement any functionality when worker is done.
	}

	/**
	 * Worker callbacks may arrive off the main thread, so UI work is posted with runOnUiThread.
	 */
	@Override
	public void onWorkerError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressIndicator();
				DefaultToast.showShortToast(R.string.einvoice_link_error);
			}
		});
	}

	@Override
	public void onPdfDownloaded(String absoluteFilePath) {
		// Only the progress hiding is posted; the lookup and startActivity below run on the
		// calling thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressIndicator();
			}
		});

		File pdfFile = new File(absoluteFilePath);
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		// Only asks whether any app can view PDFs; the Uri is built only when one exists.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// Check if there's any PDF reader on device
		if (list.size() > 0) {
			// The authority is the package name plus ".provider" and must match the FileProvider
			// declared for this app, or getUriForFile throws IllegalArgumentException.
			Uri path = FileProvider.getUriForFile(getApplicationContext(),
					getApplicationContext().getPackageName() + ".provider", pdfFile);
			Intent openPdfIntent = new Intent(Intent.ACTION_VIEW);


			// Without the grant flags the viewer app cannot open the content Uri.
			openPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			openPdfIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			openPdfIntent.setDataAndType(path, "application/pdf");
			startActivity(openPdfIntent);
		} else { // no PDF reader found
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DefaultToast.createText(AbstractSEEInvoiceActivity.this,
							dk.daldelia.android.R.string.epayment_welcome_noPDFReader_label,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onPdfDownloadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressIndicator();
				showAlertDialog(
						R.string.einvoice_specification_error_title,
						R.string.einvoice_specification_error_text);
			}
		});
	}

	/**
	 * Starts an async task to download the specification PDF document for an eInvoices.
	 * <p>
	 * Traps triggered events:
	 *
	 * @param eInvoice An eInvoice object
	 * @see #onPdfDownloaded(String)
	 * @see #onPdfDownloadFailed()
	 */
	public void onDownloadSpecificationPdf(EInvoiceSE eInvoice) {
		// The indicator is hidden again in onWorkerError, onPdfDownloaded or onPdfDownloadFailed.
		showProgressIndicator();
		// Check for existence of worker fragment and create it if necessary.
		mWorker = (SpecificationDownloadWorker) getSupportFragmentManager().findFragmentByTag(TAG_DOWNLOAD_WORKER);
		if (mWorker == null) {
			mWorker = SpecificationDownloadWorker.newInstance();
			// commitAllowingStateLoss lets this run after state is saved; the add may then be lost
			// if the activity is destroyed.
			getSupportFragmentManager().beginTransaction().add(mWorker, TAG_DOWNLOAD_WORKER).commitAllowingStateLoss();
		}
		// getPdf is called right after a commit that has not run yet, so the worker may not be
		// attached when the download starts.
		mWorker.getPdf(eInvoice);
	}
}
