package com.lanretro.gfs;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.attributes.SigningTime;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.certj.pkcs7.SignerInfo;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Extended version of GfsFile for PKCS#7 signed files.
 */
class GfsPkcs7SignedFile extends GfsFile
{
   GfsPkcs7SignedFile() {};
   GfsPkcs7SignedFile( String strFile )
   {
      super( strFile );
   }

   boolean isExternalDataFile()
   {
      if ( 0 == m_strExternDataFile.length() )
         return false;
      else
         return true;
   }

   void setExternalDataFile( String strFile )
   {
      m_strExternDataFile = strFile; 
   }

   String getExternalDataFile()
   {
      return m_strExternDataFile;
   }

    /**
    * Pick up what LOTS file to go with a signed msg file
     * @return The name of the LOTS file
     */
   String getLOTSFile()
   {
      return strLOTSFile;
   }
   
   /**
    * Set the name of the LOTS file
     * @param  strFilename The name of the LOTS file
     */
   void setLOTSFile ( String strFilename ) {
    strLOTSFile = strFilename;
    // A null name is stored as empty so the equals("") checks in the verify methods never see
    // null.
    if ( strLOTSFile == null )
       strLOTSFile = "";
   }
   
   /**
    * Get the timestamp out of a PKCS#7 signed GFS Def or DAT file
    * @param objCertJ   Reference to the CertJ object
    * @param vectTrustedCerts Trusted root certs
    * @return Vector of date objects
    * @exception SecurityLibException "GfsPkcs7SignedFile::getSigningtimes()"
    * @exception BadDataException "GfsPkcs7SignedFile::getSigningTimes()"
    * @exception FileIoException "GfsPkcs7SignedFile::getSigningTimes()"
    * @exception BadSigException "GfsPkcs7SignedFile::getSigningTimes()"
    * @exception BadChainException "No SignerInfo objects in the DEF/DAT file" 
    * @see SigningTime
    */
   Vector getSigningTimes( CertJ objCertJ, Vector vectTrustedCerts ) throws 
      SecurityLibException, BadDataException, FileIoException, BadSigException,
      BadChainException
   {
      try
      {           
         // Each call binds a fresh database service and inserts the trusted roots into it, so the
         // certificates used for path building come only from the vector passed in.
         DatabaseService objService = (DatabaseService) objCertJ.bindServices( 1 ); 
         
         X509Certificate [] ax509TrustedCerts = 
             new X509Certificate[vectTrustedCerts.size()];
      
         for ( int i = 0; i < vectTrustedCerts.size(); ++i )
         {
            ax509TrustedCerts[i] 
               = (((GfsCert) vectTrustedCerts.elementAt(i)).getInternalCertObject() );
            objService.insertCertificate( ax509TrustedCerts[i] );
         }
         // With an empty vector the trusted array is empty, so no path can reach a root.
         CertPathCtx         objCertPathCtx     = new CertPathCtx( 6,
               ax509TrustedCerts, (byte[][]) null, null, objService );
 
         Data                objData            = new Data();
         SignedData          objSignedData      = new SignedData( objCertJ,
            objCertPathCtx );
         SignerInfo          objSignerInfo      = null;
 	    
         // Detached content has to be set on the SignedData before the signed file is read, since
         // the signature is checked over this data.
         if ( true == isExternalDataFile() )
         {
	        // Read data	 	 
	        loadFileToDataMsg( m_strExternDataFile, objData );
	        // Set the message.
            objSignedData.setContentInfo( objData );
         }
         else
         {
            // nothing to do since no external data file is used
         }

         //  Now read the def file
         loadFileSignedMsg( m_strName, objSignedData );  
      
         // Get the date information -------------------------------------------
      
         // Make sure there is at least one signer
         Vector objSignerInfos  = objSignedData.getSignerInfos();
         // An empty SignerInfo list is reported as a chain failure so that a file with no signers
         // is never treated as signed.
         if ( objSignerInfos.size() < 1 )
         {
            throw new BadChainException( "GfsPkcs7SignedFile::getSigningtimes()", 
               (m_strName + 
               ": no signer certificate chains to any trusted root certificate"));
         }
            
         SigningTime objSigningTime    = null;
         Vector vectSigningTimes       = new Vector();
            
         for ( int i=0; i < objSignerInfos.size(); ++i )
         {                
            //  Need to work with the signing cert
            objSignerInfo  = (SignerInfo)objSignerInfos.elementAt(i);
            // Attribute type 0 is cast to SigningTime; a signer without that attribute makes this
            // line throw rather than being skipped.
            objSigningTime = (SigningTime)objSignerInfo.getAuthenticatedAttrs().getAttributeByType( 0 );
            // Times are returned in the same order as the SignerInfo entries.
            vectSigningTimes.addElement( objSigningTime.getSigningTime() );
         }
         return vectSigningTimes;
      }
      catch( CertJException to_certjex )
      {
         throw new SecurityLibException( "GfsPkcs7SignedFile::getSigningtimes()", "",
            GfsUtil.getStackTrace( to_certjex ));
      }
   }        
    
