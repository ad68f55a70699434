package com.lanretro.SymIniFile;

/**
 * Lets a caller choose which parsed sections reach the model and how they are added.
 */
public interface IniFileFilter
{
    // if the section is to be added
    public boolean accept(IniFileSection section);

    // add the section to the model
    public void addSection(IniFileModel objModel, IniFileSection section);
}
