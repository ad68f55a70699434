/*
 * Holds the basic-constraints values of an X.509 certificate (critical flag, CA flag and path
 * length) plus an empty flag that records whether the extension was found. The values come from
 * CertJ extensions through load, from set, or from a copy by setEqualTo, and includesAll compares
 * two instances field by field.
 */
package com.lanretro.gfs;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.BasicConstraints;

public class GfsBasicConstraints
{
    public static final int NOT_IN_USE = -1;
    public static final int Path_length_constraint = 1;

    public GfsBasicConstraints(){}

    public GfsBasicConstraints( X509V3Extensions extensions ) throws SecurityLibException{
        load( extensions );
    }

    public void setEqualTo( GfsBasicConstraints objVal ){
        // Without this check, copying from itself would clear the fields first and then copy the
        // cleared values back.
        if( this != objVal ){
            clear();
            m_boolEmpty = objVal.m_boolEmpty;
            m_boolCritical = objVal.m_boolCritical;
            m_boolCA = objVal.m_boolCA;
            m_intPathLenConstraint = objVal.m_intPathLenConstraint;
        }
    }

    public void set( boolean boolCritical, boolean boolCA, int intPathLenConstraint ){
        m_boolEmpty = false;
        m_boolCritical = boolCritical;
        m_boolCA = boolCA;
        // The path length is kept only for a CA; a non-CA always stores NOT_IN_USE, whatever was
        // passed.
        if( true == m_boolCA ){
            m_intPathLenConstraint = intPathLenConstraint;
        }
        else{
            m_intPathLenConstraint = NOT_IN_USE;
        }
    }

    public boolean isEmpty(){
        return m_boolEmpty;
    }

    /**
     * An empty argument is always included, even when this object is empty too; an empty this with
     * a non-empty argument fails. Otherwise both flags must match, and the path lengths are
     * compared only when both sides are CAs: CA lengths 2 and 3 give false, while two non-CAs with
     * any lengths give true.
     */
    public boolean includesAll( GfsBasicConstraints objTheirVal ){
        boolean boolIncludesAll =  false;
        
        if( true == objTheirVal.isEmpty() ){
            boolIncludesAll = true;
        }
        else if( true == this.isEmpty() ){
            boolIncludesAll = false;
        }
        else{
            // we make the field and boolean & comparison because we need to compare ALL elements.
            boolIncludesAll = ( ( m_boolCritical == objTheirVal.m_boolCritical ) && 
                                ( m_boolCA == objTheirVal.m_boolCA ) );
            if( ( true == boolIncludesAll ) && ( true == m_boolCA ) ){
                // compare path length constraint only if we are a CA and the CA fields are equal
                boolIncludesAll = ( m_intPathLenConstraint == objTheirVal.m_intPathLenConstraint );
            }
        }
        return boolIncludesAll;
    }

    public void clear(){
        m_boolEmpty = true;
        m_boolCritical = false;
        // A cleared object reports CA true; only m_boolEmpty marks the extension as absent.
        m_boolCA = true;
        m_intPathLenConstraint = NOT_IN_USE;
    }

    private void load( X509V3Extensions extension ) throws SecurityLibException
    {
        try{
            clear();
            // extension type 19: basic constraints
            BasicConstraints objBasicConstraints = (BasicConstraints) extension.getExtensionByType( 19 );
            if( null != objBasicConstraints ) {
                m_boolCritical = objBasicConstraints.getCriticality();
                m_boolCA = objBasicConstraints.getCA();
                m_intPathLenConstraint = objBasicConstraints.getPathLen();
                m_boolEmpty = false;
            }
        }
        catch( CertificateException e ){
            // Fall through below - if exception, Basic Constraints does not exist.
        }
        catch( Exception e ){
            // Any other failure becomes SecurityLibException carrying the stack trace text, while
            // a CertificateException leaves the object cleared and therefore empty.
            throw new SecurityLibException( "GfsBasicConstraints::load()", "", GfsUtil.getStackTrace( e ) );
        }
    }

    private boolean m_boolEmpty = true;
    private boolean m_boolCritical = false;
    private boolean m_boolCA = true;
    /**
     * A new instance starts with path length 0, but clear sets NOT_IN_USE; includesAll never reads
     * the length of an empty object.
     */
    private int m_intPathLenConstraint = 0;
}