   /**
    * Verify a signature on a GFS definition or data file.  This will do all
    * CERTJ related work that needs to be done to verify the signature. 
    * @param objCertJ The CertJ object.
    * @param objAllowRestrictions Reference to the GfsCertRestrictions object.
    *        which will get used as a sort of whitelist of what signers are acceptable.
    * @param vectTrustedCerts Vector of zero or more GfsCert objects which are the trusted
    *        root certs that can be used in the signature verification
    * @exception NoValueException "GfsDefFile::verify()"
    * @exception BadSigException "GfsPkcs7SignedFile::verify()"
    * @exception SecurityLibException "GfsPkcs7SignedFile::verify()"
    * @exception BadChainException "GfsPkcs7SignedFile::verify()"
    * @exception BadCertException "GfsPkcs7SignedFile::verify()"
    * @exception FileIoException "GfsPkcs7SignedFile::verify()"   
    */
   void verify( CertJ objCertJ,
                GfsCertRestrictions objAllowRestrictions,
                Vector vectTrustedCerts )
      throws SecurityLibException, BadChainException, BadCertException, 
      FileIoException, NoValueException, BadDataException, BadSigException
   {
      try
      {
         DatabaseService objService = (DatabaseService) objCertJ.bindServices( 1 );
         X509Certificate [] ax509TrustedCerts = 
             new X509Certificate[vectTrustedCerts.size()];
      
         for ( int i = 0; i < vectTrustedCerts.size(); ++i )
         {
            ax509TrustedCerts[i] 
               = (((GfsCert) vectTrustedCerts.elementAt(i)).getInternalCertObject() );
            objService.insertCertificate( ax509TrustedCerts[i] );
         }
         CertPathCtx         objCertPathCtx     = new CertPathCtx( 6,
               ax509TrustedCerts, (byte[][]) null, null, objService );
 
         Data                objData            = new Data();
         SignedData          objSignedData      = new SignedData( objCertJ, 
            objCertPathCtx );
 	    
         if ( true == isExternalDataFile() )
         {
	        // Read data	 	 
	        loadFileToDataMsg( m_strExternDataFile, objData );
	        // Set the message.
            objSignedData.setContentInfo( objData );
         }
         else
         {
            // nothing to do since no external data file is used
         }

         //  Now read the def file
         loadFileSignedMsg( m_strName, objSignedData );  
      
         // Verify the signature ---------------------------------------------            
      
         // Make sure there is at least one signer
         Vector objSignerInfos  = objSignedData.getSignerInfos();
         if ( objSignerInfos.size() < 1 )
         {
            throw new BadChainException( "GfsPkcs7SignedFile::verify()", 
               (m_strName + 
               ": no signer certificate chains to any trusted root certificate"));
         }
            
         // Check certificates in the msg ------------------------------------
         // Load certs into SSSTORE. Load cert chain.
         Vector vectMsgCerts = objSignedData.getCertificates();
         X509Certificate[]  ax509CertMsgCerts = new X509Certificate[vectMsgCerts.size()];
         
         // Embedded certificates go into the same service as the trusted roots, so path building
         // can use them as intermediates and signer lookups can find the signer's certificate.
         vectMsgCerts.copyInto( ax509CertMsgCerts );
         // This insertion will put any imbedded certs from the pkcs#7 signed message 
         // into the cert service structure so that they can be used if
         // there is a need to build a cert chain between a signer cert and a 
         // trusted root cert (or another imbedded to imbedded, and/or imbedded
         // to trusted cert).
         objService.insertCertificates( ax509CertMsgCerts );
         // A non-empty LOTS file name switches every signer from path building to an exact match
         // against the LOTS database.
         if ( !strLOTSFile.equals("") )
         {
           //Create a GfsLOTSFile object and load it.
           GfsLOTSFile objGfsLOTSFile = new GfsLOTSFile( strLOTSFile );
           objGfsLOTSFile.load();
           
           // Need to process multiple cert path evaluations for multi-signed 
           // code.  (This also works for single signed code.)
           verifySignersCertsWithLOTS( objCertJ, objCertPathCtx, objSignerInfos, 
              objAllowRestrictions, objGfsLOTSFile.getTrustedDatabase() );
         }
         else
         {
            // Need to process multiple cert path evaluations for multi-signed 
            // code.  (This also works for single signed code.)
            verifySignersCerts( objCertJ, objCertPathCtx, objSignerInfos, 
               objAllowRestrictions );
         }
         
         try
         {       
            // The application will be able to call GetSigner() to obtain
            // this name.
            // The name is taken from the certificate of the first signer in the message.
            SignerInfo          objSignerInfo  = (SignerInfo)objSignerInfos.elementAt(0);
            Vector              vectSignerCerts = new Vector();
            objService.selectCertificateByIssuerAndSerialNumber( objSignerInfo.getIssuerName(),
               objSignerInfo.getSerialNumber(), vectSignerCerts );
            GfsCert             objSignerCert  = new GfsCert((X509Certificate)vectSignerCerts.elementAt(0));
	        m_strSigner = objSignerCert.getSubjectDN().getLdapNameString();            
         }
         catch(Exception x)
         {
         }
      }
      catch( CertJException to_certjex )
      {
         throw new SecurityLibException( "GfsPkcs7SignedFile::verify()", "",
            GfsUtil.getStackTrace( to_certjex ));
      }
   } 
   //**************************************************************************
   // P R O T E C T E D     F U N C T I O N S
   //**************************************************************************
   /**
    * read data sent to an SDK method for data to be imbedded into the signed file.
    * @param strDataFile Name of the file to read/load.
    * @param objData Data object to read data into.
    * @exception FileIoException "GfsPkcs7SignedFile::loadFileToDataMsg()"
    * @exception BadDataException "GfsPkcs7SignedFile::loadFileToDataMsg()"
    */
   protected void loadFileToDataMsg( String strDataFile, Data objData )
      throws FileIoException, BadDataException
   {
      try
      {
         File           objFile = new File( strDataFile );
         FileInputStream objFileInStream = new FileInputStream(objFile);            
         byte []         ab_pkcs7Data     = null;	    

         //  Read and load Data	    
         //  Get the data ready to be read.    	  
         ab_pkcs7Data = new byte[ (int)objFile.length() ];
         // A single read call is used, so content is set from the count actually read rather than
         // the file length; an empty file yields a count of -1 here.
         int i_bytesRead = objFileInStream.read( ab_pkcs7Data );
         objData.setContent( ab_pkcs7Data, 0, i_bytesRead );
         // Read and load Data done 
         objFileInStream.close();
      }
      catch (PKCS7Exception to_pkcs7ex )
      {
         throw new BadDataException( "GfsPkcs7SignedFile::loadFileToDataMsg()",
            ("Error reading guard file: " + strDataFile ),
            GfsUtil.getStackTrace( to_pkcs7ex ));
      }
      catch(Exception to_exception )
      {
         throw new FileIoException( "GfsPkcs7SignedFile::loadFileToDataMsg()",
            ("IO error reading guard file: " + strDataFile ),
            GfsUtil.getStackTrace( to_exception ));
      }
   }     

