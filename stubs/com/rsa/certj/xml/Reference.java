// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;

/**
 * A reference of a signature and its SHA-1 digest. The URI says what is digested: "" the whole
 * document without the signature (enveloped-signature transform), "#id" the element whose Id
 * attribute is id, anything else the bytes of an external file or URL. Same-document data is
 * digested in its inclusive canonical form without comments.
 */
public class Reference {
    static final String ENVELOPED_SIGNATURE = "enveloped-signature";

    private String uri;
    private byte[] digestValue;
    private String digestMethod;
    private String[] transforms = new String[0];
    private Element element;

    public Reference() {
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public byte[] getDigestValue() {
        return digestValue == null ? null : digestValue.clone();
    }

    /**
     * Digests what the URI names, taking same-document references from the node's document, and
     * writes the value into this reference's DigestValue element.
     *
     * @param node the document (or a node of it) holding the referenced data
     * @param flag not used: the URI decides what is digested
     */
    public void makeDigestValue(Node node, boolean flag) throws XMLException {
        digestValue = digest(node);
        if (element != null) {
            Element value = ParserHandler.child(element, element.getNamespaceURI(), "DigestValue");
            if (value == null) {
                value = ParserHandler.append(element, element.getNamespaceURI(), "DigestValue");
            }
            value.setTextContent(ParserHandler.base64(digestValue));
        }
    }

    /**
     * Digests the referenced data again and compares with the digest value; on a mismatch (or
     * when the data cannot be read) the reason is appended to description.
     */
    public boolean verify(XMLSignature signature, StringBuffer description) throws XMLException {
        if (digestValue == null) {
            description.append("Reference \"").append(uri).append("\" has no digest value");
            return false;
        }
        byte[] actual;
        try {
            actual = digest(signature.getDocument());
        } catch (XMLException e) {
            description.append("Reference \"").append(uri).append("\" cannot be digested: ").append(e.getMessage());
            return false;
        }
        if (!MessageDigest.isEqual(actual, digestValue)) {
            description.append("Digest of reference \"").append(uri).append("\" does not match");
            return false;
        }
        return true;
    }

    /** Ties this reference to its Reference element and the transforms written there. */
    void setElement(Element element, String digestMethod, String[] transforms) {
        this.element = element;
        this.digestMethod = digestMethod;
        this.transforms = transforms.clone();
    }

    String[] getTransforms() {
        return transforms.clone();
    }

    /** Reads a Reference element: URI, transforms, digest method and value. */
    static Reference parse(Element element, String ns) throws XMLException {
        Reference reference = new Reference();
        reference.uri = element.hasAttribute("URI") ? element.getAttribute("URI") : null;
        List<String> algorithms = new ArrayList<>();
        Element transforms = ParserHandler.child(element, ns, "Transforms");
        if (transforms != null) {
            for (Element transform : ParserHandler.children(transforms, ns, "Transform")) {
                algorithms.add(transform.getAttribute("Algorithm"));
            }
        }
        Element method = ParserHandler.child(element, ns, "DigestMethod");
        Element value = ParserHandler.child(element, ns, "DigestValue");
        if (method == null || value == null) {
            throw new XMLException("Reference without DigestMethod or DigestValue");
        }
        reference.setElement(element, method.getAttribute("Algorithm"), algorithms.toArray(new String[0]));
        reference.digestValue = ParserHandler.unbase64(value);
        return reference;
    }

    private byte[] digest(Node node) throws XMLException {
        String ns = element != null ? element.getNamespaceURI() : XMLSignature.DEFAULT_XML_NAMESPACE;
        if (digestMethod != null && !Arrays.asList(XMLSignature.SUPPORTED_DIGEST_ALGORITHMS).contains(digestMethod)) {
            throw new XMLException("Unsupported digest method: " + digestMethod);
        }
        boolean enveloped = false;
        boolean c14n = false;
        for (String transform : transforms) {
            if (transform.endsWith("#" + ENVELOPED_SIGNATURE)) {
                enveloped = true;
            } else {
                Transformer.getInstance(transform);
                c14n = true;
            }
        }
        String target = uri == null ? "" : uri;
        byte[] data;
        if (target.isEmpty() || target.startsWith("#")) {
            if (node == null) {
                throw new XMLException("No document to take reference \"" + target + "\" from");
            }
            Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
            Document copy = ParserHandler.reparse(document);
            Element signature = element == null ? null : ParserHandler.enclosing(element, ns, "Signature");
            if (enveloped && signature != null) {
                Node copied = ParserHandler.follow(copy, ParserHandler.pathOf(signature));
                copied.getParentNode().removeChild(copied);
            }
            Node referenced = target.isEmpty() ? copy : ParserHandler.findById(copy, target.substring(1));
            if (referenced == null) {
                throw new XMLException("No element with Id \"" + target.substring(1) + "\"");
            }
            data = ParserHandler.canonicalize(referenced, false);
        } else {
            data = read(target);
            if (c14n) {
                data = ParserHandler.canonicalize(ParserHandler.parse(new ByteArrayInputStream(data)), false);
            }
        }
        try {
            JSAFE_MessageDigest sha1 = JSAFE_MessageDigest.getInstance("SHA1", "Java");
            sha1.digestInit();
            sha1.digestUpdate(data, 0, data.length);
            return sha1.digestFinal();
        } catch (JSAFE_Exception e) {
            throw new XMLException("Cannot digest: " + e.getMessage());
        }
    }

    /** The bytes of a URL or, when the URI is not a URL, of a file. */
    private static byte[] read(String location) throws XMLException {
        try (InputStream in = open(location)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new XMLException("Cannot read " + location + ": " + e.getMessage());
        }
    }

    private static InputStream open(String location) throws IOException {
        try {
            return new URL(location).openStream();
        } catch (MalformedURLException e) {
            return new FileInputStream(location);
        }
    }
}
