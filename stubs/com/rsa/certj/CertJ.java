// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.revocation.CRLCertStatus;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

/**
 * The toolkit's context: the providers it was given, instantiated once, the software device
 * "Java" (the JDK's providers), a random source, and certificate path checks.
 */
public class CertJ {
    /** Path option flag: check every certificate's validity dates. */
    private static final int VALIDITY_CHECK = 1;
    private static final int MAX_PATH_LENGTH = 16;

    private final Vector<ProviderImplementation> implementations = new Vector<>();
    private final Vector<Integer> types = new Vector<>();
    private final boolean crlStatus;
    private final JSAFE_SecureRandom random = new JSAFE_SecureRandom(new SecureRandom());

    public CertJ(Provider[] providers) throws ProviderManagementException {
        boolean status = false;
        for (Provider provider : providers) {
            implementations.addElement(provider.instantiate(this));
            types.addElement(provider.getType());
            status |= provider instanceof CRLCertStatus;
        }
        crlStatus = status;
    }

    /** Type 1: a DatabaseService over every database provider. */
    public Object bindServices(int type) throws NoServiceException {
        Vector<DatabaseInterface> databases = new Vector<>();
        for (int i = 0; i < implementations.size(); i++) {
            if (types.elementAt(i) == type && implementations.elementAt(i) instanceof DatabaseInterface) {
                databases.addElement((DatabaseInterface) implementations.elementAt(i));
            }
        }
        if (type != 1 || databases.isEmpty()) {
            throw new NoServiceException("No provider registered for service type " + type);
        }
        return new DatabaseService(databases);
    }

    public String getDevice() {
        return "Java";
    }

    public JSAFE_SecureRandom getRandomObject() {
        return random;
    }

    /** No PKCS#11 device is attached. */
    public Object[] getPKCS11Sessions() {
        return null;
    }

    /**
     * Builds the path from the certificate up to a trusted root of the context: the certificate,
     * its issuer, and so on. Issuers are found among the trusted roots and in the context's
     * database, and each link is checked by its signature; with flag 1 every certificate must be
     * valid at the context's time. While a CRLCertStatus provider is registered, a certificate
     * listed on a CRL of its issuer in the database breaks the path.
     *
     * @return true when a trusted root was reached
     */
    public boolean buildCertPath(CertPathCtx ctx, Certificate cert, Vector certPath, Vector crls, Vector responses,
                                 Vector other) throws CertJException {
        if (ctx == null || !(cert instanceof X509Certificate)) {
            throw new InvalidParameterException("CertJ.buildCertPath: a context and an X.509 certificate are needed");
        }
        Date time = ctx.getValidationTime() != null ? ctx.getValidationTime() : new Date();
        Vector<X509Certificate> path = new Vector<>();
        X509Certificate current = (X509Certificate) cert;
        while (path.size() < MAX_PATH_LENGTH) {
            if ((ctx.getPathOptions() & VALIDITY_CHECK) != 0 && !current.checkValidityDate(time)) {
                return false;
            }
            path.addElement(current);
            if (certPath != null) {
                certPath.addElement(current);
            }
            if (isTrusted(ctx, current)) {
                return true;
            }
            X509Certificate issuer = findIssuer(ctx, current, path);
            if (issuer == null || (crlStatus && isRevoked(ctx, current, issuer, time))) {
                return false;
            }
            current = issuer;
        }
        return false;
    }

    /** True when the certificate's signature verifies under the key (and, with flag 1, it is valid now). */
    public boolean validateCertificate(CertPathCtx ctx, Certificate cert, JSAFE_PublicKey key) throws CertJException {
        if (!(cert instanceof X509Certificate) || key == null) {
            throw new InvalidParameterException("CertJ.validateCertificate: an X.509 certificate and a key are needed");
        }
        X509Certificate x509 = (X509Certificate) cert;
        if (ctx != null && (ctx.getPathOptions() & VALIDITY_CHECK) != 0) {
            Date time = ctx.getValidationTime() != null ? ctx.getValidationTime() : new Date();
            if (!x509.checkValidityDate(time)) {
                return false;
            }
        }
        return isSignedBy(encoding(x509), key, false);
    }

    /** True when a path from the certificate to a trusted root of the context builds. */
    public boolean verifyCertPath(CertPathCtx ctx, Certificate cert) throws CertJException {
        return buildCertPath(ctx, cert, null, null, null, null);
    }

    private static boolean isTrusted(CertPathCtx ctx, X509Certificate cert) {
        Certificate[] roots = ctx.getTrustedCerts();
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (cert.equals(roots[i])) {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate findIssuer(CertPathCtx ctx, X509Certificate cert, Vector<X509Certificate> path)
            throws CertJException {
        Vector candidates = new Vector();
        Certificate[] roots = ctx.getTrustedCerts();
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (roots[i] instanceof X509Certificate
                    && ((X509Certificate) roots[i]).getSubjectName().equals(cert.getIssuerName())) {
                candidates.addElement(roots[i]);
            }
        }
        if (ctx.getDatabase() != null) {
            ctx.getDatabase().selectCertificateBySubject(cert.getIssuerName(), candidates);
        }
        byte[] der = encoding(cert);
        for (Object candidate : candidates) {
            X509Certificate issuer = (X509Certificate) candidate;
            if (!path.contains(issuer) && isSignedBy(der, issuer.getSubjectPublicKey("Java"), false)) {
                return issuer;
            }
        }
        return null;
    }

    private static boolean isRevoked(CertPathCtx ctx, X509Certificate cert, X509Certificate issuer, Date time)
            throws CertJException {
        if (ctx.getDatabase() == null) {
            return false;
        }
        Vector crls = new Vector();
        ctx.getDatabase().selectCRLByIssuerAndTime(cert.getIssuerName(), time, crls);
        for (Object crl : crls) {
            byte[] der = new byte[((X509CRL) crl).getDERLen(0)];
            ((X509CRL) crl).getDEREncoding(der, 0, 0);
            try {
                X509CRLHolder holder = new X509CRLHolder(der);
                if (isSignedBy(der, issuer.getSubjectPublicKey("Java"), true)
                        && holder.getRevokedCertificate(new BigInteger(1, cert.getSerialNumber())) != null) {
                    return true;
                }
            } catch (java.io.IOException e) {
                throw new CertJException("Cannot read a CRL: " + e.getMessage());
            }
        }
        return false;
    }

    private static byte[] encoding(X509Certificate cert) {
        byte[] der = new byte[cert.getDERLen(0)];
        cert.getDEREncoding(der, 0, 0);
        return der;
    }

    /** Checks the signature of a certificate (or of a CRL) encoding under a key. */
    private static boolean isSignedBy(byte[] der, JSAFE_PublicKey key, boolean crl) {
        try {
            byte[] spki = key.getKeyData(key.getAlgorithm() + "PublicKeyBER")[0];
            PublicKey publicKey = KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(spki));
            ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().build(publicKey);
            return crl ? new X509CRLHolder(der).isSignatureValid(verifier)
                       : new X509CertificateHolder(der).isSignatureValid(verifier);
        } catch (Exception e) {
            return false;
        }
    }
}