   /**
    * read a signed file.
    * @param strDefFile Name of the signed file to read/load (this is a .def or .dat file).
    * @param objSignedData Data object to read data into.
    * @exception FileIoException "GfsPkcs7SignedFile::loadFileSignedMsg()"
    * @exception BadSigException "GfsPkcs7SignedFile::loadFileSignedMsg()"
    */
   protected void loadFileSignedMsg( String strDefFile, SignedData objSignedData ) 
      throws FileIoException, BadSigException
   {
      // Read and load the partitioned file that is sent to the SDK's function.
      //  Now read the Def file; the stream is closed on every path
      try ( FileInputStream objDefFileInStream  = new FileInputStream( strDefFile ) )
      {
         //  Init read of the returned part	    	  
         boolean b_InitStatus;
         byte [] ab_InitBuffer      = new byte[ 4096 ];
         int i_PartitionedInByteCnt = 0;
        
         // readInit may need several chunks before it reports the header as complete; bytes it was
         // given stay in the message, so the later loop continues from the next unread byte.
         do
         {
          	//  Read is needed to INIT the returned partitioned message.
          	i_PartitionedInByteCnt = objDefFileInStream.read( ab_InitBuffer );
		  
          	// Set the partitioned message.
          	b_InitStatus = objSignedData.readInit( ab_InitBuffer, 0, i_PartitionedInByteCnt );
          	//  Ended Init read of the returned part	    	  
         } while ( !b_InitStatus );          
		
         //  Read and load the data file that is sent to the SDK's function   	 
		 
         //  Get the data ready to be read.    	  
         byte [] ab_Buffer = new byte[ 4096 ];
		 
          //  Read!
          int i_bytesIn = objDefFileInStream.read( ab_Buffer );
		
          //  If there is more data sent
          while ( i_bytesIn != -1 )
          {
            objSignedData.readUpdate( ab_Buffer, 0, i_bytesIn );
            //  Read!
            i_bytesIn = objDefFileInStream.read( ab_Buffer );
          } 
          
          //  set flag that msg read is complete
          objSignedData.readFinal();      
      }
      catch(IOException toIoEx)
      {
         throw new FileIoException( "GfsPkcs7SignedFile::loadFileSignedMsg()",
            ("IO error reading signature file: " + strDefFile),
            GfsUtil.getStackTrace( toIoEx ));
      }
      catch(CertJException to_certjex )
      {
         throw new BadSigException( "GfsPkcs7SignedFile::loadFileSignedMsg()",
            ("Error reading signature file: " + strDefFile),
            GfsUtil.getStackTrace( to_certjex ));
      }
   }

