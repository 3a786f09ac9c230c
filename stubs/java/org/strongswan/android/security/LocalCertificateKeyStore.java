/*
 * Stand-in for strongSwan's local certificate store: the KeyStore type "LocalCertificateStore",
 * trusted certificates held for the app's process; a certificate stored under no alias gets one from its subject.
 */
package org.strongswan.android.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class LocalCertificateKeyStore extends KeyStoreSpi {
    /**
     * Certificates are kept only in this static in-memory table and are lost when the process
     * ends, while strongSwan's store keeps them as files in the app's storage.
     */
    private static final Hashtable<String, Certificate> certificates = new Hashtable<>();

    /**
     * The security provider that serves this KeyStore type.
     */
    public static class Provider extends java.security.Provider {
        public Provider() {
            super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore of locally trusted certificates");
            put("KeyStore.LocalCertificateStore", LocalCertificateKeyStore.class.getName());
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (!(cert instanceof X509Certificate))
            throw new KeyStoreException("only X.509 certificates are stored");
        if (alias == null)
            alias = "local:" + ((X509Certificate) cert).getSubjectX500Principal().getName();
        certificates.put(alias, cert);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        certificates.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return certificates.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
            if (entry.getValue().equals(cert))
                return entry.getKey();
        }
        return null;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("keys are not stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("keys are not stored");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
