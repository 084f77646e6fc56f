/*
 * Command-line entry point that turns -i, -a and -o arguments into a call to ELFSymbolCreator.
 * main installs a console printer and parseArgs turns the tokens into a map. validate then checks
 * and rewrites that map in place: canonical paths, a normalized arch name, the derived symbol
 * entry name and, when -o is absent, a default zip path beside the input. Any failure prints the
 * usage text and stops before the creator runs.
 */
package com.tencent.bugly.symtabtool.elf;

import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.ConsolePrinter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SymbolMain {

    public static final String APPID = "com.tencent.bugly.symboltool";
    public static final String APPVER = "1.0";
    public static final String ARGS_SO_PATH = "soPath";
    public static final String ARGS_ARCH = "arch";
    public static final String ARGS_OUT_ZIP = "outZip";
    public static final String ARGS_SYMBOL_NAME = "symbol";
    public static final String SYMBOL_NAME_PREFIX = "buglySymbol";
    public static final String SYMBOL_NAME_SUFFIX = ".symbol";

    private static void printHelp() {
        System.out.println("------------------------------------------------------------------------------");
        System.out.println("<Usage>通过本工具可以提取出SO文件中的符号信息，用于Bugly(bugly.qq.com)还原Native堆栈!"
                + "--This help to get symbols from ELF SO File , Bugly(bugly.qq.com) use this symbols to retrace native stack!\n");
        System.out.println("Java -jar SymbolTool.jar -i <input> -a <arch> [-o <output>]\n");
        System.out.println("\nargs:\n");
        System.out.println("<input>\t\t指定带调试信息的SO文件路径--ELF SO file path which contain debug info\n");
        System.out.println("<arch>\t\tSO的CPU指令架构--THE CPU ARCHI which the input SO file was build for\n"
                + "\t\t\"1\" or \"armeabi\"\n"
                + "\t\t\"2\" or \"armeabi-v7a\"\n"
                + "\t\t\"3\" or \"mips\"\n"
                + "\t\t\"4\" or \"x86\"\n");

        System.out.println("<output>\t 输出的符号表zip文件的路径，必须是zip文件。"
                + "--The output symbol.zip file path , it need to be named *.zip\n");

        System.out.println("------------------------------------------------------------------------------");
    }

    /**
     * Returns null for no arguments, for an option with no value after it, or for any other token,
     * so a bare path also fails. Each option consumes the next token as its value, and a repeated
     * option keeps its last value: -i a.so -i b.so yields soPath b.so.
     */
    private static Map<String, String> parseArgs(String[] args) {
        if (args == null || args.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg).append(" ");
        }

        String argsStr = sb.toString().trim();
        // The joined text is only for messages; each argument is taken whole, so a path may hold
        // spaces.
        Map<String, String> params = new HashMap<String, String>();

        for (int i = 0; i < args.length; ++i) {
            String option = args[i];

            if (option.equals("-i")) {
                i++;
                if (i >= args.length) {
                    Logger.error("arg \"-i\" not found value in: %s", argsStr);
                    return null;
                }
                String path = args[i];
                params.put(ARGS_SO_PATH, path);
            } else if (option.equals("-a")) {
                i++;
                if (i >= args.length) {
                    Logger.error("arg \"-a\" not found value in: %s", argsStr);
                    return null;
                }
                String arch = args[i];
                params.put(ARGS_ARCH, arch);
            } else if (option.equals("-o")) {
                i++;
                if (i >= args.length) {
                    Logger.error("arg \"-o\" not found value in: %s", argsStr);
                    return null;
                }
                String outZip = args[i];
                params.put(ARGS_OUT_ZIP, outZip);
            } else {
                Logger.error("unknown args \"%s\" in: %s", option, argsStr);
                return null;
            }
        }

        return params;
    }

    /**
     * Returns false when a required value is missing or bad. On success the map also holds
     * ARGS_SYMBOL_NAME and always holds ARGS_OUT_ZIP. A null map or a missing -i returns false
     * without a further message.
     */
    private static boolean validate(Map<String, String> argsMap) {
        if (argsMap == null) {
            return false;
        }

        String path = argsMap.get(ARGS_SO_PATH);
        if (path == null) {
            return false;
        }

        File soFile = new File(path);
        if (soFile == null || !soFile.isFile() || !soFile.exists()) {
            Logger.error("arg \"-i\"File %s is not avail!", path);
            return false;
        }


        try {
            // The canonical path replaces the given one in the map, so the default output location
            // and the symbol header both use the resolved path.
            path = soFile.getCanonicalPath();
            argsMap.put(ARGS_SO_PATH, path);
        } catch (IOException e) {
            Logger.error("get canonical path fail! %s", path);
            if (!Logger.logError(e)) {
                e.printStackTrace();
            }
            return false;
        }

        String arch = argsMap.get(ARGS_ARCH);
        if (arch == null) {
            Logger.error("arg should use \"-a\" specify cup arch!");
            return false;
        } else if (arch.equals("1") || arch.equals("armeabi")) {
            argsMap.put(ARGS_ARCH, "armeabi");
        } else if (arch.equals("2") || arch.equals("armeabi-v7a")) {
            argsMap.put(ARGS_ARCH, "armeabi-v7a");
        } else if (arch.equals("3") || arch.equals("mips")) {
            argsMap.put(ARGS_ARCH, "mips");
        } else if (arch.equals("4") || arch.equals("x86")) {
            argsMap.put(ARGS_ARCH, "x86");
        } else {
            Logger.error("arg unsupport \"-a\" value %s", arch);
            return false;
        }


        String outPut = argsMap.get(ARGS_OUT_ZIP);
        if (outPut != null) {
            File file = new File(outPut);

            // Only the file name is checked, case-sensitively, so out.ZIP is rejected.
            if (!file.getName().endsWith(".zip")) {
                Logger.error("\"-o\" value %s should be a \".zip\" File!", outPut);
                return false;
            }
            try {
                outPut = file.getCanonicalPath();
                argsMap.put(ARGS_OUT_ZIP, outPut);
            } catch (IOException e) {
                Logger.error("get canonical path fail! %s", outPut);
                if (!Logger.logError(e)) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        path = argsMap.get(ARGS_SO_PATH);
        arch = argsMap.get(ARGS_ARCH);

        File so = new File(path);
        // Every ".so" in the file name is removed, so libfoo.so gives libfoo.
        String soName = so.getName().replace(".so", "");


        String symbolName = null;
        try {
            // Joins prefix, arch and library name with &, each part URL-encoded in UTF-8. Arch
            // armeabi-v7a and libfoo give buglySymbol&armeabi-v7a&libfoo.symbol. A space in the
            // name would become +.
            symbolName = SYMBOL_NAME_PREFIX + "&" + URLEncoder.encode(arch, "utf-8") + "&"
                    + URLEncoder.encode(soName, "utf-8") + SYMBOL_NAME_SUFFIX;
        } catch (UnsupportedEncodingException e) {
            Logger.error("not support utf-8 encode");
            e.printStackTrace();
            return false;
        }
        argsMap.put(ARGS_SYMBOL_NAME, symbolName);

        // The default output sits next to the input, with .zip in place of .symbol. For
        // /data/libfoo.so this gives /data/buglySymbol&armeabi-v7a&libfoo.zip.
        if (argsMap.get(ARGS_OUT_ZIP) == null) {
            File inputDir = so.getParentFile();
            File outZip = new File(inputDir, symbolName.replace(".symbol", ".zip"));
            argsMap.put(ARGS_OUT_ZIP, outZip.getAbsolutePath());
        }

        Logger.info("input so file:%s", argsMap.get(ARGS_SO_PATH));
        Logger.info("input so arch:%s", argsMap.get(ARGS_ARCH));
        Logger.info("output zip file:%s", argsMap.get(ARGS_OUT_ZIP));
        Logger.info("symbol:%s", argsMap.get(ARGS_SYMBOL_NAME));

        return true;
    }

    public static void main(String[] args) {
        // The printer is set before parsing, so argument errors are shown.
        Logger.setPrinter(new ConsolePrinter());

        Map<String, String> argsMap = parseArgs(args);

        if (!validate(argsMap)) {
            printHelp();
            return;
        }

        ELFSymbolCreator creator = new ELFSymbolCreator(
                argsMap.get(ARGS_SO_PATH),
                argsMap.get(ARGS_OUT_ZIP),
                argsMap.get(ARGS_SYMBOL_NAME)
        );

        // This flag is fixed to false here and is only passed through to the record and header
        // formatting.
        boolean supportPreBuglyq = false;


        boolean result = creator.process(supportPreBuglyq);


        if (result) {
            Logger.info("create symbol file success! %s", argsMap.get(ARGS_OUT_ZIP));
        } else {
            Logger.error("create symbol file fail!");
        }

        return;
    }

}
