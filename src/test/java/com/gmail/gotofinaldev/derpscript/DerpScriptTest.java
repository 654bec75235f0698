/*
 * Tests for the DerpScript stack interpreter: whole scripts and plug-in start-up, then single
 * lines of words. Each test clears the shared static stack and catches System.out in a buffer, so
 * printed() returns exactly the lines that the code under test wrote.
 */
package com.gmail.gotofinaldev.derpscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.plugin.java.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DerpScriptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void setUp() {
        // The stack is static and outlives each test, so leftovers would change the next result.
        DerpScript.stack.clear();
        originalOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(originalOut);
    }

    private String[] printed() {
        // \R splits on any line break, whatever the platform's line separator is.
        return new String(out.toByteArray()).split("\\R");
    }

    // runs one line and lists the stack, top first, with an empty entry as null
    private Object[] stackAfter(String line) {
        DerpScript.stack.clear();
        // Splitting on single spaces turns a double space into an empty token, and a leading space
        // into an empty first token, for example "  a" gives "", "", "a".
        DerpScript.interpretor(line.split(" "));
        return DerpScript.stack.stream().map((entry) -> entry.orElse(null)).toArray();
    }

    private Path script(File dir, String name, String text) throws Exception {
        return Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void enableRunsEveryDrpFileOfTheDataFolder() throws Exception {
        // This first start uses a plugins folder with no DerpScript folder, and the final
        // assertion shows that it prints nothing.
        StandInServer.main(new String[]{folder.newFolder("noDataFolderYet").getPath()});
        File dataFolder = folder.newFolder("plugins", "DerpScript");
        script(dataFolder, "a.drp", "a print\n");
        script(dataFolder, "b.drp", "b print\n");
        script(dataFolder, "c.txt", "c print\n");
        // The parent is the plugins folder, and the server adds the plug-in's name to it.
        StandInServer.main(new String[]{dataFolder.getParent()});
        String[] lines = printed();
        // Sorted because the order of a folder listing is not fixed, and only files ending in .drp
        // are run.
        Arrays.sort(lines);
        assertArrayEquals(new String[]{"[Print] a", "[Print] b"}, lines);
    }

    @Test
    public void runSkipsCommentsAndStopsTheFileAtAnError() throws Exception {
        // The leading byte-order mark and the //# lines are skipped, and the failing invoke stops
        // the file, so 4 is never printed.
        Path path = script(folder.getRoot(), "s.drp",
                "\uFEFF//# 1 print\n//# 2 print\n3 print\n x.y.Nope#z 0 invoke\n4 print\n");
        DerpScript.run(path);
        assertArrayEquals(new String[]{"[Print] 3.0"}, printed());
    }

    @Test
    public void literalTokens() {
        // The tokens in order are 2, 2.5, TRUE, FALSE, int.CLASS, abc, empty, \print and \. A
        // backslash keeps a word as text, a lone backslash gives "", and numbers become doubles.
        assertArrayEquals(new Object[]{"", "print", null, "abc", int.class, false, true, 2.5, 2.0},
                stackAfter("2 2.5 TRUE FALSE int.CLASS abc  \\print \\"));
    }

    @Test
    public void delAndDup() {
        assertArrayEquals(new Object[]{2.0, 2.0, 1.0}, stackAfter("1 2 3 DEL DUP"));
        // DEL on an empty stack does nothing and does not fail.
        assertArrayEquals(new Object[]{}, stackAfter("1 DEL DEL"));
    }

    @Test
    public void saveAndLoad() {
        // SAVE takes both the name and the value, loading an unknown name pushes nothing, and
        // space loads " ".
        assertArrayEquals(new Object[]{" ", 5.0}, stackAfter("5 x SAVE x LOAD unknown LOAD space LOAD"));
    }

    @Test
    public void arithmeticTakesTheOperandNearestTheWordFirst() {
        // The top operand comes first, so 1 4 / gives 4/1 = 4 and 10 4 - gives 4 - 10 = -6.
        assertArrayEquals(new Object[]{-6.0, 12.0, 4.0, 5.0}, stackAfter("2 3 + 1 4 / 3 4 * 10 4 -"));
    }

    @Test
    public void booleanLogicAndTextJoin() {
        // In a 1 +, the top 1.0 comes first, so the text is "1.0a".
        assertArrayEquals(new Object[]{"1.0a", false, true, true, true},
                stackAfter("FALSE TRUE + FALSE TRUE - TRUE TRUE * TRUE TRUE / a 1 +"));
        assertArrayEquals(new Object[]{false}, stackAfter("TRUE FALSE -"));
    }

    @Test
    public void printWritesAndRemovesTheTopAndReportsAnEmptyStack() {
        DerpScript.interpretor("1 print print \\print print".split(" "));
        assertArrayEquals(new String[]{"[Print] 1.0", "[Error][Print] <stack is empty>", "[Print] print"}, printed());
        assertTrue(DerpScript.stack.isEmpty());
    }

    @Test
    public void newArrayNarrowsToTheWrapperType() {
        // Count 3, then type int, then the elements taken top first give {3, 2, 1}.
        Object[] stack = stackAfter("1 2 3 3 int NEW_ARRAY");
        assertEquals(Integer[].class, stack[0].getClass());
        assertArrayEquals(new Integer[]{3, 2, 1}, (Integer[]) stack[0]);
        // The empty token between 1 and 2 becomes the null element.
        assertArrayEquals(new Object[]{new Integer[]{null, 1}}, stackAfter("1  2 int NEW_ARRAY"));
    }

    @Test
    public void invokeStaticInstanceAndVoidMethods() {
        // The empty token takes the receiver's place, and the operands are 3 and 5.
        assertArrayEquals(new Object[]{5.0}, stackAfter("3 5  double double java.lang.Math#max 2 invoke"));
        assertArrayEquals(new Object[]{5.0}, stackAfter("3 5  double.CLASS double.CLASS java.lang.Math#max 2 invoke"));
        assertArrayEquals(new Object[]{"null"}, stackAfter("  java.lang.Object java.lang.String#valueOf 1 invoke"));
        assertArrayEquals(new Object[]{"helloworld"},
                stackAfter("world hello java.lang.String java.lang.String#concat 1 invoke"));
        // The int result of length comes back as a long.
        assertArrayEquals(new Object[]{3L}, stackAfter("abc java.lang.String#length 0 invoke"));
        // A void method pushes nothing.
        assertArrayEquals(new Object[]{}, stackAfter(" java.lang.System#gc 0 invoke"));
    }
}
