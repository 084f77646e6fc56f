/*
 * Drives SysSymTool.main on disassembly text listings and on a system-symbols folder, then
 * compares the .sym files it writes. Each output is named from the input name without .txt plus
 * the arch, and holds File, Arch and Symbols headers followed by start, end and name lines in hex
 * relative to the __TEXT vmaddr. The number after "+" is end minus start in decimal. printed
 * captures the usage text for the bad-argument cases; the other cases read the written files back.
 */
package com.tencent.bugly.symtabtool.mach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SysSymToolTest {

    // nm minus the __TEXT vmaddr (0x100000000 for arm64, 0x1000 for armv7); each end is the last
    // instruction's address.
    private static final String X_BODY = "Arch:arm64\nSymbols:4\n4000\t4050\t_compute + 80\n"
            + "4054\t40b8\t_entry_point + 100\n40bc\t40e0\t_helper_add + 36\n40e4\t4108\t_helper_twice + 36\n";
    /**
     * Unlike X_BODY this carries its File line, because both libY.dylib cases compare the whole
     * file; for _compute, 0x1044 - 0x1000 = 0x44 = 68.
     */
    private static final String Y_SYM = "File:libY.dylib\nArch:armv7\nSymbols:4\n1000\t1044\t_compute + 68\n"
            + "1048\t10a8\t_entry_point + 96\n10ac\t10d0\t_helper_add + 36\n10d4\t10f4\t_helper_twice + 32\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String path(String name) throws Exception {
        // toURI decodes the spaces in the "iOS 12.0 (16A366)" folder name back into a file path.
        return new File(SysSymToolTest.class.getResource("/syssym/" + name).toURI()).getPath();
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    private static String printed(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SysSymTool.main(args);
        } finally {
            // Restoring in finally keeps System.out from staying captured if main throws.
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void otoolTextGivesSymFileRelativeToVmaddr() throws Exception {
        SysSymTool.main(new String[] { "-path", path("X.framework.txt"), "-o", tmp.getRoot().getPath() });
        // The input X.framework.txt gives X.framework_arm64.sym, and its File line carries the
        // same name.
        assertEquals("File:X.framework\n" + X_BODY, read(new File(tmp.getRoot(), "X.framework_arm64.sym")));
    }

    @Test
    public void systemSymbolsFolderRunsOtoolOnEachFrameworkAndDylib() throws Exception {
        // otool is stubs/otool, put on the PATH by the pom's surefire settings.
        File out = new File(tmp.getRoot(), "out");
        // out does not exist beforehand, so main has to create it.
        SysSymTool.main(new String[] { "-path", path("iOS 12.0 (16A366)"), "-o", out.getPath() });
        // For a framework the File line holds just X, not X.framework.
        assertEquals("File:X\n" + X_BODY, read(new File(out, "X_arm64.sym")));
        assertEquals(Y_SYM, read(new File(out, "libY.dylib_armv7.sym")));
        assertEquals("File:libZ.dylib\nArch:arm64\nSymbols:2\n4000\t4024\t_helper_add + 36\n"
                + "4028\t404c\t_helper_twice + 36\n", read(new File(out, "libZ.dylib_arm64.sym")));
    }

    @Test
    public void missingOrWrongPathPrintsUsage() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        File notSymbols = tmp.newFolder("Symbols");
        // No arguments, only -o, a -path that does not exist, -path with no value, and an empty
        // folder named Symbols.
        String[][] argsList = { {}, { "-o", out.getPath() }, { "-path", new File(out, "none.txt").getPath() },
                { "-path" }, { "-path", notSymbols.getPath(), "-o", out.getPath() } };
        for (String[] args : argsList) {
            assertTrue(printed(args).startsWith("Usage:\njava -jar SysSymTool.jar -path"));
        }
        // None of the failing runs may create the output folder.
        assertFalse(out.exists());
    }

    @Test
    public void outputDefaultsToTheWorkingFolder() throws Exception {
        // With no -o the file lands in the process's working folder; deleting it in finally keeps
        // a failed assert from leaving it there.
        File sym = new File("libY.dylib_armv7.sym").getAbsoluteFile();
        try {
            SysSymTool.main(new String[] { "-path", path("libY.dylib.txt") });
            assertEquals(Y_SYM, read(sym));
        } finally {
            sym.delete();
        }
    }

    @Test
    public void archLinesNameTheArchAndALoneLastInstructionEndsThreeOn() throws Exception {
        File text = tmp.newFile("t.txt");
        // _f has two instructions and ends at its last one, 0x1011; _g has one and ends three on
        // at 0x1023; both appear less vmaddr 0x1000, as 10-11 and 20-23.
        Files.writeString(text.toPath(), "t:\nx86:\nvmaddr 0x1000\n(__TEXT,__text) section\n_f:\n"
                + "00001010\tpushl\t%ebp\n00001011\tmovl\t%esp, %ebp\n_g:\n00001020\tjmp\t_f\n");
        SysSymTool.main(new String[] { "-path", text.getPath(), "-o", tmp.getRoot().getPath() });
        // x86 is written as i386 in both the Arch line and the file name.
        assertEquals("File:t\nArch:i386\nSymbols:2\n10\t11\t_f + 1\n20\t23\t_g + 3\n",
                read(new File(tmp.getRoot(), "t_i386.sym")));
    }
}
