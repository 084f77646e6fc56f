/*
 * Command-line entry that parses the ELF file named by the first argument, prints its debug-line
 * header and reports elapsed time between two banner lines. Any exception thrown while parsing or
 * printing is printed, and timing is still reported afterwards.
 */
package com.tencent.bugly.elfparser;

public class Main {
	private static final String startString = "================================ ELF Parser ================================";
	private static final String finishString = "================================ ELF Parser ================================";

	private static void printStartString() {
		System.out.println(startString);
	}

	private static void printFinishedString() {
		System.out.println(finishString);
	}

    // for test
	public static void main(String[] args) {
		printStartString();
		
		// The measured interval covers parsing and the header printing, not the opening banner.
		long startTime = System.nanoTime();
		
		String fileName = args[0];
		
		try {
			ElfParser elfInfo = new ElfParser();
			elfInfo.parseFile(fileName);
			// Only the debug-line header is printed, although every section was parsed.
			elfInfo.debugLineInfo.printHeader();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long endTime = System.nanoTime();
		System.out.println("Used: " + Util.getUsedTimeString(endTime - startTime));
		
		printFinishedString();
		
	}
}
