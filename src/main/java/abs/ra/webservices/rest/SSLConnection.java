/*
 * Supplies the TLS socket factory and trust manager that RetrofitClient gives to OkHttp. Both are
 * built lazily on first request and kept in static fields. The trust manager is the platform's
 * default X509 trust manager, and it is shared between the factory and the getter so OkHttp
 * receives the same instance the factory uses.
 */
package abs.ra.webservices.rest;

import abs.ra.RaLog;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SSLConnection {
    private static SSLSocketFactory socketFactory;
    private static X509TrustManager trustManager;

    private SSLConnection() {
    }

    static SSLSocketFactory getSocketFactory() {
        // A failed init leaves socketFactory null, so this call returns null and the next call
        // tries again.
        if (socketFactory == null) {
            if (trustManager == null) {
                // Reuses a trust manager already created by getTrustManager, keeping the factory
                // and getter in step.
                trustManager = getDefaultTrustManager();
            }

            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is presented.
                sslContext.init(null, new X509TrustManager[]{trustManager}, new SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                RaLog.e("allowAllSSL", "", e);
            }
        }
        return socketFactory;
    }

    static X509TrustManager getTrustManager() {
        if (trustManager == null) {
            trustManager = getDefaultTrustManager();
        }
        return trustManager;
    }

    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initializes the factory with the system's default trusted
            // certificate authorities.
            factory.init((KeyStore) null);
            // Picks the first X509 trust manager; an IllegalStateException is thrown if none
            // exists or the factory cannot be set up.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }


    public static class FakeX509TrustManager implements X509TrustManager {
        private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return _AcceptedIssuers;
        }
    }
}
