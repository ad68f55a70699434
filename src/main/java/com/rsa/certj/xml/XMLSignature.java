package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_Key;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the settings and results of one XML signature. The no-argument constructor starts empty,
 * for signing. The other constructors parse an input, and the parsed document becomes both the
 * document and the data node.
 */
public class XMLSignature implements Cloneable, Serializable
{
    /**
     * Signature type values, as set by setSignatureType() and returned by getSignatureType().
     * SIGNATURE_MASK selects the type bits of the value.
     */
    public static final int SIGNATURE_MASK = 14;
    /**
     * Each type is a single bit inside SIGNATURE_MASK (14 = 8|4|2). sign() accepts a value only
     * when exactly one of these bits remains after masking.
     */
    public static final int DETACHED_SIGNATURE = 8;
    public static final int ENVELOPING_SIGNATURE = 4;
    public static final int ENVELOPED_SIGNATURE = 2;

    /**
     * The default digest algorithm used to make digests of the objects referenced by the Reference objects.
     */
    public static final String DEFAULT_DIGEST_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#sha1";

    /**
     * The default MAC algorithm.
     */
    public static final String DEFAULT_MAC_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

    /**
     * The DSA signature algorithm.
     */
    public static final String DSA_SIGNATURE_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    /**
     * The RSA signature algorithm.
     */
    public static final String RSA_SIGNATURE_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    /**
     * List of supported MAC algorithms.
     */
    public static final String[] SUPPORTED_MAC_ALGORITHMS={
        "http://www.w3.org/2000/09/xmldsig#hmac-sha1", "http://www.w3.org/2000/07/xmldsig#hmac-sha1"
    };

    /**
     * List of RSA, DSA, and HMAC signature algorithms supported.
     */
    public static final String[] SUPPORTED_SIGNATURE_ALGORITHMS={
        "http://www.w3.org/2000/09/xmldsig#dsa-sha1", "http://www.w3.org/2000/07/xmldsig#dsa-sha1",
        "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "http://www.w3.org/2000/07/xmldsig#rsa-sha1",
        "http://www.w3.org/2000/09/xmldsig#hmac-sha1", "http://www.w3.org/2000/07/xmldsig#hmac-sha1"
    };

    /**
     * The default XML namespace used by the signature algorithms.
     */
    public static final String DEFAULT_XML_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * List of supported XML namespaces.
     */
    public static final String[] SUPPORTED_XML_NAMESPACES={
        "http://www.w3.org/2000/09/xmldsig#",
        "http://www.w3.org/2000/07/xmldsig#"
    };

    /**
     * List of digest algorithms supported.
     */
    public static final String[] SUPPORTED_DIGEST_ALGORITHMS={
        "http://www.w3.org/2000/09/xmldsig#sha1", "http://www.w3.org/2000/07/xmldsig#sha1"
    };

    /**
     * The signature type.
     */
    private int signatureType;

    /**
     * The ID of this signature (optional)
     */
    private String signatureId;

    /* vector of references to data objects */
    private Vector references=null;

    /* vector of ds:Object elements included in the signature */
    private Vector xmlObjects=null;

    /* vector of key information */
    private Vector keyInfos=null;


    /**
     * The canonicalization method of SignedInfo.
     */
    private String c14nMethod;

    /**
     * The signature methods.
     */
    private String signatureMethod;

    /**
     * The array of certificates.
     */
    private Certificate[] certificates=null;

    /**
     * The public verification key.
     */
    private JSAFE_PublicKey key=null;

    /**
     * The signature value.
     */
    private byte[] signatureValue=null;

    /**
     * The SignedInfo element (to be generated when signing, computed when parsing)
     */
    private Node signedInfo=null;

    /**
     * The Document object.
     */
    private Document document=null;

    /**
     * The original data node; by default the parsed document.
     */
    private Node originalDataNode=null;

    /**
     * The signature element that gets appended to the docuemnt after signing
     */
    private Element signatureElement=null;

    /**
     * The output length (in bits) of the HMAC.
     */
    private int hmacLength;

    /**
     * The XML namespace to be used in the document.
     */
    private String xmlNamespace;


    /**
     * Default Constructor.  This constructor prepares the XMLSignature object for
     * signing/setting XMLSignature member variables (the parsing process is skipped).
     */
    public XMLSignature()
    {
    }


    /**
     * Initialize XMLSignature object. This method will read the content of the
     * file specified by fileName, put it into the Document object.
     *
     * @param fileName the path of the file to be parsed
     * @exception XMLException if the File doesn't exist or is not a valid XML document
     */
    public XMLSignature(String fileName) throws XMLException
    {
        if(fileName==null)
            throw new XMLException("Can't read file: file is null");

        InputSource inputSource=null;


        // First try URL
        try
        {
            // The name is tried as a URL first. A plain path such as data.xml or C:\data.xml has
            // no known protocol, raises MalformedURLException, and is then opened as a file.
            URL url = new URL(fileName);
            InputStream inputStream=url.openStream();
            inputSource = new InputSource(inputStream);
        }
        // if not an URL, try FileInputStream
        catch (MalformedURLException me)
        {
            try
            {
                FileInputStream fis=new FileInputStream(fileName);
                inputSource = new InputSource(fis);
            }
            catch (IOException ioe)
            {
                // Both messages are reported, since the name failed both as a URL and as a file.
                throw new XMLException("Can't intialize the XMLSignature object:\n"+me.getMessage()+"\n or "+ioe.getMessage());
            }

        }
        catch (IOException ioe)
        {
            // An I/O failure on a well-formed URL is not retried as a file.
            throw new XMLException("Can't initialize the XMLSignature object:\n"+ioe.getMessage());
        }

        // parse the file
        parseInput(inputSource);
    }

    /**
     * Private method, parses an InputSource
     */
    private void parseInput(InputSource inputSource) throws XMLException
    {
        try
        {
            // create a new DOMParser and parse the XML file
            DOMParser parser=new DOMParser();
            // External general and parameter entities are not read and the external DTD is not
            // loaded, so the parse uses only the input itself.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.parse(inputSource);
            document=parser.getDocument();
            // by default, the document should be digested
            originalDataNode=document;
            ParserHandler.parseSignature(this, document);
        }
        catch(SAXException se)
        {
            throw new XMLException("Can't parse the XML document\n"+se.getMessage());
        }
        catch(IOException ioe)
        {
            throw new XMLException("Can't parse the XML document\n"+ioe.getMessage());
        }

    }

    /**
     * Initialize XMLSignature object. This method will read the content of the
     * file, put it into the Document object.
     *
     * @param file the file to be parsed
     * @exception XMLException if the File doesn't exist or is not a valid XML document
     */
    public XMLSignature(File file) throws XMLException
    {
        if(file==null)
            throw new XMLException("Can't read file: file is null");

        InputSource inputSource=null;
        try
        {
            FileInputStream fis=new FileInputStream(file);
            inputSource = new InputSource(fis);
        }
        catch (IOException ioe)
        {
            throw new XMLException("Can't intialize the XMLSignature object:\n"+ioe.getMessage());
        }

        // parse the file
        parseInput(inputSource);
    }

