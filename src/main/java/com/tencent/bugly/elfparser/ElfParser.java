/*
 * Drives parsing of one ELF file by running each component parser in turn on the same file name
 * and copying their results into public fields. parseFile ANDs every step's boolean into its
 * result, so any failing step makes it false while the later steps still run. The header must be
 * parsed first, because it decides whether the file is ELF and which word size and byte order
 * apply. Section names must be attached to the section header table before the string table is
 * parsed, since that table is found by section name.
 */
package com.tencent.bugly.elfparser;

import com.tencent.bugly.elfparser.header.ElfHeader;
import com.tencent.bugly.elfparser.section.ElfSectionNameTable;
import com.tencent.bugly.elfparser.section.ElfStringTable;
import com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfo;
import com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfoEntry;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;
import com.tencent.bugly.elfparser.section.symtab.ElfSymbolTable;
import com.tencent.bugly.elfparser.section.symtab.ElfSymtabEntry;

import java.util.Vector;

/**
 * ELF解析总入口
 */
public class ElfParser {
	
	public String fileName = null;
	public boolean isElf = false;
	public boolean is32 = true;
	public boolean isLittleEndian = true;

	public ElfHeader elfHeader = new ElfHeader();

	public ElfSectionHeaderTable sectionHeadertable = new ElfSectionHeaderTable();
	public ElfSectionNameTable sectionNameTable = new ElfSectionNameTable();
	
	public ElfDebugLineInfo debugLineInfo = new ElfDebugLineInfo();

	public ElfSymbolTable symbolTable = new ElfSymbolTable();
	public ElfStringTable stringTable = new ElfStringTable();

	public Vector<ElfDebugLineInfoEntry.ElfLineInfoEntry> lineInfoTable = null;
	public Vector<ElfSymtabEntry> functionTable = null;
	
	public ElfParser() {
		
	}

	/**
	 * Parses at once and discards the boolean result, so callers of this constructor must inspect
	 * isElf and the table fields instead.
	 */
	public ElfParser(String fileName) {
		parseFile(fileName);
	}

	/**
	 * 解析入口函数
	 * @param fileName 文件名
	 * @return 各部分是否全部解析成功
	 */
	public boolean parseFile(String fileName) {

		boolean ret = true;
		
		// Word size, ELF flag and byte order are copied from the header, so this must run before
		// anything that reads them.
		ret &= elfHeader.parseFile(fileName);
		is32 = elfHeader.is32;
		isElf = elfHeader.isElf;
		isLittleEndian = elfHeader.isLittleEndian;
		// A non-ELF file stops here with every section parser skipped, and fileName is left as it
		// was.
		if(!isElf){
			return ret;
		} else {
			this.fileName = fileName;
		}

    	ret &= sectionHeadertable.parseFile(elfHeader, fileName);
		ret &= sectionNameTable.parseFile(elfHeader, sectionHeadertable, fileName);
		// Labels each section header with its name so later lookups by name work; the name table
		// reference is then dropped because nothing here reads it afterwards.
		sectionHeadertable.nameSectionTable(sectionNameTable);
		sectionNameTable = null;
    	
		ret &= debugLineInfo.parseFile(sectionHeadertable, fileName);
		lineInfoTable = debugLineInfo.lineInfoTable;
		
		ret &= symbolTable.parseFile(sectionHeadertable, fileName);
		ret &= stringTable.parseFile(sectionHeadertable, fileName);

		if(!isElf){
			return ret;
		}

		// Symbol names are resolved through the string table, which is why stringTable.parseFile
		// must run first.
		ret &= symbolTable.nameSymbolTable(stringTable);
		functionTable = symbolTable.functionTable;
    	stringTable = null;

		return ret;
	}

	/**
	 * 打印文件头部信息
	 */
	public void printHeader() {
		// Prints nothing for a file that was not recognised as ELF.
		if(!isElf){
			return;
		}

		System.out.println("ELF文件名：" + fileName);
		elfHeader.printHeader();
		
		sectionHeadertable.printHeaderTable();
		
		symbolTable.printSymbolTable(false);
		debugLineInfo.printSection();
	}
}
