package symbolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the symbol upload server that SymtabFileUploader posts to, which can't be had here.
 * It listens on this machine only, takes the multipart POST (part "file" plus the text fields
 * api_version, app_id, app_key, symbolType, fileName, bundleId, productVersion, channel), checks
 * app_id, app_key and the file part, stores the file in the storage folder with NAME.fields (the
 * form fields as properties) beside it, and answers {"reponseCode":"0"}; a missing field or a
 * body that is no multipart form gets code 1.
 *
 * Start: java -cp "target/classes:target/lib/*" symbolserver.SymbolUploadServer PORT STORAGE_DIR
 */
public final class SymbolUploadServer {
    public static final String PATH = "/openapi/file/upload/symbol";

    public static HttpServer start(int port, File storage) throws IOException {
        storage.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String error = "POST".equals(exchange.getRequestMethod()) ? receive(exchange, storage) : "POST only";
            String body = error == null ? "{\"reponseCode\":\"0\"}"
                    : "{\"reponseCode\":\"1\",\"message\":\"" + error + "\"}";
            if (error != null) {
                System.out.println("Refused upload: " + error);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Returns null when the upload was stored, else what is wrong with it. */
    private static String receive(final HttpExchange exchange, File storage) throws IOException {
        Properties fields = new Properties();
        String name = null;
        byte[] data = null;
        try {
            FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
                public String getCharacterEncoding() {
                    return null;
                }

                public int getContentLength() {
                    String length = exchange.getRequestHeaders().getFirst("Content-Length");
                    return length == null ? -1 : Integer.parseInt(length);
                }

                public String getContentType() {
                    return exchange.getRequestHeaders().getFirst("Content-Type");
                }

                public InputStream getInputStream() {
                    return exchange.getRequestBody();
                }
            });
            while (items.hasNext()) {
                FileItemStream item = items.next();
                try (InputStream in = item.openStream()) {
                    if (item.isFormField()) {
                        // The client sends its text parts as text/plain, ISO-8859-1.
                        fields.setProperty(item.getFieldName(), Streams.asString(in, "ISO-8859-1"));
                    } else if ("file".equals(item.getFieldName())) {
                        name = new File(item.getName() == null ? "" : item.getName()).getName();
                        data = in.readAllBytes();
                    }
                }
            }
        } catch (FileUploadException e) {
            return "not a multipart form";
        }
        for (String field : new String[] {"app_id", "app_key"}) {
            if (fields.getProperty(field, "").isEmpty()) {
                return "missing " + field;
            }
        }
        if (data == null || name.isEmpty()) {
            return "missing file";
        }
        Files.write(new File(storage, name).toPath(), data);
        try (OutputStream out = new FileOutputStream(new File(storage, name + ".fields"))) {
            fields.store(out, exchange.getRequestURI().getPath());
        }
        System.out.println("Stored " + name);
        return null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage: SymbolUploadServer <port> <storage folder>");
            System.exit(1);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