     /**
     * Initialize XMLSignature object. This method will read the content of the
     * InputStream, put it into the Document object.
     *
     * @param inputStream containing the XML file to be parsed
     * @exception XMLException if the InputStream is null or is not valid XML
     */
    public XMLSignature(InputStream inputStream) throws XMLException
    {
        if(inputStream==null)
            throw new XMLException("Can't read inputStream: inputStream is null");

        InputSource inputSource=new InputSource(inputStream);

        // parse the file
        parseInput(inputSource);
    }

    /* methods for protected fields */
        /**
     * Retrieve the node to be signed.
     * Used in signing, after verifying the references.
     *
     * @return the Node representing the Node to be signed.
     */
    protected Node getOriginalDataNode()
    {
        return originalDataNode;
    }

    /**
     * Set the node to be signed.
     *
     * @param node representing the Node to be signed.
     */
    protected void setOriginalDataNode(Node node)
    {
        originalDataNode=node;
    }

    /**
     * Set the SignedInfo element. Used in verification.
     *
     * @param node representing the signed info node
     */
    protected void setSignedInfo(Node node)
    {
        signedInfo=node;
    }

    /**
     * Get the SignedInfo node. Used in verification and signing
     *
     * @return the signed info node
     */
    protected Node getSignedInfo()
    {
        return signedInfo;
    }


    /* public methods */
    /* setting/getting data for signing: setting is performed before signing, getting after parsing */

    /**
     * Set the signature type.
     * @see #getSignatureType
     * @see #SIGNATURE_MASK
     * @param type the signature type
     * @see #DETACHED_SIGNATURE
     * @see #ENVELOPING_SIGNATURE
     * @see #ENVELOPED_SIGNATURE
     */
    public void setSignatureType(int type)
    {
        signatureType=type;
    }

    /**
     * Get the signature type.
     *
     * @return the type of this signature. This value can be SIGNATURE_MASK,
     * DETACHED_SIGNATURE, ENVELOPING_SIGNATURE, or ENVELOPED_SIGNATURE
     * @see #setSignatureType
     * @see #SIGNATURE_MASK
     * @see #DETACHED_SIGNATURE
     * @see #ENVELOPING_SIGNATURE
     * @see #ENVELOPED_SIGNATURE
     */
    public int getSignatureType()
    {
        return signatureType;
    }


    /**
     * Set the ID of the Signature
     *
     * @param signatureID the signature ID
     * @see #getSignatureID
     */
    public void setSignatureID(String signatureID)
    {
        signatureId=signatureID;
    }

    /**
     * retrieves the signature ID
     *
     * @return signature ID
     * @see #setSignatureID
     */
    public String getSignatureID()
    {
        return signatureId;
    }
    
    /**
     * Set the certificates.
     *
     * @param certs the certificates array
     */
    public void setCertificates(Certificate[] certs)
    {
        // A copy of the array is kept, but the Certificate objects in it are shared. null leaves
        // the current certificates unchanged.
        if(certs!=null)
        {
            certificates=new Certificate[certs.length];
            for(int i=0; i<certs.length; i++)
                certificates[i]=certs[i];
        }
    }

    /**
     * Set the signature verification key.
     *
     * @param key the signature key
     */
    public void setKey(JSAFE_PublicKey key)
    {
        this.key=key;
    }

    /**
     * Add a reference to the list of references.
     * @param reference the reference
     * @see #getReferences
     * @see #setReferences
     */
    public void addReference(Reference reference)
    {
        // null is ignored here, unlike addKeyInfo and addXMLObject, which store null entries.
        if(reference!=null)
        {
            if(references==null)
                references=new Vector();

            references.addElement(reference);
        }
    }

    /**
     * Set the references.
     * @param references the list of references
     * @see #getReferences
     * @see #addReference
     */
    public void setReferences(Reference[] references)
    {
        // null leaves the current list unchanged; otherwise the list is replaced. Null elements
        // are stored but skipped when signing and verifying.
        if(references!=null)
        {
            if(this.references==null)
                this.references=new Vector(references.length);
            else
            {
                this.references.ensureCapacity(references.length);
                this.references.removeAllElements();
            }

            for(int i=0; i<references.length; i++)
                this.references.addElement(references[i]);
        }

    }


    /**
     * Get the references.
     * @return the list of references
     * @see #setReferences
     * @see #addReference
     */
    public Reference[] getReferences()
    {
        // Returns null, not an empty array, when no reference was ever set, and a new array on
        // each call. getKeyInfos and getXMLObjects follow the same rule.
        Reference[] references=null;
        if(this.references!=null)
        {
            references=new Reference[this.references.size()];
            this.references.copyInto(references);
        }
        return references;
    }

    /**
     * Set the HMAC output length
     * @param bitsLength the HMAC output length in bits
     * @see #getHMACOutputLen
     */
    public void setHMACOutputLen(int bitsLength)
    {
        // 0 means the full MAC. Other values are checked only when signing or verifying, and must
        // be a multiple of 8 from 80 to 160.
        hmacLength=bitsLength;
    }

    /**
     * Get the HMAC output length
     * @return the HMAC value length (in bits)
     * @see #setHMACOutputLen
     */
    public int getHMACOutputLen()
    {
        return hmacLength;
    }

    /**
     * Set the list of KeyInfos
     *
     * @param keyInfos the list of KeyInfo objects to be put in the signature
     * @see #getKeyInfos
     * @see #addKeyInfo
     */
    public void setKeyInfos(KeyInfo[] keyInfos)
    {
        if(keyInfos!=null)
        {
            if(this.keyInfos==null)
                this.keyInfos=new Vector(keyInfos.length);
            else
                this.keyInfos.removeAllElements();
            for(int i=0; i<keyInfos.length; i++)
                this.keyInfos.addElement(keyInfos[i]);
        }
    }

    /**
     * Add a KeyInfo object
     *
     * @param keyInfo the KeyInfo object
     * @see #getKeyInfos
     * @see #setKeyInfos
     */
    public void addKeyInfo(KeyInfo keyInfo)
    {
        if(keyInfos==null)
            keyInfos=new Vector();
        keyInfos.addElement(keyInfo);
    }

    /**
     * Retrieves the key infos
     *
     * @return the list of key infos
     * @see #setKeyInfos
     * @see #addKeyInfo
     */
    public KeyInfo[] getKeyInfos()
    {
        KeyInfo[] keyInfos=null;
        if(this.keyInfos!=null)
        {
            keyInfos=new KeyInfo[this.keyInfos.size()];
            this.keyInfos.copyInto(keyInfos);
        }
        return keyInfos;
    }

