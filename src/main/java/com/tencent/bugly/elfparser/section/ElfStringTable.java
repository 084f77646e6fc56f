/*
 * Loads the section named ".strtab" into memory and returns strings from it by byte offset.
 * parseFile first scans the section header table for that name, so section names must already be
 * attached to the headers. It records the matching header and its index, skips to the section's
 * file offset and reads its size in bytes. getName reads the NUL-terminated bytes at an offset, in
 * the same way as the section-name table, and printStringTable dumps the whole raw section.
 */
package com.tencent.bugly.elfparser.section;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfStringTable {
	/**
	 * Stays -1 until a ".strtab" section is found.
	 */
	public int index = -1;
	public long tableOffset = 0l;
	public int tableSize = 0;
	public ElfSectionHeader sectionHeader = null;
	
	private byte[] stringTable = null;
	
	private static final String STRING_TABLE_NAME = ".strtab";
	
	public ElfStringTable() {
		
	}
	
	public ElfStringTable(ElfSectionHeaderTable sht, String fileName) {
		parseFile(sht, fileName);
	}

	/**
	 * 解析字符串节区
	 * @param sht 节头表
	 * @param fileName 文件名
	 * @return 解析是否成功
	 */
	public boolean parseFile(ElfSectionHeaderTable sht, String fileName) {

    	boolean ret = false;

    	// Null input returns false without opening the file.
    	if(sht == null || fileName == null){
    		return ret;
    	}

    	BufferedInputStream dis = null;

    	try {

			// With no ".strtab" section the method returns false before the file is opened; the
			// finally block then has no stream to close.
			if (!findStringTable(sht)) {
				return ret;
			}

    		File file = new File(fileName);

			dis = new BufferedInputStream(new FileInputStream(file));

			// The 64-bit section size is truncated to int to size the buffer.
			tableOffset = sectionHeader.sectionOffset;
			tableSize = (int)sectionHeader.sectionSize;
			
			stringTable = new byte[tableSize];
			
			Util.skipBufferedInputStream(dis, tableOffset);
			dis.read(stringTable);
			
			ret = true;

		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("节区名字符串表解析错误，请检查！");
			e.printStackTrace();
		} finally {
			if (dis != null) {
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
	 * 寻找字符串节区
	 * @param sht 节头表
	 * @return 是否找到
	 */
	private boolean findStringTable(ElfSectionHeaderTable sht) {
		boolean ret = false;
		
		if(sht == null){
			return ret;
		}
		
		// Scans the first entryNumber headers and stops at the first one whose name equals
		// ".strtab".
		for(int i = 0; i < sht.entryNumber; i++){
			if(sht.sectionHeaderTable[i].sectionName.equals(STRING_TABLE_NAME)){
				sectionHeader = sht.sectionHeaderTable[i];
				index = i;
				ret = true;
				break;
			}
		}
		
		return ret;
	}


	/**
	 * 获取表中偏移index处字符串的长度
	 * @param index 字符串在表中的偏移
	 * @return 该字符串的长度
	 */
	private int getNameLength(int index) {
		int nameLength = 0;

		try {

			// Counting stops at the first NUL or at the table end; an offset at or past tableSize
			// gives length 0, and a negative one throws, is caught and also gives 0.
			for (int i = index; i < tableSize; i++) {

				if (stringTable[i] != 0) {
					nameLength++;
				} else {
					break;
				}

			}

		} catch (Exception e) {
			System.out.println("获取“字符串节区”字符串长度错误，请检查！");
			e.printStackTrace();
		}

		return nameLength;
	}


	/**
	 * 获取表中偏移index处字符串的字符数组
	 * @param index 字符串在表中的偏移
	 * @return 字符数组
	 */
	public char[] getNameCharArray(int index) {
		
		int nameLength = getNameLength(index);
		
		char[] ret = new char[nameLength];

		try {

			for (int i = 0; i < nameLength; i++) {
				// Bytes are cast straight to char, so only ASCII symbol names come through
				// unchanged.
				ret[i] = (char) stringTable[index + i];
			}

		} catch (Exception e) {
			System.out.println("getNameCharArray错误，请检查！");
			e.printStackTrace();
			return ret;
		}

		return ret;
	}

	/**
	 * Returns an empty string when the offset points at a NUL byte or lies outside the table.
	 */
	public String getName(int index) {
		char[] nameCharArray = getNameCharArray(index);
		
		return String.valueOf(nameCharArray);
	}
	
	/**
	 * Before a successful parse the table is null and nothing is printed; afterwards NUL
	 * separators are printed as raw characters.
	 */
	public void printStringTable(){
		Util.printString(stringTable);
	}
}