   /**
    * Verify signers' certs.
	  *
    * @param pobjCertJ The CertJ object
    * @param pobjCertPathCtx The cert path context holding the cert database
    * @param pvectSignerInfos Vector of SignerInfo objects
    * @param objAllowRestrictions Reference to the GfsCertRestrictions object.
    *        which will get used as a sort of whitelist of what signers are acceptable.
    * @exception NoValueException
    * @exception SecurityLibException
    * @exception BadChainException
    * @exception BadCertException
    * @exception BadDataException
    */
   protected void verifySignersCerts( CertJ pobjCertJ, CertPathCtx pobjCertPathCtx, 
      Vector pvectSignerInfos, GfsCertRestrictions objAllowRestrictions )
      throws SecurityLibException, BadCertException, NoValueException, BadDataException, BadChainException
   {
      // A null LOTS database is passed only along the path where strLOTSFile is empty, so it is
      // never dereferenced.
      verifySignersCertsWithLOTS( pobjCertJ, pobjCertPathCtx, pvectSignerInfos, objAllowRestrictions, null );
   }
   
   protected void verifySignersCertsWithLOTS( CertJ pobjCertJ, CertPathCtx pobjCertPathCtx, 
      Vector pvectSignerInfos, GfsCertRestrictions objAllowRestrictions, 
      DatabaseService lotsDatabase )
      throws SecurityLibException, BadCertException, NoValueException, BadDataException, BadChainException
   {
      SignerInfo     objSignerInfo  = null;

      // Every signer must pass; the first failure throws and the remaining signers are not
      // checked.
      for ( int i=0; i < pvectSignerInfos.size(); ++i )
      {                        
        objSignerInfo = (SignerInfo)pvectSignerInfos.elementAt(i);           
        verifySignerCerts( pobjCertJ, pobjCertPathCtx, objSignerInfo, objAllowRestrictions, lotsDatabase );
      }
   }