    /**
     * Set the signature method
     *
     * @param signatureMethod the signature method
     * @exception XMLException if the specified signature algorithm is not supported
     * @see #getSignatureMethod
     */
    public void setSignatureMethod(String signatureMethod) throws XMLException
    {
        // null is ignored and leaves the current method unchanged.
        if(signatureMethod!=null)
        {
            /* check to see if the signature method requested is supported */
            for(int i=0; i<SUPPORTED_SIGNATURE_ALGORITHMS.length; i++)
            {
                if(signatureMethod.equals(SUPPORTED_SIGNATURE_ALGORITHMS[i]))
                {
                    this.signatureMethod=signatureMethod;
                    // update the XML namespace, if necessary
                    if(xmlNamespace==null)
                        xmlNamespace=signatureMethod.substring(0, signatureMethod.indexOf("#")+1);
                    return;
                }
            }

            throw new XMLException("Unsupported signature method");
        }
    }

    /**
     * Get the signature method
     *
     * @return the signature method
     * @see #setSignatureMethod
     */
    public String getSignatureMethod()
    {
        return signatureMethod;
    }


    /**
     * Set the canonicalization method
     *
     * @param c14nMethod the canonicalization algorithm
     * @exception XMLException if the canonicalization algorithm is not supported
     * @see #getCanonicalizationMethod
     */
    public void setCanonicalizationMethod(String c14nMethod) throws XMLException
    {
        // Accepted if listed in either Transformer list; null is ignored.
        if(c14nMethod!=null)
        {
            for(int i=0; i<Transformer.C14N_LIST.length; i++)
            {
                if(c14nMethod.equals(Transformer.C14N_LIST[i]))
                {
                    this.c14nMethod=c14nMethod;
                    return;
                }
            }
            for(int i=0; i<Transformer.C14N_WITH_COMMENTS_LIST.length; i++)
            {
                if(c14nMethod.equals(Transformer.C14N_WITH_COMMENTS_LIST[i]))
                {
                    this.c14nMethod=c14nMethod;
                    return;
                }
            }

            throw new XMLException("Not supported canonicalization aglorithm");
        }
    }

    /**
     * Get the canonicalization method
     *
     * @return the URI of the signed info canonicalization method
     * @see #setCanonicalizationMethod
     */
    public String getCanonicalizationMethod()
    {
        return c14nMethod;
    }

    /**
     * Sets the signature value.
     *
     * @param value the value of the signature
     * @see #getSignatureValue
     */
    protected void setSignatureValue(byte[] value)
    {
        if(value!=null)
        {
            // The caller's array is copied in, but getSignatureValue returns the stored array
            // itself.
            signatureValue=new byte[value.length];
            System.arraycopy(value, 0, signatureValue, 0, value.length);
        }
    }

    /**
     * Retrieves the signature value.
     *
     * @return the BASE64 decoded signature value
     * @see #setSignatureValue
     */
    public byte[] getSignatureValue()
    {
        return signatureValue;
    }

    /**
     * Set the XMLObjects (ds:Object children of the ds:Signature)
     *
     * @param objects the list of objects contained in this XMLSignature
     * @see #addXMLObject
     * @see #getXMLObjects
     */
    public void setXMLObjects(Element[] objects)
    {
        if(objects!=null)
        {
            if(xmlObjects==null)
                xmlObjects=new Vector(objects.length);
            else
                xmlObjects.removeAllElements();
            for(int i=0; i<objects.length; i++)
                xmlObjects.addElement(objects[i]);
        }
    }

    /**
     * Add an XMLObject, contained in this signature
     *
     * @param object the XMLObject to be added
     * @see #setXMLObjects
     * @see #getXMLObjects
     */
    public void addXMLObject(Element object)
    {
        if(xmlObjects==null)
            xmlObjects=new Vector();
        xmlObjects.addElement(object);
    }

    /**
     * Get the XMLObjects (ds:Object children of the ds:Signature)
     *
     * @return the array of XMLObjects contained in this XMLSignature
     * @see #setXMLObjects
     * @see #addXMLObject
     */
    public Element[] getXMLObjects()
    {
        Element[] xmlObjects=null;
        if(this.xmlObjects!=null)
        {
            xmlObjects=new Element[this.xmlObjects.size()];
            this.xmlObjects.copyInto(xmlObjects);
        }
        return xmlObjects;
    }

    /**
     * Retrieves the object contained in the XMLSignature
     *
     * @param objectID the ID of the object
     * @return The Element object identified by the object ID.
     */
    public Element getXMLObjectByID(String objectID)
    {
        if(objectID==null)
            return null;

        if(xmlObjects!=null)
        {
            for(int i=0; i<xmlObjects.size(); i++)
            {
                // The first object whose Id attribute equals objectID is returned, and null
                // entries are skipped.
                if((xmlObjects.elementAt(i)!=null) && ((Element)xmlObjects.elementAt(i)).getAttribute("Id").equals(objectID))
                {
                    return (Element)xmlObjects.elementAt(i);
                }
            }

            return null;
        }
        else
            return null;
    }

    /* the signing/verifying methods */

    /**
     * Signs the document.
     * Based on the information already set, this method will sign the XML document
     * either encoded in the constructor, or found in InputSource.
     * Use this method if the certificates were set, but not the key (in this case, the
     * selection of the CertJ DatabaseService object would be done with the certificates).
     * If none of the certificates or keys are set, the signing process will try to extract them
     * from the KeyInfo objects; if this process fails, an exception is thrown.
     * @param certj the certj object holding the CertJ services.
     * @exception XMLException if: the certj object is not set, can't find the right
     * certificate/key (if more than one certificate is set), the signature method is not set,
     * not set references, error in signing (improper  algorithm or method).
     * @see #sign(JSAFE_Key, JSAFE_SecureRandom, String)
     * @see #sign(CertJ, JSAFE_Key, JSAFE_SecureRandom, String)
     */
    public void sign(CertJ certj) throws XMLException
    {
        if(certj==null)
            throw new XMLException("Can't sign the document: certj is null");

        try
        {
            JSAFE_PrivateKey privateKey=null;
            // Private key choice: a key alone, or a key together with certificates, is looked up
            // by the public key. A single certificate with no key is looked up by that
            // certificate. Several certificates with no key are rejected, since none can be
            // picked.
            DatabaseService databaseService=null;

            // if neither is set, the keyinfos may have the certificate/key
            if((certificates==null) && (key==null))
            {
                // KeyInfos are consulted only when neither certificates nor a key was set.
                getCertificateAndKey(certj);
            }

            // if neither of the certificates or key is set, throw an exception
            if((certificates==null) && (key==null))
                throw new XMLException("Can't sign: No certificates or key available");

            // bind the database service
            databaseService=(DatabaseService)certj.bindServices(1);
            // only the key available
            if(((key!=null) && (certificates==null)))
                privateKey=databaseService.selectPrivateKeyByPublicKey(key);
            else if(key==null && certificates!=null && certificates.length>1)
                throw new XMLException("Public key not set, can't choose the right certificate");
            // only one certificate available
            else if((key==null && certificates!=null && certificates.length==1))
                privateKey=databaseService.selectPrivateKeyByCertificate(certificates[0]);
            else
                privateKey=databaseService.selectPrivateKeyByPublicKey(key);

            // The CertJ object's random source and device are used, and the object itself is
            // passed on so its PKCS11 sessions are used.
            sign(certj, privateKey, certj.getRandomObject(), certj.getDevice());
        }
        catch(CertJException cje)
        {
            throw new XMLException("Can't sign the XML document:\n"+cje.getMessage());
        }
    }

