/*
 * Sets up TLS trust for the app's HTTPS calls around one certificate authority read from the app's
 * assets. loadSocketFactory builds, once per process, a socket factory that trusts only that
 * certificate, and it keeps the certificate's key store in a static field. configureSslChecks then
 * installs process-wide HttpsURLConnection defaults: a hostname rule and a trust manager that
 * accepts what the system trusts and falls back to the asset certificate. That fallback only
 * exists if loadSocketFactory has already run, so that call must come first.
 */
package info.pellerix.sin_rnp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {

    /**
     * Shared by every instance; once set, it is returned on each later call whatever domain is
     * passed.
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Written by loadSocketFactory and read by configureSslChecks; null until the first successful
     * load.
     */
    private static KeyStore caKeyStore;
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    // Maneja las llamadas seguras
    public SSLSocketFactory loadSocketFactory(Context context, String domain) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The certificate is read from the asset named domain + ".crt", e.g. "api.crt" for domain
        // "api"; a missing asset throws IOException and leaves the cache empty for the next call.
        if (sslSocketFactory == null) {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // El certificado se almacena en assets de la App
            InputStream caInput = new BufferedInputStream(context.getAssets().open(domain + ".crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closed in finally so a parse failure does not leave the asset stream open.
                caInput.close();
            }

            // Nuestro kestore es que  contiene los certificados de autoridad de certificacion
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null initialises an empty in-memory store that holds only the entry
            // added next.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            caKeyStore = keyStore;

            // Creamos un TrustManager que trusta el CA
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Creamos un SSLSocketFactory que usa nuestro TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context use its defaults, so no
            // client certificate is offered.
            sslContext.init(null, tmf.getTrustManagers(), null);

            // Obtenemos el socketFactory para utilizar las llamadas
            sslSocketFactory = sslContext.getSocketFactory();
        }

        return sslSocketFactory;
    }

    // Configura la revision de certificados
    public void configureSslChecks(){
        // Every exception is caught and printed, so a failure leaves whichever defaults were
        // already set; the hostname verifier is replaced first, before any step that can throw.
        try {

            // Setear nuestro verificador de nombres
            HttpsURLConnection.setDefaultHostnameVerifier(new AllowedHostVerifier());

            // Crear un trustManager que valida con los certificados del sistema y el CA de la App
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's trusted certificates.
            defaultTmf.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = findX509TrustManager(defaultTmf);

            X509TrustManager appTm = null;
            // Without an earlier loadSocketFactory call there is no app trust manager, and only
            // system trust applies.
            if (caKeyStore != null) {
                TrustManagerFactory appTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                appTmf.init(caKeyStore);
                appTm = findX509TrustManager(appTmf);
            }
            final X509TrustManager appTrustManager = appTm;

            TrustManager[] trustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            // Issuers and client checks come from the system trust manager alone.
                            return defaultTrustManager.getAcceptedIssuers();
                        }
                        public void checkClientTrusted(
                                X509Certificate[] certs, String authType) throws CertificateException {
                            defaultTrustManager.checkClientTrusted(certs, authType);
                        }
                        public void checkServerTrusted(
                                X509Certificate[] certs, String authType) throws CertificateException {
                            try {
                                // System trust is tried first. Only when it rejects the chain is
                                // the asset certificate consulted, and if that also rejects, its
                                // CertificateException propagates.
                                defaultTrustManager.checkServerTrusted(certs, authType);
                            } catch (CertificateException e) {
                                if (appTrustManager == null) {
                                    throw e;
                                }
                                appTrustManager.checkServerTrusted(certs, authType);
                            }
                        }
                    }
            };

            // Instanciando el SSL context
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Socket factories from this context become the default for every later
            // HttpsURLConnection in the process.
            sslContext.init(null, trustManagers, new SecureRandom());

            // Crear un SocketFactory a partir de un sslContext
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first X509TrustManager the factory produces, or throws NoSuchAlgorithmException
     * if there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) throws NoSuchAlgorithmException {
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException("X509TrustManager no disponible");
    }

    // Setear nuestro hostnameVerifier: el certificado debe ser del nombre del host
    private class AllowedHostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Both checks must pass: the host name must contain the substring "docs.example", and
            // the platform verifier must match it against the certificate, so a valid certificate
            // for another host is still refused.
            return hostname.contains("docs.example") && platformHostnameVerifier.verify(hostname, session);
        }
    }
}
