package com.lanretro.gfs;

import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.RDN;
import com.rsa.certj.cert.X500Name;

import java.io.PrintWriter;

public class GfsUtil
{
   /**
    * Get a stack trace from an exception, used for exception chaining
    * @param e  An exception that contains a stack trace.
    */
   public static String getStackTrace( Throwable e )
   {
      GfsWriter stringWriter = new GfsWriter();
      PrintWriter out = new PrintWriter( stringWriter );
      e.printStackTrace( out );
      return stringWriter.toString();
   }
    
   /**
    * Compares byte arrays first nSize elements.
    * @param pab1 A byte array
    * @param pab2 A byte array
    * @param nSize How many elements to compare
    * @return -1 if pab1 is less than pab2
    * @return 0 if the content of pab1 and pab2 are the same.
    * @return 1 if pab1 is greater than pab2 
    */
    public static int memCmp( byte[] pab1, byte[] pab2, int nSize )
    {
        int nFlag = 0;
        
        // Both arrays must hold at least nSize bytes. The comparison is signed, so (byte)0xFF (-1)
        // sorts before 0x01.
        for ( int i=0; i < nSize; ++i )
        {
            // If they are equal, keep looping to the next iteration
        	if ( pab1[i] != pab2[i] )
        	{
        	    // We hit one that is not equal, compare the (signed) bytes
        	    if ( pab1[i] < pab2[i] )
        	    {
        	        nFlag = -1;
        	        break;
        	    }
        	    else
        	    {
        	        nFlag = 1;
        	        break;
        	    }
        	}
        }
        return nFlag;
    }
    
   /**
    * Convert a binary value into a String values
    */
   public static String toHexString( byte[] pabyHexData )
   {
      StringBuffer strbufData 
         = new StringBuffer( pabyHexData.length * 2 );
      
      //loop through the string  
      for( int i = 0; i < pabyHexData.length; i++ ) 
      {
         int  intVal = pabyHexData[i];
          
         // Masking with 0xF0 removes the sign extension of the byte, so -1 gives nibbles 15 and
         // 15, written as "ff".
         int iTopVal = ( intVal & 0x000000F0 ) >> 4;
         int iBotVal = ( intVal & 0x0000000F );
         
         // Append each nibble separately so a leading 0 is always written
         strbufData.append( Integer.toString( iTopVal, 16 ) );
         strbufData.append( Integer.toString( iBotVal, 16 ));
      }
      return strbufData.toString();
   }
    
   /**
    * Convert a String value to Binary
    * @return Length of the actual converted binary (i.e. length used in pabBinary)
    */	
   public static int convertHexStringToBin( String strHex,   byte[] pabBinary )
      throws BadDataException
   {
      int      intBinLen = 0;
      
      // pabBinary needs at least half as many bytes as strHex has characters; any extra space is
      // left untouched.
      if ( pabBinary.length < ( strHex.length() / 2 ) )
         throw new BadDataException("GfsUtil::ConvertHexStringToBin(String,byte[])"
            + ": iBinSize must be <= " + "strHex.length() / 2");
      
      if ( (strHex.length() % 2) != 0 )
         throw new BadDataException("GfsUtil::ConvertHexStringToBin(String,byte[])"
            + ": strHex.length() must be even.");
      
      int si_curHexPos = 0;
      // Loop over each two hex characters and make a bin byte
      while ( si_curHexPos < strHex.length() )
      {        
        String strByte = strHex.substring( si_curHexPos, si_curHexPos + 2 );
        si_curHexPos += 2; // go to two past first two character of this byte
        // Only two hex digits make a byte; byteValue wraps "ff" (255) to -1.
        if ( "0123456789abcdefABCDEF".indexOf( strByte.charAt( 0 ) ) < 0
           || "0123456789abcdefABCDEF".indexOf( strByte.charAt( 1 ) ) < 0 )
           throw new BadDataException("GfsUtil::ConvertHexStringToBin(String,byte[])"
              + ": not a hex byte: " + strByte);
        pabBinary[intBinLen] = Integer.valueOf( strByte, 16 ).byteValue();        
        ++intBinLen; // Go to the next binary value
      }      
      return intBinLen; // Everything was converted successfully, return length
   }

    
   /**
    * When running on OS/390 or z/OS, removes 0xE0 characters from the
    * string attribute values of a DN.
    * @param objName The X500Name object that needs to be checked if name needs to be fixed
    * 
    * @see X500Name
    * @see AttributeValueAssertion
    */
    public static void fixMangledNames( X500Name objName )
    	throws SecurityLibException
    {
    	
        
        try
        {
            // Cache the name and see what it is.
            // return immediately if it is not running on OS/390 or z/OS
            String       strOSName  = System.getProperty( "os.name" );
            // On any other system, or if the property is missing, the name is left exactly as it
            // is.
            if ( null == strOSName )
                return;
            if ( false == strOSName.startsWith("OS/390") 
                    && false == strOSName.startsWith("z/OS") )
                return;
        
            for ( int i=0; i < objName.getRDNCount(); ++i  )
            {
                RDN objRDN = objName.getRDN( i );
                for ( int j=0; j < objRDN.getAttributeCount(); ++j )
                {
                    AttributeValueAssertion objAVA = objRDN.getAttributeByIndex( j );
                    
                    if ( null != objAVA )
                    {
                        if ( GfsDistinguishedName.PRINT_STRING == objAVA.getValueType() )
                        {
                            // Decode the attribute bytes as ISO 8859-1 so every
                            // character stays within 0..0xFF.
                            byte[] abyString = objAVA.getStringAttribute().getBytes( "ISO-8859-1" );    
                            // ISO-8859-1 maps each byte to one char, so a 0xE0 byte becomes char
                            // 0xE0 and can be found below.
                            String strRepairedString = new String( abyString, 0, abyString.length, "ISO-8859-1" );    
                            
                            // Remove each 0xE0 character found in the value
                            for ( int k=0; k < strRepairedString.length(); ++k )
                            {
                                // k is not moved back after a removal, so of two adjacent 0xE0
                                // characters the second is skipped.
                                if ( 0xE0 == strRepairedString.charAt( k ))
                                {
                                    if ( k + 1   == strRepairedString.length() )
                                    {
                                        // The 0xE0 is the last character
                                        strRepairedString = strRepairedString.substring( 0, k );
                                    }
                                    else if ( 0 == k )
                                    {
                                        // The beginning character was a 0xE0, get rid of it
                                        strRepairedString = strRepairedString.substring( 1, strRepairedString.length());
                                    }
                                    else
                                    {
                                        // It is a non-leading, non-trailing 0xE0 so get rid of it
                                        strRepairedString = strRepairedString.substring( 0, k ) 
                                           + strRepairedString.substring( k + 1, strRepairedString.length());
                                    } 
                                }
                            }
                                
                            // Reset it
                            objAVA.setAttributeValue( strRepairedString );
                        }
                    }
                }
            }
        }
        catch( Exception toException )
        {
            // Any failure, including an unsupported encoding, is reported as SecurityLibException
            // with the original trace kept.
            throw new SecurityLibException( "GfsUtil::fixMangledNames(X500Name)", "An error occured while unmangling the DN",
               getStackTrace( toException ));
        }
    }
} // end class GfsUtil
