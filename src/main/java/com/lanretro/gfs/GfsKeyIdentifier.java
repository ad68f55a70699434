package com.lanretro.gfs;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.CertJ;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.AuthorityKeyID;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * Holds a key identifier from the Authority or Subject Key Identifier extension. In SHA1 mode it
 * stands for the SHA1 of a public key and needs no stored bytes. A new instance is empty.
 */
public class GfsKeyIdentifier {
    ////////////////////////////////////////////////////////////////////////////
    // Class public methods

    public GfsKeyIdentifier() {
    }

    /**
     * boolAuth true reads the Authority Key Identifier, false the Subject Key Identifier. A
     * missing extension leaves the instance empty.
     */
    public GfsKeyIdentifier(X509V3Extensions extensionList, boolean boolAuth) throws SecurityLibException {
        load(extensionList, boolAuth);
    }

    /**
     * Deep-copies the key bytes, so neither instance sees later changes to the other's array.
     * Self-assignment is skipped because clear() would wipe the source first.
     */
    public void setEqualTo(GfsKeyIdentifier that) {
        if (this != that) {
            clear();
            m_boolEmpty = that.m_boolEmpty;
            m_boolCritical = that.m_boolCritical;
            m_boolModeSha1OfKey = that.m_boolModeSha1OfKey;
            if (null != that.m_abyteData) {
                m_abyteData = new byte[that.m_abyteData.length];
                System.arraycopy(that.m_abyteData, 0, m_abyteData, 0, m_abyteData.length);
            }
        }
    }

    /**
     * Each setter marks the identifier non-empty, even when it holds no key bytes.
     */
    public void setCritical(boolean boolCritical) {
        m_boolCritical = boolCritical;
        m_boolEmpty = false;
    }

    public void setMode(boolean boolModeSha1OfKey) {
        m_boolModeSha1OfKey = boolModeSha1OfKey;
        m_boolEmpty = false;
    }

    public boolean isEmpty() {
        return (m_boolEmpty);
    }

    /**
     * True when this identifier covers that one. objPublicKey is read only when exactly one side
     * is in SHA1 mode.
     */
    public boolean includesAll(CertJ objCertJ, GfsKeyIdentifier that, JSAFE_PublicKey objPublicKey) throws SecurityLibException {
        ////
        // All includes Empty.
        if (true == that.isEmpty()) {
            return (true);
        }

        ////
        // Empty includes only Empty.
        if (true == this.isEmpty()) {
            return (false);
        }

        ////
        // Criticality is not used in comparison.

        boolean boolRet = false;
        if ((false == m_boolModeSha1OfKey) && (false == that.m_boolModeSha1OfKey)) {
            ////
            // Compare only if both identifiers have data
            boolRet = ((null != this.m_abyteData) && (null != that.m_abyteData))
                    ? true
                    : false;

            ////
            // Compare only if both identifiers are of the same length.
            if (true == boolRet) {
                // Checking the length first keeps memCmp from running past the shorter array.
                boolRet = (this.m_abyteData.length == that.m_abyteData.length)
                        ? true
                        : false;
            }

            ////
            // Compare only if both identifiers have the same data.
            if (true == boolRet) {
                boolRet = (0 == GfsUtil.memCmp(this.m_abyteData, that.m_abyteData, this.m_abyteData.length)) ? true : false;
            }
        } else {
            // Two SHA1-mode identifiers match without computing anything. Otherwise exactly one
            // side is in SHA1 mode, and the other side's stored bytes are compared with the SHA1
            // of objPublicKey.
            if ((true == m_boolModeSha1OfKey) && (true == that.m_boolModeSha1OfKey)) {
                return (true);
            }

            ////
            // Determine whose data to compare with SHA1 of objPublicKey.
            byte[] abyteKeyId = (false == m_boolModeSha1OfKey)
                    ? this.m_abyteData
                    : that.m_abyteData;

            ////
            // Compute the SHA1 of Public Key.
            GfsSha1 objSha1 = calcGfsSha1OfKey(objCertJ, objPublicKey);

            ////
            // Compare only if the KeyId length equals SHA1 length.
            boolRet = (abyteKeyId.length == GfsSha1.sf_intSha1Size)
                    ? true
                    : false;

            ////
            // Compare only if SHA1's are equal bit for bit.
            if (true == boolRet) {
                GfsSha1 objSha1KeyId = new GfsSha1(abyteKeyId);
                boolRet = (true == objSha1.equals(objSha1KeyId)) ? true : false;
            }
        }

        return (boolRet);
    }

