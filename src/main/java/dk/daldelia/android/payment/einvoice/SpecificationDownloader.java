package dk.daldelia.android.payment.einvoice;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an e-invoice specification PDF by posting form-encoded parameters to its link.
 */
public final class SpecificationDownloader {
	private static final String TAG = "SpecificationDownloader";

	private SpecificationDownloader() {
	}

	/**
	 * Posts params to url and writes the response body to target. Returns true only when the
	 * server answered 200 and the whole body was written.
	 */
	public static boolean DownloadFile(String url, File target, String params) {
		// Declared outside the try so the finally block can disconnect even when a step fails.
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			// params must already be form-encoded; it is sent as is, in UTF-8.
			os.write(params.getBytes("UTF-8"));
			os.close();
			// On any other status, target is not opened or touched and the result is false.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = con.getInputStream();
			// Creates or truncates target; if the copy fails midway, the partial file stays and
			// the result is false.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				// out is closed first, which flushes its buffer into target.
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Unable to download file", e);
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
