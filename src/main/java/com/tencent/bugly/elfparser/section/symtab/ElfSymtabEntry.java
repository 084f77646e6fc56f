/*
 * Decodes one ELF symbol table entry from a stream in the byte order set by isLittleEndian. It
 * reads name index, value and size as 4-byte fields, then the info and other bytes, then a 2-byte
 * section index. From these it fills a section-index label, a type name and a binding name using
 * shared static lookup tables. An entry of type 2 whose section index is non-zero is flagged as a
 * function and given start and end addresses. The stream-taking constructors parse at once, before
 * isLittleEndian can be changed, so they always use the little-endian default.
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
public class ElfSymtabEntry
{
	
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
	
	/**
	 * Must be set before parseFile, because every multi-byte field conversion reads it.
	 */
	public boolean isLittleEndian = true;	/* ELF文件大端/小端格式 */
	
	public ElfSymtabEntry() {
	}
	
	public ElfSymtabEntry(BufferedInputStream dis) {
		parseFile(dis, 0);
	}
	
	public ElfSymtabEntry(BufferedInputStream dis, int index) {
		parseFile(dis, index);
	}
	
	/**
	 * Reads fields in their on-disk order, so successive calls on one stream walk consecutive
	 * entries, which ElfSymbolTable relies on. Returns false on a null stream, without setting
	 * indexOfTable, or on any exception.
	 */
	public boolean parseFile(BufferedInputStream dis, int index) {
		boolean ret = false;
		if (dis == null) {
			return ret;
		}
		
		try {
			this.indexOfTable = index;
			
			/* 根据E_CLASS的取值，byte/int的长度也有所不同 */
			byte[] shortByteArray = new byte[2];
			// Allocated on each call; the three 4-byte fields share this array, and each is
			// converted before the array is refilled.
			byte[] intByteArray = new byte[4];
			
			dis.read(intByteArray);
			this.nameIndex = Util.byteArrayToInt(intByteArray, this.isLittleEndian);
			
			dis.read(intByteArray);
			this.symbolValue = Util.byteArrayToInt(intByteArray, this.isLittleEndian);
			
			dis.read(intByteArray);
			this.symbolSize = Util.byteArrayToInt(intByteArray, this.isLittleEndian);
			
			// The cast keeps only the low 8 bits of read()'s result, so an end-of-stream -1 is
			// stored as 0xFF.
			this.symbolInfo = (byte) dis.read();
			this.otherInfo = (byte) dis.read();
			
			dis.read(shortByteArray);
			this.indexOfSectionHeaderTable = Util.byteArrayToShort(shortByteArray, this.isLittleEndian);
			
			// Sets a numeric placeholder name, for example "27" for nameIndex 27, until
			// ElfSymbolTable.nameSymbolTable supplies a real string.
			setSymbolName(null);
			// These three steps depend only on fields read above, so they must come after all the
			// reads.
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
		// Masking recovers the unsigned index: 0xfff2 stored as -14 becomes 65522 and maps to
		// COMMON.
		int unsignedIndex = this.indexOfSectionHeaderTable & 0xffff;	// 转无符号数
		this.meaningOfIndex = sectionSpecialIndexTable.get(unsignedIndex);
		if (this.meaningOfIndex == null) {
			// Unmapped indexes print as the signed short, so 0xff05 appears as -251 rather than
			// 65285.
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
		// Type is the low nibble of info: 0x12 yields 2, FUNC, and 0x11 yields 1, OBJECT.
		int type = this.symbolInfo & 0xF;
		this.symbolType = symbolTypeTable.get(type);
		
		// 是函数类型才认为是函数
		if (FUNCTION_TYPE_NUMBER == type && this.indexOfSectionHeaderTable != 0) {
			// Only defined function symbols qualify, since index 0 maps to UNDEF. For example,
			// value 0x2000 with size 0x18 gives start 0x2000 and end 0x2018.
			this.isFunction = true;
			startAddress = this.symbolValue;
			endAddress = this.symbolValue + this.symbolSize;
		}
		
		// Unknown type codes become ERROR after the function check, which uses the raw number.
		if (this.symbolType == null) {
			this.symbolType = "ERROR";
		}
	}
	
	private void setSymbolBindType() {
		// Binding is the high nibble; masking first avoids sign extension, so 0x22 gives 2, WEAK,
		// and 0xF2 gives 15.
		int bindType = (this.symbolInfo & 0xFF) >> 4;
		this.symbolBindType = symbolBindTypeTable.get(bindType);
		if (this.symbolBindType == null) {
			this.symbolBindType = "ERROR";
		}
	}
	
	/**
	 * Prints the entry as one line of columns: hex value, size, type, binding, section index label
	 * and name.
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
