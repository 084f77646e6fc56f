/*
 * Turns a Mach-O dSYM file into a zip holding one symbol entry per architecture. process reads
 * each architecture's UUID from the file, parses it with MachParser and sets the format header
 * text. createMachSymbolZip then walks the architectures and calls createMachSymtabFileByMachInfo
 * for each one. That method has createSymbolTmpFile walk the function table and the line table
 * together into address-range records in a temp file, then writes a header plus the temp file's
 * bytes into the zip entry. The temp path, UUID map and format are instance state, so process must
 * run first, and the architectures run one after another through the same temp file.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.machparser.MachInfo;
import com.tencent.bugly.machparser.MachParser;
import com.tencent.bugly.machparser.MachSymtabParser;
import com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry;
import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.LineRecord;
import com.tencent.bugly.symtabtool.proguard.SymbolHeader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *通过Mach-O文件提取解析全部符号，然后根据debugline信息进行对齐，输出自定义格式的符号文件。
 */
public class MachSymbolCreator {
	private static final String VERSION = "2.0.0";

	// 前缀，标示buglySymbol文件
	public static final String SYMBOL_NAME_PREFIX = "buglySymbol";
	public static final String SYMBOL_NAME_SUFFIX = ".symbol";

	private static final long FILE_MAX_LENGTH = 0x7FFFFFFFL;
	private static final String TMP_FILE_SUFFIX = ".tmp";

	private static final String FILE_FORMAT_32 = "32-Bit";
	private static final String FILE_FORMAT_64 = "64-Bit";
	private static final String FILE_FORMAT_ELF = "ELF";
	private static final String FILE_FORMAT_MACH = "Mach-O";
	private static final String FILE_TYPE_MACH = "dSYM";

	/**
	 * source (dSYM) file path
	 **/
	private String machFilePath = null;
	/**
	 * output zip file path
	 */
	private String outZipPath = null;
	/**
	 * prefix of output symbol.zip
	 */
	private String symbolPrefix = null;
	/**
	 * tmp file of collected symbol items
	 */
	private String tmpFileName = null;

	/**
	 * output file format header lines
	 */
	private String fileType = null;
	private String fileFormat = null;
	/**
	 * file's UUIDs
	 */
	private Map<String, String> allUuid = null;

