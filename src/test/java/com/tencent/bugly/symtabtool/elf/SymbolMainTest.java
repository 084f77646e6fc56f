/*
 * Drives SymbolMain.main in-process with ELF shared objects from test resources and checks the zip
 * it writes. The zip must hold exactly one entry, named from the arch and the .so name. That
 * entry's text is a six-line header followed by one tab-separated row per line-table range, giving
 * start, end, function and file:line. run captures System.out so that printed success or help text
 * can be checked. Other cases cover default output placement, paths with spaces, functions without
 * line info, bad arguments that must write nothing, and non-ELF input given to ELFSymbolCreator.
 */
package com.tencent.bugly.symtabtool.elf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.proguard.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolMainTest {

    // Rows of llvm-dwarfdump --debug-line + 1, cut at the functions of nm; the same for DWARF 2, 3, 4.
    private static final String RECORDS = """
            1031\t103e\tsquare\t./a.c:4
            103e\t1044\tsquare\t./a.c:5
            1044\t1046\tsquare\t./a.c:6
            1046\t1058\tsum_squares\t./a.c:9
            1058\t105f\tsum_squares\t./a.c:10
            105f\t1066\tsum_squares\t./a.c:11
            1066\t1068\tsum_squares\t./a.c:11
            1068\t1088\tsum_squares\t./a.c:12
            1088\t108c\tsum_squares\t./a.c:11
            108c\t1094\tsum_squares\t./a.c:11
            1094\t1097\tsum_squares\t./a.c:13
            1097\t10a4\tsum_squares\t./a.c:14
            10a4\t10b1\tadd\t./b.c:2
            10b1\t10b9\tadd\t./b.c:3
            10b9\t10bb\tadd\t./b.c:4
            10bb\t10cc\ttwice\t./b.c:7
            10cc\t10df\ttwice\t./b.c:8
            10df\t10e3\ttwice\t./b.c:9
            """;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clears any Logger printer after each case, so one left set does not carry into the next.
     */
    @After
    public void reset() {
        Logger.setPrinter(null);
    }

    /**
     * Resolves a classpath resource under /elf/ to a File, which works only while resources sit on
     * disk rather than in a jar.
     */
    static File resource(String name) throws Exception {
        return new File(SymbolMainTest.class.getResource("/elf/" + name).toURI());
    }

    /** Runs main and returns what it printed. */
    private static String run(String... args) {
        // The real stream is kept so the finally block restores it even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SymbolMain.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** The only entry of the zip: its name, then its text. */
    private static String[] readZip(File zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e = in.getNextEntry();
            String[] entry = { e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
            // A second entry fails the test, so the zip must hold exactly one.
            assertEquals(null, in.getNextEntry());
            return entry;
        }
    }

    @Test
    public void soGivesZipWithHeaderAndLineRecords() throws Exception {
        File so = resource("libdw3.so");
        File zip = new File(tmp.getRoot(), "out.zip");
        // With -a 4 the entry is named for x86, and the header's File line holds the input's
        // canonical path, not the path as passed.
        assertTrue(run("-i", so.getPath(), "-a", "4", "-o", zip.getPath()).contains("create symbol file success!"));
        assertArrayEquals(new String[] { "buglySymbol&x86&libdw3.symbol", "File:\t" + so.getCanonicalPath()
                + "\nFormat:\tELF/32-Bit\nAppID:\tunknown\nAppVer:\tunknown\nArch:\tunknown\nSymbols:\t18\n" + RECORDS },
                readZip(zip));
    }

    @Test
    public void dwarf2And4And64BitLineTablesGiveTheSameRecords() throws Exception {
        // Each of three more builds must end with the same 18 rows after the Symbols line.
        for (String so : new String[] { "libdw2.so", "libdw4.so", "libdw2-64.so" }) {
            File zip = new File(tmp.getRoot(), so + ".zip");
            run("-i", resource(so).getPath(), "-a", "x86", "-o", zip.getPath());
            assertTrue(so, readZip(zip)[1].endsWith("Symbols:\t18\n" + RECORDS));
        }
    }

    @Test
    public void defaultZipSitsBesideTheSoAndEverySoIsCutFromTheName() throws Exception {
        // From libx.so.1 the .so is removed to give libx.1; with no -o, the zip takes the entry's
        // base name and lands in the input's folder.
        File so = new File(tmp.getRoot(), "libx.so.1");
        Files.copy(resource("libdw2.so").toPath(), so.toPath());
        run("-a", "armeabi-v7a", "-i", so.getPath());
        assertEquals("buglySymbol&armeabi-v7a&libx.1.symbol",
                readZip(new File(tmp.getRoot(), "buglySymbol&armeabi-v7a&libx.1.zip"))[0]);
    }

    @Test
    public void pathsWithSpacesAreTakenWhole() throws Exception {
        File dir = tmp.newFolder("my libs");
        File so = new File(dir, "libdw3.so");
        Files.copy(resource("libdw3.so").toPath(), so.toPath());
        File zip = new File(dir, "out put.zip");
        assertTrue(run("-i", so.getPath(), "-a", "4", "-o", zip.getPath()).contains("create symbol file success!"));
        assertTrue(readZip(zip)[1].endsWith("Symbols:\t18\n" + RECORDS));
    }

    @Test
    public void functionsPastTheLastLineRowAreWrittenWithoutLines() throws Exception {
        // libtail: b.c built without -g; libnoline: an empty unit built with -g, and b.c without.
        String[] sos = { "libtail.so", "libnoline.so" };
        // For libtail the first 11 rows are kept and sum_squares' last row ends at 109b instead of
        // 10a4. Then add and twice follow with no file:line, so 11 + 1 + 2 = 14 symbols; libnoline
        // gives just the two bare rows.
        String[] records = { "Symbols:\t14\n" + RECORDS.substring(0, RECORDS.indexOf("1097\t10a4"))
                + "1097\t109b\tsum_squares\t./a.c:14\n10a3\t10ba\tadd\n10ba\t10e3\ttwice\n",
                "Symbols:\t2\n1020\t1037\tadd\n1037\t1060\ttwice\n" };
        for (int i = 0; i < sos.length; i++) {
            File zip = new File(tmp.getRoot(), sos[i] + ".zip");
            run("-i", resource(sos[i]).getPath(), "-a", "x86", "-o", zip.getPath());
            assertTrue(sos[i], zip.exists() && readZip(zip)[1].endsWith(records[i]));
        }
    }

    @Test
    public void badArgumentsPrintHelpAndWriteNothing() throws Exception {
        String so = resource("libdw3.so").getPath();
        String zip = new File(tmp.getRoot(), "out.zip").getPath();
        // Five bad calls: an unknown flag, -a with no value, an unsupported arch, an output not
        // ending in lower-case .zip, and no input; the last is checked only for the help text.
        String[][] argsList = { { "-i", so, "-a", "4", "-x", zip }, { "-i", so, "-a" }, { "-i", so, "-a", "arm64" },
                { "-i", so, "-a", "1", "-o", zip.replace(".zip", ".ZIP") }, { "-a", "1" } };
        String[] errors = { "[E]unknown args \"-x\"", "[E]arg \"-a\" not found value", "[E]arg unsupport \"-a\" value arm64",
                "\"-o\" value", null };
        for (int i = 0; i < argsList.length; i++) {
            String printed = run(argsList[i]);
            assertTrue(printed, printed.contains("Java -jar SymbolTool.jar -i <input> -a <arch> [-o <output>]"));
            assertTrue(printed, errors[i] == null || printed.contains(errors[i]));
        }
        // None of the calls left a file in the temp folder.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void nonElfInputIsRefused() throws Exception {
        File zip = new File(tmp.getRoot(), "out.zip");
        // A C source file as input makes process return false, and no zip is created.
        assertFalse(new ELFSymbolCreator(resource("a.c").getPath(), zip.getPath(), "buglySymbol&x86&a.symbol")
                .process(false));
        assertFalse(zip.exists());
    }
}
