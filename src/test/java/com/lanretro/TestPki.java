/*
 * Builds throwaway PKI material for tests with BouncyCastle and the JDK: RSA and DSA key pairs,
 * X.500 names, certificate extensions, DER certificates and CRLs, and CMS signed data. Every
 * signature goes through signer(), which takes SHA1withDSA for a DSA key and SHA256withRSA for any
 * other. Chain combines the helpers into a root, a CA and a leaf with fresh keys, each certificate
 * signed by the key of the one above it. Dates count from the current clock, so encodings differ
 * between runs.
 */
package com.lanretro;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test keys, certificates, CRLs and CMS signed data, made with BouncyCastle.
 */
public final class TestPki {
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000; being long, it keeps products like
     * 3650 * DAY = 315,360,000,000 from overflowing int.
     */
    public static final long DAY = 24L * 3600 * 1000;

    private TestPki() {
    }

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; each call makes a new pair, so callers wanting the same key must keep the
        // KeyPair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static KeyPair dsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        // 1024-bit DSA; signer() signs with such a key using SHA1withDSA.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A date the given number of days from now. */
    public static Date days(int count) {
        // count is widened to long before multiplying; negative counts give past dates, so
        // days(-3650) is about ten years ago.
        return new Date(System.currentTimeMillis() + count * DAY);
    }

    /** A name of PrintableString attributes in the given order, e.g. name("O=Lan Test", "CN=Root"). */
    public static X500Name name(String... rdns) {
        // Each argument is split at its first '=' into a short attribute name, resolved to an OID
        // by BCStyle, and a value encoded as PrintableString; RDNs keep argument order. An
        // argument without '=' makes indexOf return -1 and substring throw.
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        for (String rdn : rdns) {
            int eq = rdn.indexOf('=');
            builder.addRDN(BCStyle.INSTANCE.attrNameToOID(rdn.substring(0, eq)), new DERPrintableString(rdn.substring(eq + 1)));
        }
        return builder.build();
    }

    public static Extension basicConstraints(boolean critical, boolean ca, int pathLen) throws Exception {
        // A CA with pathLen >= 0 gets a path length limit; otherwise only the CA flag is encoded,
        // so (true, true, 0) gives a CA limited to 0 and (false, false, -1) a non-CA, pathLen
        // being ignored for non-CAs.
        BasicConstraints value = ca && pathLen >= 0 ? new BasicConstraints(pathLen) : new BasicConstraints(ca);
        return new Extension(Extension.basicConstraints, critical, value.getEncoded());
    }

    /** Bits as in org.bouncycastle.asn1.x509.KeyUsage, e.g. KeyUsage.keyCertSign | KeyUsage.cRLSign. */
    public static Extension keyUsage(boolean critical, int bits) throws Exception {
        // new KeyUsage(bits) encodes the OR of the KeyUsage flags as an ASN.1 bit string.
        return new Extension(Extension.keyUsage, critical, new KeyUsage(bits).getEncoded());
    }

