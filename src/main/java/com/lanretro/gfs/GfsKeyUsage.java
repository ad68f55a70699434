/*
 * Records the four key usage flags and the criticality of a certificate's key usage extension, and
 * tests whether one such record matches another. A record is filled either from an extension list
 * through the constructor and load, or by hand through set and setCritical; any of these paths
 * marks it non-empty. includesAll applies the empty rules first, then requires equal criticality
 * and an exact match of every flag.
 */
package com.lanretro.gfs;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.KeyUsage;

public class GfsKeyUsage {

    ////////////////////////////////////////////////////////////////////////////
    public GfsKeyUsage() {
    }

    public GfsKeyUsage(X509V3Extensions extensionList) throws SecurityLibException {
        load(extensionList);
    }

    public void setEqualTo(GfsKeyUsage that) {
        if (this != that) {
            // Resetting first leaves nothing stale; the flags are then copied element by element
            // into this object's own array, so the two objects never share it.
            clear();
            m_boolEmpty = that.m_boolEmpty;
            m_boolCritical = that.m_boolCritical;
            System.arraycopy(that.m_boolFlags, 0, m_boolFlags, 0, m_boolFlags.length);
        }
    }

    public void setCritical(boolean boolCritical) {
        m_boolCritical = boolCritical;
        // Setting only the criticality is enough to make the record count as present.
        m_boolEmpty = false;
    }

    public void set(int intIndex, boolean boolVal) throws BadDataException {
        // Only the upper bound is checked; a negative index fails in the array access with
        // ArrayIndexOutOfBoundsException instead of a BadDataException.
        if (intIndex >= sf_intNumFlags) {
            throw new BadDataException("GfsKeyUsage::set()", "Unsupported key usage type");
        }

        m_boolFlags[intIndex] = boolVal;
        m_boolEmpty = false;
    }


    public boolean isEmpty() {
        return (m_boolEmpty);
    }

    /**
     * Example: this is critical with flags {true,false,true,false} and that is non-critical with
     * the same flags; the criticality check returns false before any flag is compared.
     */
    public boolean includesAll(GfsKeyUsage that) {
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
        // Both critical, or both not critical.
        if (m_boolCritical != that.m_boolCritical) {
            return (false);
        }

        ////
        // Key usages must be all equal (not contain)
        for (int i = 0; i < m_boolFlags.length; i++) {
            // Any flag set on only one side fails the test, so a wider usage on this side does not
            // include a narrower one.
            if (m_boolFlags[i] != that.m_boolFlags[i]) {
                return (false);
            }
        }

        return (true);
    }

    public void clear() {
        m_boolEmpty = true;
        m_boolCritical = false;

        ////
        // Default to not use
        for (int i = 0; i < sf_intNumFlags; i++) {
            m_boolFlags[i] = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private void load(X509V3Extensions extensionList) throws SecurityLibException {
        try {
            clear();

            // The extension is looked up by the library's type code and cast; a null result leaves
            // the record empty and uncritical.
            KeyUsage extensionKeyUsage = (KeyUsage) extensionList.getExtensionByType(15);
            if (null != extensionKeyUsage) {
                m_boolCritical = extensionKeyUsage.getCriticality();
                // The result of each mask test is stored under the named index it is assigned to,
                // so the index constants decide the order of m_boolFlags.
                m_boolFlags[KEY_CERT_SIGN] = extensionKeyUsage.verifyKeyUsage(0x04000000);
                m_boolFlags[CRL_SIGN] = extensionKeyUsage.verifyKeyUsage(0x02000000);
                m_boolFlags[DIGITAL_SIGNATURE] = extensionKeyUsage.verifyKeyUsage(0x80000000);
                m_boolFlags[NON_REPUDIATION] = extensionKeyUsage.verifyKeyUsage(0x40000000);

                m_boolEmpty = false;
            }

        } catch (CertificateException cerex) {
            // There are simply no Key Who Cares!.
            return;

        } catch (Exception ex) {
            // A CertificateException leaves the cleared, empty record; every other failure is
            // wrapped with its stack trace.
            throw new SecurityLibException("GfsKeyUsage::load()", "", GfsUtil.getStackTrace(ex));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private boolean m_boolEmpty = true;
    private boolean m_boolCritical = false;


    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    public static final int KEY_CERT_SIGN = 0;
    public static final int CRL_SIGN = 1;
    public static final int DIGITAL_SIGNATURE = 2;
    public static final int NON_REPUDIATION = 3;

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private static final int sf_intNumFlags = 4;
    private boolean m_boolFlags[] = new boolean[sf_intNumFlags];


}
