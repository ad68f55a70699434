// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * Key information of a signature: X.509 certificates (an X509Data element) and/or a public key
 * (a KeyValue element with RSAKeyValue or DSAKeyValue).
 */
public class KeyInfo {
    private final Certificate[] certificates;
    private final JSAFE_PublicKey key;

    /**
     * @param certificates the certificates to carry, or null
     * @param key the public key to carry, or null
     */
    public KeyInfo(Certificate[] certificates, JSAFE_PublicKey key) {
        this.certificates = certificates == null ? new Certificate[0] : certificates.clone();
        this.key = key;
    }

    public boolean hasCertificate() {
        return certificates.length > 0;
    }

    public Certificate[] getCertificates(CertJ certJ) throws CertJException {
        return certificates.clone();
    }

    public boolean hasKey() {
        return key != null;
    }

    public JSAFE_PublicKey getKey() {
        return key;
    }

    /** Adds the KeyValue and X509Data elements of this key information to a KeyInfo element. */
    void appendTo(Element keyInfo, String ns) throws XMLException {
        if (key != null) {
            String[] names;
            if ("RSA".equals(key.getAlgorithm())) {
                names = new String[] { "RSAKeyValue", "Modulus", "Exponent" };
            } else if ("DSA".equals(key.getAlgorithm())) {
                names = new String[] { "DSAKeyValue", "P", "Q", "G", "Y" };
            } else {
                throw new XMLException("No KeyValue for a " + key.getAlgorithm() + " key");
            }
            byte[][] numbers = key.getKeyData();
            Element value = ParserHandler.append(ParserHandler.append(keyInfo, ns, "KeyValue"), ns, names[0]);
            for (int i = 1; i < names.length; i++) {
                ParserHandler.append(value, ns, names[i]).setTextContent(ParserHandler.base64(numbers[i - 1]));
            }
        }
        if (certificates.length > 0) {
            Element data = ParserHandler.append(keyInfo, ns, "X509Data");
            for (Certificate cert : certificates) {
                if (!(cert instanceof X509Certificate)) {
                    throw new XMLException("Only X.509 certificates can be carried");
                }
                byte[] der = new byte[((X509Certificate) cert).getDERLen(0)];
                ((X509Certificate) cert).getDEREncoding(der, 0, 0);
                ParserHandler.append(data, ns, "X509Certificate").setTextContent(ParserHandler.base64(der));
            }
        }
    }

    /** Reads the certificates and the key of a KeyInfo element. */
    static KeyInfo parse(Element keyInfo, String ns) throws XMLException {
        List<Certificate> certs = new ArrayList<>();
        JSAFE_PublicKey publicKey = null;
        try {
            for (Element data : ParserHandler.children(keyInfo, ns, "X509Data")) {
                for (Element cert : ParserHandler.children(data, ns, "X509Certificate")) {
                    certs.add(new X509Certificate(ParserHandler.unbase64(cert), 0, 0));
                }
            }
            for (Element value : ParserHandler.children(keyInfo, ns, "KeyValue")) {
                Element rsa = ParserHandler.child(value, ns, "RSAKeyValue");
                Element dsa = ParserHandler.child(value, ns, "DSAKeyValue");
                KeySpec spec;
                if (rsa != null) {
                    spec = new RSAPublicKeySpec(number(rsa, ns, "Modulus"), number(rsa, ns, "Exponent"));
                } else if (dsa != null) {
                    spec = new DSAPublicKeySpec(number(dsa, ns, "Y"), number(dsa, ns, "P"), number(dsa, ns, "Q"),
                                                number(dsa, ns, "G"));
                } else {
                    continue;
                }
                String algorithm = rsa != null ? "RSA" : "DSA";
                byte[] spki = KeyFactory.getInstance(algorithm).generatePublic(spec).getEncoded();
                publicKey = JSAFE_PublicKey.getInstance(spki, 0, "Java");
            }
        } catch (XMLException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLException("Cannot read KeyInfo: " + e.getMessage());
        }
        return new KeyInfo(certs.toArray(new Certificate[0]), publicKey);
    }

    private static BigInteger number(Element parent, String ns, String name) throws XMLException {
        Element element = ParserHandler.child(parent, ns, name);
        if (element == null) {
            throw new XMLException("KeyValue without " + name);
        }
        return new BigInteger(1, ParserHandler.unbase64(element));
    }
}
