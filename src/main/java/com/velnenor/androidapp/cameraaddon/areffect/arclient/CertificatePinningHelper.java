/*
 * Builds an SSLSocketFactory that trusts only one CA certificate shipped in the app's assets.
 * getKeyStore reads that certificate and puts it into a newly loaded key store.
 * getSSLSocketFactory gives that store to a TrustManagerFactory and builds a TLS SSLContext from
 * the resulting trust managers. Any failure along the way is logged and yields null instead of an
 * exception.
 */
package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Generate a SSLSocketFactory instance for HTTPS connection with Certificate Pinning function.
 */
public class CertificatePinningHelper {

    private static final String SSL_PROTOCOL = "TLS";
    /**
     * Asset file name of the X.509 certificate that getKeyStore loads.
     */
    private static final String CERT_FILE = "DigiCertCA.crt";

    /**
     * Gets the instance of {@link SSLSocketFactory} that has certificate pinning function.
     *
     * @param context The context to access resources.
     * @return An instance of {@link SSLSocketFactory} that has certificate pinning function.
     *         null will return if failed to configure.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        SSLSocketFactory result = null;

        // A null key store skips all setup, and the method returns null.
        KeyStore keyStore = getKeyStore(context);
        if (keyStore != null) {
            TrustManagerFactory trustManagerFactory = null;
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());

                // Initialised with only the pinned store, so the trust managers accept server
                // chains that lead to that certificate rather than the system CA list.
                trustManagerFactory.init(keyStore);
            } catch (NoSuchAlgorithmException e) {
                Log.e("AR_effect", "Cannot get TrustManagerFactory", e);
                return result;
            } catch (KeyStoreException e) {
                Log.e("AR_effect", "Cannot init TrustManagerFactory", e);
                return result;
            }
            try {
                SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
                // No key managers are given and default randomness is used, so the connection
                // presents no client certificate.
                sslContext.init(null,
                        trustManagerFactory.getTrustManagers(),
                        null);

                result = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                Log.e("AR_effect", "Cannot get SSLContext", e);
            } catch (KeyManagementException e) {
                Log.e("AR_effect", "Cannot init SSLContext", e);
            }
        }
        return result;
    }

    /**
     * Returns null on any certificate, asset or key store error; the finally block closes the
     * asset stream on every path.
     */
    private static KeyStore getKeyStore(Context context) {
        KeyStore result = null;

        InputStream caInput = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            AssetManager assetManager = context.getAssets();
            caInput = new BufferedInputStream(assetManager.open(CERT_FILE));
            Certificate ca = factory.generateCertificate(caInput);

            result = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null arguments initialises an empty store, which must happen first
            // because setCertificateEntry throws KeyStoreException on a store that is not loaded.
            result.load(null, null);
            result.setCertificateEntry("", ca);
        } catch (CertificateException e) {
            Log.e("AR_effect", "Cannot get Certificate", e);
            result = null;
        } catch (IOException e) {
            Log.e("AR_effect", "Cannot open asset", e);
            result = null;
        } catch (KeyStoreException e) {
            Log.e("AR_effect", "Cannot get KetStore", e);
            result = null;
        } catch (NoSuchAlgorithmException e) {
            Log.e("AR_effect", "Cannot get KetStore", e);
            result = null;
        } finally {

            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    Log.e("AR_effect", "close error", e);
                }
            }
        }
        return result;
    }

    /**
     * The private constructor blocks instantiation, since the class is used only through its
     * static methods.
     */
    private CertificatePinningHelper() {
    }
}
