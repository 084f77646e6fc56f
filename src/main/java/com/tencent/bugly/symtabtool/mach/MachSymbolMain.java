/*
 * Parses "-i <input> [-o <output>]" into a map, checks and normalises it, then passes both paths
 * to SymbolZipBuilder. main fills the map, and prepareArgs rewrites its entries in place with a
 * canonical input and a canonical or default output zip. main builds the zip only if prepareArgs
 * succeeds; any parse or check failure prints the usage text and returns. The map keys are the
 * private kInputFilePath and kOutputZipPath, whose values equal the public ARGS_Mach_PATH and
 * ARGS_OUT_ZIP.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.symtabtool.proguard.ConsolePrinter;
import com.tencent.bugly.symtabtool.proguard.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 工具入口函数
 */
public class MachSymbolMain {

    public static final String APPID = "com.tencent.bugly.symboltool";

    public static final String APPVER = "1.0";

    /**
     * Same value as kInputFilePath, so it names the map entry holding the input path.
     */
    public static final String ARGS_Mach_PATH = "mach";

    public static final String ARGS_SYMBOL_NAME = "symbol";

    /**
     * Same value as kOutputZipPath, so it names the map entry holding the output zip path.
     */
    public static final String ARGS_OUT_ZIP = "outZip";

    /**
     * 参数合法性检查
     *
     * @param argsMap 输入的参数表
     * @return 检查通过 true，不通过 false
     */
    private static boolean prepareArgs(Map<String, String> argsMap) {
        // A null map means main saw no arguments or an unknown token. A missing input entry covers
        // "-i" given with no value after it.
        if (null == argsMap) {
            return false;
        }
        String uuidFilePath = argsMap.get(kInputFilePath);
        if (null == uuidFilePath) {
            return false;
        }
        File inputFile = new File(uuidFilePath);
        if (!inputFile.exists()) {
            Logger.error("arg \"-i\" Mach-O file %s is not avail!", uuidFilePath);
            return false;
        }
        // A directory is accepted only as an ".app.dSYM" bundle, with the suffix checked
        // case-insensitively, and is replaced by the DWARF binary inside it. For example,
        // "Demo.app.dSYM" resolves to Demo.app.dSYM/Contents/Resources/DWARF/Demo, keeping the
        // original case of "Demo".
        if (inputFile.isDirectory()) {
            String directoryName = inputFile.getName();
            String appName;
            String dsymExt = ".app.dsym";
            if (!directoryName.toLowerCase().endsWith(dsymExt)) {
                Logger.error("arg \"-i\" Mach-O file %s is not avail!", uuidFilePath);
                return false;
            }
            appName = directoryName.substring(0, directoryName.toLowerCase().indexOf(dsymExt));
            inputFile = new File(inputFile, "Contents" + File.separator + "Resources" + File.separator + "DWARF" + File.separator + appName);
            if (!inputFile.exists() || !inputFile.isFile()) {
                Logger.error("arg \"-i\" Mach-O file %s is not avail!", uuidFilePath);
                return false;
            }
        }

        // The canonical path is written back, so the default zip location below is worked out from
        // a resolved path.
        try {
            uuidFilePath = inputFile.getCanonicalPath();
            argsMap.put(kInputFilePath, uuidFilePath);
        } catch (IOException e) {
            Logger.error("get canonical path fail! %s", uuidFilePath);
            // Prints the stack trace when Logger.logError returns false.
            if (!Logger.logError(e)) {
                e.printStackTrace();
            }
            return false;
        }
        String outputZipPath = argsMap.get(kOutputZipPath);
        if (null != outputZipPath) {
            File zipFile = new File(outputZipPath);
            String zipName = zipFile.getName();
            // Unlike the dSYM suffix, this check is case-sensitive, so "out.ZIP" is rejected.
            if (!zipName.endsWith(".zip")) {
                Logger.error("\"-o\" value %s should be a \".zip\" File!", outputZipPath);
                return false;
            }
            try {
                argsMap.put(kOutputZipPath, zipFile.getCanonicalPath());
            } catch (IOException e) {
                Logger.error("get canonical path fail! %s", uuidFilePath);
                if (!Logger.logError(e)) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        // Re-read so both values are the canonical forms just stored.
        uuidFilePath = argsMap.get(kInputFilePath);
        outputZipPath = argsMap.get(kOutputZipPath);
        /*配置映射文件存储路径*/
        if (null == outputZipPath) {

            final File machFile = new File(uuidFilePath);
            String machFileName = machFile.getName();
            String zipFileName;
            try {
                // The binary's name is URL-encoded as UTF-8, so a binary named "My App" gives
                // "buglySymbol&My+App.zip".
                zipFileName = "buglySymbol&" + URLEncoder.encode(machFileName, "utf-8") + ".zip";
            } catch (UnsupportedEncodingException e) {
                Logger.error("not support utf-8 encode");
                e.printStackTrace();
                return false;
            }
            // Start at the parent and climb at most three more levels, stopping at the root,
            // looking for the ".app.dSYM" bundle. For
            // ".../Demo.app.dSYM/Contents/Resources/DWARF/Demo" it is found after three steps up.
            int count = 0;
            File xcodeDir = machFile.getParentFile();
            while (!xcodeDir.getName().toLowerCase().endsWith(".app.dsym")) {
                if (count++ >= 3 || null == xcodeDir.getParentFile()) {
                    break;
                }
                xcodeDir = xcodeDir.getParentFile();
            }
            // The zip goes beside the bundle, or beside the last directory checked if no bundle
            // was found (in the working directory when that is the root).
            xcodeDir = xcodeDir.getParentFile();
            File outputZip = new File(xcodeDir, zipFileName);
            // After this, main always receives a non-null output path.
            argsMap.put(kOutputZipPath, outputZip.getAbsolutePath());
        }

        Logger.info("input so file:%s", argsMap.get(kInputFilePath));
        Logger.info("output zip file:%s", argsMap.get(kOutputZipPath));
        return true;
    }

    /**
     * @param args 命令行参数
     */
    public static void main(String[] args) {
        ConsolePrinter printer = new ConsolePrinter();
        Logger.setPrinter(printer);

        // Stays null when there are no arguments, which makes prepareArgs fail and the usage text
        // print.
        Map<String, String> argsMap = null;
        /*提取命令参数*/
        if (null != args && args.length != 0) {
            argsMap = new HashMap<>();
            // Each flag sets a pending marker, so the next token becomes its value. "-i a -o
            // b.zip" yields input "a" and output "b.zip", and a repeated flag overwrites the
            // earlier value.
            boolean pre_input = false;
            boolean pre_output = false;
            for (String arg : args) {
                if (arg.equals(kInputFlag)) {
                    pre_input = true;
                    continue;
                }
                if (pre_input) {
                    pre_input = false;
                    argsMap.put(kInputFilePath, arg);
                    continue;
                }
                if (arg.equals(kOutputFlag)) {
                    pre_output = true;
                    continue;
                }
                if (pre_output) {
                    pre_output = false;
                    argsMap.put(kOutputZipPath, arg);
                    continue;
                }
                // Any token that is neither a flag nor a flag's value discards the whole map,
                // which leads to the usage text.
                Logger.error("unknown args \"%s\" in: %s", arg, args);
                argsMap = null;
                break;
            }
        }
        if (!prepareArgs(argsMap)) {
            System.out.println("------------------------------------------------------------------------------");
            System.out
                    .println("<Usage> 通过本工具可以提取出Mach-O文件(即dSYM文件)中的符号信息，用于Bugly(bugly.qq.com)还原iOS的Crash堆栈!\n" +
                            " --This help to get symbols from Mach-O file(.dSYM file) , Bugly(bugly.qq.com) use this symbols to retrace iOS crash stack!\n");
            System.out.println("java -jar SymbolExtractor.jar -i <input> [-o <output>]\n");
            System.out.println("\nargs:\n");
            System.out.println("<input>\t 指定Mach-O文件-- Mach-O file path which contain debug info\n");
            System.out.println("<output>\t 输出的符号表zip文件的路径, 必须是zip文件。-" +
                    "-The output symbol.zip file path , it must to be named *.zip\n");
            System.out.println("------------------------------------------------------------------------------");
            return;
        }

        SymbolZipBuilder sBuilder;

        // Both paths are non-null here because prepareArgs succeeded and filled in any missing
        // output.
        sBuilder = new SymbolZipBuilder(argsMap.get(kInputFilePath), argsMap.get(kOutputZipPath));

        // Only the boolean result of analyze decides which message is logged.
        if (sBuilder.analyze()) {
            Logger.info("create symbol file success! %s", sBuilder.getZipPath());
        } else {
            Logger.error("create symbol file fail!");
        }
    }

    private final static String kInputFlag = "-i";
    private final static String kOutputFlag = "-o";

    private final static String kInputFilePath = "mach";
    private final static String kOutputZipPath = "outZip";
}
