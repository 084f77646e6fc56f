/*
 * Opens a thin Mach-O or universal (fat) file and builds one MachInfo per architecture, keyed by
 * the name from getCpuTypeString. parseFile only reads headers; an architecture's symbol and line
 * tables are parsed when getMachInfoByCpuType asks for it. The previously returned architecture is
 * cleared first, so only one set of tables is kept. Fat header fields are read with the
 * little-endian flag off, and each entry's offset is handed to MachHeader so the embedded image
 * header can be found.
 */
package com.tencent.bugly.machparser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MachParser {
	/**
	 * cputype values matched in getCpuTypeString; ARM_V6, ARM_V7, ARM_V7S, ARM_64_ALL and
	 * ARM_64_V8 are compared against cpusubtype, not cputype.
	 */
	private static final long CPU_TYPE_X86 = 7L;
	private static final long CPU_TYPE_X86_64 = 16777223L;
	private static final long CPU_TYPE_ARM = 12L;
	private static final long CPU_TYPE_ARM_64 = 16777228L;
	private static final long CPU_TYPE_ARM_V6 = 6L;
	private static final long CPU_TYPE_ARM_V7 = 9L;
	private static final long CPU_TYPE_ARM_V7S = 11L;
	private static final long CPU_TYPE_ARM_64_ALL = 0L;
	private static final long CPU_TYPE_ARM_64_V8 = 1L;
	private static final String CPU_TYPE_UNDEF_STR = "undef_arch";
	private static final String CPU_TYPE_X86_STR = "x86";
	private static final String CPU_TYPE_X86_64_STR = "x86_64";
	private static final String CPU_TYPE_ARM_STR = "arm";
	private static final String CPU_TYPE_ARM_64_STR = "arm64";
	private static final String CPU_TYPE_ARM_V6_STR = "armv6";
	private static final String CPU_TYPE_ARM_V7_STR = "armv7";
	private static final String CPU_TYPE_ARM_V7S_STR = "armv7s";
	private static final String CPU_TYPE_ARM_64_V8_STR = "arm64v8";
	private static final int MAGIC_UNIVERSAL_LE = -889275714;
	private static final int MAGIC_UNIVERSAL_BE = -1095041334;
	public String fileName = null;

	public long archNum = 0L;

	public boolean is32 = true;

	public boolean isMach = false;

	public boolean isDSYM = false;

	/**
	 * The MachInfo last returned by getMachInfoByCpuType; its tables are cleared on the next
	 * lookup.
	 */
	private MachInfo preMachInfo = null;
	/**
	 * put replaces an earlier entry with the same name, while archTable keeps every name,
	 * duplicates included.
	 */
	public HashMap<String, MachInfo> machInfoTable = new HashMap();

	public Vector<String> archTable = new Vector();

	public MachParser() {
	}

	public MachParser(String fileName) {
		parseFile(fileName);
	}

	public boolean parseFile(String fileName) {
		if (!Util.checkFileReadable(fileName)) {
			return false;
		}
		this.fileName = fileName;

		if (!parseHeader(fileName)) {
			return false;
		}
		return true;
	}

	public MachInfo getMachInfoByCpuType(String cpuType) {
		// Keys from getCpuTypeString are all lower case, so "ARM64" finds "arm64"; a null argument
		// throws NullPointerException here.
		cpuType = cpuType.toLowerCase();
		MachInfo ret = this.machInfoTable.get(cpuType);
		if (ret == null) {
			System.out.printf("[MachParser]获取Mach-O文件信息失败：输入的CPU架构(%s)不正确！\n",
					new Object[] { cpuType });
			printArchTable();
			return ret;
		}
		// Release the tables of the previously parsed architecture
		if (this.preMachInfo != null) {
			// When the same architecture is requested twice, this clears ret itself and the parse
			// below rebuilds its tables.
			this.preMachInfo.clear();
		}
		this.preMachInfo = ret;

		// The full parse runs on every lookup; on failure null is returned, but preMachInfo
		// already points to ret.
		if (!ret.parseFile()) {
			return null;
		}
		this.isDSYM = ret.isDSYM;

		return ret;
	}

	private boolean parseHeader(String fileName) {
		if (!Util.checkFileReadable(fileName)) {
			return false;
		}
		try {
			BufferedInputStream fileReader = new BufferedInputStream(
					new FileInputStream(fileName));
			byte[] intBuffer = new byte[4];

			fileReader.read(intBuffer);
			// Both byte-order variants of the universal magic are listed, so either stored order
			// is recognised from one fixed decoding.
			int magic = Util.byteArrayToInt(intBuffer, false);

			boolean isLittleEndian = true;

			switch (magic) {
			case MAGIC_UNIVERSAL_BE:
				isLittleEndian = false;
				break;
			case MAGIC_UNIVERSAL_LE:
				isLittleEndian = true;
				break;
			default:
				// Not a universal binary: treat the file as a single-architecture Mach-O
				MachInfo machInfo = new MachInfo();
				machInfo.fileName = fileName;
				machInfo.header.isLittleEndian = isLittleEndian;
				// Its result is not checked; the entry is added whatever it returns, and
				// this.isMach records whether the magic matched.
				machInfo.header.parseFile(fileName);

				String arch = getCpuTypeString(machInfo.header.cpuType,
						machInfo.header.cpuSubType);
				this.is32 = machInfo.header.is32;
				this.isMach = machInfo.header.isMach;
				this.machInfoTable.put(arch, machInfo);
				this.archTable.add(arch);
				System.out.println("Arch: " + arch);
				System.out.println(machInfo.header.toString());

				fileReader.close();
				return true;
			}
			fileReader.read(intBuffer);
			// Number of architecture entries; the loop below reads one 20-byte entry per count.
			this.archNum = (Util.byteArrayToInt(intBuffer, false) & 0xFFFFFFFF);

			MachInfo machInfo = null;

			// Each architecture entry: cputype, cpusubtype, offset, size, align
			for (int i = 0; i < this.archNum; i++) {
				// Example: the 8-byte fat header is followed by entries of 5 × 4 = 20 bytes, so
				// entry 0 sits at bytes 8–27 and entry 1 at bytes 28–47.
				machInfo = new MachInfo();
				machInfo.fileName = fileName;
				machInfo.header.isLittleEndian = isLittleEndian;

				fileReader.read(intBuffer);
				machInfo.header.cpuType = (Util.byteArrayToInt(intBuffer, false) & 0xFFFFFFFF);
				fileReader.read(intBuffer);
				machInfo.header.cpuSubType = (Util.byteArrayToInt(intBuffer, false) & 0xFFFFFFFF);
				fileReader.read(intBuffer);
				machInfo.header.offset = (Util.byteArrayToInt(intBuffer, false) & 0xFFFFFFFF);
				fileReader.read(intBuffer);
				machInfo.header.size = (Util.byteArrayToInt(intBuffer, false) & 0xFFFFFFFF);
				fileReader.read(intBuffer);
				machInfo.header.align = (Util.byteArrayToInt(intBuffer, false) & 0xFFFFFFFF);

				String arch = getCpuTypeString(machInfo.header.cpuType,
						machInfo.header.cpuSubType);

				// MachHeader opens its own stream and skips to header.offset, so fileReader stays
				// positioned at the next entry.
				machInfo.header.parseFile(fileName);
				// is32 and isMach are overwritten on each pass and end up describing the last
				// architecture in the file.
				this.is32 = machInfo.header.is32;
				this.isMach = machInfo.header.isMach;
				this.machInfoTable.put(arch, machInfo);
				this.archTable.add(arch);
				System.out.println("Arch: " + arch);
				System.out.println(machInfo.header.toString());
			}
			fileReader.close();
		} catch (Exception e) {
			System.err.println("[MachParser]文件解析错误!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Unknown ARM subtypes fall back to a name built from the low bytes: cpuType 12, subtype 10
	 * gives "arm_12_10"; for ARM64, 16777228 & 0xFF = 12, so subtype 2 gives "arm64_12_2". Any
	 * other cputype returns "undef_arch".
	 */
	public static String getCpuTypeString(long cpuType, long cpuSubType) {
		if (CPU_TYPE_X86 == cpuType)
			return CPU_TYPE_X86_STR;
		if (CPU_TYPE_X86_64 == cpuType)
			return CPU_TYPE_X86_64_STR;
		if (CPU_TYPE_ARM == cpuType) {
			if (CPU_TYPE_ARM_V6 == cpuSubType)
				return CPU_TYPE_ARM_V6_STR;
			if (CPU_TYPE_ARM_V7 == cpuSubType)
				return CPU_TYPE_ARM_V7_STR;
			if (CPU_TYPE_ARM_V7S == cpuSubType) {
				return CPU_TYPE_ARM_V7S_STR;
			}
			return "arm_" + (cpuType & 0xFF) + "_" + (cpuSubType & 0xFF);
		}
		if (CPU_TYPE_ARM_64 == cpuType) {
			if (CPU_TYPE_ARM_64_ALL == cpuSubType)
				return CPU_TYPE_ARM_64_STR;
			if (CPU_TYPE_ARM_64_V8 == cpuSubType) {
				return CPU_TYPE_ARM_64_V8_STR;
			}
			return "arm64_" + (cpuType & 0xFF) + "_" + (cpuSubType & 0xFF);
		}

		return CPU_TYPE_UNDEF_STR;
	}

	/**
	 * Entries are numbered from 0 in HashMap iteration order, which need not match archTable or
	 * file order.
	 */
	public void printArchTable() {
		if (this.machInfoTable.keySet().size() == 0) {
			return;
		}
		Iterator<String> iterator = this.machInfoTable.keySet().iterator();

		for (int i = 0; (i < this.machInfoTable.size()) && (iterator.hasNext()); i++) {
			if (i == 0) {
				System.out.println("[MachParser]文件中包含以下CPU架构:");
			}
			System.out.printf("\t[%d] %s\n", new Object[] { Integer.valueOf(i), iterator.next() });
		}
	}
}
