/*
 * Decodes one ELF symbol table entry from a stream: three 4-byte fields, two single bytes and a
 * 2-byte section index, read in that order. After the reads, it fills display strings for the
 * section index, type and binding from shared static lookup tables. An entry of type 2 with a
 * non-zero section index is marked as a function and given start and end addresses.
 * printSymbolInfo writes one formatted line per entry.
 */
package com.tencent.bugly.elfparser.section.symtab;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Symbol表节区项
 *
 */
public class ElfSymbolTableEntry
{
	
	/**
	 * Only the two-argument constructor sets this; otherwise it stays -1.
	 */
	public int indexOfTable = -1;
	
	public int nameIndex = -1;	/* 符号名称，.symtab字符串节区的索引 */
	
	public String symbolName = "";
	
	public int symbolValue = 0;	/* 符号相关的值，取决于不同的文件类型，
									可为对象文件中表示节区的偏移/数字，
									可执行文件中表示实际运行时虚拟地址，
									共享目标文件中表示功能类似 */
	
	public int symbolSize = 0;	/* 关联数据对象大小，等于0/没有/不知道 */

	public byte symbolInfo = 0;	/* 符号类型和绑定属性，类型和绑定指定为函数的功能如下
							ELF32_ST_TYPE(i) ((i)&0xF)
						 	ELF32_ST_BIND(i) ((i)>>4) */
	public String symbolType = null;	/* 类型 */
	
	public String symbolBindType = null;		/* 绑定属性 */
	
	public byte otherInfo = 0;	/* 当前值仅包括3个低位比特，用于定义符号的可见性 */
	
	public short indexOfSectionHeaderTable = 0;	/* 与每个符号相关的节区的头部表索引 */
	
	public String meaningOfIndex = "";
	
	/* 根据E_CLASS的取值，byte/int的长度也有所不同 */
	private byte[] shortByteArray = new byte[2];
	/**
	 * Reused for all three 4-byte fields; each read overwrites the previous bytes after they have
	 * been converted.
	 */
	private byte[] intByteArray = new byte[4];
	
	/* 一些符号表中用到的映射表 */
	// 符号类型
	public static HashMap<Integer, String> symbolTypeTable = new HashMap<Integer, String>();
	// 链接可见性
	public static HashMap<Integer, String> symbolBindTypeTable = new HashMap<Integer, String>();
	// 特殊节区索引
	public static HashMap<Integer, String> sectionSpecialIndexTable = new HashMap<Integer, String>();
	
	static {
		symbolTypeTable.put(0, "NOTYPE");
		symbolTypeTable.put(1, "OBJECT");
		symbolTypeTable.put(2, "FUNC");
		symbolTypeTable.put(3, "SECTION");
		symbolTypeTable.put(4, "FILE");
		symbolTypeTable.put(13, "LOPROC");
		symbolTypeTable.put(15, "HIPROC");
		symbolBindTypeTable.put(0, "LOCAL");
		symbolBindTypeTable.put(1, "GLOBAL");
		symbolBindTypeTable.put(2, "WEAK");
		symbolBindTypeTable.put(13, "LOPROC");
		symbolBindTypeTable.put(15, "HIPROC");
		sectionSpecialIndexTable.put(0, "UNDEF");
		sectionSpecialIndexTable.put(0xff00, "LORESERVE");
		sectionSpecialIndexTable.put(0xff00, "LOPROC");
		sectionSpecialIndexTable.put(0xfff1, "ABS");
		sectionSpecialIndexTable.put(0xfff2, "COMMON");
		sectionSpecialIndexTable.put(0xffff, "HIRESERVE");
	}
	
	public boolean isFunction = false;	/* 该符号是否为函数 */
	private final static int FUNCTION_TYPE_NUMBER = 2; 
	
	public int startAddress = -1;	/* 函数起始地址 */
	public int endAddress = -1;	/* 函数结束地址 */
	
	public ElfSymbolTableEntry() {
	}
	
	public ElfSymbolTableEntry(BufferedInputStream dis) {
		parseFile(dis);
	}
	
