/*
 * Builds and searches an ordered list of expected certificate field sets for Symantec code-signing
 * chains. Each builder method appends one GfsCertFields per tier: first the root, then the
 * intermediate CA, then the end entity. Between tiers it clears and reuses the same local name,
 * serial, constraint and key-usage objects, and copies each tier's subject into the issuer name of
 * the next tier. findRestriction later picks the single entry whose subject name, and if needed
 * whose issuer name, is included in a given certificate's names. The list is the only state and is
 * shared by every method; clear empties it and count reports its size.
 */
package com.lanretro.gfs;

import com.rsa.certj.CertJ;

import java.util.Vector;

/**
 *
 * A specialized class to work with the GfsCertFields class.  This class is a
 * collection of GfsCertFields objects.  It holds the restrictions for the
 * symantec code signing root and chain certificates.
 */
public class GfsCertRestrictions
{
    /**
     * Appends to the end of m_vectorRestricts without checking for duplicates. An entry whose
     * subject repeats an existing one makes findRestriction fall through to its issuer check for
     * any certificate matching both.
     */
    public void addRestriction(GfsCertFields objRestrictions)
    {
        m_vectorRestricts.addElement(objRestrictions);
    }

    /*
    * Adds symantec restrictions for a end entity/leaf certificate signed by the
    * "Code Signing CA"
    *
    * Adds restrictions on the credentials for the chain used to verify this certificate
    *
    * @param subjOrgUnit An additional organizational unit for the end entity; ignored when empty
    */
    public void addSymCodeSigningEeChainRestrictions(String subjOrgUnit) throws SecurityLibException, BadDataException
    {
        // One set of working objects serves all three tiers. The root tier is filled first because
        // its subject name becomes the issuer of the CA tier below it.
        GfsCertFields objTempCertFields = new GfsCertFields();
        GfsDistinguishedName objIssuerDN = new GfsDistinguishedName();
        GfsDistinguishedName objSubjectDN = new GfsDistinguishedName();
        GfsSerialNumber objSerial = new GfsSerialNumber();
        GfsBasicConstraints objBasicConstraints = new GfsBasicConstraints();
        GfsKeyUsage objKeyUsage = new GfsKeyUsage();
        GfsKeyIdentifier objKeyId = new GfsKeyIdentifier();

        /**** Root's Restrictions ****/
        objKeyId.setMode( true );
        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Symantec Root CA", GfsDistinguishedName.PRINT_STRING );

        objSerial.set( new byte[]{} );

        objBasicConstraints.set( false, true, GfsBasicConstraints.NOT_IN_USE );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        // The root passes the same name object as both issuer and subject, and the root is the
        // only tier in this chain given a serial number.
        objTempCertFields.setIssuerDN( objSubjectDN );		/* self-signed */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setSerialNumber( objSerial );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        /**** SVC CA's Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        // The issuer was copied from the root subject just above, so the subject and the other
        // per-tier objects can now be emptied and refilled for the CA tier. Clearing before that
        // copy would leave the CA issuer empty.
        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        // A fresh GfsCertFields is needed here because the previous one is now held by reference
        // in the list, and refilling it would alter that entry.
        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Code Signing CA", GfsDistinguishedName.PRINT_STRING );

        objBasicConstraints.set( false, true, 0 );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* Root is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        // The CA and end-entity tiers receive the same key identifier object as both authority and
        // subject key id, while the root receives it only as subject key id.
        objTempCertFields.setAuthorityKeyId( objKeyId );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        /**** End Entity Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addOrgUnit( "SymSignature", GfsDistinguishedName.PRINT_STRING );
        // subjOrgUnit must not be null, since calling length() on null throws
        // NullPointerException. An empty string adds no extra unit, leaving only SymSignature. A
        // value such as "Sales" yields O, OU=SymSignature, OU=Sales, CN in that order.
        if ( subjOrgUnit.length() > 0 )
        {
            objSubjectDN.addOrgUnit( subjOrgUnit, GfsDistinguishedName.PRINT_STRING );
        }
        objSubjectDN.addCommonName( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );

        objBasicConstraints.set( false, false, GfsBasicConstraints.NOT_IN_USE );

        objKeyUsage.set( GfsKeyUsage.DIGITAL_SIGNATURE, true );
        objKeyUsage.set( GfsKeyUsage.NON_REPUDIATION, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* SVC CA is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setAuthorityKeyId( objKeyId );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );
    }

    /*
    * Adds symantec restrictions for a end entity/leaf certificate signed by the
    * "Code Signing 2005 CA"
    *
    * Adds restrictions on the credentials for the chain used to verify this certificate
    *
    * @param subjOrgUnit An additional organizational unit for the end entity; ignored when empty
    */
    public void addSymCodeSigningEeChainRestrictionsCA2005( String subjOrgUnit ) throws SecurityLibException, BadDataException
    {
        GfsCertFields objTempCertFields = new GfsCertFields();
        GfsDistinguishedName objIssuerDN = new GfsDistinguishedName();
        GfsDistinguishedName objSubjectDN = new GfsDistinguishedName();
        GfsSerialNumber objSerial = new GfsSerialNumber();
        GfsBasicConstraints objBasicConstraints = new GfsBasicConstraints();
        GfsKeyUsage objKeyUsage = new GfsKeyUsage();
        GfsKeyIdentifier objKeyId = new GfsKeyIdentifier();

        /**** Root's Restrictions ****/
        objKeyId.setMode( true );
        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Symantec Root 2005 CA", GfsDistinguishedName.PRINT_STRING );

        objSerial.set( new byte[]{} );

        // Compared with addSymCodeSigningEeChainRestrictions, this chain differs in its names, in
        // the basic-constraint arguments of all three tiers, and in the end entity's key usage.
        objBasicConstraints.set( true, true, 1 );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objSubjectDN );		/* self-signed */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setSerialNumber( objSerial );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        /**** SVC CA's Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Code Signing 2005 CA", GfsDistinguishedName.PRINT_STRING );

        objBasicConstraints.set( true, true, 0 );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* Root is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setAuthorityKeyId( objKeyId );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        /**** End Entity Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addOrgUnit( "SymSignature 2005", GfsDistinguishedName.PRINT_STRING );
        if ( subjOrgUnit.length() > 0 )
        {
            // Here the caller's extra unit is added with UTF8_STRING, whereas the fixed values and
            // the other builders use PRINT_STRING.
            objSubjectDN.addOrgUnit( subjOrgUnit, GfsDistinguishedName.UTF8_STRING );
        }
        objSubjectDN.addCommonName( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );

        objBasicConstraints.set( false, false, 1 );

        objKeyUsage.set( GfsKeyUsage.DIGITAL_SIGNATURE, true );
        // NON_REPUDIATION is passed false here, while the other builders pass true for their end
        // entities.
        objKeyUsage.set( GfsKeyUsage.NON_REPUDIATION, false );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* SVC CA is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setAuthorityKeyId( objKeyId );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );
    }

    /**
     * Appends two three-tier test chains, six entries in all. The first chain is specified like
     * addSymCodeSigningEeChainRestrictions, with the For Test Purposes Only unit in the root and
     * CA names. The second chain sets only names and key usage.
     */
    public void addSymTestCodeSigningEeChainRestrictions( String subjOrgUnit ) throws SecurityLibException, BadDataException
    {
        GfsCertFields objTempCertFields = new GfsCertFields();
        GfsDistinguishedName objIssuerDN = new GfsDistinguishedName();
        GfsDistinguishedName objSubjectDN = new GfsDistinguishedName();
        GfsSerialNumber objSerial = new GfsSerialNumber();
        GfsBasicConstraints objBasicConstraints = new GfsBasicConstraints();
        GfsKeyUsage objKeyUsage = new GfsKeyUsage();
        GfsKeyIdentifier objKeyId = new GfsKeyIdentifier();

        /**** Root's Restrictions ****/
        objKeyId.setMode( true );
        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addOrgUnit( "For Test Purposes Only", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Symantec Root TEST CA", GfsDistinguishedName.PRINT_STRING );

        objSerial.set( new byte[]{} );

        objBasicConstraints.set( false, true, GfsBasicConstraints.NOT_IN_USE );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objSubjectDN );		/* self-signed */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setSerialNumber( objSerial );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        /**** SVC CA's Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addOrgUnit( "For Test Purposes Only", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Code Signing TEST CA", GfsDistinguishedName.PRINT_STRING );

        objBasicConstraints.set( false, true, 0 );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* Root is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setAuthorityKeyId( objKeyId );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        /**** End Entity Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addOrgUnit( "SymSignature", GfsDistinguishedName.PRINT_STRING );
        // Only this first test end entity honours subjOrgUnit; the second test chain's end entity
        // below always has just the SymSignature unit.
        if ( subjOrgUnit.length() > 0 )
        {
            objSubjectDN.addOrgUnit( subjOrgUnit, GfsDistinguishedName.PRINT_STRING );
        }
        objSubjectDN.addCommonName( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );

        objBasicConstraints.set( false, false, GfsBasicConstraints.NOT_IN_USE );

        objKeyUsage.set( GfsKeyUsage.DIGITAL_SIGNATURE, true );
        objKeyUsage.set( GfsKeyUsage.NON_REPUDIATION, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* SVC CA is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setBasicConstraints( objBasicConstraints );
        objTempCertFields.setKeyUsage( objKeyUsage );
        objTempCertFields.setAuthorityKeyId( objKeyId );
        objTempCertFields.setSubjectKeyId( objKeyId );

        addRestriction( objTempCertFields );


        // objIssuerDN is also cleared here because the second chain's root takes its issuer from
        // its own subject. The serial, basic-constraint and key-identifier objects are attached to
        // no tier of this chain.
        objIssuerDN.clear();
        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        /**** Root's Restrictions ****/
        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Symantec Test Root CA", GfsDistinguishedName.PRINT_STRING );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objSubjectDN );		/* self-signed */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setKeyUsage( objKeyUsage );

        addRestriction( objTempCertFields );


        /**** SVC CA's Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addCommonName( "Symantec Test Code Signing CA", GfsDistinguishedName.PRINT_STRING );

        objKeyUsage.set( GfsKeyUsage.KEY_CERT_SIGN, true );
        objKeyUsage.set( GfsKeyUsage.CRL_SIGN, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* Root is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setKeyUsage( objKeyUsage );

        addRestriction( objTempCertFields );


        /**** End Entity Restrictions ****/
        objIssuerDN.setEqualTo( objSubjectDN );

        objSubjectDN.clear();
        objSerial.clear();
        objBasicConstraints.clear();
        objKeyUsage.clear();

        objTempCertFields = new GfsCertFields();

        objSubjectDN.addOrg( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );
        objSubjectDN.addOrgUnit( "SymSignature", GfsDistinguishedName.PRINT_STRING );
        // With an empty subjOrgUnit, this subject equals the first test end entity's subject, so a
        // certificate matching one matches both. findRestriction then keeps the one whose issuer,
        // Code Signing TEST CA or Symantec Test Code Signing CA, the certificate's issuer
        // includes.
        objSubjectDN.addCommonName( "Symantec Corporation", GfsDistinguishedName.PRINT_STRING );

        objKeyUsage.set( GfsKeyUsage.DIGITAL_SIGNATURE, true );
        objKeyUsage.set( GfsKeyUsage.NON_REPUDIATION, true );

        objTempCertFields.setIssuerDN( objIssuerDN );	/* SVC CA is the issuer */
        objTempCertFields.setSubjectDN( objSubjectDN );
        objTempCertFields.setKeyUsage( objKeyUsage );

        addRestriction( objTempCertFields );
    }

    /*
    * Finds the "best" restriction for the given certificate and copies it into objFields.
    *
    * @param objCert The certificate to search for a restricted set of fields
    * @param objFields Receives the restricted set of fields that was found
    * @return true if the "best" restricted set of fields is found
    */
    boolean findRestriction( CertJ objCertJ, GfsCert objCert, GfsCertFields objFields ) throws SecurityLibException, NoValueException
    {
        int i, iSize;
        GfsCertFields objCurRestriction;
        // In both passes the certificate's name is the receiver of includesAll and the
        // restriction's name is the argument, so the direction of the test matters.
        GfsDistinguishedName objSearchSubjectDN = objCert.getSubjectDN();
        GfsDistinguishedName objSearchIssuerDN;
        Vector vectFound = new Vector();

        // The first pass keeps, in list order, every restriction whose subject name the
        // certificate's subject includes.
        iSize = m_vectorRestricts.size();
        for ( i = 0; i < iSize; i++ )
        {
            objCurRestriction = ( GfsCertFields ) m_vectorRestricts.elementAt( i );
            if ( true == objSearchSubjectDN.includesAll( objCurRestriction.getSubjectDN() ) )
            {
                vectFound.addElement( objCurRestriction );
            }
        }

        // With no match, objFields is cleared so the caller never sees stale fields alongside a
        // false result.
        if ( 0 == vectFound.size() )
        {
            objFields.clear();
            return false;
        }


        // A single subject match is accepted without looking at the issuer.
        if ( 1 == vectFound.size() )
        {
            objFields.setEqualTo( ( GfsCertFields ) vectFound.elementAt( 0 ) );
            return true;
        }

        // The issuer is read only when several subjects match. This pass narrows those matches to
        // the ones whose issuer name the certificate's issuer also includes.
        objSearchIssuerDN = objCert.getIssuerDN();
        Vector vectFoundBoth = new Vector();

        iSize = vectFound.size();
        for ( i = 0; i < iSize; i++ )
        {
            objCurRestriction = ( GfsCertFields ) vectFound.elementAt( i );
            if ( true == objSearchIssuerDN.includesAll( objCurRestriction.getIssuerDN() ) )
            {
                vectFoundBoth.addElement( objCurRestriction );
            }
        }

        // Success needs exactly one survivor. Zero survivors, or two or more (for example two
        // entries with identical subject and issuer), fall through to a cleared result and false.
        if ( 1 == vectFoundBoth.size() )
        {
            objFields.setEqualTo( ( GfsCertFields ) vectFoundBoth.elementAt( 0 ) );
            return true;
        }

        objFields.clear();
        return false;
    }

    /**
     * Empties the list; findRestriction then returns false until restrictions are added again.
     */
    void clear()
    {
        m_vectorRestricts.removeAllElements();
    }

    /**
     * Each chain builder adds three entries per call, and the test builder adds six.
     */
    int count()
    {
        return m_vectorRestricts.size();
    }


    /**
     * Holds GfsCertFields entries in the order added. findRestriction's outcome depends only on
     * how many entries match, not on their order, because it accepts only a unique match.
     */
    protected Vector m_vectorRestricts = new Vector();
}
