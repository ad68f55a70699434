/*
 * Exercises IniFileParser and the IniFileModel and IniFileSection it builds, from a file or from
 * text in a given encoding; run() must be called before getModel() holds the sections. The tests
 * pin down the line rules: headers are trimmed, pairs split at the first '=' and keep their
 * spaces, names match without regard to case, and a repeated key keeps every value but reads and
 * dumps as the last. They also cover an IniFileFilter that drops sections and does the adding
 * itself, debug output, and what a read error leaves in the model.
 */
package com.lanretro.SymIniFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileParserTest {
    /**
     * dump ends each line with the platform separator, so expected output is built with this
     * rather than "\n".
     */
    private static final String NL = System.lineSeparator();

    /**
     * Parses in-memory text rather than a file; the tests use it when no file behaviour is under
     * test.
     */
    private static IniFileModel parse(String text) {
        IniFileParser parser = new IniFileParser(text, "UTF-8");
        parser.run();
        return parser.getModel();
    }

    @Test
    void parsesAFileIntoSectionsAndDumpsOne(@TempDir Path dir) throws Exception {
        File file = dir.resolve("app.ini").toFile();
        Files.write(file.toPath(), String.join("\n",
            "; settings", "[Main]", "Name=\"Caf\u00e9 Lan\"", "Path=/opt/a", "path=/opt/b", "",
            "[Other]", "Mode=fast").getBytes(StandardCharsets.UTF_8));

        IniFileParser parser = new IniFileParser(file, "UTF-8");
        parser.run();
        IniFileModel model = parser.getModel();

        // Two sections: the leading ';' line is a comment and the blank line is skipped.
        assertEquals(2, model.size());
        // Section and key names match regardless of case, and one pair of surrounding double
        // quotes is taken off the value.
        assertEquals("Caf\u00e9 Lan", model.getStringValue("main", "NAME"));
        assertEquals("fast", model.getStringValue("Other", "Mode"));
        IniFileSection main = model.getSectionAt(0);
        // Path and path are one key: get returns the later value, getAll returns both in file
        // order.
        assertEquals("/opt/b", main.get("PATH"));
        assertEquals(List.of("/opt/a", "/opt/b"), main.getAll("Path"));
        StringWriter out = new StringWriter();
        main.dump(new PrintWriter(out, true));
        // The dump holds only this section: its header, then one line per key in the spelling
        // first seen, with the last value and the quotes removed.
        assertEquals("[Main]" + NL + "Name=Caf\u00e9 Lan" + NL + "Path=/opt/b" + NL, out.toString());
    }

    @Test
    void keysValuesAndSectionsFollowTheLineRules() {
        IniFileModel model = parse(String.join("\n",
            "orphan=before any section",
            "   [ S ]   ",
            "  ; indented comment",
            "no equals sign here",
            "key = spaced",
            "url=a=b=c",
            "q1=\"",
            "q2=\"open",
            "q3=\"\"",
            "[s]",
            "url=second"));

        assertEquals(2, model.size());
        IniFileSection section = model.getSectionAt(0);
        // The whole line is trimmed and so is the text between the brackets, so "   [ S ]   "
        // gives the name S.
        assertEquals("S", section.name);
        // A pair before the first header belongs to no section, and a line without '=' is not
        // stored as a key.
        assertNull(model.getStringValue("S", "orphan"));
        assertNull(model.getStringValue("S", "no equals sign here"));
        assertNull(section.get("key"));
        // Nothing around '=' is trimmed: "key = spaced" stores key "key " with value " spaced".
        assertEquals(" spaced", section.get("key "));
        // Only the first '=' splits the line; the two same-named sections stay separate and lookup
        // by name finds the first.
        assertEquals("a=b=c", model.getStringValue("s", "url"));
        // Quotes come off only when a value is at least two characters long and both opens and
        // closes with one: a lone quote and an unclosed one stay, and "" gives the empty string.
        assertEquals("\"", section.get("q1"));
        assertEquals("\"open", section.get("q2"));
        assertEquals("", section.get("q3"));
        // An unknown key or section gives null, not an empty list or an exception.
        assertNull(section.getAll("missing"));
        assertNull(model.getStringValue("Nowhere", "url"));
        assertEquals("second", model.getSectionAt(1).get("url"));
    }

    @Test
    void aFilterDecidesWhichSectionsReachTheModelAndHowTheyAreAdded() {
        IniFileParser parser = new IniFileParser("[Keep]\na=1\n[Drop]\nb=2\n[keep]\nc=3", "UTF-8");
        // accept decides which sections are kept and addSection does the adding, so here each kept
        // section gains a "seen" key first.
        parser.setFilter(new IniFileFilter() {
            public boolean accept(IniFileSection section) {
                return section.name.equalsIgnoreCase("keep");
            }

            public void addSection(IniFileModel model, IniFileSection section) {
                section.put("seen", "yes");
                model.addSection(section);
            }
        });
        parser.run();
        IniFileModel model = parser.getModel();

        // Drop fails accept, so only Keep and keep remain, in file order.
        assertEquals(2, model.size());
        assertEquals("1", model.getSectionAt(0).get("a"));
        assertEquals("yes", model.getSectionAt(0).get("seen"));
        assertEquals("3", model.getSectionAt(1).get("c"));
        assertNull(model.getStringValue("Drop", "b"));
    }

    @Test
    void debugModeDumpsToStandardOutputAndReportsUnknownLines() {
        IniFileParser parser = new IniFileParser("[D]\nk=1\nk=2\nnonsense", "UTF-8");
        PrintStream saved = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and always restored in the finally block.
        System.setOut(new PrintStream(captured, true));
        try {
            parser.setDebugMode(true);
            parser.run();
            parser.getModel().getSectionAt(0).dump();
            IniFileSection quiet = new IniFileSection("Q");
            quiet.put("x", "y");
            quiet.dump();
        } finally {
            System.setOut(saved);
        }
        // Debug mode reports the line without '=' while parsing and makes dump() print to standard
        // output, with k showing only its last value; the section built outside a debug-mode
        // parser prints nothing.
        assertEquals("Unknown syntax: nonsense" + NL + "[D]" + NL + "k=2" + NL, captured.toString());
    }

    @Test
    void aReadErrorKeepsTheSectionsFinishedBeforeIt(@TempDir Path dir) throws Exception {
        // The lone '[' makes the read fail: section A, finished before it, is kept, and B after it
        // never arrives.
        IniFileModel broken = parse("[A]\nk=v\n[\n[B]\nx=y");
        assertEquals(1, broken.size());
        assertEquals("v", broken.getStringValue("A", "k"));

        // A missing file leaves an empty model instead of making run() throw.
        IniFileParser missing = new IniFileParser(dir.resolve("none.ini").toFile(), "UTF-8");
        missing.run();
        assertEquals(0, missing.getModel().size());
    }
}