    /**
     * Signs the document.
     * Based on the private key already set, the method will sign the XML document
     * either encoded in the constructor, or found in InputSource.
     * This method is useful for the case when we don't have CertJ objects available.
     * @param signKey the private key
     * @param rand the Secure Random object
     * @param device the name of the device to perform the operations
     * @exception XMLException if: the signature method is not set, not set references,
     * error in signing (improper  algorithm or method).
     * @see #sign(CertJ)
     * @see #sign(CertJ, JSAFE_Key, JSAFE_SecureRandom, String)
     */
    public void sign(JSAFE_Key signKey, JSAFE_SecureRandom rand, String device) throws XMLException
    {
        sign(null, signKey, rand, device);
    }

    /**
     * Signs the document.
     * This method is a lower level alternative to all the other signing methods.
     * If the CertJ param is given, its PKCS11 sessions are used for signing.
     * @param certj the CertJ object holding the CertJ services. optional, can be null.
     * @param signKey the private key for signing.
     * @param rand the Secure Random object. Required for DSA signatures.
     * @param device the name of the device to perform the operations
     * @exception XMLException if: the key or device is not set, the signature method is not set,
     * not set references, error in signing (improper  algorithm or method).
     * @see #sign(CertJ)
     * @see #sign(JSAFE_Key, JSAFE_SecureRandom, String)
     */
    public void sign(CertJ certj, JSAFE_Key signKey, JSAFE_SecureRandom rand, String device) throws XMLException
    {
        if(signKey==null)
            throw new XMLException("Error in signing: signKey not set");

        if(device==null)
            throw new XMLException("Error in signing: device not set");

        // mandatory fields
        if(signatureMethod==null)
            throw new XMLException("Error in signing: signature method not set");
        if(references==null)
            throw new XMLException("Error in signing: References not set");

        
        /* check the type of signature desired */
        switch(signatureType&SIGNATURE_MASK)
        {
            // Only the bits in SIGNATURE_MASK are tested. A type of 0 (the field's initial value)
            // or a combination such as 6 reaches the default branch and throws. Bit 0 is ignored,
            // so 3 signs as enveloped.
            case ENVELOPING_SIGNATURE:
                // check to see if there is something to  sign
                if(document==null)
                    throw new XMLException("Error in generating signature element:root document not available");
                // The enveloped data can only be the parsed document itself, so any other data
                // node is rejected.
                if((originalDataNode!=null) && (originalDataNode!=document))
                    throw new XMLException("Error in signing: Can't specify more than one root document");
                signatureElement=ParserHandler.generateSignatureElement(this, document);
                // Caller-supplied ds:Object elements are appended before the Object that wraps the
                // document.
                if(xmlObjects!=null)
                {
                    for(int i=0; i<xmlObjects.size(); i++)
                    {
                        if(xmlObjects.elementAt(i)!=null)
                            signatureElement.appendChild((Element)xmlObjects.elementAt(i));
                    }
                }
                if(originalDataNode!=null)
                {
                    /* build the Object element that will  wrap the original document */
                    Element objectElement=document.createElement("dsig:Object");
                    // The Object Id comes from the first non-null reference only. A null URI on
                    // that reference is replaced with "", and a URI such as "#obj" gives the Id
                    // "obj".
                    for(int i=0; i<references.size(); i++)
                    {
                        if(references.elementAt(i)==null)
                            continue;

                        Reference r=(Reference)references.elementAt(i);
                        // the Object Id is taken from the first reference URI (empty if not set)
                        if(r.getURI()==null)
                            r.setURI("");

                        // the URI doesn't contain the "#"
                        if(r.getURI().indexOf("#")==-1)
                            objectElement.setAttribute("Id", r.getURI());
                        else
                            objectElement.setAttribute("Id", r.getURI().substring(1));

                        break;
                    }
                    // xmlns="" undeclares any default namespace for the wrapped content, and the
                    // dsig prefix is bound to xmlNamespace.
                    objectElement.setAttribute("xmlns", "");
                    objectElement.setAttribute("xmlns:dsig", xmlNamespace);
                    // appendChild moves the existing root element into the Object, leaving the
                    // document without an element child. This has to happen before the Signature
                    // is appended to the document, which allows only one document element.
                    objectElement.appendChild(document.getDocumentElement());
                    signatureElement.appendChild(objectElement);
                }
                // set the signature element to the document
                document.appendChild(signatureElement);
                // if the original node was null, set it to be the document
                if(originalDataNode==null)
                {
                    originalDataNode=document;
                }
                // Digests are computed only after the Signature element is in place, so they see
                // the final tree. A reference that already has a digest value keeps it.
                for(int i=0; i<references.size(); i++)
                {
                    if(references.elementAt(i)==null)
                        continue;

                    Reference r=(Reference)references.elementAt(i);
                    if(r.getDigestValue()==null)
                    {
                        // the digests have to be set before generating the signed info
                        r.makeDigestValue(originalDataNode, false);
                    }
                }
                break;
            case ENVELOPED_SIGNATURE:
                // check if the root document exists
                if(document==null)
                    throw new XMLException("Error in generating signature element:root document not available");
                // As in the enveloping case, only the parsed document itself can be the data node.
                if((originalDataNode!=null) && (originalDataNode!=document))
                    throw new XMLException("Can't specify more than more root");

                // The Signature goes under the root element. If the document has no root element,
                // the Signature is generated but attached nowhere.
                signatureElement=ParserHandler.generateSignatureElement(this, document);
                if(xmlObjects!=null)
                {
                    for(int i=0; i<xmlObjects.size(); i++)
                    {
                        if(xmlObjects.elementAt(i)!=null)
                            signatureElement.appendChild((Element)xmlObjects.elementAt(i));
                    }
                }
                /* append the ds:Signature as child of the root document element */
                if(document.getDocumentElement()!=null)
                    document.getDocumentElement().appendChild(signatureElement);
                // if the original node was null, set it to be the document
                if(originalDataNode==null)
                {
                    originalDataNode=document;
                }

                // Same rule as the enveloping case: digests are taken after attachment, and
                // existing digest values are kept.
                for(int i=0; i<references.size(); i++)
                {
                    if(references.elementAt(i)==null)
                        continue;

                    Reference r=(Reference)references.elementAt(i);
                    if(r.getDigestValue()==null)
                    {
                        // the digests have to be set before generating the signed info
                        r.makeDigestValue(originalDataNode, false);
                    }
                }

                break;
            case DETACHED_SIGNATURE:
                // the signature goes into a new document
                if((document!=null) && (document==originalDataNode))
                {
                    // When the data node is the parsed document, the signature is built in a fresh
                    // document, so the data document is not changed and originalDataNode still
                    // refers to it. A document set with setDocument that differs from the data
                    // node is used as is.
                    document=new DocumentImpl();
                }
                else if(document==null)
                    document=new DocumentImpl();


                signatureElement=ParserHandler.generateSignatureElement(this, document);
                if(xmlObjects!=null)
                {
                    for(int i=0; i<xmlObjects.size(); i++)
                    {
                        if(xmlObjects.elementAt(i)!=null)
                            signatureElement.appendChild((Element)xmlObjects.elementAt(i));
                    }
                }
                /* set it as document */
                document.appendChild(signatureElement);
                // if the original node was null, set it to be the signature element
                if(originalDataNode==null)
                {
                    // With no data node set, the signature element itself becomes the data node.
                    originalDataNode=signatureElement;
                }
                // Here the digest context is the signature document, not originalDataNode.
                for(int i=0; i<references.size(); i++)
                {
                    if(references.elementAt(i)==null)
                        continue;

                    Reference r=(Reference)references.elementAt(i);
                    if(r.getDigestValue()==null)
                    {
                        // the digests have to be set before generating the signed info
                        r.makeDigestValue(document, false);
                    }
                }
                break;
            default:
                throw new XMLException("Unknown signature algorithm:"+signatureType);
        }

        // the SignedInfo element should be set by now
        if(signedInfo==null)
        {
            // Looked up by exact tag name, and only when SignedInfo was not already set. If none
            // is found it stays null.
            NodeList signedInfoNodes=signatureElement.getElementsByTagName("SignedInfo");
            if(signedInfoNodes.getLength()!=0)
                signedInfo=signedInfoNodes.item(0);
        }

        // sign the signed info
        if(c14nMethod==null)
            throw new XMLException("Canonicalization method required");

        // Called for its effect; the returned instance is not used.
        Transformer.getInstance(c14nMethod);
        // A '#' in the URI, as in the #WithComments form of Canonical XML, selects true for the
        // third nodeToByteArray argument. verify() makes the same choice, so the signed and
        // verified bytes match.
        byte[] canonicalization=null;
        /* canonicalize signed info */
        if(c14nMethod.indexOf("#")!=-1)
            canonicalization=ParserHandler.nodeToByteArray(signedInfo, true, true, null);
        else
            canonicalization=ParserHandler.nodeToByteArray(signedInfo, true, false, null);
        /* sign the canonicalization */
        internalSign(signKey, rand, device, canonicalization, certj);
    }

