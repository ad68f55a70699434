/*
 * Round-trip tests of XMLSignature. Each test builds an order document or a data file, configures
 * a signer with one reference, signs it, writes the result to a temporary file, and verifies a
 * fresh parse of that file. The status codes returned by verify follow a pattern: 0 when the
 * signature is valid, 2 when the referenced data has changed, and 1 when the signature value is
 * changed or the key is wrong. Enveloped, enveloping and detached types are covered with RSA, DSA
 * and HMAC, including refusal of short HMAC lengths. A last test signs with a key held in a
 * FlatFileDB and verifies through a certificate path to a trusted root.
 */
package com.rsa.certj.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lanretro.TestPki;
import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.db.FlatFileDB;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_Key;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

class XMLSignatureTest {
    private static final String RSA = XMLSignature.RSA_SIGNATURE_ALGORITHM;
    /**
     * One RSA pair serves every test that uses RSA, and it also keys the self-signed untrusted
     * root.
     */
    private static KeyPair rsa;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        rsa = TestPki.rsaKeys();
    }

    /** An order document: a namespaced root holding an item with an Id. */
    private static Document order() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS("urn:lanretro:order", "o:order");
        // The o prefix is declared explicitly, so the namespace is written out when the document
        // is serialized.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:o", "urn:lanretro:order");
        Element item = doc.createElement("item");
        item.setAttribute("Id", "payload");
        // The text holds '<' and '&', so escaping takes part in what is signed and read back.
        item.setTextContent("Hello <XML> & signatures");
        root.appendChild(item);
        // A comment node follows the item inside the root element.
        root.appendChild(doc.createComment("not signed"));
        doc.appendChild(root);
        return doc;
    }

    private static XMLSignature signer(Document doc, int type, String method, String uri) throws XMLException {
        XMLSignature signature = new XMLSignature();
        signature.setDocument(doc);
        return signer(signature, type, method, uri);
    }

    /**
     * Sets the type, method and the first entry of C14N_LIST, then adds one Reference to uri and
     * returns the same object for signing.
     */
    private static XMLSignature signer(XMLSignature signature, int type, String method, String uri) throws XMLException {
        signature.setSignatureType(type);
        signature.setSignatureMethod(method);
        signature.setCanonicalizationMethod(Transformer.C14N_LIST[0]);
        Reference reference = new Reference();
        reference.setURI(uri);
        signature.addReference(reference);
        return signature;
    }

    /**
     * An identity Transformer writes the DOM to a file, so verification works from serialized text
     * rather than from the live DOM.
     */
    private File write(Document doc, String name) throws Exception {
        File file = dir.resolve(name).toFile();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        return file;
    }

    private static File write(File file, String xml) throws Exception {
        Files.writeString(file.toPath(), xml);
        return file;
    }

    /**
     * The file is parsed anew on every call, so verify sees whatever was last written to disk.
     */
    private static int verify(File file, JSAFE_Key key) throws XMLException {
        return new XMLSignature(file).verify(key, "Java").getStatus();
    }

    private static JSAFE_PrivateKey priv(KeyPair keys) throws Exception {
        return JSAFE_PrivateKey.getInstance(keys.getPrivate().getEncoded(), 0, "Java");
    }

    private static JSAFE_PublicKey pub(KeyPair keys) throws Exception {
        return JSAFE_PublicKey.getInstance(keys.getPublic().getEncoded(), 0, "Java");
    }

    @Test
    void envelopedRsaVerifiesAndDetectsChanges() throws Exception {
        // The empty URI references the whole document.
        XMLSignature signature = signer(order(), XMLSignature.ENVELOPED_SIGNATURE, RSA, "");
        signature.sign(priv(rsa), null, "Java");
        File file = write(signature.getDocument(), "enveloped.xml");
        assertEquals(0, verify(file, pub(rsa)));

        String xml = Files.readString(file.toPath());
        // Changing the signed text leaves the signature value intact but alters the digest, which
        // gives status 2.
        assertEquals(2, verify(write(file, xml.replace("Hello", "Hallo")), pub(rsa)));
        int at = xml.indexOf("<SignatureValue>") + "<SignatureValue>".length();
        // Replaces the first base64 character of the SignatureValue with 'A', or with 'B' if it is
        // already 'A', so the value always changes. The result is status 1.
        String changed = xml.substring(0, at) + (xml.charAt(at) == 'A' ? 'B' : 'A') + xml.substring(at + 1);
        assertEquals(1, verify(write(file, changed), pub(rsa)));
    }

    @Test
    void envelopingAndDetachedRoundTrip() throws Exception {
        // the data is read through XMLSignature; its root is wrapped in the signature's Object
        XMLSignature read = new XMLSignature(write(order(), "order.xml"));
        XMLSignature enveloping = signer(read, XMLSignature.ENVELOPING_SIGNATURE, RSA, "#order-data");
        enveloping.sign(priv(rsa), null, "Java");
        assertEquals(0, verify(write(enveloping.getDocument(), "enveloping.xml"), pub(rsa)));

        Path data = Files.writeString(dir.resolve("data.txt"), "detached data");
        // The detached reference points at the data file's URI, and no document is set on this
        // signature.
        XMLSignature detached = signer(new XMLSignature(), XMLSignature.DETACHED_SIGNATURE, RSA, data.toUri().toString());
        detached.sign(priv(rsa), null, "Java");
        File file = write(detached.getDocument(), "detached.xml");
        assertEquals(0, verify(file, pub(rsa)));
        Files.writeString(data, "changed data");
        // The same signature file now reports status 2 because the referenced data was rewritten.
        assertEquals(2, verify(file, pub(rsa)));
    }

    @Test
    void dsaAndHmacRoundTrip() throws Exception {
        KeyPair dsa = TestPki.dsaKeys();
        XMLSignature signature = signer(order(), XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.DSA_SIGNATURE_ALGORITHM, "");
        // DSA signing is given a random source, while the RSA and HMAC signs in this file pass
        // null.
        signature.sign(priv(dsa), new JSAFE_SecureRandom(new SecureRandom()), "Java");
        assertEquals(0, verify(write(signature.getDocument(), "dsa.xml"), pub(dsa)));

        JSAFE_SecretKey key = JSAFE_SecretKey.getInstance("shared secret".getBytes(), 0, "Java");
        JSAFE_SecretKey wrong = JSAFE_SecretKey.getInstance("other secret".getBytes(), 0, "Java");
        // HMAC output lengths of 0 and 128 are both signed and verified with the right key and the
        // wrong key.
        for (int bits : new int[] { 0, 128 }) {
            XMLSignature mac = signer(order(), XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.DEFAULT_MAC_ALGORITHM, "");
            mac.setHMACOutputLen(bits);
            mac.sign(key, null, "Java");
            File file = write(mac.getDocument(), "hmac" + bits + ".xml");
            assertEquals(0, verify(file, key));
            // A different secret gives status 1, just as a changed RSA value does.
            assertEquals(1, verify(file, wrong));
        }
        // a MAC cut below 80 bits is neither made nor accepted, even when its bits match
        XMLSignature shortMac = signer(order(), XMLSignature.ENVELOPED_SIGNATURE, XMLSignature.DEFAULT_MAC_ALGORITHM, "");
        // 72 bits is below the 80-bit floor, so sign throws.
        shortMac.setHMACOutputLen(72);
        assertThrows(XMLException.class, () -> shortMac.sign(key, null, "Java"));
        String xml = Files.readString(dir.resolve("hmac128.xml"));
        // Extracts the base64 text of the SignatureValue from the 128-bit file.
        String value = xml.replaceAll("(?s).*SignatureValue>([^<]+)<.*", "$1");
        // Keeps only the first byte, 8 bits, of the real MAC, so those bits still match.
        byte[] cut = Arrays.copyOf(Base64.getMimeDecoder().decode(value), 1);
        // The declared output length is changed from 128 to 8 as well, so the forged file is
        // consistent with its own claim.
        String forged = xml.replace(value, Base64.getEncoder().encodeToString(cut)).replace(">128<", ">8<");
        assertThrows(XMLException.class, () -> verify(write(dir.resolve("hmac8.xml").toFile(), forged), key));
    }

    @Test
    void signsWithKeyFromCertJDatabaseAndVerifiesCertificatePath() throws Exception {
        TestPki.Chain chain = new TestPki.Chain("XML", TestPki.days(-1), TestPki.days(365));
        File folder = dir.resolve("db").toFile();
        FlatFileDB.create(folder);
        FlatFileDB flat = new FlatFileDB("xmldb", folder, "pass phrase".toCharArray());
        CertJ certJ = new CertJ(new Provider[] { flat });
        X509Certificate leaf = new X509Certificate(chain.leaf, 0, 0);
        DatabaseInterface database = (DatabaseInterface) flat.instantiate(certJ);
        // Only the leaf's key and the CA certificate go into the database, and the root is
        // supplied later as the trusted certificate.
        database.insertPrivateKeyByCertificate(leaf, priv(chain.leafKeys));
        database.insertCertificate(new X509Certificate(chain.ca, 0, 0));

        XMLSignature signature = signer(order(), XMLSignature.ENVELOPED_SIGNATURE, RSA, "");
        signature.addKeyInfo(new KeyInfo(new Certificate[] { leaf }, null));
        signature.setCertificates(new Certificate[] { leaf });
        // sign(certJ) takes the signing key from the database, where it is stored under the leaf
        // certificate set on the signature.
        signature.sign(certJ);
        XMLSignature read = new XMLSignature(write(signature.getDocument(), "certj.xml"));

        DatabaseService service = (DatabaseService) certJ.bindServices(1);
        Certificate root = new X509Certificate(chain.root, 0, 0);
        // The path runs from the leaf in KeyInfo through the CA in the database to the trusted
        // root, giving status 0.
        assertEquals(0, read.verify(certJ, new CertPathCtx(0, new Certificate[] { root }, null, null, service)).getStatus());
        // This self-signed root is made from the shared RSA pair and is unrelated to the chain.
        Certificate other = new X509Certificate(TestPki.cert(TestPki.name("CN=Other Root"), rsa.getPublic(),
            TestPki.name("CN=Other Root"), rsa.getPrivate(), 9, TestPki.days(-1), TestPki.days(1)), 0, 0);
        CertPathCtx untrusted = new CertPathCtx(0, new Certificate[] { other }, null, null, service);
        // no certificate reaches the root, so no verification key: XMLSignature throws
        assertThrows(XMLException.class, () -> read.verify(certJ, untrusted));
    }
}
