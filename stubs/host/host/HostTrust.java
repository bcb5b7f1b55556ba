package host;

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
        System.setProperty("javax.net.ssl.trustStore", LoopbackServer.TEST_CA);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", LoopbackServer.TEST_CA_PASSWORD);
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(LoopbackServer.testCa());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
