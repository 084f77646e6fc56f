/*
 * Finds the .debug_line section in an ELF section header table and pre-scans it to count the
 * line-number program units and to read the version from the first unit. It then parses each unit
 * with a version-specific entry parser, starting at that unit's file offset. Rows from every unit
 * are merged into lineInfoTable and sorted by start address, and the print methods dump the header
 * figures and those rows. Before printing, parseFile must run, either directly or through the
 * two-argument constructor; otherwise sectionHeader stays null. Counters and lineInfoTable grow
 * across repeated parseFile calls on one object.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ElfDebugLineInfo {
	// 用于辅助读取文件
	private byte[] shortByteArray = new byte[2];
	private byte[] intByteArray = new byte[4];
	private byte[] longByteArray = new byte[8];
	
	public boolean isLittleEndian = true;							// 是否为小端模式
	public boolean is32 = true;										// 是否为32位模式
	
	public int index = -1;											// 在节区头表中的索引
	public ElfSectionHeader sectionHeader = null;					// .debug_line section header
	
	public long tableOffset = 0;									// .debug_line 节区在文件中的开始地址
	public long tableSize = 0;										// .debug_line 节区的大小 
	
	/**
	 * One per unit header seen by checkDebugLineInfoHeader; parseFile builds exactly this many
	 * entry parsers.
	 */
	public int debugLineInfoEntryNumber = 0;						// 行号信息块个数
	
	public int symtabEntryNumber = 0;								// symtab entry 总个数
	public Vector<ElfDebugLineInfoEntry.ElfLineInfoEntry> lineInfoTable = new Vector<ElfDebugLineInfoEntry.ElfLineInfoEntry>();		// 行号信息表
	
	/**
	 * Zero means not yet read; it is filled from the first unit only, and every unit is then
	 * parsed with that version.
	 */
	public short version = 0;
	
	// 用于辅助读取文件的掩码
	protected static final long FIX_LEB128 = 0x7f;
	protected static final long FIX_UBYTE = 0xff;
	protected static final long FIX_USHORT = 0xffff;
	protected static final long FIX_UINT = 0xffffffffL;
	
	// 版本号定义
	private static final short VERSION_2 = 2;
	private static final short VERSION_3 = 3;
	private static final short VERSION_4 = 4;
	
	private static final String DEBUG_LINE_NAME = ".debug_line";	// 行号调试节名称

	public ElfDebugLineInfo(){
		
	}
	
	public ElfDebugLineInfo(ElfSectionHeaderTable sht, String fileName){
		parseFile(sht, fileName);
	}
	
	/**
	 * 根据给定的节区头表和文件名解析行号调试节区
	 * @param sht
	 * @param fileName
	 * @return
	 */
	public boolean parseFile(ElfSectionHeaderTable sht, String fileName) {
		// Returns true only when .debug_line exists and its unit headers were walked; exceptions
		// while parsing units are printed and give false.
		boolean ret = false;
		
		if(null == sht || null == fileName) {
			return false;
		}
		
		try {
			// 寻找是否存在 .debug_line 
			if(!findDebugLineSection(sht)) {
				return false;
			}
			
			// These must be set before the loop, because each entry parser copies byte order and
			// width from here.
			this.isLittleEndian = sectionHeader.isLittleEndian;
			this.is32 = sectionHeader.is32;
			
			// 获得 this.version , tableOffset, tableSize, this.debugLineInfoEntryNumber
			ret = checkDebugLineInfoHeader(this.sectionHeader, fileName);
			if(!ret) {
				return false;
			}
			
			long offset = this.tableOffset;
			ElfDebugLineInfoEntry entry = null;
			
			for(int i=0; i<this.debugLineInfoEntryNumber; i++) {
				// An unsupported version returns false at once, and rows from units parsed before
				// it stay in lineInfoTable.
				switch (this.version) {
				case VERSION_2:
					entry = new ElfDebugLineInfoEntry2();
					break;
				case VERSION_3:
					entry = new ElfDebugLineInfoEntry3();
					break;
				case VERSION_4:
					entry = new ElfDebugLineInfoEntry4();
					break;
				default:
					return false;
				}
				
				entry.isLittleEndian = this.sectionHeader.isLittleEndian;
				entry.is32 = this.is32;
				
				entry.parseFile(fileName, offset);
				
				lineInfoTable.addAll(entry.lineInfoTable);
				// Next unit starts after this one's length field and body; e.g. a unit at 0x2000
				// with unit_length 0x100 and a 4-byte length field puts the next one at 0x2104.
				offset += entry.unitLength + entry.unitLengthByteNumber;
				
				if(!ret) {
					return false;
				} 
				
				this.symtabEntryNumber += entry.lineInfoTable.size();
			}
			
			// 根据start address对行号信息进行一次排序
			Collections.sort(this.lineInfoTable, new Comparator<ElfDebugLineInfoEntry.ElfLineInfoEntry>() {
				@Override
				public int compare(ElfDebugLineInfoEntry.ElfLineInfoEntry arg0, ElfDebugLineInfoEntry.ElfLineInfoEntry arg1) {
					// Long.compare keeps the sign right for any two addresses; Collections.sort is
					// stable, so equal addresses keep unit order.
					return Long.compare(arg0.startAddress, arg1.startAddress);
				}
				
			});
			
		} catch (Exception e) {
			System.out.println("行号调试信息节区解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		} 
		
		return ret ;
	}

	/**
	 * 检查行号调试节区，并获取版本号，节区大小等信息
	 * @param sht
	 * @param fileName
	 * @return
	 */
	private boolean checkDebugLineInfoHeader(ElfSectionHeader sht, String fileName){
		boolean ret = false;
		BufferedInputStream dis = null;
		
		if(null == sht || null == fileName) {
			return ret;
		}
		
		try {
			this.tableOffset = this.sectionHeader.sectionOffset;
			this.tableSize = this.sectionHeader.sectionSize;
			
			File file = new File(fileName);
		    dis = new BufferedInputStream(new FileInputStream(file));
		    
		 // 移动到 .debug_line 节区地址
		    Util.skipBufferedInputStream(dis, this.tableOffset);
		    
		    long unitLength = 0;
		    // Only the low 32 bits of the section size count; each pass subtracts the length
		    // field's bytes plus the unit length, and the loop ends at zero or below.
		    long restSize = (this.tableSize) & 0xFFFFFFFFl;
		    long readSize = 0;
		    
		    while( restSize > 0 ){
		    	readSize = 0;
		    	dis.read(intByteArray);
		    	unitLength = Util.byteArrayToInt(intByteArray) & 0xFFFFFFFFl;
		    	restSize = restSize - 4;
		    	
		    	// 64-bit DWARF format
		    	if( 0xFFFFFFFFL == unitLength ){
		    		// An initial length of 0xFFFFFFFF marks 64-bit DWARF; the real length is in
		    		// the next 8 bytes.
		    		dis.read(longByteArray);
		    		unitLength = Util.byteArrayToLong(longByteArray);
		    		restSize = restSize - 8;
		    	}
		    	
		    	// Version is read only in the first unit, and readSize shortens the skip below;
		    	// e.g. unit_length 0x50 reads 2 bytes, then skips 0x4E to land on the next unit.
		    	if( this.version == 0 ){
		    		dis.read(shortByteArray);
		    		this.version = Util.byteArrayToShort(shortByteArray);
		    		readSize += 2;
		    	}
		    	
		    	++this.debugLineInfoEntryNumber;
		    	
		    	restSize = restSize - unitLength;
		    	Util.skipBufferedInputStream(dis, unitLength - readSize);
		    }
		    
		    ret = true;
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
			ret = false;
		} catch (Exception e) {
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		} finally {
			if(null != dis) {
				try {
					dis.close();
				} catch (IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}

	/**
	 * 寻找是否存在行号调试节区
	 * @param sht
	 * @return
	 */
	private boolean findDebugLineSection(ElfSectionHeaderTable sht){
		boolean ret = false;
		
		if(null == sht) {
			return false;
		}
		
		// The first section named .debug_line wins, and index records its slot.
		for(int i=0; i<sht.entryNumber; i++) {
			if(sht.sectionHeaderTable[i].sectionName.equals(DEBUG_LINE_NAME)) {
				this.sectionHeader = sht.sectionHeaderTable[i];
				this.index = i;
				ret = true;
				break;
			}
		}
		
		return ret;
	}	
	
	/**
	 * 打印行号调试信息表
	 */
	public void printSection() {
		// Null here means parseFile was not run or found no .debug_line section.
		if( null == this.sectionHeader) {
			System.out.println("该ELF文件中不包含行号信息！");
			return ;
		}
		
		// 打印行号调试信息表头
		this.printHeader();
		// 打印行号调试信息表
		this.printLineInfoTable();
	}
	
	/**
	 * 打印行号调试信息表头
	 */
	public void printHeader() {
		System.out.println("行号调试节区 .debug_line 相关信息如下：");
		System.out.println("行号调试节区的大小为：" + this.tableSize + "字节");
		System.out.printf("行号调试节区起始地址为：0x%08x\n", this.tableOffset);
		System.out.printf("行号调试节区结束地址为：0x%08x\n", (this.tableOffset + this.tableSize));
		System.out.printf("行号调试节区一共有：%d个行号信息块\n", this.debugLineInfoEntryNumber);
	}
	
	/**
	 * 打印行号调试信息表
	 */
	public void printLineInfoTable() {
		System.out.println("行号调试节区 .debug_line 的行号信息如下：");
		
		// Every row prints its own path heading, unlike the per-file grouping in the entry class.
		for(int i=0; i<this.lineInfoTable.size(); i++) {
			this.lineInfoTable.get(i).printPathName();
			this.lineInfoTable.get(i).printLineInfo();
		}
	}
}
