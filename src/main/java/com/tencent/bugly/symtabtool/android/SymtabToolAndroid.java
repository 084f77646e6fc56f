/*
 * Command-line entry point that parses the configuration, extracts a symbol table from native
 * libraries and optionally uploads it along with a mapping file. main sets up console logging and
 * applies the parsed debug level. It calls DwarfUtils.extractSymtab only when an input path was
 * given, then passes the results to SymtabFileUploader through one shared UploadInfo. Outcomes are
 * left in the static fields extracted and uploaded. Failures end the process with exit code 1 for
 * unusable arguments, 2 for a failed extraction and 3 for a failed upload.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.upload.SymtabFileUploader;
import com.tencent.bugly.symtabtool.common.upload.SymtabUploadHttp;
import com.tencent.bugly.symtabtool.proguard.ConsolePrinter;
import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.DwarfUtils;
import com.tencent.bugly.symtabtool.proguard.ElfFile;

import java.io.File;

public class SymtabToolAndroid {

    public static final String SYMTAB_TOOL_VERSION = "2.7.1";

    /**
     * When true, main ignores its real arguments and runs with a fixed test command line.
     */
    public static boolean isDebug = false;
    public static String symtabFileName = null;

    /**
     * Set by main: extracted is true when a symbol file name came back, and uploaded mirrors the
     * final upload result.
     */
    public static boolean extracted = false;
    public static boolean uploaded = false;

    /**
     * get So File Uuid
     */
    public static String getSoFileUuid(String soFilePath) {
        return ElfFile.readUuid(soFilePath);
    }

    /**
     * get So File Arch
     */
    public static String getSoFileArch(String soFilePath) {
        return ElfFile.readArch(soFilePath);
    }

    /**
     * Set default log printer.
     */
    public static void setLogPrinter() {
        Logger.setPrinter(new ConsolePrinter());
    }

    /**
     * Set debug mode.
     */
    public static void setDebugMode(boolean isDebug) {
        Logger.setDebugMode(isDebug);
    }

    /**
     * Execute the extraction and upload.
     */
    public static void main(String[] args) {
        // 设置日志打印处理类
        setLogPrinter();

        // 调试模式测试，需要设置测试命令行
        if (isDebug) {
            args = new String[] { 
                                 "-d", // debug
                                 "-u", // upload
                                 "-mapping", "../TestLibs/Android/mapping.txt",
                                 "-package", "com.tencent.bugly.demo",
                                 "-version", "5.4",
                                 "-id", "YOUR_APP_ID",
                                 "-key", "YOUR_APP_KEY",
                                 "-i", "../TestLibs/Android/libtest.so",
                                 "-timeout", "3"
                               };
        }

        // 解析配置
        final SymtabConfig config = SymtabConfig.parse(args);
        if (config == null) {
            System.exit(1);
        }

        // 设置日志级别。
        setDebugMode(config.isDebug());

        // 提取SO符号表
        symtabFileName = config.getInputDir() == null ? null : DwarfUtils.extractSymtab(config);
        extracted = (symtabFileName != null);

        // Without an input, a missing symbol file is expected, so only a failed extraction from a
        // given input stops here.
        if (!extracted && config.getInputDir() != null) {
            System.exit(2);
        }

        // 上传符号表文件
        if (config.isUpload()) {
            int timeout = config.getTimeout();
            // Only positive values are applied, and the default -1 leaves the network timeout
            // unchanged. Example: 3 seconds becomes 3000 ms.
            if (timeout > 0) {
                SymtabUploadHttp.setNetworkTimeout(timeout * 1000);
            }
            // One UploadInfo serves both uploads. The mapping upload keeps the shared app fields,
            // overwrites type and file, and adds the channel.
            final SymtabFileUploader.UploadInfo uploadInfo = new SymtabFileUploader.UploadInfo();
            uploadInfo.appId = config.getAppId();
            uploadInfo.appKey = config.getAppKey();
            uploadInfo.appVersion = config.getAppVersion();
            uploadInfo.appPackage = config.getAppPackage();
            uploadInfo.buglyVersion = config.buglyVersion;
            uploadInfo.isRqd = config.isRqd();

            boolean success = true;

            // Null only without input (-u -mapping alone): then only the mapping file goes up.
            if (symtabFileName != null) {
                uploadInfo.symbolType = SymtabFileUploader.UploadInfo.SYMBOL_TYPE_NATIVE;
                uploadInfo.file = new File(symtabFileName);
                uploadInfo.fileName = uploadInfo.file.getName();
                success = SymtabFileUploader.uploadSymtabFile(uploadInfo);
            }

            // The mapping upload runs only if the native upload, when one was done, succeeded. The
            // file must exist and its name must end in .txt.
            if (success && config.getMappingFile() != null) {
                uploadInfo.symbolType = SymtabFileUploader.UploadInfo.SYMBOL_TYPE_JAVA;
                File mappingFile = new File(config.getMappingFile());
                if (!mappingFile.exists() || !mappingFile.getName().endsWith(".txt")) {
                    Logger.error("Mapping file to upload is not valid: %s", mappingFile.getAbsolutePath());
                    success = false;

                } else {
                    uploadInfo.appChannel = config.getAppChannel();
                    uploadInfo.file = mappingFile;
                    uploadInfo.fileName = uploadInfo.file.getName();
                    success = SymtabFileUploader.uploadSymtabFile(uploadInfo);
                }
            }

            uploaded = success;

            if (!success) {
                System.exit(3);
            }
        }
    }
}
