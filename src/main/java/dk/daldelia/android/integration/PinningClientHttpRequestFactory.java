/*
 * For HTTPS connections only, replaces the socket factory with one from a new TLS SSLContext whose
 * only trust manager comes from TrustManagerProvider, so that manager alone decides which server
 * certificates are accepted. Plain HTTP connections keep the settings from the superclass. A new
 * context is built for every prepared connection.
 */
package dk.daldelia.android.integration;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class PinningClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        super.prepareConnection(connection, httpMethod);

        if (connection instanceof HttpsURLConnection) {
            X509TrustManager x509TrustManager = TrustManagerProvider.getX509TrustManager();
            TrustManager[] trustManagers = new TrustManager[] {x509TrustManager};

            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, null);

                HttpsURLConnection conn = (HttpsURLConnection)connection;
                conn.setSSLSocketFactory(context.getSocketFactory());
            }
            catch (Exception e) {
                // Any failure to create or initialize the context surfaces as an IOException from
                // prepareConnection, so the request fails instead of going ahead without the
                // custom trust manager.
                throw new IOException("SSLContext exception", e);
            }
        }
    }

}
