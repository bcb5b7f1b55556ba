/*
 * Builds TLS client trust from a single X.509 certificate stored in the app's assets. getKeyStore
 * parses the asset into a freshly loaded, empty key store. getTrustManagers then initializes a
 * default-algorithm TrustManagerFactory over that store, and the two public methods hand the
 * result out either as an SSLSocketFactory or as the first X509TrustManager found. Every public
 * call re-reads the asset, because nothing is cached. Failures are logged and returned as null
 * rather than thrown, so callers must check for null.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class parse a certificate and create a TrustManager.
 * And provide a SSLSocketFactory using the TrustManager.
 */
public class CertificatePinningHelper {
    /**
     * Passed to SSLContext.getInstance; on API 19 and below the protocol versions actually enabled
     * on each socket are set separately by TlsSocketFactory.
     */
    private static final String SSL_PROTOCOL = "TLS";
    private static final String CERT_FILE = "DigiCertCA.crt";

    /**
     * Get SSLSocketFactory using around the certificate.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        // Stays null on every failure path, so a null return means no usable factory could be
        // built.
        SSLSocketFactory factory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
            TrustManager[] trustManagers = getTrustManagers(context);
            // A null result means the key store or trust manager setup already failed and was
            // logged.
            if (trustManagers == null) {
                return factory;
            }
            // Null key managers means no client certificate is offered, and a null SecureRandom
            // takes the default source, so only the trust managers built from the asset
            // certificate are supplied.
            sslContext.init(null, trustManagers, null);
            factory = sslContext.getSocketFactory();

            // explicitly enable TLS 1.1 and 1.2 on API level 19 and below
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // On newer API levels the unwrapped factory is returned at the end instead.
                return new TlsSocketFactory(factory);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("AR_effect", "Cannot get SSLContext", e);
        } catch (KeyManagementException e) {
            Log.e("AR_effect", "Cannot init SSLContext", e);
        }
        return factory;
    }

    /**
     * Get X509TrustManager using around the certificate.
     */
    public static X509TrustManager getX509TrustManager(Context context) {
        // Remains null if setup fails or no X509TrustManager is among the returned managers.
        X509TrustManager x509TrustManager = null;
        TrustManager[] trustManagers = getTrustManagers(context);
        if (trustManagers != null) {
            // Takes the first X509 manager found; any later ones are ignored.
            for (TrustManager manager : trustManagers) {
                if (manager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) manager;
                    break;
                }
            }
        }
        return x509TrustManager;
    }

    /**
     * Get TrustManagerFactory using around the certificate.
     */
    private static TrustManager[] getTrustManagers(Context context) {
        // Rebuilt from the asset on every call; null propagates as a failure.
        KeyStore keyStore = getKeyStore(context);
        if (keyStore == null) {
            return null;
        }

        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers take their trust anchors from this key store, which holds just
            // the one asset certificate.
            trustManagerFactory.init(keyStore);
        } catch (NoSuchAlgorithmException e) {
            Log.e("AR_effect", "Cannot get TrustManagerFactory", e);
            return null;
        } catch (KeyStoreException e) {
            Log.e("AR_effect", "Cannot init TrustManagerFactory", e);
            return null;
        }
        // trustManagerFactory is non-null here because both failure branches return early.
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Get KeyStore using around the certificate.
     */
    private static KeyStore getKeyStore(Context context) {
        KeyStore keyStore = null;
        InputStream inputStream = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            AssetManager assetManager = context.getAssets();
            // The stream is closed in the finally block on success and on every error path.
            inputStream = new BufferedInputStream(assetManager.open(CERT_FILE));
            Certificate certificate = factory.generateCertificate(inputStream);

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            if (keyStore == null) {
                return null;
            }
            keyStore.load(null, null);  // load empty keyStore
            // Stores the parsed certificate as a trusted certificate entry, the anchor later used
            // by the trust managers.
            keyStore.setCertificateEntry("", certificate);
        } catch (CertificateException e) {
            Log.e("AR_effect", "Cannot get Certificate", e);
            return null;
        } catch (IOException e) {
            Log.e("AR_effect", "Cannot open asset", e);
            return null;
        } catch (KeyStoreException e) {
            Log.e("AR_effect", "Cannot get KetStore", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.e("AR_effect", "Cannot get KetStore", e);
            return null;
        } finally {
            // inputStream is still null if the CertificateFactory lookup or the asset open failed,
            // so there is nothing to close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("AR_effect", "close error", e);
                }
            }
        }
        return keyStore;
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CertificatePinningHelper() {
        // do nothing.
    }

    /**
     * enable TLS 1.1 and 1.2
     * for API level 19 and below
     */
    private static class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Wrapped factory; cipher suite queries and socket creation all delegate to it.
         */
        private SSLSocketFactory internalSSLSocketFactory;

        TlsSocketFactory(SSLSocketFactory sslSocketFactory) {
            internalSSLSocketFactory = sslSocketFactory;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String[] getSupportedCipherSuites() {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Socket createSocket() throws IOException {
            // Each createSocket overload delegates to the wrapped factory, then passes the result
            // through enableTLSOnSocket.
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            // Layers TLS over an existing connected socket; autoClose is passed through, so
            // closing the TLS socket may also close s.
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost,
                    localPort));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port,
                    localAddress, localPort));
        }

        /**
         * enable TLSV1_1 and TLSV1_2 on a socket
         */
        private Socket enableTLSOnSocket(Socket socket) {
            // Sockets that are not SSLSockets are returned unchanged. setEnabledProtocols replaces
            // the whole enabled list, so only TLS 1.1 and 1.2 remain enabled and older versions
            // are switched off.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }
    }
}
