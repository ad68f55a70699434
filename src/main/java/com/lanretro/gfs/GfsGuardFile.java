package com.lanretro.gfs;

class GfsGuardFile extends GfsFile
{
// Constructor
    GfsGuardFile()
    {
        clear();
    }
    
// Constructor
    GfsGuardFile( String strGuardFileNameIn )
    {
        super( strGuardFileNameIn );
    }
  
// Check if the given file is in the guard file.
// Returns if the file's Sha1 matches the active entry.
// If the file is an expired entry FileExpiredException is thrown,
// otherwise FileNotTrustedException is thrown.
    void isFileTrusted( GfsFile objChkIn ) throws FileIoException, SecurityLibException, FileNotTrustedException, FileExpiredException
    {
        GfsSha1 objGuardedFile = new GfsSha1();
        GfsSha1 objChkInFileSha1 = objChkIn.getSha1();
        String strActiveSha1 = "";
        String strChkInFileName = objChkIn.getBaseName();

        objChkIn.calcSha1();

        GfsIniFile objChkInIniFile = new GfsIniFile( m_strName );

        // Try the active file entry
        if ( true == getGuardFileSha1( objChkInIniFile, strChkInFileName, sf_strGrdSha1, objGuardedFile ) )
        {
            if ( true == objChkInFileSha1.equals( objGuardedFile ) )
            {
                return;
            }
            strActiveSha1 = objGuardedFile.toString();

            if ( true == getGuardFileSha1( objChkInIniFile, strChkInFileName, sf_strGrdSha1Expired, objGuardedFile ) )
            {
                if ( true == objChkInFileSha1.equals( objGuardedFile ) )
                { 
                    throw new FileExpiredException(m_strName + ":  File's Sha1 value " + objChkInFileSha1.toString() + " matches an expired listing."); 
                }
            }

            throw new FileNotTrustedException(m_strName + ":  File's Sha1 value " + objChkInFileSha1.toString() + " did not match both the active and expired Sha1 checksums of " + strActiveSha1 + " and " + objGuardedFile.toString()); // not trusted
        }

        throw new FileNotTrustedException( m_strName + ":  File was not listed in this guard file" );
    }

// Locate a Sha1 entry.
// Will make a private Sha1 copy of the sha1
// Returns false if not found or if the sha1 value is not legal.
    protected boolean getGuardFileSha1( GfsIniFile objIniInIn, String strGrdSectNameIn, String strSha1SettingNameIn, GfsSha1 objSha1OutObjOut )
    {
        String strSha1Str;
        if ( null == ( strSha1Str = objIniInIn.getIniString( "File-" + strGrdSectNameIn, strSha1SettingNameIn ) ) )
        { return false; }

        try
        {
            objSha1OutObjOut.setEqualTo( strSha1Str );
            return true;
        }
        catch ( BadDataException | NumberFormatException e )
        {
            // not a valid sha1
            return false;
        }
    }

// Sets the signer of the guard file.
    public void SetSigner( String strSignerIn ) { sf_strSigner = new String( strSignerIn ); }

// Returns the signer of the guard file.
    public String GetSigner() { return sf_strSigner; }

    private String sf_strSigner = null;
    protected final static String sf_strGrdSha1 = "SHA1";
    protected final static String sf_strGrdSha1Expired = "SHA1_EXPIRED";        
}