    /**
     * sign the canonicalized signed info.
     */
    private void internalSign(JSAFE_Key signKey, JSAFE_SecureRandom rand, String device, byte[] canonicalization, CertJ certj) throws XMLException
    {
        // sign the canonicalization of the signed info
        JSAFE_Signature s=null;
        try
        {
            // Only the fragment after '#' selects the algorithm, so either namespace form of a
            // supported URI signs the same way.
            String method=signatureMethod.substring(signatureMethod.indexOf("#")+1);
            // DSA
            if(method.equals(DSA_SIGNATURE_ALGORITHM.substring(DSA_SIGNATURE_ALGORITHM.indexOf("#")+1)))
            {
                // check to see if SecureRandom was provided
                if(rand==null)
                    throw new XMLException("Error in DSA signing:SecureRandom not set");

                // create the signature
                s=JSAFE_Signature.getInstance("SHA1/DSA", device);
                // With a CertJ object the key is initialised with its PKCS11 sessions; without one
                // the plain signInit is used. The RSA branch follows the same rule.
                if(certj==null)
                    s.signInit((JSAFE_PrivateKey)signKey, rand);
                else
                {
                    s.signInit((JSAFE_PrivateKey)signKey, null, rand, certj.getPKCS11Sessions());
                }

                s.signUpdate(canonicalization, 0, canonicalization.length);
                // remember: s.signFinal() produces ASN encoded signature, we need only the two numbers r and s
                signatureValue=decodeRSfromASN1(s.signFinal());
            }
            // RSA
            else if(method.equals(RSA_SIGNATURE_ALGORITHM.substring(RSA_SIGNATURE_ALGORITHM.indexOf("#")+1)))
            {
                s=JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad", device);
                if(certj==null)
                    s.signInit((JSAFE_PrivateKey)signKey, rand);
                else
                {
                    s.signInit((JSAFE_PrivateKey)signKey, null, rand, certj.getPKCS11Sessions());
                }
                s.signUpdate(canonicalization, 0, canonicalization.length);
                // The buffer is sized by the signature object before signFinal writes into it.
                signatureValue=new byte[s.getSignatureSize()];
                s.signFinal(signatureValue, 0);
            }
            // HMAC
            else if(method.equals(DEFAULT_MAC_ALGORITHM.substring(DEFAULT_MAC_ALGORITHM.indexOf("#")+1)))
            {
                JSAFE_MAC m=JSAFE_MAC.getInstance("HMAC/SHA1", device);
                m.macInit((JSAFE_SecretKey)signKey, rand);
                m.macUpdate(canonicalization, 0, canonicalization.length);

                // hmacLength 0 means the full MAC. Any other value must be a multiple of 8 from 80
                // to 160 bits (the 20-byte SHA-1 output). A negative value fails the first test.
                if(((hmacLength!=0) && (hmacLength<80)) || (hmacLength%8!=0) || ((hmacLength/8)>20))
                    throw new XMLException("Error in signing: Wrong HMAC output length: "+hmacLength);
                if(hmacLength!=0)
                {
                    // Only the first hmacLength/8 bytes of the MAC are kept; 128 bits keeps 16 of
                    // the 20 bytes.
                    signatureValue=new byte[hmacLength/8];
                    byte[] mac=new byte[m.getMACSize()];
                    m.macFinal(mac, 0);
                    System.arraycopy(mac, 0, signatureValue, 0, hmacLength/8);
                }
                else
                {
                    signatureValue=new byte[m.getMACSize()];
                    m.macFinal(signatureValue, 0);
                }
                m.clearSensitiveData();
            }
            else
                throw new XMLException("Error in signing:Unsupported signatureMethod");
        }
        catch (JSAFE_Exception jsafeException)
        {
            throw new XMLException("Error in signing XML document:\n"+jsafeException.getMessage());
        }
        // clean up
        if(s!=null)
            s.clearSensitiveData();

        // The first SignatureValue found by exact tag name is reused; if there is none, one is
        // created and appended last. The Base64 text is added as a new child, so any text already
        // there stays.
        NodeList signatureValueNodes=signatureElement.getElementsByTagName("SignatureValue");
        Node signatureValueNode=null;
        if(signatureValueNodes.getLength()==0)
        {
            signatureValueNode=signatureElement.getOwnerDocument().createElement("SignatureValue");
            signatureElement.appendChild(signatureValueNode);
        }
        else
        {
            signatureValueNode=signatureValueNodes.item(0);
        }

        // set the signatureValue in the signature document
        signatureValueNode.appendChild(signatureElement.getOwnerDocument().createTextNode(new String(Base64Transformer.encodeBase64(signatureValue, 0, signatureValue.length))));

    }

