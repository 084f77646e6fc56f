/*
 * Turns command-line arguments, plus an optional settings file read through ConfigReader, into one
 * configuration object for extracting symbols from native ELF libraries and uploading them. The
 * static parse method creates an instance and runs parseArguments. That method walks the tokens in
 * order and calls the private setters. It may also call loadSettings, either at a -s option or
 * afterwards from a settings.txt found beside the running code. Settings fill only values that are
 * still unset, so arguments given before -s, or without -s, take precedence. parse returns null,
 * after printing usage, when neither an input path nor a mapping-file upload was requested.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.file.ConfigReader;
import com.tencent.bugly.symtabtool.common.upload.SymtabFileUploader;
import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.ElfHeader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Vector;

public class SymtabConfig {

    /**
     * Accumulates every ELF file found under each input path. -i may be given more than once and
     * nothing here clears the list.
     */
    private Vector<File> soFiles = new Vector<File>();
    private String outputPath = null;
    /**
     * Parent directory of the latest input path, absolute and ending with a separator. The tool's
     * main method treats non-null as "an input was given".
     */
    private String inputDir = null;
    private String appId = null;
    private String appKey = null;
    private String appChannel = null;
    private String appVersion = null;
    private String appPackage = null;

    /**
     * Parsed from hexadecimal text. 0 also counts as "not set" when settings are loaded, so a
     * settings offset replaces an explicit 0.
     */
    private long offset = 0;
    private boolean upload = false;
    private boolean debug = false;
    private String mappingFile = null;
    /**
     * Public and read directly by the tool's main method. After parsing it falls back to the 2.x
     * constant when nothing set it.
     */
    public String buglyVersion = null;
    private boolean rqd = false;
    /**
     * Network timeout in seconds. -1 means not given, and main applies only values above zero.
     */
    private int timeout = -1;

    private SymtabConfig() {
    }

    public final boolean isUpload() {
        return upload;
    }

    public final boolean isDebug() {
        return debug;
    }

    public final boolean isRqd() {
        return rqd;
    }

    public final Vector<File> getSoFiles() {
        return soFiles;
    }

    /**
     * Example: /a/libtest.so.1 gives libtest, since the name is cut at its first dot.
     */
    public final String getFileBaseName(String filePath) {
        return stripExtension(filePath);
    }

    public final String getInputDir() {
        return inputDir;
    }

    public final String getOutputPath() {
        return outputPath;
    }

    public final String getAppPackage() {
        return appPackage;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final String appendToOutputPath(String subPath) {
        // Extends the path only when it names an existing directory, and changes the field itself.
        // Example: out with libtest.zip becomes out/libtest.zip. Later calls then see a path that
        // is usually not a directory and return it unchanged.
        if (outputPath != null && subPath != null) {
            File dir = new File(outputPath);
            if (dir.isDirectory()) {
                outputPath = outputPath + File.separator + subPath;
            }
        }
        return outputPath;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String getAppVersion() {
        return appVersion;
    }

    public final String getAppChannel() {
        return appChannel;
    }

    public final String getMappingFile() {
        return mappingFile;
    }

    public final long getOffset() {
        return offset;
    }

    /**
     * Recurses into directories and adds every ELF file. The result reports
     * whether soFiles is non-empty, which includes files collected by earlier calls because the
     * list accumulates.
     */
    private boolean collectSoFiles(File file) {
        // A directory is walked recursively. Files ending in .o or .a are skipped before the ELF
        // check, and only files ElfHeader accepts are kept.
        if (file.isDirectory()) {
            for (File one : file.listFiles()) {
                if (one.isDirectory()) {
                    collectSoFiles(one);

                } else {
                    try {
                        String path = one.getCanonicalPath();
                        Logger.info("path = %s", path);
                        if (path.endsWith(".o") || path.endsWith(".a")) {
                            continue;

                        } else if (ElfHeader.isElfFile(path)) {
                            soFiles.add(one);
                        }
                    } catch (IOException e) {
                        // An I/O failure on one entry is logged and the walk continues with the
                        // next entry.
                        Logger.logError(e);
                    }
                }
            }
        } else {
            // A single path given directly must itself be ELF; otherwise only an error is logged.
            try {
                String path = file.getCanonicalPath();
                if (ElfHeader.isElfFile(path)) {
                    soFiles.add(file);
                } else {
                    Logger.error("The file is not a SO file!");
                }
            } catch (IOException e) {
                Logger.logError(e);
            }
        }

        if (!soFiles.isEmpty()) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns false for null input or when soFiles is still empty after the search, including
     * files kept from earlier calls.
     */
    private synchronized boolean setInputPath(String input) {
        if (input == null) {
            return false;
        }
        File file = new File(input);
        // Assigned before the search, so inputDir is set even if no ELF file is found. Example:
        // libs/libtest.so under /work gives /work/libs/.
        inputDir = file.getAbsoluteFile().getParent() + File.separator;

        if (!collectSoFiles(file)) {
            Logger.error("Can not find any SO files to parse.");
            return false;
        }

        return true;
    }

    private synchronized String stripExtension(String str) {
        File file = new File(str);

        String fileName = file.getName();
        // Names without a dot come back unchanged.
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.indexOf("."));
        }
        return fileName;
    }

    private synchronized boolean setOffset(String offsetStr) {
        if (offsetStr == null) {
            return false;
        }
        try {
            // Radix 16, so "1a0" gives 416. On bad text the previous offset is kept and false is
            // returned.
            offset = Long.parseLong(offsetStr, 16);
            return true;
        } catch (NumberFormatException e) {
            Logger.error("Failed to parse offset address: Wrong format!");
        }
        return false;
    }

    private synchronized boolean setTimeout(String timeoutStr) {
        if (timeoutStr == null) {
            return false;
        }
        try {
            // Decimal seconds, so "3" gives 3, which main later turns into milliseconds. Bad text
            // leaves the earlier value, -1 by default.
            timeout = Integer.parseInt(timeoutStr, 10);
            return true;
        } catch (NumberFormatException e) {
            Logger.error("Failed to parse offset address: Wrong format!");
        }
        return false;
    }

    private synchronized boolean setOutputPath(String output) {
        if (output == null) {
            return false;
        }
        File file = new File(output);
        // Rejects only an existing regular file whose name lacks .zip. A directory or a path that
        // does not exist yet is accepted, and appendToOutputPath can extend a directory later.
        if (file.isFile() && !output.endsWith(".zip")) {
            Logger.warn("The output specified hasn't suffix of zip!");
            return false;
        }

        outputPath = file.getPath();
        return true;
    }

    private synchronized boolean loadSettings(String path) {
        if (path == null) {
            return false;
        }
        // A null reader ends loading with false and leaves every field untouched.
        ConfigReader config = ConfigReader.parse(path);
        if (config == null) {
            return false;
        }

        Map<String, String> entries = config.getEntries();

        // Each entry fills only a value that is still empty (null field, empty soFiles, zero
        // offset, false flag). Values set earlier take precedence, while arguments after -s still
        // overwrite these.
        if (true == soFiles.isEmpty() && entries.containsKey("input")) {
            setInputPath(entries.get("input"));
        }
        if (outputPath == null && entries.containsKey("output")) {
            setOutputPath(entries.get("output"));
        }
        if (appId == null && entries.containsKey("id")) {
            appId = entries.get("id");
        }
        if (appKey == null && entries.containsKey("key")) {
            appKey = entries.get("key");
        }
        if (appPackage == null && entries.containsKey("package")) {
            appPackage = entries.get("package");
        }
        if (appVersion == null && entries.containsKey("version")) {
            appVersion = entries.get("version");
        }
        if (appChannel == null && entries.containsKey("channel")) {
            appChannel = entries.get("channel");
        }
        if (offset == 0 && entries.containsKey("offset")) {
            setOffset(entries.get("offset"));
        }
        if (buglyVersion == null && entries.containsKey("bugly")) {
            buglyVersion = entries.get("bugly");
        }
        // Because of the !upload guard, a setting of false cannot clear a flag already set by -u.
        // Matching ignores case, and any other text only logs a warning.
        if (!upload && entries.containsKey("upload")) {
            String val = entries.get("upload");
            if (val.toLowerCase().equals("true")) {
                upload = true;
            } else if (val.toLowerCase().equals("false")) {
                upload = false;
            } else {
                Logger.warn("Setting of \"Upload\" should only be \"true\" or \"false\"");
            }
        }
        // Follows the same rules as the upload setting.
        if (!debug && entries.containsKey("debug")) {
            String val = entries.get("debug");
            if (val.toLowerCase().equals("true")) {
                debug = true;
            } else if (val.toLowerCase().equals("false")) {
                debug = false;
            } else {
                Logger.warn("Setting of \"Debug\" should only be \"true\" or \"false\"");
            }
        }

        return true;
    }

    private synchronized boolean parseArguments(String[] argv) {
        if (argv == null) {
            return false;
        }

        // Records whether -s appeared at all, even with a missing value, so that the default
        // settings file is then not read.
        boolean loadSettingsSet = false;
        // The loop advances one token at a time and does not skip an option's value, so that value
        // is also compared against the option names on the next pass. Unknown tokens are ignored.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-i")) {
                // A value option at the end stops the whole loop, but the settings fallback, the
                // default version and the result check below still run.
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                // Each -i adds to soFiles rather than replacing earlier files, while inputDir
                // follows the latest path.
                setInputPath(argv[i + 1]);

            } else if (argv[i].equals("-o")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                setOutputPath(argv[i + 1]);

            } else if (argv[i].equals("-id")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                appId = argv[i + 1];

            } else if (argv[i].equals("-key")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                appKey = argv[i + 1];

            } else if (argv[i].equals("-version")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                appVersion = argv[i + 1];

            } else if (argv[i].equals("-channel")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                appChannel = argv[i + 1];

            } else if (argv[i].equals("-package")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                appPackage = argv[i + 1];

            } else if (argv[i].equals("-bugly")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                buglyVersion = argv[i + 1];

            } else if (argv[i].equals("-mapping")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                mappingFile = argv[i + 1];

            } else if (argv[i].equals("-s")) {
                loadSettingsSet = true;
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                // Settings are applied at this point in the token order, so only options seen
                // before -s keep their values over them.
                loadSettings(argv[i + 1]);

            } else if (argv[i].equals("-u")) {
                upload = true;

            } else if (argv[i].equals("-d")) {
                debug = true;
            } else if (argv[i].equals("-rqd")) {
                rqd = true;
            } else if (argv[i].equals("-oa")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                setOffset(argv[i + 1]);

            } else if (argv[i].equals("-timeout")) {
                if (i + 1 >= argv.length) {
                    Logger.error("The arguments are not enough!");
                    break;
                }
                setTimeout(argv[i + 1]);
            }
        }

        if (!loadSettingsSet) {
            // Finds where the running classes were loaded from, to look for settings.txt in that
            // location.
            URL path = SymtabConfig.class.getProtectionDomain().getCodeSource().getLocation();
            String dir = null;
            try {
                // Decoding turns percent-escapes such as %20 back into characters. For a jar, the
                // path is cut after its last slash, so /opt/tool/x.jar gives /opt/tool/.
                dir = URLDecoder.decode(path.getPath(), "utf-8");
                if (dir.endsWith(".jar")) {
                    dir = dir.substring(0, dir.lastIndexOf("/") + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String settingsPath = "settings.txt";
            // If locating or decoding fails, dir stays null and settings.txt is looked up relative
            // to the working directory.
            if (dir != null) {
                settingsPath = dir + settingsPath;
            }
            File settingsFile = new File(settingsPath);
            if (settingsFile.exists()) {
                loadSettings(settingsFile.getAbsolutePath());
            }
        }

        // Without -bugly or a "bugly" setting, the version is "2.x".
        if (buglyVersion == null) {
            buglyVersion = SymtabFileUploader.BUGLY_VERSION_2X;
        }

        // The configuration is usable when an input path was given, even one holding no ELF file,
        // or when a mapping file is to be uploaded on its own.
        if (inputDir != null) {
            return true;

        } else if (upload && (mappingFile != null)) {
            return true;
        }

        // Since the version was defaulted above, the second usage text shows only when an explicit
        // version other than the 2.x constant was set.
        if (buglyVersion != null && buglyVersion.equals(SymtabFileUploader.BUGLY_VERSION_2X)) {
            System.out.println(
                    "\nBugly(bugly.qq.com)符号表工具Android版 -- Bugly Symtab Tool for Android\n" +
                    "-----------------------------------------------------------------------\n" +
                    "通过本工具可以提取出SO文件中的符号信息，用于还原Native堆栈! " +
                    "-- The tool help to get symbols from ELF SO File for retracing native stack!\n");

            System.out.println(
                    "用法 -- Usage\n Java -jar buglySymbolAndroid.jar -i <input> " +
                    "[-o <output>] [-d] [-s <setting file>] [-u -id <APP ID> -key <APP key>] [-mapping <mapping file> -version <APP version> -channel <APP channel>]\n");

            System.out.println(
                    "参数说明 -- Introduction for arguments\n" +
                    " -i    指定文件路径，可指定目录 -- File path which contain debug info\n" +
                    " -o    输出的符号表zip文件的路径，必须是zip文件 -- The output symbol.zip file path, it need to be named *.zip\n" +
                    " -d    开启调试模式 -- Open debug mode\n" +
                    " -s    指定配置文件（默认读取JAR目录下的“settings.txt”文件） -- Specify the setting file\n" +
                    " -u    上传 -- Upload to Bugly\n" +
                    " -id   APP ID -- APP ID of Bugly\n" +
                    " -key  APP key -- APP key of Bugly\n" +
                    " -mapping  mapping文件 -- mapping file\n" +
                    " -version  APP版本 -- APP version\n" +
                    " -channel  APP渠道 -- APP channel\n" +
                    " -timeout  网络超时（秒） -- Timeout of network（second）\n");

        } else {
            System.out.println(
                    "\nBugly(bugly.qq.com)符号表工具Android版 -- Bugly Symtab Tool for Android\n" +
                    "-----------------------------------------------------------------------\n" +
                    "通过本工具可以提取出SO文件中的符号信息，用于还原Native堆栈! " +
                    "-- The tool help to get symbols from ELF SO File for retracing native stack!\n");

            System.out.println(
                    "用法 -- Usage\n Java -jar buglySymbolAndroid.jar -i <input> " +
                    "[-o <output>] [-d] [-s <settings file>] [-u -id <APP ID> -key <APP key> -package <APP package> -version <APP version> -channel <APP channel>] [-mapping <mapping file>]\n");

            System.out.println(
                    "参数说明 -- Introduction for arguments\n" +
                    " -i        指定文件路径，可指定目录 -- File path which contain debug info\n" +
                    " -o        输出的符号表zip文件的路径，必须是zip文件-- The output symbol.zip file path, it need to be named *.zip\n" +
                    " -d        开启调试模式 -- Open debug mode\n" +
                    " -s        指定配置文件（默认读取JAR目录下的“settings.txt”文件） -- Specify the setting file\n" +
                    " -u        上传 -- Upload to Bugly\n" +
                    " -id       APP ID -- APP ID of Bugly\n" +
                    " -key      APP key -- APP key of Bugly\n" +
                    " -package  APP包名 -- APP package name\n" +
                    " -version  APP版本 -- APP version\n" +
                    " -channel  APP渠道 -- APP channel\n" +
                    " -mapping  mapping文件 -- mapping file\n");
        }

        // Reaching this point means usage was printed, and parse turns this into a null result.
        return false;
    }

    /**
     * Parse arguments and get the config.
     * 
     * @return the loaded configuration, or null if the arguments are not usable
     */
    public static SymtabConfig parse(String[] argv) {
        SymtabConfig config = new SymtabConfig();
        if (!config.parseArguments(argv)) {
            config = null;
        }

        return config;
    }
}
