/*
 * Wraps one X500Name, letting callers build a distinguished name one attribute at a time, copy
 * names by cloning, and test whether one name includes another. The add methods turn the library's
 * NameException into BadDataException and any other failure into SecurityLibException.
 */
package com.lanretro.gfs;

import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.RDN;
import com.rsa.certj.cert.X500Name;

public class GfsDistinguishedName
{
    public GfsDistinguishedName() 
    { 
        m_objName = new X500Name(); 
    }
    
    /**
     * Stores a clone of nameIn rather than the reference; a failed clone is rethrown as
     * SecurityLibException.
     */
    public GfsDistinguishedName(X500Name nameIn) throws SecurityLibException 
    {
        copyNameToMember( nameIn );
    }
    
    public void setEqualTo( GfsDistinguishedName objDNIn ) throws SecurityLibException
    {
        // Guards against self-assignment. clear() replaces m_objName with an empty name before the
        // copy, so copying from itself would leave the name empty.
        if (this != objDNIn)
        {
            clear();
            copyNameToMember( objDNIn.m_objName );
        }
    }

    /**
     * These values are passed as iStringType to the add methods. A string that does not fit the
     * chosen type surfaces as BadDataException.
     */
    public static final int UTF8_STRING = 0x0c00;
    public static final int PRINT_STRING = 0x1300;
    public static final int TELETEX_STRING = 0x1400;
    public static final int IA5_STRING = 0x1600;
    public static final int UNIVERSAL_STRING = 0x1c00;
    public static final int BMP_STRING = 0x1e00;

    public void addOrg( String strOrgIn, int iStringType ) throws BadDataException, SecurityLibException 
    { 
        try
        {
            // Each call builds its own RDN holding one attribute and adds it to the name. A name
            // built by addOrg and then addCommonName therefore holds two RDNs, one per call.
            RDN rdn = new RDN(); 
            rdn.addNameAVA( new AttributeValueAssertion( 4, null, iStringType, strOrgIn ) ); 
            m_objName.addRDN( rdn );
        }

        catch( NameException e1 )
        {
            // A NameException is reported as BadDataException; every other exception becomes
            // SecurityLibException with an empty message.
            throw new BadDataException("GfsDistinguishedName::addOrg()",
                                           "The string type and passed in string may not match", GfsUtil.getStackTrace(e1));
        }
        catch( Exception e3 )
        {
            throw new SecurityLibException("GfsDistinguishedName::addOrg()", "", GfsUtil.getStackTrace(e3));            
        }
    }

    public void addOrgUnit( String strOrgUnitIn, int iStringType ) throws BadDataException, SecurityLibException 
    {
        try
        {
            RDN rdn = new RDN(); 
            rdn.addNameAVA( new AttributeValueAssertion( 5, null,
                iStringType, strOrgUnitIn ) );
            m_objName.addRDN( rdn );
        }    
        catch( NameException e1 )
        {
            throw new BadDataException("GfsDistinguishedName::addOrgUnit()",
                                           "The string type and passed in string may not match", GfsUtil.getStackTrace(e1));
        }
        catch( Exception e3 )
        {
            throw new SecurityLibException("GfsDistinguishedName::addOrgUnit()", "", GfsUtil.getStackTrace(e3));            
        }            
    }

    public void addCommonName( String strCnIn, int iStringType ) throws BadDataException, SecurityLibException 
    { 
        try
        {
            RDN rdn = new RDN(); 
            rdn.addNameAVA( new AttributeValueAssertion( 0, null, iStringType, strCnIn ) );
            m_objName.addRDN( rdn );
        }
        catch( NameException e1 )
        {
            throw new BadDataException("GfsDistinguishedName::addCommonName()",
                                           "The string type and passed in string may not match", GfsUtil.getStackTrace(e1));
        }
        catch( Exception e3 )
        {
            throw new SecurityLibException("GfsDistinguishedName::addCommonName()", "", GfsUtil.getStackTrace(e3));            
        }            
    }    
    
    public String getLdapNameString() { return null == m_objName ? "" : m_objName.toString(); }
    
    public X500Name getX500Name() { return m_objName; }    
    
    /**
     * The receiver's name is the container: a.includesAll(b) asks X500Name.contains whether a's
     * name covers b's.
     */
    public boolean includesAll( GfsDistinguishedName objDNIn ) { return m_objName.contains( objDNIn.m_objName ); }

    /**
     * Assigns a new empty X500Name instead of emptying the current one, so an object already
     * returned by getX500Name keeps its content.
     */
    public void clear() { m_objName = new X500Name(); }

    private void copyNameToMember( X500Name nameToClone ) throws SecurityLibException
    {
        try
        {
            m_objName = (X500Name) nameToClone.clone();
        }
        catch( Exception e )
        {
            throw new SecurityLibException("GfsDistinguishedName::copyNameToMember()",
                                           "Failed to clone the name object", GfsUtil.getStackTrace(e));
        }
    }

    private X500Name m_objName = null;
}