    /**
     * Verifies the signature. This methods always returns a VerificationInfo object
     * that contains information about the verification process.
     *
     * @param certj the CertJ object providing the crypto services.
     * @param certPath the certificate path
     * @return VerificationInfo a VerificationInfo object that contains information about
     * the verification process.
     * @exception XMLException: if the CertJ object is not set, if the certificates can't
     * be verified, if the c14n method is not set, if the signature value is null, or if
     * there are no references present.
     * @see VerificationInfo
     */
    public VerificationInfo verify(CertJ certj, CertPathCtx certPath) throws XMLException
    {
        JSAFE_PublicKey verificationKey=null;

        try
        {
            if(certj==null)
                throw new XMLException("Can't verify signature: certj not available");

            // if no certificate and no key set, take them from keyinfos
            if(certificates==null && key==null)
            {
                // Filled from KeyInfos only when neither was set explicitly; both may still be
                // null afterwards.
                getCertificateAndKey(certj);
            }

            // only the key available
            if(certificates==null && key!=null)
                verificationKey=key;
            // only certificates available, take the key from a certificate
            else if(certificates!=null && key==null)
            {
                // With a path context, the first certificate whose path verifies supplies the key.
                // If none does, the key stays null and the final verify throws.
                if(certPath!=null)
                {
                    // search through the cerficates for the first valid one.
                    boolean valid=false;
                    for(int i=0; (i<certificates.length) && !valid; i++)
                    {
                        // check to see if the certficate path is valid
                        if((certificates[i]!=null) && certj.verifyCertPath(certPath, certificates[i]))
                        {
                            verificationKey=certificates[i].getSubjectPublicKey(certj.getDevice());
                            valid=true;
                        }
                    }
                }
                else
                {
                    // Without a path context, the first certificate is used without path
                    // verification and the later ones are ignored.
                    if(certificates[0]==null)
                        verificationKey=null;
                    else
                        verificationKey=certificates[0].getSubjectPublicKey(certj.getDevice());
                }
            }
            else if(certificates!=null && key!=null)
            {
                // use the key if it matches, or is validated by, a certificate with a valid path
                for(int i=0; i<certificates.length; i++)
                {
                    // Every certificate is checked. The caller's key is used if some certificate
                    // with a verified path either carries that key or validates it; otherwise the
                    // key stays null and verify throws.
                    if((certificates[i]!=null) && certj.verifyCertPath(certPath, certificates[i]))
                    {
                        if(certificates[i].getSubjectPublicKey(certj.getDevice()).equals(key))
                        {
                            verificationKey=key;
                        }
                        
                        else if(certj.validateCertificate(certPath, certificates[i], key))
                        {
                            verificationKey=key;
                        }
                    }
                }
            }
        }
        catch (CertificateException ce)
        {
            throw new XMLException("Error in verifying certificate:\n"+ce.getMessage());
        }
        catch (CertJException cje)
        {
            throw new XMLException("Error in verifying certificate:\n"+cje.getMessage());
        }

        // A null verificationKey makes this call throw instead of returning a status.
        return verify(certj, verificationKey, certj.getDevice());
    }

    /**
     * Verifies the signature. This methods always returns a VerificationInfo object
     * that contains information about the verification process.
     *
     * @param key the JSAFE_Key object containing the verification key
     * @param device the name of the device to perform the operations
     * @return VerificationInfo information about the verification process.
     * @exception XMLException: if the key or device is not set, if the
     * c14n method is not set, if the signature value is null, or if there are no references
     * present.
     * @see VerificationInfo
     * @see #verify(CertJ, CertPathCtx)
     * @see #verify(CertJ, JSAFE_Key, String)
     */
    public VerificationInfo verify(JSAFE_Key key, String device) throws XMLException
    {
        return verify(null, key, device);
    }

    /**
     * Verifies the signature. This methods always returns a VerificationInfo object
     * that contains information about the verification process. This also a low
     * level method, usefull for several signature formats.
     *
     * @param certj the CertJ object providing the PKCS11 sessions. optional, can be null.
     * @param key the JSAFE_Key object containing the verification key
     * @param device the name of the device to perform the operations
     * @return VerificationInfo information about the verification process.
     * @exception XMLException: if the key or device is not set, if the
     * c14n method is not set, if the signature value is null, or if there are no references
     * present.
     * @see VerificationInfo
     * @see #verify(CertJ, CertPathCtx)
     * @see #verify(JSAFE_Key, String)
     */
    public VerificationInfo verify(CertJ certj, JSAFE_Key key, String device) throws XMLException
    {
        // Checked first, because the SignedInfo bytes below depend on the canonicalization method.
        if(c14nMethod==null)
            throw new XMLException("Canonicalization require");

        VerificationInfo verificationInformation=new VerificationInfo();


        if(signatureValue==null)
            throw new XMLException("Error in verify: no signature value present");
        if(key==null)
            throw new XMLException("Error in verify: verify key is null");
        if(device==null)
            throw new XMLException("Error in verify: device not set");
        if(references==null)
            throw new XMLException("Can't verify: no references present");

        // Indexes are positions in the references vector, counting the null entries that are
        // skipped, so they line up with getReferences().
        int[]      failedReferenceIndexes=new int[0];
        String[]   failedReferencesDescriptions=new String[0];
        boolean    referencesVerified=true;

        // verify references
        for(int i=0; i<references.size(); i++)
        {
            // skip the null references
            if(references.elementAt(i)==null)
                continue;

            StringBuffer referenceVerificationFailureDescription=new StringBuffer();
            // Every reference is checked, even after a failure, and a failed reference does not
            // stop the signature check.
            if(!((Reference)references.elementAt(i)).verify(this, referenceVerificationFailureDescription))
            {
                referencesVerified=false;
                // augment the indexes array; store the index
                int[] oldIndexes=new int[failedReferenceIndexes.length];
                String[] oldDescriptions=new String[failedReferencesDescriptions.length];
                for(int j=0; j<failedReferenceIndexes.length; j++)
                {
                    oldIndexes[j]=failedReferenceIndexes[j];
                    System.arraycopy(failedReferencesDescriptions, 0, oldDescriptions, 0, failedReferencesDescriptions.length);
                }
                // The arrays grow by one per failure, with the old contents copied over. They stay
                // parallel: description j belongs to index j.
                failedReferenceIndexes=new int[oldIndexes.length+1];
                failedReferencesDescriptions=new String[failedReferencesDescriptions.length+1];
                for(int j=0; j<oldIndexes.length; j++)
                {
                    failedReferenceIndexes[j]=oldIndexes[j];

                    failedReferencesDescriptions[j]=oldDescriptions[j];
                }
                failedReferenceIndexes[oldIndexes.length]=i;
                failedReferencesDescriptions[oldDescriptions.length]=new String(referenceVerificationFailureDescription);
            }
        }

        // Failure lists are attached only when something failed; otherwise VerificationInfo keeps
        // its own defaults.
        if(failedReferenceIndexes.length>0)
        {
            verificationInformation.setFailedReferenceIndexes(failedReferenceIndexes);
            verificationInformation.setDescriptions(failedReferencesDescriptions);
        }

        // signedInfo should be set at this point (in constructing or signing)
        byte[] canonicalization=null;

        // canonicalize the signed info
        if(c14nMethod.indexOf("#")!=-1)
            canonicalization=ParserHandler.nodeToByteArray(signedInfo, true, true, null);
        else
            canonicalization=ParserHandler.nodeToByteArray(signedInfo, true, false, null);

        // get the boolean value of the signature
        boolean signatureVerified=internalVerify(certj, key, device, canonicalization, 0, canonicalization.length);

        // status: 0 all verified, 1 bad signature, 2 bad references, 3 both failed
        if(signatureVerified && referencesVerified)
            verificationInformation.setStatus(0);
        // The four tests are mutually exclusive, so exactly one status is set.
        if(!signatureVerified && !referencesVerified)
            verificationInformation.setStatus(3);
        if(signatureVerified && !referencesVerified)
            verificationInformation.setStatus(2);
        if(!signatureVerified && referencesVerified)
            verificationInformation.setStatus(1);

        return verificationInformation;
    }

