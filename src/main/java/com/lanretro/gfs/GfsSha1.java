package com.lanretro.gfs;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class holds SHA-1 values and performs comparision and reading 
 */

class GfsSha1 {

   static final int sf_intSha1Size = 20;

   //**************************************************************************
   //    P U B L I C    F U N C T I O N S
   //**************************************************************************
   GfsSha1()
   {
   }
   
   /**
    * Only the first 20 bytes are copied, so a shorter array throws.
    */
   GfsSha1(byte[] abySha1)
   {
      System.arraycopy(abySha1, 0, m_abyteData, 0, sf_intSha1Size);      
      m_boolSet = true;
   }
   
   /**
    * Constructor, initializes with a specified value
    * @exception BadDataException "GfsSha1::GfsSha1(String)"
    */
   GfsSha1( String strSha1 )
      throws BadDataException
   {
      setEqualTo( strSha1 );
   }


   /**
    * Check if two SHA-1 values are equal or not 
    */
   boolean equals(GfsSha1 objSha1)
   {
      if ( this == objSha1 )
         return true; // same object, they are equal
      
      // They must both be set, or both be unset for the SHA-1s to be equal
      if ( m_boolSet != objSha1.m_boolSet )
         return false;
      if ( !m_boolSet )
         return true; // Both are not set, so they are equal
   
      // They both are set, so they are only equal, if the data values are equal
      if ( 0 == GfsUtil.memCmp( m_abyteData, objSha1.m_abyteData, sf_intSha1Size ))
         return true;
      else   
         return false;
   }
   
   /** 
    * check if one SHA-1 is less than another SHA-1 
    */
   boolean lessThan( GfsSha1 objSha1 )
   {
      // Determine if not comparable
      if ( !m_boolSet && !objSha1.m_boolSet )
         return false;
      // An unset value counts as smaller than any set value; two unset values are equal, so
      // neither is less than the other.
      if (  m_boolSet && !objSha1.m_boolSet )
         return false;
      
      // Determine if is one is greater than the other
      if ( !m_boolSet && objSha1.m_boolSet )
         return true;
         
      // Both values are set, so do the direct comparison of the bytes     
      if ( GfsUtil.memCmp( m_abyteData, objSha1.m_abyteData, sf_intSha1Size ) < 0 )
         return true;
      else
         return false;
   }
   
   /**
    * Check if one SHA-1 is less than or equal to another SHA-1 
    */
   boolean lessThanOrEqual(GfsSha1 objSha1)
   {
      if ( lessThan( objSha1 ))
         return true;
      else
         return equals( objSha1 );
   }

   /**
    * Check if one SHA-1 is greater than another SHA-1 
    */
   boolean greaterThan(GfsSha1 objSha1 )
   {
      if (lessThanOrEqual(objSha1))
         return false;
      else
         return true;
   }
   
   /**
    * Check if one SHA-1 is greater than or equal to another SHA-1
    */
   boolean greaterThanOrEqual( GfsSha1 objSha1 )
   {
      // Equal values and greater values both return true here.
      if ( lessThan(objSha1))
         return false;
      else if (equals(objSha1))
         return true;
      else
         return true;
   }
   
   /**
    * Chech if this SHA-1 is already Calculated/loaded or not
    */
   boolean isSet()
   {
      return m_boolSet;
   }

   /**
    * Set to a given SHA-1 value 
    * @exception BadDataException "GfsSha1::setEqualTo(String)"
    */
   void setEqualTo(String strSha1)
      throws BadDataException
   {
      // 20 bytes need exactly 40 hex characters; other lengths are rejected before any byte is
      // written.
      if ( strSha1.length() != ( sf_intSha1Size * 2 ))
         throw new BadDataException("GfsSha1::setEqualTo(String): strSha1.length()"
            + " must be " + ( sf_intSha1Size * 2 ) + " bytes long.");
   
      // The value is converted aside, so a non-hex character leaves the old value as it was.
      byte[] abyData = new byte[sf_intSha1Size];
      GfsUtil.convertHexStringToBin(strSha1, abyData);
      m_abyteData = abyData;
      m_boolSet = true;
   }
   
   /**
    * set SHA-1 equal to a byte array 
    */
   void setEqualTo(byte[] abySha1)
   {
      // A null array unsets the value instead of throwing.
      if ( null == abySha1 )
      {
         clear();
         return;
      }
      
      System.arraycopy(abySha1, 0, m_abyteData, 0, sf_intSha1Size);
      m_boolSet = true;
   }
   
