/*
 * Shows a dialog titled "ENVIRONMENT" that loads, in a WebView, the build information page under
 * the environment URL passed to newInstance. The progress circle in the layout is hidden once the
 * page finishes loading, and the OK button only closes the dialog.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EnvironmentDialogFragment extends AbstractDialogFragment {
    private static final String DATA_ENVIRONMENT_URL = EnvironmentDialogFragment.class.getName() + "DATA_ENVIRONMENT_URL";

    public static EnvironmentDialogFragment newInstance(String environmentUrl) {
        EnvironmentDialogFragment fragment = new EnvironmentDialogFragment();

        Bundle args = new Bundle();
        args.putString(DATA_ENVIRONMENT_URL, environmentUrl);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ENVIRONMENT");

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.webview, null);

        WebView webView = dialogView.findViewById(R.id.fragmentWebView);
        String environmentUrl = getArguments().getString(DATA_ENVIRONMENT_URL);
        // The path is appended as is: a base "X" becomes "X/buildversion/info", a trailing slash
        // gives a double slash, and a missing argument gives "null/buildversion/info".
        environmentUrl = environmentUrl + "/buildversion/info";
        webView.loadUrl(environmentUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialogView.findViewById(R.id.progressBarCircle).setVisibility(View.INVISIBLE);
            }
        });

        builder.setView(dialogView);

        // With a null listener, the button only dismisses the dialog.
        builder.setNegativeButton(R.string.app_ok_action, null);

        return builder.create();
    }
}
