// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.provider.db;

import java.util.Date;
import java.util.Vector;

import com.rsa.certj.CertJ;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * A certificate, CRL and private-key database held in memory by the provider object, so every
 * instantiation of one MemoryDB sees the same entries.
 */
public final class MemoryDB extends Provider {
    private final Vector<X509Certificate> certs = new Vector<>();
    private final Vector<X509CRL> crls = new Vector<>();
    private final Vector<JSAFE_PublicKey> publicKeys = new Vector<>();
    private final Vector<JSAFE_PrivateKey> privateKeys = new Vector<>();

    public MemoryDB(String name) {
        super(1, name);
    }

    public ProviderImplementation instantiate(CertJ certJ) {
        return new Implementation(certJ, getName());
    }

    private final class Implementation extends ProviderImplementation implements DatabaseInterface {
        private int certPointer = -1;
        private int crlPointer = -1;
        private int keyPointer = -1;

        private Implementation(CertJ certJ, String name) {
            super(certJ, name);
        }

        public void insertCertificate(Certificate cert) throws DatabaseException {
            if (!(cert instanceof X509Certificate)) {
                throw new DatabaseException("MemoryDB.insertCertificate: an X.509 certificate is needed.");
            }
            synchronized (certs) {
                if (!certs.contains(cert)) {
                    certs.addElement((X509Certificate) cert);
                }
            }
        }

        public void insertCRL(CRL crl) throws DatabaseException {
            if (!(crl instanceof X509CRL)) {
                throw new DatabaseException("MemoryDB.insertCRL: an X.509 CRL is needed.");
            }
            synchronized (crls) {
                if (!crls.contains(crl)) {
                    crls.addElement((X509CRL) crl);
                }
            }
        }

        public void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey key) throws DatabaseException {
            insertPrivateKeyByPublicKey(publicKeyOf(cert), key);
        }

        public void insertPrivateKeyByPublicKey(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey)
                throws DatabaseException {
            if (publicKey == null || privateKey == null) {
                throw new DatabaseException("MemoryDB.insertPrivateKeyByPublicKey: a key is null.");
            }
            synchronized (publicKeys) {
                if (!publicKeys.contains(publicKey)) {
                    publicKeys.addElement(publicKey);
                    privateKeys.addElement(privateKey);
                }
            }
        }

