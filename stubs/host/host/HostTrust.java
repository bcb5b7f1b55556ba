package host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Host stand-in for the device's trust store: the platform's default HTTPS connections
 * (HttpsURLConnection, e.g. the theme icons, and clients built on the default trust managers, e.g.
 * the package set's unpinned HEAD) trust the test CA the loopback servers serve with, as a device
 * trusts a public CA. Pinned connections (CertificatePinningHelper) still trust only the pinned
 * certificate. Tests that fetch over plain HTTPS call install().
 */
public final class HostTrust {
    private HostTrust() {
    }

    public static synchronized void install() {
        System.setProperty("javax.net.ssl.trustStore", "target/test-ca.p12");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "testca");
        try {
            KeyStore ca = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/test-ca.p12")) {
                ca.load(in, "testca".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ca);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