	/**
	 * @param machFilePath
	 *            : path of Mach-O file
	 * @param outZipPath
	 *            : symbol.zip
	 */
	public MachSymbolCreator(String machFilePath, String outZipPath) {
		this.machFilePath = machFilePath;
		this.outZipPath = outZipPath;
		// The temp file sits beside the zip under the same name, so /out/buglySymbol&App.zip
		// collects entries in /out/buglySymbol&App.tmp. Only a ".zip" ending is replaced; a path
		// without one gets ".tmp" added, so the temp file is never the zip itself.
		this.tmpFileName = this.outZipPath.replaceFirst("(\\.zip)?$", TMP_FILE_SUFFIX);

		File file = new File(this.machFilePath);
		String appName = file.getName();
		try {
			// Example: a source at /in/My App.dSYM gives the prefix buglySymbol&My+App.dSYM, since
			// URLEncoder turns spaces into plus signs.
			this.symbolPrefix = SYMBOL_NAME_PREFIX + "&" + URLEncoder.encode(appName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  完成集合地址信息每行内容。 startAddr endAddr, fileName, lineNumber, endLineNumber, func
	 * @param machInfo
	 *            : 需要排序好的地址信息
	 * @return : 符号数量，失败返回-1
	 */
	private long createSymbolTmpFile(MachInfo machInfo, boolean oldVersion) {
		Logger.info("collect symbols to %s", this.tmpFileName);
		long symtabEntryNum = 0;
		File file = new File(this.tmpFileName);
		BufferedWriter bw = null;
		try {

			// Opening the FileOutputStream truncates the temp file, so records from an earlier
			// architecture do not carry over.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
			// startAddr endAddr, fileName, lineNumber, endLineNumber,func

			int dliIndex = 0; // debugInfo index
			MachSymtabParser.MachSymtabEntry func = null;
			MachSymtabParser.MachSymtabEntry preFunc = null;
			LineRecord se = null;
			LineRecord preSe = null;

			// Every record address is an offset from the text segment's vmAddr; with vmAddr
			// 0x1000, a function at 0x1100 is written at 0x100.
			long vmbaseaddr = machInfo.symtabInfoReader.textInfoCommand.vmAddr;

			// 第一条行号信息
			MachDebugLineInfoEntry.MachLineInfoEntry lie = machInfo.lineInfoTable.get(dliIndex);
			// 逐个获取函数
			for (int i = 0; lie != null && i < machInfo.symbolTable.size(); i++) {
				func = machInfo.symbolTable.get(i);
				// 不处理无效函数
				if (preFunc != null && func.startAddress < preFunc.endAddress) {
					continue;
				}
				// 当前函数与数据无交集则输出
				if (func.endAddress <= lie.startAddress) {
					// 输出上一条记录
					if (preSe != null) {
						preSe.length = preFunc.endAddress - vmbaseaddr;
						bw.write(preSe.format(oldVersion));
						symtabEntryNum++;
					}
					preSe = null;
					se = new LineRecord();
					se.address = func.startAddress - vmbaseaddr;
					se.length = func.endAddress - vmbaseaddr;
					se.symbol = func.symbolName;
					bw.write(se.format(oldVersion));
					symtabEntryNum++;
					continue;
				}

				// Consumes each line entry that starts before this function ends; an entry at or
				// past the end is left for the next function.
				while (true) {
					if (lie.startAddress >= func.endAddress) {
						break;
					}
					// An entry at the same offset as the pending record is skipped, so only the
					// first of several entries at one address is kept.
					if (preSe != null && lie.startAddress - vmbaseaddr == preSe.address) {
						// 重复数据
					} else {
						// length receives an end offset, taken from the next record's address.
						// Example with vmAddr 0x1000, a function 0x1100–0x1200 and entries at
						// 0x1100 and 0x1150: the first record gets address 0x100 and is written
						// with length 0x150 when the second is created.
						if (lie.startAddress >= func.startAddress) {
							se = new LineRecord();
							se.address = lie.startAddress - vmbaseaddr;
							se.sourceFile = lie.fileName;
							se.lineStart = lie.lineNumber;
							se.lineEnd = lie.endLineNumber;
							se.symbol = func.symbolName;

							// 输出上一条记录
							if (preSe != null) {
								preSe.length = se.address;
								bw.write(preSe.format(oldVersion));
								symtabEntryNum++;
							}

							preSe = se;
						} else {
							// 输出上一条记录
							if (preSe != null) {
								preSe.length = func.endAddress - vmbaseaddr;
								bw.write(preSe.format(oldVersion));
								symtabEntryNum++;
							}
							preSe = null;
						}
					}
					// The index advances for every examined entry, duplicates included.
					dliIndex++;
					if (dliIndex < machInfo.lineInfoTable.size()) {
						lie = machInfo.lineInfoTable.get(dliIndex);
					} else {
						lie = null;
						break; // data结束后，函数全部视为无效函数
					}
				}
				preFunc = func;
			}

			// The last pending record is closed at the end of the function seen last; in the
			// example above, the 0x150 record gets length 0x200.
			if (preSe != null) {
				preSe.length = func.endAddress - vmbaseaddr;
				bw.write(preSe.format(oldVersion));
				symtabEntryNum++;
			}
			Logger.info("symbol count %d", symtabEntryNum);
		} catch (Throwable thr) {
			if (Logger.logError(thr)) {
				thr.printStackTrace();
			}
			// Any failure, including an I/O error partway through writing, yields -1. The caller
			// treats that as failure for this architecture and leaves the partly written temp file
			// in place.
			symtabEntryNum = -1;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return symtabEntryNum;
	}

	/**
	 * @param machInfo 文件信息
	 * @param arch 架构
	 * @param uuid 架构对应的uuid
	 * @param zos  输出zip
	 * @return 是否成功
	 */
	private boolean createMachSymtabFileByMachInfo(MachInfo machInfo, String arch, String uuid, ZipOutputStream zos, boolean oldVersion) {

		// The header starts with a symbol count of "0" and unknown app id and version; the real
		// count is set only after the temp file is built.
		SymbolHeader symtabFileHeader = new SymbolHeader();
		symtabFileHeader.file = this.machFilePath;
		symtabFileHeader.format = this.fileFormat;
		symtabFileHeader.appId = "unknown";
		symtabFileHeader.appVersion = "unknown";
		symtabFileHeader.arch = arch;
		symtabFileHeader.symbols = "0";

		long smbNumber = this.createSymbolTmpFile(machInfo, oldVersion);
		if (smbNumber < 0) {
			return false;
		}

		Logger.info("create symbol tmp success");
		machInfo = null;
		symtabFileHeader.symbols = smbNumber + "";
		File tmpFile = new File(this.tmpFileName);

		BufferedInputStream bis = null;
		String symbolFullName = null;
		try {
			// The entry name joins the prefix, the encoded arch and the uuid with ampersands, e.g.
			// buglySymbol&My+App.dSYM&arm64&<uuid>.symbol, so each architecture gets its own entry
			// in the shared zip.
			symbolFullName = this.symbolPrefix + "&" + URLEncoder.encode(arch, "utf-8") + "&" + URLEncoder.encode(uuid, "utf-8") + SYMBOL_NAME_SUFFIX;
		} catch (UnsupportedEncodingException e1) {
			if (!Logger.logError(e1)) {
				e1.printStackTrace();
			}
		}
		try {
			bis = new BufferedInputStream(new FileInputStream(tmpFile));
			ZipEntry ze = new ZipEntry(symbolFullName);
			zos.putNextEntry(ze);

			// The header text comes before the temp file's records inside the same entry; the
			// records are then copied in 2048-byte chunks.
			zos.write(symtabFileHeader.getString(oldVersion).getBytes("utf-8"));
			byte[] buffer = new byte[2048];
			int n;
			while ((n = bis.read(buffer)) != -1) {
				zos.write(buffer, 0, n);
			}
			zos.closeEntry();
			// The temp file is removed only after a successful copy. If deletion fails, it is
			// scheduled for removal at JVM exit.
			if (tmpFile != null && tmpFile.exists() && tmpFile.canWrite()) {
				if (!tmpFile.delete()) {
					tmpFile.deleteOnExit();
				}
			}
			Logger.info("create symbol zip success %s , %s", this.outZipPath, symbolFullName);
			return true;
		} catch (Throwable thr) {
			Logger.error("symbol file create fail!");
			thr.printStackTrace();
			return false;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private boolean createMachSymbolZip(MachParser machFile, boolean oldVersion) {
		ZipOutputStream zos = null;

		try {
			// Creating the stream overwrites any existing file at outZipPath. The finally block
			// closes it on every path, so an early return still leaves a zip holding the entries
			// written so far.
			zos = new ZipOutputStream(new FileOutputStream(this.outZipPath));

			for (int i = 0; i < machFile.archTable.size(); i++) {
				String arch = machFile.archTable.get(i);
				String uuid = this.allUuid.get(arch);
				// A missing UUID, a missing parse result or a non-dSYM slice aborts the whole run
				// with false. A failed symbol build for one arch is only logged and the loop goes
				// on, so the method can still return true.
				if (uuid == null) {
					Logger.error("arch %s not found uuid!", arch);
					return false;
				}
				MachInfo machInfo = machFile.getMachInfoByCpuType(arch);
				if (machInfo == null) {
					Logger.error("arch %s , not found mach info", arch);
					return false;
				}
				if (!machInfo.isDSYM) {
					Logger.error("arch %s ,Mach-O file is not dSYN file!", arch);
					return false;
				}

				if (!this.createMachSymtabFileByMachInfo(machInfo, arch, uuid, zos, oldVersion)) {
					Logger.error("create symbol arch %s fail", arch);
				} else {
					Logger.info("create arch %s success", arch);
				}
			}
		} catch (Throwable thr) {
			Logger.error("create symbol zip fail!");
			if (!Logger.logError(thr)) {
				thr.printStackTrace();
			}
			return false;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public boolean process(boolean oldVersion) {
		Logger.info("start to analytic mach file %s", this.machFilePath);

		FileInputStream input = null;
		try {
			input = new FileInputStream(this.machFilePath);
			AnalysisIosUUID extract = new AnalysisIosUUID();
			// The UUID map is keyed by architecture name and must be filled before
			// createMachSymbolZip looks up each arch.
			allUuid = extract.getIosUuid(input);
		} catch (Exception e) {
			Logger.error("read uuids error %s", this.machFilePath);
			if (!Logger.logError(e)) {
				e.printStackTrace();
			}
			return false;
		}

		if (allUuid == null || allUuid.size() == 0) {
			Logger.error("no arch and uuid in this file %s", this.machFilePath);
			return false;
		}

		MachParser machFile = new MachParser();
		if (!machFile.parseFile(this.machFilePath)) {
			Logger.error("not a mach file %s", this.machFilePath);
			return false;
		}

		if (!machFile.isMach) {
			Logger.error("not a mach file %s", this.machFilePath);
			return false;
		}

		this.fileType = FILE_TYPE_MACH;
		// Produces "Mach-O/32-Bit" or "Mach-O/64-Bit", which goes into every entry's header.
		this.fileFormat = FILE_FORMAT_MACH + "/";
		if (machFile.is32) {
			this.fileFormat += FILE_FORMAT_32;
		} else {
			this.fileFormat += FILE_FORMAT_64;
		}

		return createMachSymbolZip(machFile, oldVersion);

	}

}
