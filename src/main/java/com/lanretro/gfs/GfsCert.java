/*
 * Wraps a CertJ X509Certificate for the gfs package and exposes its names, public key, validity
 * check and signature check. Parsed fields (serial number, names, basic constraints, key usage and
 * both key identifiers) are built lazily by the inner GfsCache on the first accessor call and
 * reused until loadFromMemory or clear resets the cache. Accessors that read the certificate throw
 * NoValueException first when none is set.
 */
package com.lanretro.gfs;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Date;

class GfsCert
{
    GfsCert(){}

    /**
     * Sets the certificate without touching the cache; a new cache starts unpopulated, so the
     * first accessor still fills it.
     */
    GfsCert( X509Certificate objCert ){
        m_objCert = objCert;
    }

    /**
     * Returns the held object itself, or null when none is set; GfsCache reads the certificate
     * through here.
     */
    X509Certificate getInternalCertObject(){
        return m_objCert;
    }

    void loadFromMemory( CertJ objCertJ, byte[] abytCert ) throws BadDataException, SecurityLibException{
        try{
            // A CertificateException while parsing becomes BadDataException and any other failure
            // SecurityLibException; in both cases the previous certificate and its cache stay
            // unchanged.
            m_objCert = new X509Certificate( abytCert, 0, 0, objCertJ );
        }
        catch( CertificateException e ){
            throw new BadDataException( "GfsCert::loadFromMemory()","", GfsUtil.getStackTrace( e ) );
        }
        catch( Exception e ){
            throw new SecurityLibException( "GfsCert::loadFromMemory()", "", GfsUtil.getStackTrace( e ) );
        }
        // Clearing only after a successful parse stops fields cached for the previous certificate
        // from being returned for the new one.
        m_objCache.clear();
    }

    String getLdapNameString() throws NoValueException, SecurityLibException
    {
        if( null == m_objCert ){
            throw new NoValueException( "GfsVerify::getLdapNameString()", "certificate not set." );
        }
        
        if( false == m_objCache.m_boolPopulated ){
            m_objCache.populate( this );
        }

        // The text comes from the cached subject name, which populate has already passed through
        // fixMangledNames.
        return m_objCache.m_objFields.getSubjectDN().getLdapNameString();
    }

    boolean isExpired( Date now ) throws NoValueException {
        if( null == m_objCert ){
            throw new NoValueException( "isExpired()", "certificate not set." );
        }
        // Returns true when CertJ's checkValidityDate rejects the given date.
        return !m_objCert.checkValidityDate( now );
    }
   
    JSAFE_PublicKey getPublicKey() throws BadDataException, NoValueException
    {
        if( null == m_objCert )
        {
            throw new NoValueException( "GfsCert::getPublicKey()", "certificate not set.");
        }
        JSAFE_PublicKey objKey;
        try {
            // A CertificateException is reported as a missing public key; any other failure
            // becomes BadDataException with an empty description.
            objKey = m_objCert.getSubjectPublicKey( "Java" );
        }
        catch( CertificateException e ){
            throw new BadDataException( "GfsCert::getPublicKey()", "Certificate does not have a public key", GfsUtil.getStackTrace( e ) );
        }
        catch( Exception e ){
            throw new BadDataException( "GfsCert::getPublicKey()", "", GfsUtil.getStackTrace( e ) );
        }
        return objKey;
    }

    GfsDistinguishedName getSubjectDN() throws NoValueException, SecurityLibException
    {
        if( null == m_objCert ){
            throw new NoValueException( "GfsCert::getSubjectDN()", "certificate not set.");
        }
        if( false == m_objCache.m_boolPopulated ){
            m_objCache.populate( this );
        }
        return m_objCache.m_objFields.getSubjectDN();
    }

    GfsDistinguishedName getIssuerDN() throws NoValueException, SecurityLibException
    {
        if( null == m_objCert ){
            throw new NoValueException( "GfsCert::getIssuerDN()", "certificate not set.");
        }
        if( false == m_objCache.m_boolPopulated ){
            m_objCache.populate( this );
        }
        return m_objCache.m_objFields.getIssuerDN();
    }

    GfsCertFields getCertFields() throws NoValueException, SecurityLibException
    {
        if( null == m_objCert ){
            throw new NoValueException( "GfsCert::getCertFields()", "certificate not set.");
        }
        if( false == m_objCache.m_boolPopulated ){
            m_objCache.populate( this );
        }
        // Returns the cache's own fields object, so changes made through it alter what later
        // accessors return until the cache is rebuilt.
        return m_objCache.m_objFields;
    }

