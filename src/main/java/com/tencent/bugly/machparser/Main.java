/*
 * Command-line entry point: it parses the Mach-O file named by the first argument with MachParser,
 * prints the __TEXT segment's vmAddr for each architecture found, then the elapsed time, all
 * between two banner lines.
 */
package com.tencent.bugly.machparser;

public class Main {
    private static final String startString     = "================================ Mach Parser ================================";
    private static final String finishString    = "================================ Mach Parser ================================";
    private static void printStartString(){
        System.out.println(startString);
    }
    private static void printFinishedString(){
        System.out.println(finishString);
    }
    public static void main(String[] args){
        printStartString();
        
        long starttime = System.nanoTime();
        
        MachParser machParser = new MachParser();
        // args[0] is required; running with no argument throws before any parsing.
        machParser.parseFile(args[0]);
        
        MachInfo res;
        for(String arch: machParser.archTable){
            res = machParser.getMachInfoByCpuType(arch);
            System.out.println(arch+":  "+res.symtabInfoReader.textInfoCommand.vmAddr);
        }
        
        long endtime = System.nanoTime();
        
        System.out.println("Used: " +
                Util.getUsedTimeString(endtime - starttime));
        
        printFinishedString();
    }
}
