/*
 * Groups the parsed fields of one certificate: serial number, issuer and subject names, basic
 * constraints, key usage, and authority and subject key identifiers. Each field object is created
 * once and never replaced; setters copy into it with setEqualTo and getters return the held object
 * itself, so callers share it. includesAll checks another set of fields one by one and stops at
 * the first mismatch.
 */
package com.lanretro.gfs;

import com.rsa.certj.CertJ;
import com.rsa.jsafe.JSAFE_PublicKey;

public class GfsCertFields
{
    /**
     * Fields are copied in order; if a name copy throws SecurityLibException, the fields copied
     * before it hold the new values while the later ones keep the old.
     */
    public void setEqualTo( GfsCertFields objVal ) throws SecurityLibException{
        m_objSerialNum.setEqualTo( objVal.m_objSerialNum );
        m_objIssuerDN.setEqualTo( objVal.m_objIssuerDN );
        m_objSubjectDN.setEqualTo( objVal.m_objSubjectDN );
        m_objBC.setEqualTo( objVal.m_objBC );
        m_objKeyUsage.setEqualTo( objVal.m_objKeyUsage );
        m_objAuthorityKeyId.setEqualTo( objVal.m_objAuthorityKeyId );
        m_objSubjectKeyId.setEqualTo( objVal.m_objSubjectKeyId );
    }

    public void setSerialNumber( GfsSerialNumber objVal ){
        m_objSerialNum.setEqualTo( objVal );
    }

    public GfsSerialNumber getSerialNumber(){
        return m_objSerialNum;
    }

    public void setIssuerDN( GfsDistinguishedName objVal ) throws SecurityLibException{
        m_objIssuerDN.setEqualTo( objVal );
    }

    public void setSubjectDN( GfsDistinguishedName objVal ) throws SecurityLibException{
        m_objSubjectDN.setEqualTo( objVal );
    }

    public GfsDistinguishedName getIssuerDN(){
        return m_objIssuerDN;
    }

    public GfsDistinguishedName getSubjectDN(){
        return m_objSubjectDN;
    }

    public void setBasicConstraints( GfsBasicConstraints objVal ){
        m_objBC.setEqualTo( objVal );
    }

    public GfsBasicConstraints getBasicConstraints(){
        return m_objBC;
    }

    public void setKeyUsage( GfsKeyUsage objVal ){
        m_objKeyUsage.setEqualTo( objVal );
    }

    public GfsKeyUsage getKeyUsage(){
        return m_objKeyUsage;
    }

    public void setAuthorityKeyId( GfsKeyIdentifier objVal ){
        m_objAuthorityKeyId.setEqualTo( objVal );
    }

    public GfsKeyIdentifier getAuthorityKeyId(){
        return m_objAuthorityKeyId;
    }

    public void setSubjectKeyId( GfsKeyIdentifier objVal ){
        m_objSubjectKeyId.setEqualTo( objVal );
    }

    public GfsKeyIdentifier getSubjectKeyId(){
        return m_objSubjectKeyId;
    }

    /**
     * Checks run in a fixed order and return false at the first field whose includesAll fails. The
     * key identifier checks also get CertJ and a public key: objAuthKey for the authority
     * identifier and objSubjKey for the subject identifier. For basic constraints, an empty
     * argument always passes.
     */
    public boolean includesAll(   CertJ objCertJ, 
                                  GfsCertFields objTheirVal, 
                                  JSAFE_PublicKey objAuthKey, 
                                  JSAFE_PublicKey objSubjKey ) throws SecurityLibException{
        if( false == m_objSerialNum.includesAll( objTheirVal.m_objSerialNum ) ){
            return false;
        }
        if( false == m_objSubjectDN.includesAll( objTheirVal.m_objSubjectDN ) ){
            return false;
        }
        if( false == m_objIssuerDN.includesAll( objTheirVal.m_objIssuerDN ) ){
            return false;
        }
        if( false == m_objBC.includesAll( objTheirVal.m_objBC ) ){
            return false;
        }
        if( false == m_objKeyUsage.includesAll( objTheirVal.m_objKeyUsage ) ){
            return false;
        }
        if( false == m_objAuthorityKeyId.includesAll( objCertJ,
                                                      objTheirVal.m_objAuthorityKeyId,
                                                      objAuthKey ) ){
            return false;
        }
        if( false == m_objSubjectKeyId.includesAll( objCertJ,
                                                    objTheirVal.m_objSubjectKeyId,
                                                    objSubjKey ) ){
            return false;
        }
        return true;
    }

    /**
     * Resets each field in place instead of replacing it, so references obtained from the getters
     * stay tied to this object.
     */
    public void clear(){
        m_objSerialNum.clear();
        m_objIssuerDN.clear();
        m_objSubjectDN.clear();
        m_objBC.clear();
        m_objKeyUsage.clear();
        m_objAuthorityKeyId.clear();
        m_objSubjectKeyId.clear();
    }

    /**
     * No method reassigns these fields; every change goes through setEqualTo or clear on the same
     * objects.
     */
    private GfsSerialNumber       m_objSerialNum      = new GfsSerialNumber();
    private GfsDistinguishedName  m_objIssuerDN       = new GfsDistinguishedName();
    private GfsDistinguishedName  m_objSubjectDN      = new GfsDistinguishedName();
    private GfsBasicConstraints   m_objBC             = new GfsBasicConstraints();
    private GfsKeyUsage           m_objKeyUsage       = new GfsKeyUsage();
    private GfsKeyIdentifier      m_objAuthorityKeyId = new GfsKeyIdentifier();
    private GfsKeyIdentifier      m_objSubjectKeyId   = new GfsKeyIdentifier();
}
