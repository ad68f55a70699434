/*
 * Holds the parsed sections of an INI document in the order they were added and answers lookups by
 * section and key name; IniFileParser fills it through addSection, or a filter does.
 */
package com.lanretro.SymIniFile;

import java.util.Vector;

public class IniFileModel
{
    Vector sections;

    public IniFileModel()
    {
        sections = new Vector();
    }

    public final int size()
    {
        return sections.size();
    }

    public final void addSection(IniFileSection obj)
    {
        sections.addElement(obj);
    }

    public final void removeSection(IniFileSection obj)
    {
        sections.removeElement(obj);
    }

    public final IniFileSection getSectionAt(int i)
    {
        return (IniFileSection)sections.elementAt(i);
    }

    public final void setSectionAt(int i, IniFileSection objSection)
    {
        sections.setElementAt(objSection, i);
    }

    /**
     * Section names match case-insensitively, and a section with a null name is skipped. When
     * several sections share a name, only the first is searched, so a key that exists only in a
     * later duplicate yields null.
     */
    public final String getStringValue(String strSectionName, String strKeyName)
    {
        for (int i=0; i<sections.size(); i++)
        {
            IniFileSection objSection = getSectionAt(i);
            if (objSection.name != null &&
                objSection.name.equalsIgnoreCase(strSectionName))
            {
                return objSection.get(strKeyName);
            }
        }
        return null;
    }

}
