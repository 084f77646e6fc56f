/*
 * Calls SymtabFileUploader.uploadSymtabFile in-process, with the symtab.upload.url system property
 * pointed at extra contexts on the local upload server. /busy counts each post and always answers
 * with a non-zero code, /moved sends a 302 to the real upload path, and /slow answers only after
 * 1.5 s. The cases check four rules: missing credentials stop an upload before any post, a
 * non-zero code is tried twice and then fails, redirects are followed, and a short timeout is
 * raised to 20 s.
 */
package com.tencent.bugly.symtabtool.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import symbolserver.SymbolUploadServer;

/** The upload rules of SymtabFileUploader and SymtabUploadHttp, against the stand-in server. */
public class SymtabFileUploaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final AtomicInteger busyHits = new AtomicInteger();
    private HttpServer server;
    private File storage;
    private String base;

    @Before
    public void startServer() throws Exception {
        storage = tmp.newFolder("storage");
        server = SymbolUploadServer.start(0, storage);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Answers every post with a non-zero code.
        server.createContext("/busy", ex -> {
            busyHits.incrementAndGet();
            ex.getRequestBody().readAllBytes();
            answer(ex, 200, "{\"reponseCode\":\"7\"}");
        });
        server.createContext("/moved", ex -> {
            // The original query string is carried into Location so the redirected post keeps its
            // parameters.
            ex.getResponseHeaders().set("Location", base + SymbolUploadServer.PATH + "?" + ex.getRequestURI().getQuery());
            answer(ex, 302, "");
        });
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.getRequestBody().readAllBytes();
            answer(ex, 200, "{\"reponseCode\":\"0\"}");
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the URL property and sets the timeout back to 300000, so a change made in one
        // case does not reach the next.
        System.clearProperty("symtab.upload.url");
        SymtabUploadHttp.setNetworkTimeout(300000);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For the JDK server a length of -1 means no body, which the empty 302 answer needs; any
        // other body is sent with its exact length.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Sets symtab.upload.url to base plus path as a side effect, then builds upload info for a
     * fresh one-line temp file sent under the name mapping.txt.
     */
    private SymtabFileUploader.UploadInfo mapping(String path) throws Exception {
        System.setProperty("symtab.upload.url", base + path);
        File file = tmp.newFile();
        Files.write(file.toPath(), "a.b.C -> a:\n".getBytes(StandardCharsets.UTF_8));
        SymtabFileUploader.UploadInfo info = new SymtabFileUploader.UploadInfo();
        info.appId = "app1";
        info.appKey = "key1";
        info.appVersion = "1.0";
        info.appChannel = "store";
        info.symbolType = "1";
        info.file = file;
        info.fileName = "mapping.txt";
        return info;
    }

    @Test
    public void missingIdOrKeyIsRefusedBeforePostingAndNonZeroCodeFailsAfterTwoTries() throws Exception {
        SymtabFileUploader.UploadInfo noId = mapping("/busy");
        noId.appId = null;
        SymtabFileUploader.UploadInfo noKey = mapping("/busy");
        noKey.appKey = null;
        // A null appId or appKey makes the call return false before any post is made.
        assertFalse(SymtabFileUploader.uploadSymtabFile(noId));
        assertFalse(SymtabFileUploader.uploadSymtabFile(noKey));
        assertEquals(0, busyHits.get());

        assertFalse(SymtabFileUploader.uploadSymtabFile(mapping("/busy")));
        // One call that keeps getting code 7 posts exactly twice before returning false.
        assertEquals(2, busyHits.get());
    }

    @Test
    public void redirectIsFollowedAndShortTimeoutIsRaisedToTwentySeconds() throws Exception {
        SymtabFileUploader.UploadInfo info = mapping("/moved");
        assertTrue(SymtabFileUploader.uploadSymtabFile(info));
        // The stored copy is looked up by the temp file's own name.
        assertTrue(new File(storage, info.file.getName()).isFile());

        // 1 s is raised to the 20 s floor, so a 1.5 s answer still arrives.
        SymtabUploadHttp.setNetworkTimeout(1000);
        assertTrue(SymtabFileUploader.uploadSymtabFile(mapping("/slow")));
    }
}