   /**
    * Verify signer's cert.
    * @param pobjCertJ The CertJ object
    * @param pobjCertPathCtx The cert path context holding the cert database
    * @param objSignerInfo The signer to verify
    * @param objAllowRestrictions Reference to the GfsCertRestrictions object.
    *        which will get used as a sort of whitelist of what signers are acceptable.
    * @param lotsDatabase The LOTS trusted database, used when a LOTS file is set
    * @exception NoValueException
    * @exception SecurityLibException
    * @exception BadChainException
    * @exception BadCertException
    * @exception BadDataException
    */
   protected void verifySignerCerts( CertJ pobjCertJ, CertPathCtx pobjCertPathCtx, 
      SignerInfo objSignerInfo, GfsCertRestrictions objAllowRestrictions,
      DatabaseService lotsDatabase )
      throws SecurityLibException, BadCertException, NoValueException, BadDataException, BadChainException
   {
      // Get the signing time
      Date               objDate            = null;
      SigningTime        objSigningTime     = null;
       
      try
      {
         // The signing time in the signed attributes is the moment used for every expiry check
         // below.
         objSigningTime = (SigningTime)objSignerInfo.getAuthenticatedAttrs().getAttributeByType( 0 );
         objDate    = objSigningTime.getSigningTime();        
      }
      catch( Exception toException )
      {
         throw new SecurityLibException( "GfsPkcs7SignedFile::verifySignerCerts()",
            "Error getting signing time",
            GfsUtil.getStackTrace( toException ));
      }
      
      Vector vectSubjectCerts = new Vector();
      try
      {
         pobjCertPathCtx.getDatabase().selectCertificateByIssuerAndSerialNumber( 
            objSignerInfo.getIssuerName(), objSignerInfo.getSerialNumber(), vectSubjectCerts );
      }
      catch( Exception e )
      {
         throw new SecurityLibException( "GfsPkcs7SignedFile::verifySignerCerts()",
            "Error in retrieving signing cert",
            GfsUtil.getStackTrace( e ));
      }
      
      // The signer certificate is looked up by issuer and serial number; only the first match is
      // used.
      if ( vectSubjectCerts.size() < 1 )
      {
        throw new SecurityLibException( "GfsPkcs7SignedFile::verifySignerCerts()", "could not find signer certificate in the database" );
      }
      
      GfsCert objSignerCert = new GfsCert((X509Certificate) vectSubjectCerts.elementAt(0) );

      // If a LOTS file is set, use the LOTS for verification 
      if ( !strLOTSFile.equals("") )
      {
        //The signer's certificate found by get signer must exist in the LOTS.
        GfsCertFields objCertFields = objSignerCert.getCertFields();
        Vector lotsList = new Vector();
        int numFound = 0;
        try
        {
            lotsDatabase.selectCertificateByIssuerAndSerialNumber(
                objCertFields.getIssuerDN().getX500Name(),
                objCertFields.getSerialNumber().get(),
                lotsList);
                
            X509Certificate objSignerInternalCert = objSignerCert.getInternalCertObject();
            for ( int i = 0; i < lotsList.size(); ++i )
            {
              X509Certificate objLotsCert = (X509Certificate) lotsList.elementAt(i);
              // The LOTS entry must be the very same certificate, not just
              // one with the same issuer and serial number.
              if ( objLotsCert != null && objLotsCert.equals( objSignerInternalCert ) )
              {
                ++numFound;
              }
            }
            
            if ( numFound <= 0 )
            {
                throw new SecurityLibException("GfsPkcs7SignedFile::verifySignerCerts()", " The signer's certificate was not found in the LOTS.");
            }
        }
         catch(Exception e)
         {
            throw new SecurityLibException("GfsPkcs7SignedFile::verifySignerCerts()", " The signer's certificate was not found in the LOTS.");
         }
        //The signer's certificate found by get signer must still be valid.
        if ( objSignerCert.isExpired( objDate ) )
        {
                throw new BadCertException( "GfsPkcs7SignedFile::verifySignerCerts()",
                   (m_strName + ": certificate expired: " + objSignerCert.getLdapNameString()));
        }
        // In LOTS mode the certificate is checked against its own public key only, and the
        // restrictions are not applied.
        objSignerCert.verifySignature( pobjCertJ, objSignerCert.getPublicKey(), true );
      }
      else
      {
        verifyCertPath( pobjCertJ, pobjCertPathCtx, objSignerCert, objDate, 
           objAllowRestrictions );
      }
   }
   