    public void clear() {
        m_boolEmpty = true;
        m_boolCritical = false;
        m_boolModeSha1OfKey = false;
        m_abyteData = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    private void load(X509V3Extensions extensionList, boolean boolAuth) throws SecurityLibException {
        byte[] abyteData = null;

        try {
            // Clearing first means every early return below, including the CertificateException
            // one, leaves the instance empty.
            clear();

            ////
            // For Authority Key Identifier...
            if (true == boolAuth) {
                AuthorityKeyID extensionAuthKeyId = (AuthorityKeyID) extensionList.getExtensionByType(35);
                if (null != extensionAuthKeyId) {
                    abyteData = extensionAuthKeyId.getKeyID();
                }
            } else { ////
                // For Subject Key Id
                SubjectKeyID extensionSubKeyId = (SubjectKeyID) extensionList.getExtensionByType(14);
                if (null != extensionSubKeyId) {
                    abyteData = extensionSubKeyId.getKeyID();
                }
            }

        } catch (CertificateException cerex) {
            // There are simply no Key Who Cares!.
            return;
        } catch (Exception ex) {
            throw new SecurityLibException("GfsKeyIdentifier::load()", "", GfsUtil.getStackTrace(ex));
        }

        ////
        // Simply return if no data to be used.
        if (null == abyteData) {
            return;
        }

        ////
        // Now make a local copy of this data.
        m_abyteData = new byte[abyteData.length];
        // A private copy keeps this identifier independent of the extension object's array.
        System.arraycopy(abyteData, 0, m_abyteData, 0, abyteData.length);

        m_boolEmpty = false;
    }

    /**
     * Hashes only the contents of the BIT STRING in the key's BER form (SEQUENCE { SEQUENCE { OID,
     * params }, BIT STRING }), not the algorithm identifier. The key is read as "RSAPublicKeyBER",
     * so it must be an RSA key. Any decoding failure becomes SecurityLibException.
     */
    private GfsSha1 calcGfsSha1OfKey(CertJ objCertJ, JSAFE_PublicKey objPublicKey) throws SecurityLibException {
        byte[] abyteData = null;

        try {
            ////
            // First extract DER format of Public Key
            byte[][] aabyteRSAPublicKeyBER = objPublicKey.getKeyData("RSAPublicKeyBER");

            ////
            // Initialize ASN1Contrainers to receive decoded values
            SequenceContainer objSequenceCon1 = new SequenceContainer(0, false, 0);
            // One end marker closes both sequences in the container list below.
            EndContainer objEndCon = new EndContainer();
            SequenceContainer objSequenceCon2 = new SequenceContainer(0, false, 0);
            OIDContainer objOIDCon = new OIDContainer(0, false, 0, null, -1, -1);
            EncodedContainer objEncodeCon = new EncodedContainer(65536, false, 0, null, 0, 0);
            BitStringContainer objBitStringCon = new BitStringContainer(0, false, 0, 0, 0, 0);

            ASN1Container atBerContainers[] = {
                    objSequenceCon1,  // big sequence
                    objSequenceCon2,  // sub sequence
                    objOIDCon,        // RSA oid
                    objEncodeCon,     // null, ignore for now
                    objEndCon,        // end little sequence
                    objBitStringCon,  // bit string of modulus and exponent
                    objEndCon         // end big sequence
            };

            ////
            // Decode the ASN1 BER and place the data in the containers above
            ASN1.berDecode(aabyteRSAPublicKeyBER[0], 0, atBerContainers);

            ////
            // Allocate for (and copy) from bit string (overhead) for modulus and exponent
            abyteData = new byte[objBitStringCon.dataLen];
            // The bit string bytes sit at dataOffset inside the decode buffer, so they are copied
            // out before hashing.
            System.arraycopy(objBitStringCon.data, objBitStringCon.dataOffset, abyteData, 0, objBitStringCon.dataLen);
        } catch (Exception ex) {
            throw new SecurityLibException("GfsKeyIdentifier::calGfsSha1OfKey()", "", GfsUtil.getStackTrace(ex));
        }

        ////
        // Compute and return the SHA1 of that data.
        GfsSha1 objGfsSha1 = new GfsSha1();
        objGfsSha1.calc(abyteData);
        return (objGfsSha1);
    }


    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private boolean m_boolModeSha1OfKey = false;
    private boolean m_boolEmpty = true;
    private boolean m_boolCritical = false;
    private byte[] m_abyteData = null;


}