    private boolean internalVerify(CertJ certj, JSAFE_Key key, String device, byte[] canonicalization, int startOffset, int length) throws XMLException
    {
        // A missing key counts as a failed signature, not an error. The public verify(CertJ,
        // JSAFE_Key, String) already throws on a null key before reaching here.
        if(key==null)
            return false;

        String method=signatureMethod.substring(signatureMethod.indexOf("#")+1);

        // Stays false unless a branch below verifies. A method that matches none of them returns
        // false rather than throwing. The suffixes are distinct, so at most one branch runs, even
        // though the DSA test is not chained to the RSA test with else.
        boolean signatureVerified=false;
        try
        {
            // RSA
            if(method.equals(RSA_SIGNATURE_ALGORITHM.substring(RSA_SIGNATURE_ALGORITHM.indexOf("#")+1)))
            {
                // create the signatureObject
                JSAFE_Signature signatureObject=JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad", device);
                if(certj==null)
                    signatureObject.verifyInit((JSAFE_PublicKey)key, null);
                else
                    signatureObject.verifyInit((JSAFE_PublicKey)key, null, null, certj.getPKCS11Sessions());
                signatureObject.verifyUpdate(canonicalization, startOffset, length);

                // The stored RSA value is passed unchanged; only DSA values are re-encoded before
                // verifying.
                signatureVerified=signatureObject.verifyFinal(signatureValue, 0, signatureValue.length);
                signatureObject.clearSensitiveData();
            }
            // DSA
            if(method.equals(DSA_SIGNATURE_ALGORITHM.substring(DSA_SIGNATURE_ALGORITHM.indexOf("#")+1)))
            {
                // create the signatureObject
                JSAFE_Signature signatureObject=JSAFE_Signature.getInstance("SHA1/DSA", device);

                if(certj==null)
                    signatureObject.verifyInit((JSAFE_PublicKey)key, null);
                else
                    signatureObject.verifyInit((JSAFE_PublicKey)key, null, null, certj.getPKCS11Sessions());
                signatureObject.verifyUpdate(canonicalization, startOffset, length);
                // verify the signature (the r||s signature bytes are ASN.1 encoded first)
                byte[] asnEncodedSignature=encodeRSinASN1(signatureValue);
                signatureVerified=signatureObject.verifyFinal(asnEncodedSignature, 0, asnEncodedSignature.length);
                signatureObject.clearSensitiveData();
            }
            // HMAC
            else if(method.equals(DEFAULT_MAC_ALGORITHM.substring(DEFAULT_MAC_ALGORITHM.indexOf("#")+1)))
            {
                // create the signatureObject
                JSAFE_MAC signatureObject=JSAFE_MAC.getInstance("HMAC/SHA1", device);
                signatureObject.verifyInit((JSAFE_SecretKey)key, null);
                signatureObject.verifyUpdate(canonicalization, startOffset, length);
                // if hmacLength is not set, then the signatureValue contains the full MAC
                if(hmacLength==0)
                    signatureVerified=signatureObject.verifyFinal(signatureValue, 0, signatureValue.length);
                // otherwise the signatureValue holds the truncated MAC; compute the MAC and compare
                else
                {
                    // A truncated MAC must be a whole number of bytes, at least 80 bits and at
                    // most the 160-bit SHA-1 output. For example, 96 is accepted and compares 12
                    // bytes, while 84 is rejected as not a multiple of 8.
                    if((hmacLength<80) || (hmacLength%8!=0) || ((hmacLength/8)>20))
                        throw new XMLException("Error in signing:Wrong HMAC output length: "+hmacLength);
                    signatureObject.macInit((JSAFE_SecretKey)key, null);
                    signatureObject.macUpdate(canonicalization, startOffset, length);
                    byte[] computedMac=new byte[signatureObject.getMACSize()];
                    signatureObject.macFinal(computedMac, 0);
                    // compare the truncated bits; return true only if all truncated bits coincide
                    signatureVerified=(signatureValue.length==hmacLength/8);
                    // Runs only if the length matched. It compares the stored bytes with the
                    // leading bytes of the computed MAC and stops at the first difference.
                    for(int i=0; signatureVerified && i<signatureValue.length; i++)
                    {
                        if(signatureValue[i]==computedMac[i])
                            continue;
                        else
                        {
                            signatureVerified=false;
                            break;
                        }
                    }
                }
                signatureObject.clearSensitiveData();
            }
        }
        catch (JSAFE_Exception jsafeException)
        {
            throw new XMLException("Can't verify signature:\n"+jsafeException.getMessage());
        }

        return signatureVerified;
    }

    /**
     * Set the XMLSignature element
     *
     * @param signatureElement the XMLSignature XML-DSig element
     */
    protected void setSignatureElement(Element signatureElement)
    {
        this.signatureElement=signatureElement;
    }

    /**
     * Retrieves the Signature element
     *
     * @return the DOM representation of the signature element
     */
    protected Element getSignatureElement()
    {
        return signatureElement;
    }

