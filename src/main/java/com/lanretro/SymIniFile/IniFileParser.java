/*
 * Reads INI text from a file or a string, line by line, and builds an IniFileModel. run trims each
 * line, skips blank lines and ';' lines, opens a section on each '[' line and passes every other
 * line to parseLine. A section reaches the model, directly or through the filter, only when the
 * next header or the end of input closes it. The section and inSection fields carry this state
 * from line to line, so setFilter and setDebugMode must be called before run.
 */
package com.lanretro.SymIniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public class IniFileParser
{
    protected File file = null;
    protected String input = null;
    protected String charEncoding = null;
    protected IniFileModel model; // the ini document model
    protected IniFileSection section = null;
    protected boolean inSection = false;
    protected boolean bDebugMode = false;
    protected IniFileFilter filter;


    public IniFileParser(String charEncoding)
    {
        // With this constructor both sources are null, so run produces an empty model.
        this.file = null;
        this.input = null;
        this.charEncoding = charEncoding;
    }

    public IniFileParser(File file, String charEncoding)
    {
        this.file = file;
        this.charEncoding = charEncoding;
    }

    public IniFileParser(String input, String charEncoding)
    {
        this.input = input;
        this.charEncoding = charEncoding;
    }

    public void setDebugMode(boolean bDebugMode)
    {
        this.bDebugMode = bDebugMode;
    }


    // Obtains the result of the parse as a model.
    public IniFileModel getModel()
    {
        return model;
    }

    // Sets ini file filter
    public void setFilter(IniFileFilter objFilter)
    {
        this.filter = objFilter;
    }

    // Starts parsing the file or string
    public void run()
    {
        // create an empty model
        model = new IniFileModel();
        BufferedReader reader = null;
        try
        {
            if (file != null)
            {
                // charEncoding goes to InputStreamReader, which throws on a null or unknown
                // charset name; the catch below prints and swallows that, leaving the model empty.
                reader = new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(file), charEncoding));
            }
            else if (input != null)
            {
                // A string source ignores charEncoding.
                reader = new BufferedReader(
                    new StringReader(input));
            }
            if (reader != null)
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    // empty line
                    if (line.length() == 0)
                    {
                        continue;
                    }
                    // a comment
                    char c = line.charAt(0);
                    if (c == ';')
                    {
                        continue;
                    }
                    // begin a section
                    if (c == '[')
                    {
                        // Closing the open section first keeps its key lines from running into the
                        // next section.
                        if (inSection)
                        {
                            endSection();
                        }
                        beginSection(line);
                        continue;
                    }
                    // otherwise, a line inside a section
                    if (inSection)
                    {
                        parseLine(line);
                    }
                }
                // Without this final close, the last section would never reach the model.
                if (inSection)
                {
                    endSection();
                }
                reader.close();
            }
        }
        catch (Exception e1)
        {
            // A read or parse error is printed and swallowed; the model then keeps only the
            // sections closed before the failure.
            e1.printStackTrace();
        }
        finally
        {
            try { if (reader != null) reader.close(); } catch (Exception e2) { }
        }
    }

    protected void beginSection(String line)
    {
        // Drops the first and last characters and does not check for ']': "[Main]" gives "Main",
        // while "[Main] x" gives "Main]". A bare "[" makes substring throw, which ends the whole
        // parse in run's catch.
        String name = line.substring(1, line.length()-1).trim();
        section = new IniFileSection(name);
        section.setDebugMode(bDebugMode);
        // ok
        inSection = true;
    }

    protected void endSection()
    {
        inSection = false;

        // With no filter every section is added; otherwise accept decides and the filter's own
        // addSection places the section in the model.
        if (filter == null)
        {
            model.addSection(section);
        }
        else if (filter.accept(section))
        {
            filter.addSection(model, section);
        }
        section = null;
    }

    protected void parseLine(String line)
    {
        // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Key and value are not
        // trimmed, so "a = 1" stores key "a " and value " 1".
        int pos = line.indexOf('=');
        if (pos >= 0)
        {
            String key = line.substring(0, pos);
            String value = line.substring(pos+1);
            // Quotes are removed only when the value both starts and ends with a double quote:
            // "\"x\"" becomes x, but a lone "\"" is kept as is.
            if (value.length() >= 2)
            {
                if (value.charAt(0) == '\"' &&
                    value.charAt(value.length()-1) == '\"')
                {
                    value = value.substring(1, value.length()-1);
                }
            }
            section.put(key, value);
        }
        else
        {
            trace("Unknown syntax: " + line);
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
