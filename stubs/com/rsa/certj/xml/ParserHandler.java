// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds and reads W3C XML-DSig Signature elements and canonicalizes nodes (inclusive C14N by
 * Apache Santuario). The dsig elements are written unprefixed in the default namespace, declared
 * on Signature. A node is canonicalized in a copy of its document that was serialized and parsed
 * again namespace-aware, so a document built in memory gives the same bytes as the same document
 * read from a file.
 */
public class ParserHandler {
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * Builds the Signature element: SignedInfo (CanonicalizationMethod, SignatureMethod, one
     * Reference per reference), an empty SignatureValue and KeyInfo from the key infos.
     */
    public static Element generateSignatureElement(XMLSignature signature, Document document) throws XMLException {
        if (signature.getSignatureMethod() == null || signature.getCanonicalizationMethod() == null) {
            throw new XMLException("Signature and canonicalization methods are needed");
        }
        String ns = signature.getXMLNamespace() != null ? signature.getXMLNamespace() : XMLSignature.DEFAULT_XML_NAMESPACE;
        Element element = document.createElementNS(ns, "Signature");
        element.setAttributeNS(XMLNS, "xmlns", ns);
        if (signature.getSignatureID() != null) {
            element.setAttributeNS(null, "Id", signature.getSignatureID());
        }
        Element signedInfo = append(element, ns, "SignedInfo");
        append(signedInfo, ns, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", signature.getCanonicalizationMethod());
        Element method = append(signedInfo, ns, "SignatureMethod");
        method.setAttributeNS(null, "Algorithm", signature.getSignatureMethod());
        if (signature.getHMACOutputLen() != 0) {
            append(method, ns, "HMACOutputLength").setTextContent(Integer.toString(signature.getHMACOutputLen()));
        }
        Reference[] references = signature.getReferences();
        for (int i = 0; references != null && i < references.length; i++) {
            if (references[i] == null) {
                continue;
            }
            String uri = references[i].getURI() == null ? "" : references[i].getURI();
            boolean sameDocument = uri.isEmpty() || uri.startsWith("#");
            String[] transforms = new String[0];
            if (sameDocument && (signature.getSignatureType() & XMLSignature.SIGNATURE_MASK) == XMLSignature.ENVELOPED_SIGNATURE) {
                transforms = new String[] { ns + Reference.ENVELOPED_SIGNATURE };
            }
            Element reference = append(signedInfo, ns, "Reference");
            reference.setAttributeNS(null, "URI", uri);
            if (transforms.length > 0) {
                Element list = append(reference, ns, "Transforms");
                for (String transform : transforms) {
                    append(list, ns, "Transform").setAttributeNS(null, "Algorithm", transform);
                }
            }
            append(reference, ns, "DigestMethod").setAttributeNS(null, "Algorithm", ns + "sha1");
            Element digest = append(reference, ns, "DigestValue");
            if (references[i].getDigestValue() != null) {
                digest.setTextContent(base64(references[i].getDigestValue()));
            }
            references[i].setElement(reference, ns + "sha1", transforms);
        }
        append(element, ns, "SignatureValue");
        KeyInfo[] keyInfos = signature.getKeyInfos();
        Element keyInfo = null;
        for (int i = 0; keyInfos != null && i < keyInfos.length; i++) {
            if (keyInfos[i] != null) {
                keyInfo = keyInfo != null ? keyInfo : append(element, ns, "KeyInfo");
                keyInfos[i].appendTo(keyInfo, ns);
            }
        }
        return element;
    }

    /**
     * The inclusive canonical form of a document or element, with or without comments.
     */
    public static byte[] nodeToByteArray(Node node, boolean a, boolean withComments, Object b) throws XMLException {
        if (node == null) {
            throw new XMLException("Nothing to canonicalize");
        }
        Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
        return canonicalize(follow(reparse(document), pathOf(node)), withComments);
    }

    /**
     * Fills the signature from the first Signature element of the document (namespace, element,
     * SignedInfo, methods, HMAC output length, references, signature value, key infos, objects
     * and the signature type); a document without one is left as it is.
     */
    public static void parseSignature(XMLSignature signature, Document document) throws XMLException {
        Element element = null;
        String ns = null;
        for (int i = 0; element == null && i < XMLSignature.SUPPORTED_XML_NAMESPACES.length; i++) {
            ns = XMLSignature.SUPPORTED_XML_NAMESPACES[i];
            NodeList found = document.getElementsByTagNameNS(ns, "Signature");
            element = found.getLength() > 0 ? (Element) found.item(0) : null;
        }
        if (element == null) {
            return;
        }
        Element signedInfo = child(element, ns, "SignedInfo");
        Element c14n = signedInfo == null ? null : child(signedInfo, ns, "CanonicalizationMethod");
        Element method = signedInfo == null ? null : child(signedInfo, ns, "SignatureMethod");
        Element value = child(element, ns, "SignatureValue");
        if (c14n == null || method == null || value == null) {
            throw new XMLException("Signature without SignedInfo, its methods or SignatureValue");
        }
        signature.setXMLNamespace(ns);
        signature.setSignatureElement(element);
        signature.setSignedInfo(signedInfo);
        if (element.hasAttribute("Id")) {
            signature.setSignatureID(element.getAttribute("Id"));
        }
        signature.setCanonicalizationMethod(c14n.getAttribute("Algorithm"));
        signature.setSignatureMethod(method.getAttribute("Algorithm"));
        Element hmacLength = child(method, ns, "HMACOutputLength");
        if (hmacLength != null) {
            try {
                signature.setHMACOutputLen(Integer.parseInt(hmacLength.getTextContent().trim()));
            } catch (NumberFormatException e) {
                throw new XMLException("Bad HMACOutputLength: " + hmacLength.getTextContent());
            }
        }
        signature.setSignatureValue(unbase64(value));
        boolean enveloped = false;
        boolean inside = false;
        for (Element reference : children(signedInfo, ns, "Reference")) {
            Reference parsed = Reference.parse(reference, ns);
            signature.addReference(parsed);
            for (String transform : parsed.getTransforms()) {
                enveloped |= transform.endsWith("#" + Reference.ENVELOPED_SIGNATURE);
            }
            String uri = parsed.getURI();
            inside |= uri != null && uri.startsWith("#") && findById(element, uri.substring(1)) != null;
        }
        Element keyInfo = child(element, ns, "KeyInfo");
        if (keyInfo != null) {
            signature.addKeyInfo(KeyInfo.parse(keyInfo, ns));
        }
        for (Element object : children(element, ns, "Object")) {
            signature.addXMLObject(object);
        }
        if (element.getParentNode() instanceof Element) {
            signature.setSignatureType(enveloped ? XMLSignature.ENVELOPED_SIGNATURE : XMLSignature.DETACHED_SIGNATURE);
        } else {
            signature.setSignatureType(inside ? XMLSignature.ENVELOPING_SIGNATURE : XMLSignature.DETACHED_SIGNATURE);
        }
    }

    /* helpers of the xml package */

    /** The inclusive canonical form of a node of a namespace-aware document. */
    static byte[] canonicalize(Node node, boolean withComments) throws XMLException {
        try {
            Init.init();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Canonicalizer.getInstance(withComments ? Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS
                                                   : Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(node, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new XMLException("Cannot canonicalize: " + e.getMessage());
        }
    }

    /** A namespace-aware copy of the document: serialized and parsed again. */
    static Document reparse(Document document) throws XMLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (Exception e) {
            throw new XMLException("Cannot serialize the document: " + e.getMessage());
        }
        return parse(new ByteArrayInputStream(out.toByteArray()));
    }

    /** Parses XML namespace-aware, without external entities or DTDs. */
    static Document parse(InputStream in) throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new XMLException("Cannot parse the XML data: " + e.getMessage());
        }
    }

