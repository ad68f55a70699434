package com.lanretro.gfs;

/**
 * Class that wraps our own serial numbers.  (This means we do not use Cert J's)
 */
public class GfsSerialNumber
{
   /**
    * Constructor, assumes the object is initially unset w.r.t. any value
    */
   public GfsSerialNumber()
   {
      m_abyteData = null;
   }
   
   /**
    * Constructor, sets equal to a specified value
    */
   public GfsSerialNumber( byte[] abyteData )
   {
      replaceData( abyteData );
   }
    
   /**
    * Updates this object equal to another instance of the same object
    */
   public void setEqualTo( GfsSerialNumber objrhs )
   {
      if ( this != objrhs )
      {
         replaceData( objrhs.m_abyteData );
      }
      // self-assignment, do nothing
   }
      
   /**
    * Sets the value of this object from a byte array
    */
   public void set( byte[] abyteData )
   {
      replaceData( abyteData );
   }
   
   /**
    * Retrieve the value of this object
    */
   public byte[] get()
   {
      return m_abyteData;
   }
   
   /**
    * checks if this object includes all the same data
    */
   public boolean includesAll( GfsSerialNumber objrhs )
   {
      // A null value on the right side acts as a wildcard, so an unset restriction matches any
      // serial number.
      if ( null == objrhs.get() )
         return true;

      // Because the right side is never null at this point, this is a plain byte compare.
      return equals( objrhs );
   }

   /**
    * Returns true if this object is equals, else false
    */
   public boolean equals( GfsSerialNumber objrhs )
   {
      // both null, considered equal
      if ( null == m_abyteData && null == objrhs.m_abyteData )
         return true;
      // one is null, other isn't, so they are not equal
      if (( null == m_abyteData && null != objrhs.m_abyteData )
         || ( null != m_abyteData && null == objrhs.m_abyteData )) 
            return false;
      // neither is null, so check if the lengths are different
      if ( m_abyteData.length != objrhs.m_abyteData.length )
         return false;
      // nothing is null and the lengths are the same
      return ( 0 == GfsUtil.memCmp( m_abyteData, objrhs.m_abyteData, m_abyteData.length ));
   }

   public void clear()
   {
      m_abyteData = null;
   }
   
   //**************************************************************************
   //    P R I V A T E    F U N C T I O N S
   //**************************************************************************

   /**
    * Used internally to setEqualTo internal data value
    */
   private void replaceData( byte[] abyteData )
   {
      // A null input clears the value, so a later get returns null and not an empty array.
      if ( null == abyteData )
      {
         clear();
         return;
      }
      // else, Update the internal value by replacing the reference to a
      // new byte array.
      if ( null == m_abyteData )
         m_abyteData = new byte[abyteData.length];
      else if ( m_abyteData.length != abyteData.length )
         m_abyteData = new byte[abyteData.length];

      // The bytes are always copied, so later changes to the caller's array do not affect this
      // object.
      System.arraycopy( abyteData, 0, m_abyteData, 0, abyteData.length );
   }
   
   //**************************************************************************
   //    M E M B E R    F I E L D S
   //**************************************************************************
   private byte[] m_abyteData = null;
}
