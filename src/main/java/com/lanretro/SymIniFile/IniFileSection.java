/*
 * Holds one named INI section whose keys map to values case-insensitively through a
 * CaseInsensitiveStringMap, which keeps every value given for a repeated key. get returns the
 * latest value and getAll returns them all. The dump methods print each key once with its latest
 * value, to standard output in debug mode or to a given writer.
 */
package com.lanretro.SymIniFile;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class IniFileSection
{
    // section name
    public String name;

    // the name value pairs
    private CaseInsensitiveStringMap storage;
    // debug mode
    private boolean bDebugMode = false;

    /**
     * Leaves name null, and IniFileModel.getStringValue never matches such a section.
     */
    public IniFileSection()
    {
        storage = new CaseInsensitiveStringMap();
    }

    public IniFileSection(String name)
    {
        this.name = name;
        storage = new CaseInsensitiveStringMap();
    }

    public void setDebugMode(boolean bDebugMode)
    {
        this.bDebugMode = bDebugMode;
    }

    // Adds a name
    public void put(String name, String value)
    {
        storage.put(name, value);
    }

    // Returns the value for a name
    public String get(String name)
    {
        return storage.get(name);
    }

    /**
     * Returns null for an unknown key; for a repeated key it returns the map's own vector, so
     * adding to the result changes the section.
     */
    public Vector getAll(String name)
    {
        return storage.getAll(name);
    }

    // returns the storage object
    public CaseInsensitiveStringMap getStorage()
    {
        return storage;
    }

    /**
     * Prints nothing unless setDebugMode(true) was called, because every line goes through trace.
     */
    public void dump()
    {
        trace("[" + name + "]");
        Enumeration enumeration = storage.keys();
        while (enumeration.hasMoreElements())
        {
            try
            {
                String key = (String)enumeration.nextElement();
                String value = storage.get(key);
                trace(key + "=" + value);
            }
            catch (NoSuchElementException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keys come out in first-insertion order, and a repeated key shows only its last value, so
     * this output cannot reproduce duplicate entries.
     */
    public void dump(PrintWriter writer)
    {
        if (writer == null)
        {
            // if no writer is set, don't do anything
            return;
        }
        writer.println("[" + name + "]");
        Enumeration enumeration = storage.keys();
        while (enumeration.hasMoreElements())
        {
            try
            {
                String key = (String)enumeration.nextElement();
                String value = storage.get(key);
                writer.println(key + "=" + value);
            }
            catch (NoSuchElementException e)
            {
                e.printStackTrace();
            }
        }
    }

    private final void trace(String s)
    {
        if (bDebugMode)
        {
            System.out.println(s);
        }
    }
}
