package com.lanretro.gfs;

class GfsFile
{
// Constructor
    GfsFile() { }
    
// Constructor
    GfsFile( String strFileNameIn )
    {
        m_strName = strFileNameIn;
    }

// Set the file's name.
// The Sha1 will be cleared if the name changes.
    void setName( String strNameIn )
    {
        if (m_strName != strNameIn)
        {
            m_strName = strNameIn;
            m_objSha1.clear();
        }
    }

// Get the file's name with path.
    String getName() { return m_strName; }
    
// Get the base name.
    String getBaseName()
    {
        int iBackSlash = Math.max( m_strName.lastIndexOf( '\\' ), m_strName.lastIndexOf( '/' ) );

        if ( -1 == iBackSlash )
        { return m_strName; }

        String strBase = m_strName.substring( iBackSlash + 1 );

        return strBase;
    }

// Calculate the Sha1 of the file unless it is already set.
    void calcSha1() throws FileIoException, SecurityLibException
    {
        if (m_objSha1.isSet())
        {
            return;
        }

        m_objSha1.calc( m_strName );
    }

// Get the Sha1 of the file
    GfsSha1 getSha1() { return m_objSha1; }

// Clear the Sha1 and the name
    protected void clear()
    {
        m_objSha1.clear();
        m_strName = "";
    }
    
    protected GfsSha1 m_objSha1 = new GfsSha1();
    protected String m_strName;
}
