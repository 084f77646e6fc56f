/*
 * Sends a file plus text form fields as a multipart HTTP POST and returns the response body.
 * uploadFile builds the multipart entity and passes it to postRequest. postRequest creates a new
 * client for each call, applies the shared static timeouts, and follows 301/302/303/307 responses
 * by posting the same entity to the Location header. A non-null UploadResponse means a
 * 200/201/202/204 reply that had an entity; every other outcome yields null.
 */
package com.tencent.bugly.symtabtool.common.upload;

import com.tencent.bugly.symtabtool.proguard.Logger;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class SymtabUploadHttp {
    /**
     * Both timeouts default to 300000 ms (five minutes) and are shared by every upload in the
     * process.
     */
    private static int readTimeout = 300000;

    private static int connectTimeout = 300000;

    /**
     * Values of 0 or less are logged and leave the current timeouts unchanged; 1 to 19999 are
     * raised to 20000, so 5000 becomes 20000 while 60000 stays 60000; both timeouts always get the
     * same value.
     */
    public static void setNetworkTimeout(int ms) {
        if (ms <= 0) {
            Logger.error("Timeout of network set is invalid: %d", ms);
        } else if (ms < 20000) {
            Logger.warn("Timeout of network should be at least: %d", 20000);
            connectTimeout = 20000;
            readTimeout = 20000;
        } else {
            Logger.info("Timeout of network is set to: %d", ms);
            connectTimeout = ms;
            readTimeout = ms;
        }
    }

    /**
     * Trust material comes from a TrustManagerFactory initialised with a null key store, which in
     * JSSE means the default trust store; null protocols and cipher suites keep the defaults. On
     * any of the caught exceptions the stack trace is printed and null is returned.
     */
    private static CloseableHttpClient createHttpClient() {
        CloseableHttpClient httpClient = null;

            try {
                SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();

                httpClient = HttpClientBuilder.create().setSSLSocketFactory( new SSLConnectionSocketFactory(sslContext,
                        null, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e2) {
                e2.printStackTrace();
            } catch (KeyStoreException e3) {
                e3.printStackTrace();
            }

            return httpClient;
    }

    private static UploadResponse postRequest(String url, boolean useSsl, HttpEntity entity) {
        // Without SSL a plain default client is built; either way the client lives only for this
        // request.
        CloseableHttpClient httpClient = useSsl ? createHttpClient() : HttpClientBuilder.create().build();

        HttpPost httpRequest = new HttpPost(url);
        // The timeouts are read from the static fields at call time, so setNetworkTimeout affects
        // only requests started after it.
        httpRequest.setConfig(RequestConfig.copy(RequestConfig.custom().build()).setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        httpRequest.setEntity(entity);

        UploadResponse ret = null;

        CloseableHttpResponse response = null;

        try {
            Logger.info("Uploading..");

            response = httpClient.execute(httpRequest);
            final int statusCode = response.getStatusLine().getStatusCode();

            // Only these four success codes produce a body; redirect codes are handled below and
            // everything else is logged with ret left null.
            if (200 == statusCode
                    || 201 == statusCode
                    || 202 == statusCode
                    || 204 == statusCode) {

                HttpEntity respEntity = response.getEntity();
                if (respEntity == null) {
                    Logger.error("Failed because HTTP entity from server is null.");
                } else {
                    StringBuilder respBuilder = new StringBuilder();
                    int len = 0;

                    // The stream is read in 1024-byte chunks until end of stream, each decoded as
                    // UTF-8 and appended.
                    InputStream in = respEntity.getContent();
                    byte[] buffer = new byte[1024];
                    while ((len = in.read(buffer)) != -1) {
                        respBuilder.append(new String(buffer, 0, len, "utf-8"));
                    }

                    Logger.debug("Response message from server for uploading: %s", respBuilder.toString());

                    ret = new UploadResponse();
                    ret.body = respBuilder.toString();
                }


            } else if (statusCode == 301
                    || statusCode == 302
                    || statusCode == 303
                    || statusCode == 307) {
                Header httpHeader = response.getFirstHeader("Location");
                if (httpHeader == null) {
                    Logger.error("Failed to location info of headers to redirect.");
                } else {
                    String redirectUrl = httpHeader.getValue();
                    Logger.error("Connection is redirecting to %s.", redirectUrl);

                    // The redirected request reuses the same entity and SSL choice, and its result
                    // becomes this call's result.
                    ret = postRequest(redirectUrl, useSsl, entity);
                }
            } else {
                Logger.error("Failed to execute POST for \"%s\"", response.getStatusLine());
            }
        } catch (ConnectTimeoutException e) {
            Logger.error("Connection timed out! Please Check your network.");
        } catch (SocketTimeoutException e2) {
            Logger.error("Socket timed out! Please Check your network.");
        } catch (ClientProtocolException e3) {
            Logger.logError(e3);
        } catch (IOException e4) {
            Logger.logError(e4);
        } finally {
            // The response is closed first, then the client, because each call owns its client.
            try {
                if(response != null) {
                    response.close();
                }
                if(httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                Logger.logError(e);
            }
        }

        return ret;
    }

    /**
     * Type 0 sends the file as text/plain and 1 as binary; any other value returns null without
     * sending. The file part is named "file" and each map entry becomes a text/plain part named by
     * its key.
     */
    public static UploadResponse uploadFile(String url, boolean useSsl, File file, int type, Map<String, String> paramsMap) {
        ContentType contentType = null;
        switch (type) {
            case 0:
                contentType = ContentType.TEXT_PLAIN;
                break;
            case 1:
                contentType = ContentType.DEFAULT_BINARY;
                break;

            default:
                Logger.error("File type is not acceptable");
                return null;
            }

        FileBody bin = new FileBody(file, contentType);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().addPart("file", bin);

        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // The app key is a secret and is not written to the log.
            Logger.debug("key = %s, value = %s", entry.getKey(),
                    "app_key".equals(entry.getKey()) ? "***" : entry.getValue());
            StringBody part = new StringBody(entry.getValue(), ContentType.TEXT_PLAIN);
            builder.addPart(entry.getKey(), part);
        }

        // The app_key value is masked before logging, so "...?app_key=abc&app_id=1" is logged as
        // "...?app_key=***&app_id=1".
        Logger.debug("url = %s", url == null ? null : url.replaceAll("app_key=[^&]*", "app_key=***"));

        return postRequest(url, true, builder.build());
    }

    /**
     * Holds only the response body text.
     */
    public static final class UploadResponse {
        public String body = null;
    }

}
