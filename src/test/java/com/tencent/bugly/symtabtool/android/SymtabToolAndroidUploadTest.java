/*
 * Runs SymtabToolAndroid with -u in a child JVM against a SymbolUploadServer on a local port, then
 * checks what reaches the server's storage folder. The child gets the upload URL through the
 * symtab.upload.url system property and uses the test's classpath. Each upload leaves a byte copy
 * of the file under its own name, plus a name.fields properties file holding the form fields sent
 * with it. The first case uploads a symbol zip built from an ELF resource together with a mapping
 * file; the second uploads a mapping file alone, after two mapping arguments that must be refused
 * with exit code 3.
 */
package com.tencent.bugly.symtabtool.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import symbolserver.SymbolUploadServer;

/** SymtabToolAndroid -u: the symbol zip and the mapping file go up to the stand-in server. */
public class SymtabToolAndroidUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File storage;
    private File mapping;
    private String url;

    @Before
    public void startServer() throws Exception {
        storage = tmp.newFolder("storage");
        // Port 0 has the OS pick a free port, so the URL is built from the port actually bound,
        // followed by the server's upload path.
        server = SymbolUploadServer.start(0, storage);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + SymbolUploadServer.PATH;
        mapping = new File(tmp.getRoot(), "mapping.txt");
        Files.write(mapping.toPath(), "a.b.C -> a:\n".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Loads the fields the server stored for the upload called name; a field that was not sent
     * reads back as null from getProperty.
     */
    private Properties fields(String name) throws Exception {
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(storage, name + ".fields"))) {
            fields.load(in);
        }
        return fields;
    }

    @Test
    public void uploadsSymbolZipAndMapping() throws Exception {
        File so = new File(tmp.newFolder("so"), "libdemo.so");
        Files.copy(new File(getClass().getResource("/android/libdemo-dwarf4.so").toURI()).toPath(), so.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File zip = new File(tmp.getRoot(), "out.zip");
        assertEquals(0, run("-i", so.getPath(), "-o", zip.getPath(), "-package", "com.example.app",
                "-mapping", mapping.getPath()));

        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(storage, zip.getName()).toPath()));
        Properties symbols = fields(zip.getName());
        // The symbol zip is sent with symbolType 3 and no channel field, although run always
        // passes -channel store.
        assertEquals(Arrays.asList("3", zip.getName(), "app1", "key1", "com.example.app", "1.0", null),
                Arrays.asList(symbols.getProperty("symbolType"), symbols.getProperty("fileName"),
                        symbols.getProperty("app_id"), symbols.getProperty("app_key"),
                        symbols.getProperty("bundleId"), symbols.getProperty("productVersion"),
                        symbols.getProperty("channel")));
        assertArrayEquals(Files.readAllBytes(mapping.toPath()), Files.readAllBytes(new File(storage, "mapping.txt").toPath()));
        // The mapping file is sent with symbolType 1 and does carry the channel.
        Properties java = fields("mapping.txt");
        assertEquals(Arrays.asList("1", "store", "1.0", "app1"), Arrays.asList(java.getProperty("symbolType"),
                java.getProperty("channel"), java.getProperty("productVersion"), java.getProperty("app_id")));
    }

    /**
     * Starts SymtabToolAndroid in a new JVM from the same java.home and classpath, puts the shared
     * upload options first and this case's own arguments after them, and returns the exit code.
     */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dsymtab.upload.url=" + url, "-cp", System.getProperty("java.class.path"),
                SymtabToolAndroid.class.getName(), "-u", "-id", "app1", "-key", "key1", "-version", "1.0",
                "-channel", "store"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe;
        // redirectErrorStream puts its stderr into the same stream.
        System.out.print(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return process.waitFor();
    }

    @Test
    public void mappingAloneGoesUpAndABadMappingFileExitsThree() throws Exception {
        File dat = new File(tmp.getRoot(), "mapping.dat");
        Files.copy(mapping.toPath(), dat.toPath());
        // A mapping file named .dat and one that does not exist both exit with 3, and the empty
        // storage folder shows neither was posted.
        assertEquals(3, run("-mapping", dat.getPath()));
        assertEquals(3, run("-mapping", new File(tmp.getRoot(), "missing.txt").getPath()));
        assertEquals(0, storage.list().length);

        assertEquals(0, run("-mapping", mapping.getPath()));
        assertEquals("1", fields("mapping.txt").getProperty("symbolType"));
    }
}
