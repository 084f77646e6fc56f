package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.symtabtool.ELog;
import com.tencent.bugly.symtabtool.ELogPrinter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MachSymbolMain {

    public static final String APPID = "com.tencent.bugly.symboltool";

    public static final String APPVER = "1.0";

    public static final String ARGS_Mach_PATH = "mach";

    public static final String ARGS_SYMBOL_NAME = "symbol";

    public static final String ARGS_OUT_ZIP = "outZip";

    private static void printHelp() {

        System.out.println("------------------------------------------------------------------------------");
        System.out
                .println("<Usage> 通过本工具可以提取出Mach-O文件(即dSYM文件)中的符号信息，用于Bugly(bugly.qq.com)还原iOS的Crash堆栈!\n --This help to get symbols from Mach-O file(.dSYM file) , Bugly(bugly.qq.com) use this symbols to retrace iOS crash stack!\n");
        System.out.println("java -jar SymbolExtractor.jar -i <input> [-o <output>]\n");
        System.out.println("\nargs:\n");

        System.out.println("<input>\t 指定Mach-O文件-- Mach-O file path which contain debug info\n");
        System.out.println(
                "<output>\t 输出的符号表zip文件的路径, 必须是zip文件。--The output symbol.zip file path , it must to be named *.zip\n");
        System.out.println("------------------------------------------------------------------------------");

    }

    /*
     * -i : for Mach-O file
     *
     * -o : symbols.zip file
     */
    private static Map<String, String> parseArgs(String[] args) {

        if (args == null || args.length == 0) {
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        boolean nextInput = false;
        boolean nextOutput = false;
        for (String arg : args) {

            if (arg.equals("-i")) {
                nextInput = true;
                continue;
            } else if (nextInput) {
                String path = arg;
                params.put(ARGS_Mach_PATH, path);
                nextInput = false;
                continue;
            }

            if (arg.equals("-o")) {
                nextOutput = true;
                continue;
            } else if (nextOutput) {
                String outZip = arg;
                params.put(ARGS_OUT_ZIP, outZip);
                nextOutput = false;
                continue;
            }

            // unknown args
            ELog.error("unknown args \"%s\" in: %s", arg, args);
            return null;

        }

        return params;

    }

    /**
     * Resolves the input to a single DWARF file and stores canonical paths back into the map.
     * Fills in a default output when -o is absent.
     */
    private static boolean validate(Map<String, String> argsMap) {
        if (argsMap == null) {
            return false;
        }

        String path = argsMap.get(ARGS_Mach_PATH);

        if (path == null) {
            return false;
        }

        File dsymDir = new File(path);
        if (dsymDir == null || !dsymDir.exists()) {
            ELog.error("arg \"-i\" Mach-O file %s is not avail!", path);
            return false;
        }

        // deal with .app.dSYM folder

        if (dsymDir.isDirectory()) {

            String name = dsymDir.getName();

            // 检查文件夹名
            if (!name.toLowerCase().endsWith(".app.dsym")) {
                // 文件夹格式非法
                ELog.error("arg \"-i\" Mach-O file %s is not avail!", path);
                return false;
            }

            // 默认mach文件名
            String dsym = name.substring(0, name.indexOf("."));
            File dsymFile = new File(dsymDir, "Contents" + File.separator + "Resources" + File.separator + "DWARF" + File.separator + dsym);

            if (!dsymFile.exists() || !dsymFile.isFile()) {
                // 文件夹格式非法
                ELog.error("arg \"-i\" Mach-O file %s is not avail!", path);
                return false;
            }

            // From here the input path names the DWARF file, not the bundle.
            dsymDir = dsymFile;
        }

        try {
            path = dsymDir.getCanonicalPath();
            argsMap.put(ARGS_Mach_PATH, path);
        } catch (IOException e) {
            ELog.error("get canonical path fail! %s", path);
            if (!ELog.error(e)) {
                e.printStackTrace();
            }
            return false;
        }

        String outPut = argsMap.get(ARGS_OUT_ZIP);
        if (outPut != null) {
            File file = new File(outPut);
            // ".zip" is matched case-sensitively, and the creator derives its temp file name by
            // replacing ".zip".
            if (!file.getName().endsWith(".zip")) {
                // 文件名必须是zip结尾
                ELog.error("\"-o\" value %s should be a \".zip\" File!", outPut);
                return false;
            }

            try {
                outPut = file.getCanonicalPath();
                argsMap.put(ARGS_OUT_ZIP, outPut);
            } catch (IOException e) {
                ELog.error("get canonical path fail! %s", path);
                if (!ELog.error(e)) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        path = argsMap.get(ARGS_Mach_PATH);
        if (argsMap.get(ARGS_OUT_ZIP) == null) {
            // 输出文件放在.app.dSYM目录的父目录中。文件名为： buglySymbol&appName.zip

            File file = new File(path);

            // appName is the DWARF file name here, so MyApp gives buglySymbol&MyApp.zip.
            String appName = file.getName();
            String outZipName = "";
            try {
                outZipName = MachSymbolCreator.SYMBOL_NAME_PREFIX + "&" + URLEncoder.encode(appName, "utf-8") + ".zip";
            } catch (UnsupportedEncodingException e) {
                ELog.error("not support utf-8 encode");
                e.printStackTrace();
                return false;
            }
            File inputDir = file.getParentFile();

            // Climbs at most three levels looking for the .app.dSYM folder, then one more to its
            // parent. For /p/MyApp.app.dSYM/Contents/Resources/DWARF/MyApp the loop stops at
            // MyApp.app.dSYM and the zip lands in /p. A file outside a bundle gets its zip four
            // levels above its own folder.
            int depth = 1;

            // 未找到app目录，或者搜索到3层为止
            while (!inputDir.getName().toLowerCase().endsWith(".app.dsym") && depth < 4) {
                inputDir = inputDir.getParentFile();
                depth++;
            }

            inputDir = inputDir.getParentFile();
            file = new File(inputDir, outZipName);

            argsMap.put(ARGS_OUT_ZIP, file.getAbsolutePath());

        }

        ELog.info("input so file:%s", argsMap.get(ARGS_Mach_PATH));
        ELog.info("output zip file:%s", argsMap.get(ARGS_OUT_ZIP));

        return true;
    }

    public static void main(String args[]) {

        // The printer is set first so argument errors are logged.
        ELog.setPrinter(new ELogPrinter());
        Map<String, String> arg = parseArgs(args);

        if (!validate(arg)) {
            printHelp();
            return;
        } else {
            String machFile = arg.get(ARGS_Mach_PATH);
            String outFile = arg.get(ARGS_OUT_ZIP);
            MachSymbolCreator creator = new MachSymbolCreator(machFile, outFile);
            // false selects the current output format for the header and entries, not the old one.
            if (creator.process(false)) {
                ELog.info("create symbol file success! %s", arg.get(ARGS_OUT_ZIP));
            } else {
                ELog.error("create symbol file fail!");
            }
        }
    }
}