        public int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector result)
                throws DatabaseException {
            if (issuerName == null || serialNumber == null) {
                throw new DatabaseException("MemoryDB.selectCertificateByIssuerAndSerialNumber: null argument.");
            }
            int count = 0;
            for (X509Certificate cert : snapshot(certs)) {
                if (issuerName.equals(cert.getIssuerName())
                        && CertJUtils.byteArraysEqual(serialNumber, cert.getSerialNumber())) {
                    count += add(result, cert);
                }
            }
            return count;
        }

        public int selectCertificateBySubject(X500Name subjectName, Vector result) throws DatabaseException {
            if (subjectName == null) {
                throw new DatabaseException("MemoryDB.selectCertificateBySubject: subjectName is null.");
            }
            int count = 0;
            for (X509Certificate cert : snapshot(certs)) {
                if (subjectName.equals(cert.getSubjectName())) {
                    count += add(result, cert);
                }
            }
            return count;
        }

        public int selectCertificateByExtensions(X500Name baseName, X509V3Extensions extensions, Vector result)
                throws DatabaseException {
            if (baseName == null && extensions == null) {
                throw new DatabaseException("MemoryDB.selectCertificateByExtensions: both arguments are null.");
            }
            int count = 0;
            for (X509Certificate cert : snapshot(certs)) {
                if ((baseName == null || cert.getSubjectName().contains(baseName))
                        && CertJUtils.compareExtensions(extensions, cert.getExtensions())) {
                    count += add(result, cert);
                }
            }
            return count;
        }

        public Certificate firstCertificate() {
            certPointer = 0;
            return nextCertificate();
        }

        public Certificate nextCertificate() {
            if (!hasMoreCertificates()) {
                certPointer = -1;
                return null;
            }
            return certs.elementAt(certPointer++);
        }

        public boolean hasMoreCertificates() {
            if (certPointer < 0) {
                certPointer = 0;
            }
            return certPointer < certs.size();
        }

        public int selectCRLByIssuerAndTime(X500Name issuerName, Date time, Vector result) throws DatabaseException {
            if (issuerName == null || time == null) {
                throw new DatabaseException("MemoryDB.selectCRLByIssuerAndTime: null argument.");
            }
            X509CRL newest = null;
            for (X509CRL crl : snapshot(crls)) {
                if (issuerName.equals(crl.getIssuerName()) && !crl.getThisUpdate().after(time)
                        && (newest == null || crl.getThisUpdate().after(newest.getThisUpdate()))) {
                    newest = crl;
                }
            }
            return newest == null ? 0 : Math.max(1, add(result, newest));
        }

        public CRL firstCRL() {
            crlPointer = 0;
            return nextCRL();
        }

        public CRL nextCRL() {
            if (!hasMoreCRLs()) {
                crlPointer = -1;
                return null;
            }
            return crls.elementAt(crlPointer++);
        }

        public boolean hasMoreCRLs() {
            if (crlPointer < 0) {
                crlPointer = 0;
            }
            return crlPointer < crls.size();
        }

        public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert)
                throws NotSupportedException, DatabaseException {
            return selectPrivateKeyByPublicKey(publicKeyOf(cert));
        }

        public JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey publicKey) throws DatabaseException {
            if (publicKey == null) {
                throw new DatabaseException("MemoryDB.selectPrivateKeyByPublicKey: publicKey is null.");
            }
            synchronized (publicKeys) {
                int index = publicKeys.indexOf(publicKey);
                return index < 0 ? null : privateKeys.elementAt(index);
            }
        }

        public JSAFE_PrivateKey firstPrivateKey() {
            keyPointer = 0;
            return nextPrivateKey();
        }

        public JSAFE_PrivateKey nextPrivateKey() {
            if (!hasMorePrivateKeys()) {
                keyPointer = -1;
                return null;
            }
            return privateKeys.elementAt(keyPointer++);
        }

        public boolean hasMorePrivateKeys() {
            if (keyPointer < 0) {
                keyPointer = 0;
            }
            return keyPointer < privateKeys.size();
        }

        public void deleteCertificate(X500Name issuerName, byte[] serialNumber) throws DatabaseException {
            Vector found = new Vector();
            selectCertificateByIssuerAndSerialNumber(issuerName, serialNumber, found);
            certs.removeAll(found);
        }

        public void deleteCRL(X500Name issuerName, Date lastUpdate) throws DatabaseException {
            if (issuerName == null || lastUpdate == null) {
                throw new DatabaseException("MemoryDB.deleteCRL: null argument.");
            }
            for (X509CRL crl : snapshot(crls)) {
                if (issuerName.equals(crl.getIssuerName()) && lastUpdate.equals(crl.getThisUpdate())) {
                    crls.removeElement(crl);
                }
            }
        }

        public void deletePrivateKeyByCertificate(Certificate cert) throws DatabaseException {
            deletePrivateKeyByPublicKey(publicKeyOf(cert));
        }

        public void deletePrivateKeyByPublicKey(JSAFE_PublicKey publicKey) throws DatabaseException {
            synchronized (publicKeys) {
                int index = publicKeys.indexOf(publicKey);
                if (index >= 0) {
                    publicKeys.removeElementAt(index);
                    privateKeys.removeElementAt(index);
                }
            }
        }

        private JSAFE_PublicKey publicKeyOf(Certificate cert) throws DatabaseException {
            if (cert == null) {
                throw new DatabaseException("MemoryDB: cert should not be null.");
            }
            try {
                return cert.getSubjectPublicKey(certJ.getDevice());
            } catch (CertificateException e) {
                throw new DatabaseException("MemoryDB: " + e.getMessage());
            }
        }

        private <T> Vector<T> snapshot(Vector<T> entries) {
            synchronized (entries) {
                return new Vector<>(entries);
            }
        }

        private int add(Vector result, Object entry) {
            if (!result.contains(entry)) {
                result.addElement(entry);
            }
            return 1;
        }
    }
}
