package com.lanretro.SymIniFile;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps keys in insertion order in two parallel vectors; the entry at index i of values belongs to
 * the key at index i of keys, and each value is either a single String or a Vector of Strings.
 */
public class CaseInsensitiveStringMap
{
    private Vector keys;
    private Vector values;

    public CaseInsensitiveStringMap()
    {
        keys = new Vector();
        values = new Vector();
    }

    // Assoicates a key with an value
    public void put(String key, String value)
    {
        // look for the key
        int index = find(key);
        // A repeated key never adds a second entry: a first repeat turns the stored String into a
        // Vector, so values are kept rather than overwritten.
        if (index >= 0)
        {
            // found, replace
            Object obj = values.elementAt(index);
            if (obj instanceof String)    // if exists as a String
            {
                // create a vector with two string elements
                Vector vecString = new Vector();
                // add old and new item to vector
                vecString.addElement(obj);
                vecString.addElement(value);
                // replace the item at the index
                values.setElementAt(vecString, index);
            }
            else if (obj instanceof Vector) // else if exists as a vector
            {
                // add to the vector
                Vector vecString = (Vector) obj;
                vecString.addElement(value);
            }
            else    // else it is something or nothing
            {
                // Reached when the stored value is null, which put allows; the new value then
                // replaces it.
                values.setElementAt(value, index);
            }
        }
        else
        {
            // Both vectors must grow together so that indexes stay paired.
            keys.addElement(key);
            values.addElement(value);
        }
    }

    // Returns the value associated with the key
    public String get(String key)
    {
        int index = find(key);
        if (index >= 0)
        {
            Object obj = values.elementAt(index);
            if (obj instanceof String) return (String)obj;
            if (obj instanceof Vector)
            {
                Vector vec = (Vector)obj;
                int size = vec.size();
                // With several values for one key, the most recently added one wins.
                return (String)vec.elementAt(size-1);
            }
        }
        return null;
    }

    // Returns a vector of values associated with the key
    public Vector getAll(String key)
    {
        int index = find(key);
        if (index >= 0)
        {
            Object obj = values.elementAt(index);
            if (obj instanceof String)
            {
                Vector vecString = new Vector();
                vecString.addElement(obj);
                return vecString;
            }
            if (obj instanceof Vector)
            {
                Vector vec = (Vector)obj;
                // This returns the stored Vector itself, so changes made by the caller alter the
                // map.
                return vec;
            }
        }
        return null;
    }

    // returns the enumeration of keys
    public Enumeration keys()
    {
        return keys.elements();
    }

    // locate the required key in the keys list
    private int find(String key)
    {
        // A null key is never found, so each put with a null key appends a new entry.
        if (key != null)
        {
            for (int i = 0; i < keys.size(); i++)
            {
                // The first match is returned; matching ignores case, so "Path" and "PATH" share
                // one entry.
                if (key.equalsIgnoreCase((String)keys.elementAt(i)))
                {
                    return i;
                }
            }
        }
        // not found
        return -1;
    }

}
