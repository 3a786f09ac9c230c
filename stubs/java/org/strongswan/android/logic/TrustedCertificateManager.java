/*
 * Stand-in for strongSwan's TrustedCertificateManager: the CA certificates of the local store,
 * loaded once until reset.
 */
package org.strongswan.android.logic;

import org.strongswan.android.security.LocalCertificateKeyStore;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager instance = new TrustedCertificateManager();

    static {
        Security.addProvider(new LocalCertificateKeyStore.Provider());
    }

    /**
     * Only LOCAL exists in this stub, while strongSwan also has SYSTEM and USER sources.
     */
    public enum TrustedCertificateSource {
        LOCAL
    }

    private Hashtable<String, X509Certificate> localCertificates = new Hashtable<>();
    private boolean loaded;

    public static TrustedCertificateManager getInstance() {
        return instance;
    }

    public synchronized TrustedCertificateManager reset() {
        loaded = false;
        return this;
    }

    public synchronized TrustedCertificateManager load() {
        if (loaded)
            return this;
        Hashtable<String, X509Certificate> certificates = new Hashtable<>();
        try {
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate)
                    certificates.put(alias, (X509Certificate) certificate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        localCertificates = certificates;
        loaded = true;
        return this;
    }

    /**
     * The source argument is ignored in this stub, which returns every locally stored certificate;
     * strongSwan's manager returns only the certificates of the named source.
     */
    public synchronized Hashtable<String, X509Certificate> getCACertificates(TrustedCertificateSource source) {
        return new Hashtable<>(localCertificates);
    }
}