   /**
    * calculate the SHA-1 of a file 
    */
   void calc( String strFile )
      throws FileIoException, SecurityLibException
   {
      JSAFE_MessageDigest        objDigest   = null;
      File                       objFile     = null;
      FileInputStream            objFileIn   = null;
      byte[]                     aby         = new byte[ 4096 ];
      
      try
      {
         //  create the SHA1 digest object
         objDigest = JSAFE_MessageDigest.getInstance( "SHA1", "Java" );
    
         objFile      = new File( strFile );
         objFileIn    = new FileInputStream( objFile );
	  
         //  Read into a digest. 
         //  initialize the digest and get ready to flow file data through
         int bytesRead; 
         objDigest.digestInit();
            
         // Empty files are fine here; the result is the digest of zero bytes.
         while ( -1 != ( bytesRead = objFileIn.read( aby ))) 
         {
	        //  digest the file data
            objDigest.digestUpdate( aby, 0, bytesRead );
         }	    
         //  Get the digest
         byte[]   pabEncodedHash = objDigest.digestFinal();
            
         // Update the internal value with the computed digest.
         System.arraycopy( pabEncodedHash, 0, m_abyteData, 0, sf_intSha1Size );
         // Wipe the local copy of the data
         for ( int i=0; i < pabEncodedHash.length; ++i )
            pabEncodedHash[ i ] = 0;
         // All done, indicate this value is now set
         m_boolSet = true;
         
         // Clear the local copy of the hash object
         objDigest.clearSensitiveData();
         objFileIn.close();
      }
      catch( IOException toIOEx )
      {
         throw new FileIoException( "GfsSha1::calc(byteData[],int)", "",
            GfsUtil.getStackTrace( toIOEx ));
      }
      catch( JSAFE_Exception toJSafeEx )
      {
         throw new SecurityLibException( "GfsSha1::calc(byteData[],int)", "",
            GfsUtil.getStackTrace( toJSafeEx ));         
      }
      finally
      {
         // Closed on the error paths too
         try { if ( null != objFileIn ) objFileIn.close(); } catch( IOException toIOEx ) { }
      }
   }   

   /**
    * Get a hash out of a given data 
    * Here the buffer is based on array of bytes. 
    */

    void calc( byte[] pabyBinaryData     )	
    throws SecurityLibException
    {
        if ( null == pabyBinaryData  )
        {
            // This is unchecked and not declared, unlike the library errors, which become
            // SecurityLibException.
            throw new IllegalArgumentException( "GfsSha1::calc(byteData[],int)"
            + ": byteData[] must be non-NULL" );
        }
        
        try
        {
            JSAFE_MessageDigest        objDigest      = null;
            
            objDigest = JSAFE_MessageDigest.getInstance( "SHA1", "Java" );
            objDigest.digestInit();
            objDigest.digestUpdate( pabyBinaryData, 0, pabyBinaryData.length );
            
            //  Get the digest
            byte[] pabyEncodedHash = objDigest.digestFinal();
            // Update the internal value with the computed digest.
            System.arraycopy( pabyEncodedHash, 0, m_abyteData, 0, sf_intSha1Size );
            // wipe the copy of the internal data out
            for ( int i=0; i < pabyEncodedHash.length; ++i )
            {
                pabyEncodedHash[i] = 0;
             }
            // All done indicate the object is set
            m_boolSet = true;
            // Wipe the hash object 
            objDigest.clearSensitiveData();
            
        }
        catch( JSAFE_Exception toJSafeEx )
        {
            throw new SecurityLibException( "GfsSha1::calc(byteData[],int)", "",
            GfsUtil.getStackTrace( toJSafeEx ));         
        }
    }

   /**
    * Return the value of SHA-1 in the specified byte array.
    * @exception BadDataException "GfsSha1::get(byte[],int)"
    * @exception NoValueException "GfsSha1::get(byte[],int)"
    */	
   void get(byte[] pabSha1)
      throws BadDataException, NoValueException
   {
      if ( pabSha1.length < sf_intSha1Size )
         throw new BadDataException("GfsSha1::get(byte[],int)"
            + ": intSha1Size must be >= " + sf_intSha1Size);
            
      if ( false == m_boolSet )
         throw new NoValueException("GfsSha1::get(byte[],int)"
            + ": no SHA-1 value set.");

      System.arraycopy(m_abyteData, 0, pabSha1, 0, sf_intSha1Size);
   }

   protected void clear()
   {
      m_boolSet   = false;
      // A fresh zeroed buffer is allocated, so arrays already handed out are not changed.
      m_abyteData = new byte[sf_intSha1Size];
   }

   public String toString()
   {
      // An unset value prints as 40 zeros, the same as a real all-zero digest; check isSet to tell
      // them apart.
      return GfsUtil.toHexString( m_abyteData );
   }

   //**************************************************************************
   //    M E M B E R    F I E L D S
   //**************************************************************************

   protected boolean m_boolSet         = false;
   protected byte []   m_abyteData       = new byte[sf_intSha1Size];

}