    /** The SHA-1 of the key's bits, as RFC 5280 method 1 makes it. */
    public static Extension subjectKeyId(PublicKey key) throws Exception {
        return new Extension(Extension.subjectKeyIdentifier, false, new BcX509ExtensionUtils()
            .createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(key.getEncoded())).getEncoded());
    }

    public static Extension authorityKeyId(PublicKey issuerKey) throws Exception {
        // Computed from the issuer's public key with the same utility as subjectKeyId, so it
        // equals the issuer certificate's subject key identifier.
        return new Extension(Extension.authorityKeyIdentifier, false, new BcX509ExtensionUtils()
            .createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded())).getEncoded());
    }

    /** A DER certificate signed by the issuer's private key. */
    public static byte[] cert(X500Name subject, PublicKey subjectKey, X500Name issuer, PrivateKey issuerKey,
                              long serial, Date notBefore, Date notAfter, Extension... extensions) throws Exception {
        // Builds a version 3 certificate with the serial as a BigInteger and the extensions in
        // argument order; passing the same name and key pair as subject and issuer gives a
        // self-signed certificate.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial), notBefore,
            notAfter, subject, SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()));
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return builder.build(signer(issuerKey)).getEncoded();
    }

    /** A DER CRL of the issuer listing the serial numbers. */
    public static byte[] crl(X500Name issuer, PrivateKey issuerKey, Date thisUpdate, long... revoked) throws Exception {
        // thisUpdate is also each entry's revocation date, and nextUpdate is fixed at 30 days
        // later.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer, thisUpdate);
        builder.setNextUpdate(new Date(thisUpdate.getTime() + 30 * DAY));
        for (long serial : revoked) {
            builder.addCRLEntry(BigInteger.valueOf(serial), thisUpdate, 0);
        }
        X509CRLHolder crl = builder.build(signer(issuerKey));
        return crl.getEncoded();
    }

    /**
     * CMS (PKCS#7) signed data over the content, signed by the key of signerCert with the given
     * signing time; the certificates are carried in the message. Detached: the content is left out.
     */
    public static byte[] signCms(byte[] content, boolean detached, PrivateKey key, byte[] signerCert,
                                 Date signingTime, byte[]... certs) throws Exception {
        // signingTime is the only attribute supplied; the default table generator adds the other
        // standard signed attributes and keeps this time instead of the current one.
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
        // The digest calculator provider supplies the digest matching the signer's algorithm, and
        // the signer is identified by signerCert's issuer and serial number.
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
            .build(signer(key), new X509CertificateHolder(signerCert)));
        // Only the certs arguments are carried in the message, not signerCert, so callers list the
        // signer's certificate there too when a verifier must find it.
        java.util.List<X509CertificateHolder> holders = new java.util.ArrayList<>();
        for (byte[] cert : certs) {
            holders.add(new X509CertificateHolder(cert));
        }
        generator.addCertificates(new org.bouncycastle.util.CollectionStore<>(holders));
        // generate's second argument says whether to encapsulate, so detached=true leaves the
        // content out of the encoding.
        return generator.generate(new CMSProcessableByteArray(content), !detached).getEncoded();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        String algorithm = "DSA".equals(key.getAlgorithm()) ? "SHA1withDSA" : "SHA256withRSA";
        return new JcaContentSignerBuilder(algorithm).build(key);
    }

    /** A root, an intermediate CA and a leaf, with the usual extensions; the leaf is valid from..to. */
    public static final class Chain {
        /**
         * Keys, names and DER certificates of all three levels are public so tests can sign with
         * the leaf key or build more material from the chain.
         */
        public final KeyPair rootKeys;
        public final KeyPair caKeys;
        public final KeyPair leafKeys;
        public final X500Name rootName;
        public final X500Name caName;
        public final X500Name leafName;
        public final byte[] root;
        public final byte[] ca;
        public final byte[] leaf;

        public Chain(String prefix, Date leafFrom, Date leafTo) throws Exception {
            // Three new 2048-bit RSA pairs per Chain; building one is slow, so tests usually make
            // it once per class.
            rootKeys = rsaKeys();
            caKeys = rsaKeys();
            leafKeys = rsaKeys();
            rootName = name("O=Lan Retro Test", "CN=" + prefix + " Root");
            caName = name("O=Lan Retro Test", "CN=" + prefix + " Signing CA");
            leafName = name("O=Lan Retro Test", "OU=Signing", "CN=" + prefix + " Signer");
            int caBits = KeyUsage.keyCertSign | KeyUsage.cRLSign;
            // Root: self-signed, serial 1, valid ten years either side of now, critical CA
            // constraint without a path length, critical certificate and CRL signing usage.
            root = cert(rootName, rootKeys.getPublic(), rootName, rootKeys.getPrivate(), 1, days(-3650), days(3650),
                basicConstraints(true, true, -1), keyUsage(true, caBits), subjectKeyId(rootKeys.getPublic()));
            // CA: serial 2, issued by the root with pathLen 0, so it may issue only end-entity
            // certificates; its authority key identifier matches the root's subject key
            // identifier.
            ca = cert(caName, caKeys.getPublic(), rootName, rootKeys.getPrivate(), 2, days(-3650), days(3650),
                basicConstraints(true, true, 0), keyUsage(true, caBits), subjectKeyId(caKeys.getPublic()),
                authorityKeyId(rootKeys.getPublic()));
            // Leaf: serial 3, issued by the CA for the caller's validity window, a non-critical
            // non-CA constraint and critical key usage for digital signature and non-repudiation.
            leaf = cert(leafName, leafKeys.getPublic(), caName, caKeys.getPrivate(), 3, leafFrom, leafTo,
                basicConstraints(false, false, -1), keyUsage(true, KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
                subjectKeyId(leafKeys.getPublic()), authorityKeyId(caKeys.getPublic()));
        }
    }
}