    void verifySignature( CertJ objCertJ, JSAFE_PublicKey objSigningKey )
        throws BadCertException, NoValueException, SecurityLibException{
        // This overload does not enforce the validity period.
        verifySignature( objCertJ, objSigningKey, false );
    }

    void verifySignature( CertJ objCertJ, JSAFE_PublicKey objSigningKey, boolean boolEnforceValidityCheck )
        throws BadCertException, NoValueException, SecurityLibException
    {
        // Only CertJException is translated here, into SecurityLibException that keeps just its
        // message and not its stack trace.
        try{
            if( null == m_objCert ){
                throw new NoValueException( "GfsCert::verifySignature()", "certificate not set." );
            }
            // path flags 2, plus 1 when the validity period is to be enforced
            CertPathCtx objCertPathContext = new CertPathCtx(   2 | ( boolEnforceValidityCheck ? 1 : 0 ),
                                                                null, ( byte[][] )null, null, null );

            // A failed check shows as a false result rather than an exception.
            boolean boolSigValid = objCertJ.validateCertificate( objCertPathContext, m_objCert, objSigningKey );
            if( true != boolSigValid ){
                // Building the message calls getLdapNameString, which may populate the cache and
                // can throw SecurityLibException in place of this exception.
                throw new BadCertException(   "GfsCert::verifySignature()", 
                                              "The Certificate " + getLdapNameString() + " did not validate with PublicKey " );
            }
        }
        catch( CertJException e ){
            throw new SecurityLibException( "GfsCert::verifySignature()", e.getMessage() );
        }
    }

    /**
     * After this, accessors throw NoValueException until loadFromMemory succeeds.
     */
    void clear()
    {
        m_objCert = null;
        m_objCache.clear();
    }

    private class GfsCache 
    {
        GfsCache(){}

        void populate( GfsCert objCert ) throws SecurityLibException
        {
            // Clearing first leaves m_boolPopulated false if any step below throws, so the next
            // accessor call retries the whole population.
            clear();

            X509Certificate objCertObj = objCert.getInternalCertObject();
            X509V3Extensions objCertExtensions = objCertObj.getExtensions();
            // certificate serial number
            GfsSerialNumber objGfsSerialNumber = new GfsSerialNumber( objCertObj.getSerialNumber() );
            m_objFields.setSerialNumber( objGfsSerialNumber );

            // store subject and issuer distinguished names
            X500Name objSubject = objCertObj.getSubjectName();
            GfsUtil.fixMangledNames( objSubject );
            GfsDistinguishedName objSubjectDN = new GfsDistinguishedName( objSubject );
            m_objFields.setSubjectDN( objSubjectDN );
            X500Name objIssuer = objCertObj.getIssuerName();
            GfsUtil.fixMangledNames( objIssuer );
            GfsDistinguishedName objIssuerDN = new GfsDistinguishedName( objIssuer );
            m_objFields.setIssuerDN( objIssuerDN );

            // basic constraints
            GfsBasicConstraints objBC = new GfsBasicConstraints( objCertExtensions );
            m_objFields.setBasicConstraints( objBC );

            // key usage
            GfsKeyUsage objKeyUsage = new GfsKeyUsage( objCertExtensions );
            m_objFields.setKeyUsage( objKeyUsage );

            // authority key identifier
            GfsKeyIdentifier objAuthKeyId = new GfsKeyIdentifier( objCertExtensions, true );
            m_objFields.setAuthorityKeyId( objAuthKeyId );

            // subject key identifier
            GfsKeyIdentifier objSubjKeyId = new GfsKeyIdentifier( objCertExtensions, false );
            m_objFields.setSubjectKeyId( objSubjKeyId );

            // Set last, so the cache counts as ready only after every field has been stored.
            m_boolPopulated = true;
        }

        void clear()
        {
            m_boolPopulated = false;
            m_objFields.clear();
        }

        private boolean        m_boolPopulated = false;
        /**
         * Created once and refilled in place by the setEqualTo-based setters and clear, so a
         * reference from getCertFields sees later repopulations.
         */
        private GfsCertFields  m_objFields = new GfsCertFields();
    }

    private X509Certificate m_objCert = null;
    private GfsCache        m_objCache = new GfsCache();
}