    /** The position of a node: its element index under each ancestor, from the document down. */
    static int[] pathOf(Node node) throws XMLException {
        List<Integer> steps = new ArrayList<>();
        for (Node current = node; !(current instanceof Document); current = current.getParentNode()) {
            if (!(current instanceof Element) || current.getParentNode() == null) {
                throw new XMLException("Only elements of a document can be canonicalized");
            }
            int index = 0;
            for (Node sibling = current.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
                index += sibling instanceof Element ? 1 : 0;
            }
            steps.add(0, index);
        }
        return steps.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The node at a path of pathOf in a copy of the document. */
    static Node follow(Document copy, int[] path) throws XMLException {
        Node current = copy;
        for (int step : path) {
            Node child = current.getFirstChild();
            for (int index = -1; child != null; child = child.getNextSibling()) {
                if (child instanceof Element && ++index == step) {
                    break;
                }
            }
            if (child == null) {
                throw new XMLException("The copy of the document differs from the document");
            }
            current = child;
        }
        return current;
    }

    /** The first element at or under node whose Id (or ID, id) attribute is id. */
    static Element findById(Node node, String id) {
        if (node instanceof Element) {
            Element element = (Element) node;
            if (id.equals(element.getAttribute("Id")) || id.equals(element.getAttribute("ID"))
                    || id.equals(element.getAttribute("id"))) {
                return element;
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Element found = findById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearest ancestor (or the element itself) named name in the namespace. */
    static Element enclosing(Element element, String ns, String name) {
        for (Node node = element; node instanceof Element; node = node.getParentNode()) {
            if (is(node, ns, name)) {
                return (Element) node;
            }
        }
        return null;
    }

    static Element child(Element parent, String ns, String name) {
        List<Element> found = children(parent, ns, name);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<Element> children(Element parent, String ns, String name) {
        List<Element> found = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (is(child, ns, name)) {
                found.add((Element) child);
            }
        }
        return found;
    }

    /** Appends a new unprefixed element of the namespace to parent. */
    static Element append(Element parent, String ns, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, name));
    }

    static String base64(byte[] data) {
        return new String(Base64Transformer.encodeBase64(data, 0, data.length), StandardCharsets.US_ASCII);
    }

    static byte[] unbase64(Element element) throws XMLException {
        byte[] text = element.getTextContent().getBytes(StandardCharsets.US_ASCII);
        try {
            return Base64Transformer.decodeBase64Data(text, 0, text.length);
        } catch (IllegalArgumentException e) {
            throw new XMLException("Bad Base64 in " + element.getLocalName());
        }
    }

    private static boolean is(Node node, String ns, String name) {
        return node instanceof Element && ns != null && ns.equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
    }
}