   /**
    * Verify the Certificate path
    */
   protected void verifyCertPath( CertJ pobjCertJ, CertPathCtx pobjCertPathCtx, 
      GfsCert objSignerCert, Date objDate, GfsCertRestrictions objAllowRestrictions )
      throws SecurityLibException, BadCertException, NoValueException, BadDataException, BadChainException
   {
      Vector vectCertsBuiltWithTimestamp  = new Vector();
      
      try
      {
         // The built path starts with the signer certificate, and each later entry is the issuer
         // of the one before it.
         if ( false == pobjCertJ.buildCertPath( pobjCertPathCtx, objSignerCert.getInternalCertObject(), vectCertsBuiltWithTimestamp,
            null, null, null ))
         {
            throw new BadChainException( "GfsPkcs7SignedFile::verifyCertPath()",
               "objCertJ.buildCertPath failed to get cert path." );
         }
      }
      catch( CertJException to_certjex )
      {
         // this cert chain could not be built.
         throw new SecurityLibException( "GfsPkcs7SignedFile::verifyCertPath()", "",
            GfsUtil.getStackTrace( to_certjex ));           
      }
   
      // Get cert count
      int intCertCnt = vectCertsBuiltWithTimestamp.size();
      GfsCert objCert;
      GfsCert objIssuerCert;
      boolean bLast;
      // verify each certs in the path
      for (int i=0; i<intCertCnt; i++)
      {		    	
         //  Get the cert and, unless it is the last, its issuer
         objCert = new GfsCert((X509Certificate) vectCertsBuiltWithTimestamp.elementAt(i) );

         // Set a boolean if the cert is the last cert.  It is set
         // if the intCertCnt minus one equals the current count.
         bLast = i == intCertCnt - 1; 
	     
	     objIssuerCert = null;
         if  ( !bLast )
         {
            objIssuerCert = new GfsCert((X509Certificate) vectCertsBuiltWithTimestamp.elementAt(i + 1) );
         }	    	  

         if ( objCert.isExpired( objDate ) )
         {
                throw new BadCertException( "GfsPkcs7SignedFile::verifyCertPath()",
                   (m_strName + ": certificate expired: " + objCert.getLdapNameString()));
         }
		
         // verify the signature of each certificate's signer
         JSAFE_PublicKey objPublicKey;
         if ( bLast )
         {
            objPublicKey = objCert.getPublicKey();
         }
         else
         {
            objPublicKey = objIssuerCert.getPublicKey();    	     	  
         }
         objCert.verifySignature( pobjCertJ, objPublicKey );
		
         JSAFE_PublicKey objSignerPublicKey;
         if ( bLast )
         {
            objSignerPublicKey = objCert.getPublicKey(); 
         }
         else
         {
            objSignerPublicKey = objIssuerCert.getPublicKey();    	     	  
         } 
         JSAFE_PublicKey objCertPublicKey = objCert.getPublicKey();
         GfsCertFields objAllowFields = new GfsCertFields();
         //must find and pick up a restriction, unless there are no restrictions at all
         if ( !objAllowRestrictions.findRestriction( pobjCertJ, objCert, objAllowFields ) && 0 != objAllowRestrictions.count() )
         {
            throw new BadCertException( "GfsPkcs7SignedFile::verifyCertPath()",
               m_strName + ":missing restrictions on certificate" +
               objCert.getLdapNameString() );
         }
         // includesAll is given the issuer key (the certificate's own key for the last entry) and
         // the certificate's key, so restrictions can refer to either.
         if ( !objCert.getCertFields().includesAll( pobjCertJ,
            objAllowFields, objSignerPublicKey, objCertPublicKey ))
         {
            throw new BadCertException( "GfsPkcs7SignedFile::verifyCertPath()",
               (m_strName + ": certificate restrictions do not verify for: " +
               objCert.getLdapNameString()));
         }
      }
   }
   /**
    * Get the name of the signer of this certificate if available.
    */ 
    public String GetSigner()
    {
        return m_strSigner;
    }
   //**************************************************************************
   //    M E M B E R    F I E L D S
   //**************************************************************************    
    private String  m_strSigner = null;                      // Name of one of the Signers
   /**
    * An empty string means no detached data file is used; a null here would throw in
    * isExternalDataFile.
    */
   protected String      m_strExternDataFile  = ""; // name if external data file to read signed file for
    protected String strLOTSFile = ""; // name of the LOTS file
}
