/*
 * Uploads a symbol file to the Bugly open API and, when that fails, tells the user where to upload
 * it by hand. The caller fills an UploadInfo and calls uploadSymtabFile. That method validates the
 * info, builds a manual-upload page URL, then calls uploadSymbol up to twice with a three-second
 * pause between tries. uploadSymbol builds the request URL and the form-field map, and hands them
 * with the file to SymtabUploadHttp.uploadFile. It counts the upload as done only when the
 * response body carries a code of 0.
 */
package com.tencent.bugly.symtabtool.common.upload;

import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.common.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymtabFileUploader {
    /**
     * Default version marker; any other buglyVersion, null included, makes validate and
     * uploadSymtabFile take their 1.x branches.
     */
    public static final String BUGLY_VERSION_2X = "2.x";

    /**
     * Mutable holder for one upload; symbolType uses the string codes below, "1" Java, "2" iOS,
     * "3" native, and is compared with equals.
     */
    public static class UploadInfo {
        public static final String SYMBOL_TYPE_IOS = "2";
        public static final String SYMBOL_TYPE_NATIVE = "3";
        public static final String SYMBOL_TYPE_JAVA = "1";
        public String appId;
        public String appKey;

        public String appChannel;
        public String appPackage;
        public String appVersion;
        public String symbolType;
        public String fileName;

        public String buglyVersion;

        public File file;
        public boolean isRqd;

        public UploadInfo() {
            appId = null;
            appKey = null;
            appChannel = null;
            appPackage = null;
            appVersion = null;
            symbolType = null;
            fileName = null;

            // Defaults to 2.x, so a caller that never sets buglyVersion gets the 2.x rules and
            // page URL.
            buglyVersion = BUGLY_VERSION_2X;
            file = null;
            isRqd = false;
        }

        /**
         * Checks the fields in a fixed order, logs the first one that is missing and returns
         * false; appId, appKey, symbolType, file and fileName are needed in every mode.
         */
        public boolean validate() {
            if (appId == null) {
                Logger.warn("Uploading info is missing: APP ID");
                return false;
            }

            if (appKey == null) {
                Logger.warn("Uploading info is missing: APP key");
                return false;
            }

            if (symbolType == null) {
                Logger.warn("Uploading info is missing: symbol type");
                return false;
            }

            if (file == null) {
                Logger.warn("Uploading info is missing: file");
                return false;
            }

            if (fileName == null) {
                Logger.warn("Uploading info is missing: file name");
                return false;
            }

            // In 2.x mode only Java symbols also need channel and version, so iOS and native pass
            // on the common fields alone; every other mode needs package and version, and those
            // failures are logged only at debug level.
            if (buglyVersion != null && buglyVersion.equals(BUGLY_VERSION_2X)) {
                if (symbolType.equals(SYMBOL_TYPE_JAVA)) {
                    if (appChannel == null) {
                        Logger.warn("Uploading info is missing: APP channel");
                        return false;
                    }

                    if (appVersion == null) {
                        Logger.warn("Uploading info is missing: APP version");
                        return false;
                    }
                }
            } else {
                if (appPackage == null) {
                    Logger.debug("Uploading info for Bugly 1.x is missing: APP package");
                    return false;
                }

                if (appVersion == null) {
                    Logger.debug("Uploading info for Bugly 1.x is missing: APP version");
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Makes one upload attempt and returns true only when the server body holds a parsable code
     * equal to 0; any HTTP failure returns false.
     */
    private static boolean uploadSymbol(UploadInfo uploadInfo) {
        StringBuilder uploadUrlBuilder = new StringBuilder();
        if (uploadInfo.isRqd) {
            // The system property "symtab.upload.url" overrides the endpoint in both cases; isRqd
            // only picks the default.
            uploadUrlBuilder.append(System.getProperty("symtab.upload.url", "http://api.upload-internal.example/openapi/file/upload/symbol"));
        } else {
            uploadUrlBuilder.append(System.getProperty("symtab.upload.url", "https://api.bugly.qq.com/openapi/file/upload/symbol"));
        }
        uploadUrlBuilder.append("?");
        // Both keys and values are URL-encoded through Utils, giving for example
        // "<base>?app_key=<key>&app_id=abc" for appId "abc".
        uploadUrlBuilder.append(Utils.urlEncodeString("app_key"));
        uploadUrlBuilder.append("=");
        uploadUrlBuilder.append(Utils.urlEncodeString(uploadInfo.appKey));
        uploadUrlBuilder.append("&");
        uploadUrlBuilder.append(Utils.urlEncodeString("app_id"));
        uploadUrlBuilder.append("=");
        uploadUrlBuilder.append(Utils.urlEncodeString(uploadInfo.appId));
        String uploadUrl = uploadUrlBuilder.toString();

        // Each entry becomes a text part of the multipart body next to the file; bundleId and
        // productVersion are added only when set.
        Map<String, String> map = new HashMap<>();
        map.put("api_version", "1");
        map.put("app_id", uploadInfo.appId);
        map.put("app_key", uploadInfo.appKey);
        map.put("symbolType", uploadInfo.symbolType);
        map.put("fileName", uploadInfo.fileName);
        if (uploadInfo.appPackage != null) {
            map.put("bundleId", uploadInfo.appPackage);
        }
        if (uploadInfo.appVersion != null) {
            map.put("productVersion", uploadInfo.appVersion);
        }
        // Maps to uploadFile's type argument: 1 (binary) for every non-Java type, iOS included,
        // and 0 (text/plain) for Java.
        boolean isNativeFile = true;

        if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_JAVA)) {
            isNativeFile = false;
            if (uploadInfo.appChannel != null) {
                map.put("channel", uploadInfo.appChannel);
            }
            // Repeats the earlier put with the same value; validate already requires appVersion
            // for Java symbols in both modes.
            map.put("productVersion", uploadInfo.appVersion);
        }

        boolean uploadResult = false;

        SymtabUploadHttp.UploadResponse response = SymtabUploadHttp.uploadFile(uploadUrl, true, uploadInfo.file, isNativeFile ? 1 : 0, map);
        if (response != null && response.body != null) {
            // The body is scanned with a regex rather than parsed, so a body such as
            // {"reponseCode":"0"} gives group "0" and code 0.
            Pattern pattern = Pattern.compile("\"reponseCode\":\"([\\d]+)\"");
            Matcher matcher = pattern.matcher(response.body);
            if (matcher.find() && matcher.groupCount() == 1) {
                int code;
                try {
                    // The group is digits only but can still exceed int range, which throws here
                    // and ends this attempt as a failure.
                    code = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException e) {
                    return false;
                }

                if (code == 0) {
                    uploadResult = true;
                } else {
                    uploadResult = false;
                    Logger.warn("ReponseCode from server is %s.", matcher.group(1));
                }
            }
        }

        return uploadResult;
    }

    public static boolean uploadSymtabFile(UploadInfo uploadInfo) {
        if (!uploadInfo.validate()) {
            Logger.info("Can not upload symtab file.");
            return false;
        }

        StringBuilder uploadPageUrlBuilder = new StringBuilder();

        // 2.x gives ".../dsyms/<appId>?pid=2" for iOS and pid=1 otherwise; 1.x gives
        // "manage?app=<appId>&pid=1" for Java or native, pid=2 for iOS, and nothing after "&" for
        // other types.
        if (uploadInfo.buglyVersion != null && uploadInfo.buglyVersion.equals(BUGLY_VERSION_2X)) {
            uploadPageUrlBuilder.append("https://bugly.qq.com/v2/crash-reporting/preferences/dsyms");
            uploadPageUrlBuilder.append("/");
            uploadPageUrlBuilder.append(uploadInfo.appId);
            uploadPageUrlBuilder.append("?pid=");
            if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_IOS)) {
                uploadPageUrlBuilder.append("2");
            } else {
                uploadPageUrlBuilder.append("1");
            }
        } else {
            uploadPageUrlBuilder.append("http://bugly.qq.com/manage");
            uploadPageUrlBuilder.append("?app=");
            uploadPageUrlBuilder.append(uploadInfo.appId);
            uploadPageUrlBuilder.append("&");

            if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_JAVA) || uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_NATIVE)) {
                uploadPageUrlBuilder.append("pid=1");
            } else if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_IOS)) {
                uploadPageUrlBuilder.append("pid=2");
            }
        }

        String uploadPageUrl = uploadPageUrlBuilder.toString();

        Logger.info("Upload symbol file: %s", uploadInfo.fileName);

        // Try the upload twice, pausing before the retry.
        for (int i = 0; i < 2; i++) {
            // The sleep runs only before the second attempt, so a full failure waits 3 seconds in
            // total.
            if (i > 0) {
                Utils.sleep(3 * 1000L);
            }

            if (uploadSymbol(uploadInfo)) {
                Logger.info("Successfully uploaded.");
                return true;
            }
        }
        Logger.error("Failed to upload symtab file.");

        // Only after both attempts fail are the page URL and the file's absolute path logged for a
        // manual upload.
        Logger.info("You can manually upload the file on Bugly website: %s", uploadPageUrl);
        Logger.info("The file should be manually uploaded is: %s", uploadInfo.file.getAbsolutePath());

        return false;
    }
}
