/*
 * An in-memory, certificate-only KeyStore offered under the provider name AndroidKeyStore;
 * install() adds the provider once, and each KeyStore instance gets its own Spi holding the
 * certificates and their creation dates by alias.
 */
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for Android's "AndroidKeyStore" JCA provider, which the CertificatePinningHelper
 * classes load their pinned certificate into: an in-memory KeyStore of certificate entries. The start
 * and tests call install() to register it.
 */
public final class HostKeyStore extends Provider {
    public HostKeyStore() {
        super("AndroidKeyStore", "1", "in-memory AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new HostKeyStore());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        private final Map<String, Certificate> certs = new LinkedHashMap<>();
        private final Map<String, Date> dates = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Each load empties this instance's entries, whereas Android's AndroidKeyStore keeps
            // its entries across loads.
            certs.clear();
            dates.clear();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            certs.put(alias, cert);
            dates.put(alias, new Date());
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certs.get(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : certs.entrySet()) {
                if (e.getValue().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certs.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certs.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            certs.remove(alias);
            dates.remove(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return dates.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        /**
         * Key entries are refused here, while Android's AndroidKeyStore accepts them.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("certificate entries only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("certificate entries only");
        }
    }
}
