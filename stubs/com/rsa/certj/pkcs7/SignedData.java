// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;

/**
 * PKCS#7 signed data (content type 2), read from its BER/DER encoding in pieces: readInit until it
 * holds the start of the message, readUpdate for the rest, then readFinal. Given a CertJ, readFinal
 * checks every signer's signature with BouncyCastle CMS (over the content set by setContentInfo
 * when the message leaves it out); the signer's certificate is looked up among the message's
 * certificates and then in the context's database. Without a CertJ the message is only parsed.
 * Only the data content type (1) is supported as signed content.
 */
public class SignedData extends ContentInfo {
    private final CertJ certJ;
    private final CertPathCtx ctx;
    private final ByteArrayOutputStream encoding = new ByteArrayOutputStream();
    private final Vector<X509Certificate> certificates = new Vector<>();
    private final Vector<SignerInfo> signerInfos = new Vector<>();
    private boolean started;
    private Data detachedContent;
    private Data content;

    public SignedData(CertJ certJ, CertPathCtx ctx) {
        this.certJ = certJ;
        this.ctx = ctx;
    }

    public int getContentType() {
        return 2;
    }

    /** The content a detached signature is over. */
    public void setContentInfo(ContentInfo contentInfo) throws PKCS7Exception {
        if (!(contentInfo instanceof Data)) {
            throw new PKCS7Exception("SignedData.setContentInfo: only Data content is supported");
        }
        detachedContent = (Data) contentInfo;
    }

    /** After readFinal: the content the message carries, else the detached one; null when there is none. */
    public ContentInfo getContent() {
        return content;
    }

    /** Takes the first bytes of the message; true once they hold its start (tag and length). */
    public boolean readInit(byte[] data, int offset, int len) throws PKCS7Exception {
        append(data, offset, len);
        started = holdsStart(encoding.toByteArray());
        return started;
    }

    public void readUpdate(byte[] data, int offset, int len) throws PKCS7Exception {
        if (!started) {
            throw new PKCS7Exception("SignedData.readUpdate: readInit has not read the start of the message");
        }
        append(data, offset, len);
    }

    /** Parses the whole message and, given a CertJ, checks every signer's signature. */
    public void readFinal() throws PKCS7Exception {
        if (!started) {
            throw new PKCS7Exception("SignedData.readFinal: readInit has not read the start of the message");
        }
        byte[] der = encoding.toByteArray();
        encoding.reset();
        started = false;
        certificates.clear();
        signerInfos.clear();
        content = null;
        try {
            CMSSignedData signed = parse(der);
            for (X509CertificateHolder holder : signed.getCertificates().getMatches(null)) {
                certificates.addElement(new X509Certificate(holder.getEncoded(), 0, 0));
            }
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                X509Certificate cert = findSignerCertificate(signed, signer.getSID());
                if (certJ != null) {
                    verify(signed, signer, cert);
                }
                signerInfos.addElement(new SignerInfo(signer, cert));
            }
            if (signed.getSignedContent() != null) {
                content = new Data();
                byte[] bytes = (byte[]) signed.getSignedContent().getContent();
                content.setContent(bytes, 0, bytes.length);
            }
        } catch (PKCS7Exception e) {
            throw e;
        } catch (CertJException | IOException | CMSException | RuntimeException e) {
            throw new PKCS7Exception("Cannot read the PKCS#7 SignedData: " + e.getMessage());
        }
    }

    public Vector getSignerInfos() {
        return new Vector<>(signerInfos);
    }

    /** The X.509 certificates the message carries. */
    public Vector getCertificates() {
        return new Vector<>(certificates);
    }

    private void append(byte[] data, int offset, int len) throws PKCS7Exception {
        if (data == null || offset < 0 || len < 0 || offset > data.length - len) {
            throw new PKCS7Exception("SignedData: no message bytes in the given range (offset " + offset
                + ", length " + len + ")");
        }
        encoding.write(data, offset, len);
    }

    /** True once the bytes hold the SEQUENCE tag and its complete length octets. */
    private static boolean holdsStart(byte[] der) throws PKCS7Exception {
        if (der.length > 0 && der[0] != 0x30) {
            throw new PKCS7Exception("Not a PKCS#7 message: it does not start with a SEQUENCE");
        }
        if (der.length < 2) {
            return false;
        }
        int first = der[1] & 0xff;
        if (first <= 0x80) {
            return true;
        }
        if ((first & 0x7f) > 4) {
            throw new PKCS7Exception("Not a PKCS#7 message: its length does not fit");
        }
        return der.length >= 2 + (first & 0x7f);
    }

    private CMSSignedData parse(byte[] der) throws IOException, CMSException, PKCS7Exception {
        org.bouncycastle.asn1.cms.ContentInfo info =
            org.bouncycastle.asn1.cms.ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
        if (!CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
            throw new PKCS7Exception("The PKCS#7 message is not a SignedData but " + info.getContentType());
        }
        CMSSignedData signed = new CMSSignedData(info);
        if (!CMSObjectIdentifiers.data.getId().equals(signed.getSignedContentTypeOID())) {
            throw new PKCS7Exception("Signed content of type " + signed.getSignedContentTypeOID() + " is not supported");
        }
        if (signed.getSignedContent() == null && detachedContent != null) {
            signed = new CMSSignedData(new CMSProcessableByteArray(detachedContent.getData()), info);
            content = detachedContent;
        }
        return signed;
    }

    /** The signer's certificate from the message, else from the context's database; null when absent. */
    private X509Certificate findSignerCertificate(CMSSignedData signed, SignerId sid) throws CertJException, IOException {
        Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(sid);
        if (!matches.isEmpty()) {
            return new X509Certificate(matches.iterator().next().getEncoded(), 0, 0);
        }
        if (ctx == null || ctx.getDatabase() == null || sid.getIssuer() == null) {
            return null;
        }
        Vector found = new Vector();
        ctx.getDatabase().selectCertificateByIssuerAndSerialNumber(
            new X500Name(sid.getIssuer().getEncoded(ASN1Encoding.DER), 0, 0),
            CertJUtils.serialNumberBytes(sid.getSerialNumber()), found);
        return found.isEmpty() ? null : (X509Certificate) found.elementAt(0);
    }

    /**
     * Checks the signature under the public key of the signer's certificate. The key alone is
     * given to BouncyCastle, so the certificate's dates are left to the caller.
     */
    private static void verify(CMSSignedData signed, SignerInformation signer, X509Certificate cert)
            throws PKCS7Exception {
        if (cert == null) {
            throw new PKCS7Exception("The certificate of a signer is neither in the message nor in the database");
        }
        if (signed.getSignedContent() == null) {
            throw new PKCS7Exception("The signature is detached and no content was given to check it over");
        }
        boolean valid;
        try {
            byte[] der = new byte[cert.getDERLen(0)];
            cert.getDEREncoding(der, 0, 0);
            PublicKey key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(key));
        } catch (Exception e) {
            throw new PKCS7Exception("The signature of a signer does not verify: " + e.getMessage());
        }
        if (!valid) {
            throw new PKCS7Exception("The signature of a signer does not verify");
        }
    }
}