    /**
     * Set the XMLNamespace to be used in the xmlns="" attribute
     *
     * @param namespace the XML namespace value
     * @exception XMLException if the namespace is not supported
     * @see #getXMLNamespace
     */
    protected void setXMLNamespace(String namespace) throws XMLException
    {
        // null is ignored. Any other value must equal an entry of SUPPORTED_XML_NAMESPACES
        // exactly, including the trailing '#'.
        if(namespace!=null)
        {
            // check to see if the value is supported
            for(int i=0; i<SUPPORTED_XML_NAMESPACES.length; i++)
            {
                if(namespace.equals(SUPPORTED_XML_NAMESPACES[i]))
                {
                    xmlNamespace=namespace;
                    return;
                }
            }

            throw new XMLException("Not suppored XML namespace value:"+namespace);
        }
    }

    /**
     * Retrieves the XML namespace value
     *
     * @return the XML namespace value
     * @see #setXMLNamespace
     */
    protected String getXMLNamespace()
    {
        return xmlNamespace;
    }

    /**
     * Replaces the document used by sign(); it does not change originalDataNode.
     */
    public void setDocument(Document doc)
    {
        document=doc;
    }

    public Document getDocument()
    {
        return document;
    }


    /**
     * Extract the certficate and/or key from the list of KeyInfos.
     */
    private void getCertificateAndKey(CertJ certj) throws XMLException
    {
        // Called only when no certificates and no key are set. With no KeyInfos, or none holding
        // either, both stay null for the caller to handle.
        try
        {
            // if keyinfos available, get the certificate/key
            if(keyInfos!=null)
            {
                // certificates of all KeyInfos are collected; the last key found is kept
                for(int i=0; i<keyInfos.size(); i++)
                {
                    if(keyInfos.elementAt(i)==null)
                        continue;

                    // get the certificate if available
                    if(((KeyInfo)keyInfos.elementAt(i)).hasCertificate())
                    {
                        // Certificates from every KeyInfo are appended in order; two already
                        // collected plus one new gives an array of three.
                        Certificate[] previousCertificates=new Certificate[0];
                        if (certificates != null)
                        {
                            previousCertificates=new Certificate[certificates.length];
                            System.arraycopy(certificates, 0, previousCertificates, 0, certificates.length);
                        }
                        Certificate[] keyInfoCertificates=((KeyInfo)keyInfos.elementAt(i)).getCertificates(certj);
                        certificates=new Certificate[previousCertificates.length+keyInfoCertificates.length];
                        System.arraycopy(previousCertificates, 0, certificates, 0, previousCertificates.length);
                        System.arraycopy(keyInfoCertificates, 0, certificates, previousCertificates.length, keyInfoCertificates.length);
                    }
                    // get the public key if available
                    if(((KeyInfo)keyInfos.elementAt(i)).hasKey())
                    {
                        key=((KeyInfo)keyInfos.elementAt(i)).getKey();
                    }
                }
            }
        }
        catch (CertJException cje)
        {
            throw new XMLException("Error in retrieving certificates/publicKey:\n"+cje.getMessage());
        }
    }

    /**
     * Encodes the concatenated r and s values of a DSA signature in the ASN.1 format expected by JSAFE:
     * <p><code>0x30 len 0x02 len (0x00) r 0x02 len (0x00) s</code>
     *
     * @param concatenatedRS the 40 bytes of r followed by s.
     * @return the ASN.1 encoded signature
     * @exception XMLException if the input is not 40 bytes long
     */
    private static byte[] encodeRSinASN1(byte[] concatenatedRS) throws XMLException
    {
        // r and s are 20 bytes each
        if(concatenatedRS.length!=40)
            throw new XMLException("Wrong R S length: "+concatenatedRS.length);

        // DER integers are signed, so a value whose top bit is set needs a 0x00 prefix to read as
        // positive. Apart from that prefix, r and s are always written as their full 20 bytes.
        int rLength=0;
        int sLength=0;

        // find the length of r
        // if the first bit of r is set (0x80 mask), a leading 0x0 octet is needed
        if((concatenatedRS[0]&0x80)==128)
            rLength=21; 
        else
            rLength=20;

        // if the first bit of s is set, then add a +1 to the length
        if((concatenatedRS[20]&0x80)==128)
            sLength=21; 
        else
            sLength=20;

        // add headers/tails
        byte[] asn1Signature=new byte[rLength+sLength+6];
        // The size is 6 header bytes plus r and s. With both top bits set it is 21+21+6 = 48 bytes
        // with an outer length of 46; with neither set it is 46 bytes with an outer length of 44.
        // Every length fits in one byte, so no long-form length is needed.
        int offset=0;
        asn1Signature[offset++]=0x30;
        asn1Signature[offset++]=(byte)(rLength+sLength+4);
        asn1Signature[offset++]=0x02;
        asn1Signature[offset++]=(byte)rLength;
        // first bit of r set?
        if((concatenatedRS[0]&0x80)==128)
            asn1Signature[offset++]=0x0;
        // Four header bytes are written by now, plus the optional 0x00, so r lands at offset 4 or
        // 5.
        System.arraycopy(concatenatedRS, 0, asn1Signature, offset, 20);
        offset+=20;
        asn1Signature[offset++]=0x02;
        asn1Signature[offset++]=(byte)sLength;
        if((concatenatedRS[20]&0x80)==128)
            asn1Signature[offset++]=0x0;
        // The last of s fills the final byte of the array exactly, because the array was sized
        // from rLength and sLength.
        System.arraycopy(concatenatedRS, 20, asn1Signature, offset, 20);

        return asn1Signature;
    }

    /**
     * Extracts the 40 bytes of r followed by s from an ASN.1 encoded DSA signature.
     */
    private static byte[] decodeRSfromASN1(byte[] asnEncodedRS)
    {
        // The result is always 40 bytes, 20 for r and 20 for s, however many bytes the DER
        // integers used.
        byte[] concatenatedRS=new byte[40];
        // The input is read as DER: 0x30 len 0x02 rLen r 0x02 sLen s, with every length in
        // single-byte short form. So r starts at index 4, the tag of s is at 4+rLen, its length at
        // 4+rLen+1, and s itself starts at 4+rLen+2.
        byte rLen=asnEncodedRS[3];
        byte sLen=asnEncodedRS[4+rLen+1];
        // r and s are right-aligned: a leading 0x00 is dropped, a shorter value is zero-padded
        int rCopy=Math.min(rLen, 20);
        int sCopy=Math.min(sLen, 20);
        // For example, rLen 21 (a leading 0x00) gives rCopy 20, copied from index 5, so the zero
        // is dropped. rLen 19 puts its bytes at offsets 1..19 and leaves byte 0 as zero.
        System.arraycopy(asnEncodedRS, 4+rLen-rCopy, concatenatedRS, 20-rCopy, rCopy);
        // With rLen 21 and sLen 20, sCopy is 20, the source offset is 4+21+2 = 27 and the target
        // offset is 20.
        System.arraycopy(asnEncodedRS, 4+rLen+2+sLen-sCopy, concatenatedRS, 40-sCopy, sCopy);

        return concatenatedRS;
    }
}
