package com.lanretro.gfs;

import com.lanretro.SymIniFile.IniFileFilter;
import com.lanretro.SymIniFile.IniFileModel;
import com.lanretro.SymIniFile.IniFileParser;
import com.lanretro.SymIniFile.IniFileSection;

import java.io.File;

/** Represents a particular type of INI File.  For GFS purposes.
 *
 */
class GfsIniFile extends GfsFile
{
    // Constructor
    GfsIniFile( String strIniNameIn )
    {
        m_strName = strIniNameIn;
    }

    /** Retrieves a value from the INI File section
	 *
	 *@param	strSection		The section to look for the value
	 *@param	strSettingName	The name of the setting inside the section to look for
	 *@return				The value of the setting, or null if the section is not found
	 */
	String getIniString( String strSection, String strSettingName ) {
		if (m_strName.length() == 0)
			throw new IllegalStateException("IniFile::getIniString(String,String): m_strName must be set");

		File iniFile = new File(m_strName);
		IniFileParser parser = new IniFileParser(iniFile, "ISO-8859-1");

		parser.setFilter(new GfsIniFileFilter(strSection));
		parser.run();

		IniFileModel model = parser.getModel();
		if (model.size() == 0)
			return null;

		if (model.size() > 1)
			throw new IllegalStateException("IniFile::getIniString(String,String): more than one instance of " + strSection + "found");

		IniFileSection section = model.getSectionAt(0);
		return section.get(strSettingName);
	}

	/** Accepts only the section with the given name, ignoring case.
	 */
	private class GfsIniFileFilter implements IniFileFilter {

		GfsIniFileFilter(String strSection) {
			m_strSectionName = strSection;
		}

		public boolean accept(IniFileSection section) {
			if (m_strSectionName.equalsIgnoreCase(section.name))
				return true;

			return false;
		}

		public void addSection(IniFileModel modelOut, IniFileSection secIn) {
			modelOut.addSection(secIn);
		}

		private String m_strSectionName;
	}
}