	public ElfSymbolTableEntry(BufferedInputStream dis, int index) {
		this.indexOfTable = index;
		parseFile(dis);
	}
	
	/**
	 * Returns false on a null stream or on any exception. The derived strings are filled only
	 * after all reads succeed.
	 */
	public boolean parseFile(BufferedInputStream dis) {
		boolean ret = false;
		if (dis == null) {
			return ret;
		}
		
		try {
			dis.read(intByteArray);
			this.nameIndex = Util.byteArrayToInt(intByteArray);
			
			dis.read(intByteArray);
			this.symbolValue = Util.byteArrayToInt(intByteArray);
			
			dis.read(intByteArray);
			this.symbolSize = Util.byteArrayToInt(intByteArray);
			
			// The cast keeps the low 8 bits of read()'s int result, so end of stream (-1) becomes
			// 0xFF.
			this.symbolInfo = (byte) dis.read();
			this.otherInfo = (byte) dis.read();
			
			dis.read(shortByteArray);
			this.indexOfSectionHeaderTable = Util.byteArrayToShort(shortByteArray);
			
			// Until a non-empty name is supplied, symbolName shows nameIndex as text; for example,
			// 27 becomes "27".
			setSymbolName(null);
			setIndexMeaning();
			setSymbolType();
			setSymbolBindType();
			ret = true;
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("符号表解析错误，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private void setIndexMeaning() {
		// Masking turns the signed short into its unsigned value; for example, 0xfff1 stored as
		// -15 becomes 65521 and maps to ABS.
		int unsignedIndex = this.indexOfSectionHeaderTable & 0xffff;	// 转无符号数
		this.meaningOfIndex = sectionSpecialIndexTable.get(unsignedIndex);
		if (this.meaningOfIndex == null) {
			// The fallback prints the signed short, so an unmapped index above 0x7fff appears
			// negative; for example, 0xff05 shows as -251.
			this.meaningOfIndex = Integer.toString(this.indexOfSectionHeaderTable);
		}
	}
	
	public void setSymbolName(String name) {
		if (name == null || name.isEmpty()) {
			this.symbolName = String.valueOf(nameIndex);
		} else {
			this.symbolName = name;
		}
	}
	
	private void setSymbolType() {
		// The low nibble is the type; for example, info 0x12 gives type 2, FUNC.
		int type = this.symbolInfo & 0xF;
		this.symbolType = symbolTypeTable.get(type);
		
		// 是函数类型才认为是函数
		if (FUNCTION_TYPE_NUMBER == type && this.indexOfSectionHeaderTable != 0) {
			// A section index of 0, which maps to UNDEF, is excluded. The end address is start
			// plus size; for example, 0x1000 and 0x40 give 0x1040.
			this.isFunction = true;
			startAddress = this.symbolValue;
			endAddress = this.symbolValue + this.symbolSize;
		}
		
		// Types missing from the table, such as 5, show as ERROR. The function check above uses
		// the raw number, so it is unaffected.
		if (this.symbolType == null) {
			this.symbolType = "ERROR";
		}
	}
	
	private void setSymbolBindType() {
		// Masking with 0xFF before shifting stops sign extension. Info 0x12 gives bind 1, GLOBAL;
		// 0xF2, negative as a byte, gives 15 rather than a negative number.
		int bindType = (this.symbolInfo & 0xFF) >> 4;
		this.symbolBindType = symbolBindTypeTable.get(bindType);
		if (this.symbolBindType == null) {
			this.symbolBindType = "ERROR";
		}
	}
	
	/**
	 * Writes one line in fixed-width columns: value as eight hex digits, size, type, binding,
	 * section index label and name.
	 */
	public void printSymbolInfo() {
		System.out.printf("%08x ", symbolValue);
		System.out.printf("%5d ", symbolSize);
		System.out.printf("%-7s ", symbolType);
		System.out.printf("%-8s ", symbolBindType);
		System.out.printf("%6s ", meaningOfIndex);
		System.out.printf("%s \n", symbolName);
	}

}
