/*
 * Turns otool -tV disassembly of Mach-O code into per-architecture .sym files that list each
 * function's address range as offsets from the image's vmaddr. It works either on one saved otool
 * text file or on a system-symbols folder, where each framework binary and dylib is first run
 * through otool into a temp file. Both paths call parseOutputSymVmAddrs, which sets the static
 * currArch and currVmAddr, then parseOutputSymTxt, which groups SymTable entries under currArch,
 * then writeOutFile. The static fields are never reset, so a file without its own arch or vmaddr
 * line inherits the previous file's values.
 */
package com.tencent.bugly.symtabtool.mach;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysSymTool {
	
	private static final String archRegex = "^(.+)(\\s)\\(architecture(\\s)(armv6|armv7|armv7s|arm64|x86|x86_64|i386)\\)\\:";
	
	//0x0005f27b <+0231>:	bl     0xed7c8                   ; non-virtual thunk to NSLayoutAnchor.constant.getter [], sign_extend
	private static final String funcRegex = "^(\\w+)(\\s+)(\\w+)(\\s+)(.+)";
	//000000018a9b2d1c	ldr	x8, [x8, #0x2b0] ; _OBJC_CLASS_$_UIView ; UIView
	private static final String funcRegex2 = "^(\\w+)(\\s+)(.+)";

	/**
	 * These three paths are resolved against the -path folder.
	 */
	private static final String frwkPath = "Symbols/System/Library/Frameworks";
	private static final String libPath1 = "Symbols/usr/lib/";
	private static final String libPath2 = "Symbols/usr/lib/system";

	public static void main(String[] args) {
		// A folder given as -path is a system-symbols folder (mode 2), anything else an otool text.
		String srcpath = findArg("-path", args);
		if(srcpath != null && new File(srcpath).isDirectory()) {
			parseSysSyms(args);
			return;
		}
		parseSysSymFIle(args);
	}
	
	/**
	 * Handles mode 1: -path must name an existing regular file, and -o defaults to the working
	 * directory, because new File("") resolves to it.
	 */
	public static void parseSysSymFIle(String[] args) {
		if(args == null || args.length == 0) {
			printUsage2();
			return;
		}
		String srcpath= findArg("-path", args);
		File f = srcpath == null ? null : new File(srcpath);
		if(f == null || !f.exists() || f.isDirectory()) {
			printUsage2();
			return;
		}
		
		String output = findArg("-o", args);
		if(output == null) {
			output = new File("").getAbsolutePath();
		}
		System.out.println("SysSymTool -path "+srcpath+" -output "+output);
		
		analyzeResultAndwirte(srcpath,output);
	}
	
	/**
	 * Handles mode 2: the folder's name must end in whitespace and a parenthesised word, such as
	 * "abc (X1)", otherwise usage is printed.
	 */
	public static void parseSysSyms(String[] args) {
		if(args == null || args.length == 0) {
			printUsage();
			return;
		}
		String osVer = null;
		String syspath= findArg("-path", args);
		if(syspath != null) {
			File f = new File(syspath);
			if(!f.exists() || !f.isDirectory()) {
				printUsage();
				return;
			}
			osVer = f.getName();
			if(!osVer.matches("(.+)(\\s)\\((\\w+)\\)")) {
				printUsage();
				return;
			}
		}
		
		//Symbols/System/Library/Frameworks
		File fwkpath = new File(syspath,frwkPath);
		// With no -path, syspath is null, and File(null, child) resolves the frameworks path
		// against the working directory.
		if(!fwkpath.exists() || !fwkpath.isDirectory()) {
			printUsage();
			return;
		}
		
		String output = findArg("-o", args);
		if(output == null) {
			output = new File("").getAbsolutePath();
		}
		System.out.println("SysSymTool -syspath "+syspath+" -output "+output);
		
		File outDir = new File(output);
		// File.delete removes a directory only when it is empty, so a filled output folder stays
		// and mkdirs leaves it as it is.
		if(outDir.exists()) {
			outDir.delete();
		}
		outDir.mkdirs();
		
		// Output names come from binary names, so a dylib in usr/lib/system with the same name and
		// arch as an earlier binary overwrites that earlier .sym file.
		iterateFrameworkPath(new File(syspath),fwkpath,outDir);
		iterateLibPath(new File(syspath,libPath1),outDir);
		iterateLibPath(new File(syspath,libPath2),outDir);
	}

	private static void iterateFrameworkPath(File sysPath,File fwkpath, File outDir) {
		File paths[] = fwkpath.listFiles();
		for(File subPath : paths) {
			String name = subPath.getName();
			if(name.endsWith(".framework")) {
				// A folder "Foo.framework" is expected to hold its binary at Foo.framework/Foo,
				// and it is skipped if that file is absent.
				String mname = name.replace(".framework", "").trim();
				File mfile = new File(subPath,mname);
				if(!mfile.exists() || !mfile.isFile()) {
					continue;
				}
				
				// Each binary's failure is printed so the loop goes on to the next binary.
				try {
					analyzeBinaryAndWrite(mfile,outDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void iterateLibPath(File libPath,File outDir) {
		File paths[] = libPath.listFiles();
		for(File subPath : paths) {
			String name = subPath.getName();
			// Only regular .dylib files count; subfolders such as "system" are scanned by a
			// separate call.
			if(name.endsWith(".dylib") && subPath.isFile()) {
				try {
					analyzeBinaryAndWrite(subPath,outDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void analyzeResultAndwirte(String srcFile,String outPath) {
		File sf = new File(srcFile);
		if(!sf.exists() || !sf.isFile()) {
			printUsage2();
			return;
		}
		
		File out = new File(outPath);
		// An output path that is an existing regular file cannot hold .sym files, so usage is
		// printed.
		if(out.exists() && out.isFile()) {
			printUsage2();
			return;
		}
		if(!out.exists()) {
			out.mkdirs();
		}
	
		analyzeOtoolTextAndWrite(sf, out);
	}
	
	private static void analyzeOtoolTextAndWrite(File mfile, File outDir) {
		
		try {
			System.out.println("parse File "+mfile.getAbsolutePath());
			parseOutputSymVmAddrs(mfile);
			// Offsets are written relative to vmaddr, so nothing is written without an arch header
			// and a vmaddr line.
			if(currArch == null || currVmAddr == -1) {
				System.err.println("no arch and vmaddr info");
				return;
			}
			Map<String, List<SymTable>> syms = parseOutputSymTxt(mfile,outDir);
			// The map holds exactly one key, the currArch it was built under.
			for(String key: syms.keySet()) {
				List<SymTable> vals = syms.get(key);
				System.out.println(new StringBuilder("curr vmaddr: ").append(currVmAddr));
				if(key == null || vals == null ||
						vals.size() <= 0) {
					continue;
				}
				String name = mfile.getName();
				if(name.endsWith(".txt")) {
					name = name.replace(".txt", "");
				}
				// For example, "Foo.txt" parsed as arm64 gives "Foo_arm64.sym".
				String symFileName = name+"_"+key+".sym";
				File outFile = new File(outDir,symFileName);
				writeOutFile(outFile,mfile.getName(),key,vals, currVmAddr);
			}
			
			System.out.println("parse File "+mfile.getAbsolutePath()+" finish");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	static String currArch = null;
	/**
	 * -1 marks "no vmaddr found".
	 */
	static long currVmAddr = -1;
	/**
	 * Scans lines until the first vmaddr line that follows an arch header. A later header
	 * overwrites currArch, and "x86:" is stored as "i386". A vmaddr line seen before any header is
	 * reported and the scan goes on.
	 */
	private static void parseOutputSymVmAddrs(File mfile) {
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(mfile);
			br = new BufferedReader(fr);
			String line = null;
			while((line = br.readLine()) != null) {
				line = line.trim();
				if(line.trim().equals("armv6:")) {
					currArch = "armv6";
				} else if(line.trim().equals("armv7:")) {
					currArch = "armv7";
				} else if(line.trim().equals("armv7s:")) {
					currArch = "armv7s";
				} else if(line.trim().equals("arm64:")) {
					currArch = "arm64";
				} else if(line.trim().equals("i386:")) {
					currArch = "i386";
				} else if(line.trim().equals("x86_64:")) {
					currArch = "x86_64";
				} else if(line.trim().equals("x86:")) {
					currArch = "i386";
				} else if(line.trim().startsWith("vmaddr")) {
					if(currArch != null) {
						String addr = line.trim().replace("vmaddr", "").trim();
						// For example, "vmaddr 0x0000000100000000" becomes 0x100000000, and the
						// break stops the scan there.
						currVmAddr = getLongValueOfHexString(addr);
						break;
					}
					System.err.println("vmaddr no arch");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(br != null) {
					br.close();
				}
				if(fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void analyzeBinaryAndWrite(File mfile, File outDir) {
		try {
			System.out.println("parse File "+mfile.getAbsolutePath());
			File tmpFile = new File(outDir,mfile.getName()+".tmp");
			executeExportAtosShellCommand(mfile,tmpFile);
			if(!tmpFile.exists()) {
				return;
			}
			
			// The temp file holds otool's output: arch and vmaddr come from it as in mode 1.
			parseOutputSymVmAddrs(tmpFile);
			// The temp file holds otool's output, but the .sym name below uses the binary's own
			// name.
			Map<String, List<SymTable>> syms = parseOutputSymTxt(tmpFile,outDir);
			for(String key: syms.keySet()) {
				List<SymTable> vals = syms.get(key);
				if(key == null || vals == null ||
						vals.size() <= 0) {
					continue;
				}
				String symFileName = mfile.getName()+"_"+key+".sym";
				// No arch or vmaddr check happens here, so currVmAddr is whatever the last
				// parseOutputSymVmAddrs call left, -1 included.
				writeOutFile(new File(outDir,symFileName),mfile.getName(),key,vals,currVmAddr);
			}
			
			System.out.println("parse File "+mfile.getAbsolutePath()+" finish");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Writes three header lines, then one line per symbol: start offset, end offset, name and
	 * length. With vmaddr 0x100000000, start 0x100001000 and end 0x100001010, it writes
	 * "1000\t1010\tfoo + 16".
	 */
	private static void writeOutFile(File outFile,String name,String arch,List<SymTable>vals,long vmaddr) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			fw = new FileWriter(outFile);
			bw = new BufferedWriter(fw);
			System.out.println("writing out file "+outFile.getAbsolutePath());
			if(name.endsWith(".txt")) {
				name = name.replace(".txt", "");
			}
			bw.write("File:"+name+"\n");
			bw.write("Arch:"+arch+"\n");
			bw.write("Symbols:"+vals.size()+"\n");
			for(SymTable sm:vals) {
				// A start below vmaddr gives a negative offset, which toHexString prints as 16
				// two's-complement digits, for example -1 as ffffffffffffffff.
				bw.write(getHexStringOfLongValue(sm.startAddr-vmaddr)+
						"\t"+getHexStringOfLongValue(sm.endAddr-vmaddr)+
						"\t"+sm.func+
						 " + "+Long.toString(sm.endAddr-sm.startAddr)+
						"\n");
			}
			System.out.println("writing out file "+outFile.getAbsolutePath()+" finiash");
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(bw != null) {
					bw.close();
				}
				if(fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Skips lines until the "(__TEXT,__text) section" marker. After it, each line ending in ":"
	 * opens a new SymTable named by the text before the colon. Each instruction line's address
	 * fills startAddr the first time and overwrites endAddr after that, so endAddr ends up as the
	 * address of the symbol's last instruction line.
	 */
	public static Map<String, List<SymTable>> parseOutputSymTxt(File tmpFile,File outDir) {
		Map<String, List<SymTable>> allSyms = new HashMap<String,List<SymTable>>();
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(tmpFile);
			br = new BufferedReader(fr);
			String line = null;
			boolean beginText = false;
			SymTable currSym = null;
			List<SymTable> syms = new ArrayList<SymTable>();
			// The list is stored before reading, so the result always has one entry, whose key is
			// null when no arch was found.
			allSyms.put(currArch, syms);
			
			boolean logEnable = false;
			
			while((line = br.readLine()) != null) {
				line = line.trim();
				// Section (__TEXT,__text) SECT_TEXT
				if("(__TEXT,__text) section".equals(line)) {
					beginText = true;
					
				// func:
				}else if(line.endsWith(":")){
					if(beginText) {
						if(currSym != null) {
							// A symbol with only one address gets start+3; start 0x1000 gives end
							// 0x1003 and a written length of 3.
							if(currSym.endAddr == 0) {
								//last
								currSym.endAddr = currSym.startAddr+3;
								if(logEnable) {
									System.out.println("endAddr 0 - "+line);
								}
							}
						}
						logEnable = false;
						currSym = new SymTable();
						syms.add(currSym);
						currSym.func = line.substring(0, line.length()-1);
						
						// Turns on stdout tracing for these three method names only.
						if(currSym.func.contains("[UIViewController view]")
								|| currSym.func.contains("[UITableView _selectRowAtIndexPath:animated:scrollPosition:notifyDelegate:]")
								|| currSym.func.contains("[UITableView _userSelectRowAtPendingSelectionIndexPath:]")
								) {
							logEnable = true;
							System.out.println("------");
							System.out.println(" Func: "+currSym.func);
						}
						
						
					}
					
				//lines 000000000033981c
				}else if(currArch != null && "arm64".equals(currArch) && line.matches(funcRegex2)) {
					if(beginText && currSym != null) {
						Pattern p = Pattern.compile(funcRegex2);
						Matcher m = p.matcher(line);
						// The pattern is anchored with ^ and the line already matched, so this
						// loop runs once.
						while (m.find()) {
							String startAdd = m.group(1);
							
							if(startAdd != null) {
								try {
									long addr = getLongValueOfHexString(startAdd);
									// A startAddr of 0 means "unset", so a function really at
									// address 0 takes its next address as its start.
									if(currSym.startAddr == 0) {
										currSym.startAddr = addr;
										if(logEnable) {
											System.out.println("startAddr 1 - "+line);
										}
									}else {
										currSym.endAddr = addr;
										if(logEnable) {
											System.out.println("endAddr 1 - "+line);
										}
									}
								} catch (Exception e) {}
							}
						}
					}
					
					
				//lines 000000000033981c
				}else if(currArch != null && !"arm64".equals(currArch) && line.matches(funcRegex)) {
					if(beginText && currSym != null) {
						Pattern p = Pattern.compile(funcRegex);
						Matcher m = p.matcher(line);
						while (m.find()) {
							String startAdd = m.group(1);
							
							if(startAdd != null) {
								try {
									long addr = getLongValueOfHexString(startAdd);
									if(currSym.startAddr == 0) {
										currSym.startAddr = addr;
										if(logEnable) {
											System.out.println("startAddr 2 - "+line);
										}
									}else {
										currSym.endAddr = addr;
										if(logEnable) {
											System.out.println("endAddr 2 - "+line);
										}
									}
								} catch (Exception e) {}
							}
						}
					}
					
				}
			}
			
			// close the last symbol if it never got an end address
			if(currSym != null && currSym.endAddr == 0) {
				currSym.endAddr = currSym.startAddr+3;
				if(logEnable) {
					System.out.println("endAddr 3 - "+line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(br != null) {
					br.close();
				}
				if(fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// On a read error, whatever was gathered so far is returned.
		return allSyms;
	}

	
	
	/**
	 * Reads an optional "0x" prefix and then hex digits: "0x1f4" and "1f4" both give 500. Anything
	 * else, or a value above 7fffffffffffffff, throws NumberFormatException.
	 */
	private static long getLongValueOfHexString(String addr) {
		String hexDigits = addr;
		if(addr.startsWith("0x")) {
			hexDigits  = addr.substring(2, addr.length());
		}
		return Long.valueOf(hexDigits, 16);
	}
	
	private static String getHexStringOfLongValue(long addr) {
		// Gives lower case with no prefix and no padding.
		return Long.toHexString(addr);
	}
	
	/**
	 * Zero in either address field means "not yet set" to the parser.
	 */
	static class SymTable{
		public long startAddr;
		public long endAddr;
		public String func;
	}
	
	/**
	 * Runs "otool -tV binary", writes its stdout over the temp file and ignores the exit code.
	 */
	private static void executeExportAtosShellCommand(File mfile, File tmpFile) throws Exception {
		List<String> cmds = new ArrayList<String>();
		cmds.add("otool");
		cmds.add("-tV");
		cmds.add(mfile.getAbsolutePath());
		
		// otool's output goes to the temp file; "otool" is looked up on the PATH.
		Process p = new ProcessBuilder(cmds).redirectOutput(tmpFile).start();
		// Waiting makes sure the temp file is complete before it is parsed.
		p.waitFor();
	}
	

	/**
	 * Returns the argument after the first exact match of argName, or null if there is no match or
	 * the match is last; with {"-path","a","-o","b"}, "-o" gives "b".
	 */
	public static String findArg(String argName,String[] args) {
		boolean nextVal = false;
		String value = null;
		for(String arg:args) {
			if(nextVal) {
				value = arg;
				break;
			}
			if(argName.equals(arg)) {
				nextVal = true;
			}
		}
		return value;
	}
	
	private static void printUsage() {
		System.out.println("Usage:");
		System.out.println("java -jar SysSymTool.jar -path $sysverfolder [-o $outputpath]");
	}
	
	/**
	 * Mode 1's usage, where -path names one otool text file instead of a folder.
	 */
	private static void printUsage2() {
		System.out.println("Usage:");
		System.out.println("java -jar SysSymTool.jar -path $srcfile [-o $outputpath]");
	}
	
	
}
