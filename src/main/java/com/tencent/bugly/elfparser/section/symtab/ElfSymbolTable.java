/*
 * Finds the section named .symtab in an already named section header table and reads its entries
 * from the file into ElfSymtabEntry objects. Entries flagged as functions are also collected into
 * functionTable, sorted by unsigned start address. The section lookup compares sectionName values,
 * so nameSectionTable must run on the header table before parseFile. nameSymbolTable can then
 * replace each symbol's numeric placeholder name with a string from a string table.
 * printSymbolTable prints either all symbols or only the functions.
 */
package com.tencent.bugly.elfparser.section.symtab;

import com.tencent.bugly.elfparser.section.ElfStringTable;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * .symtab节区
 */
public class ElfSymbolTable
{
	private static final String PREFIX = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 Symbol Table \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	
	/**
	 * Set by findSymbolTableSection; it stays null when no .symtab exists, and printSymbolTable
	 * checks for that.
	 */
	public ElfSectionHeader sectionHeader = null;
	public long tableOffset = 0;	// 起始偏移
    public long tableSize = 0; // 节区大小
    public int entryNumber = 0;	// 符号数量
    public long entrySize = 0;	// 单个符号的数据结构大小
    public int functionNumber = 0;
    
    public ElfSymtabEntry[] symbolTable = null;
    /**
     * Holds only the entries flagged as functions, in unsigned start-address order after parsing.
     */
    public Vector<ElfSymtabEntry> functionTable = new Vector<ElfSymtabEntry>();
    /**
     * Position of .symtab within the section header table, or -1 until it is found.
     */
    public int index = -1;
    
    /* .symtab节区名 */
    private static final String SYMBOL_TABLE_NAME = ".symtab";

    public ElfSymbolTable() {
    }

    /* 构造函数 */
    public ElfSymbolTable(ElfSectionHeaderTable sht, String fileName) {
        parseFile(sht, fileName);
    }

	/* 解析文件 */
	public boolean parseFile(ElfSectionHeaderTable sht, String fileName) {
		boolean ret = false;
		if (sht == null || fileName == null) {
			return ret;
		}
		
		BufferedInputStream dis = null;
		try {
			// Without a .symtab section this returns false before the file is opened, so finally
			// has no stream to close.
			if (!findSymbolTableSection(sht)) {
				return ret;
			}
			
			this.tableOffset = sectionHeader.sectionOffset;
			this.tableSize = sectionHeader.sectionSize;
			this.entrySize = sectionHeader.entryFixSize;
			// Entry count is section size divided by per-entry size; for example, 0x320 bytes at
			// 16 bytes each gives 50 entries. A zero entry size throws ArithmeticException, which
			// the generic catch below turns into false.
			this.entryNumber = (int) (this.tableSize / this.entrySize);
			this.symbolTable = new ElfSymtabEntry[this.entryNumber];

			File file = new File(fileName);
			dis = new BufferedInputStream(new FileInputStream(file));
			// Each ElfSymtabEntry.parseFile reads its fields in order, so successive calls walk
			// consecutive entries from this point.
			dis.skip(sectionHeader.sectionOffset);

			for (int i = 0; i < this.entryNumber; i++) {
				symbolTable[i] = new ElfSymtabEntry();
				// The byte order has to be set before parseFile, because parseFile uses it for
				// every multi-byte field.
				symbolTable[i].isLittleEndian = sectionHeader.isLittleEndian;
				symbolTable[i].parseFile(dis, i);
				
				if (symbolTable[i].isFunction) {
					functionTable.add(symbolTable[i]);
				}
			}
			
			Collections.sort(functionTable, new Comparator<ElfSymtabEntry>() {
				@Override
				public int compare(ElfSymtabEntry o1, ElfSymtabEntry o2) {
					// Start addresses are compared as unsigned 32-bit values, so an address of
					// 0x80000000 or above, which is negative as an int, still sorts after lower
					// ones.
					return Integer.compareUnsigned(o1.startAddress, o2.startAddress);
				}
			});
			this.functionNumber = functionTable.size();
			
			ret = true;
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("符号表节区解析错误，请检查！");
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
	
	/* 找到.symtab节区 */
	private boolean findSymbolTableSection(ElfSectionHeaderTable sht) {
		boolean ret = false;
		if (sht == null) {
			return ret;
		}
		
		for (int i = 0; i < sht.entryNumber; i++) {
			// The first match wins. A null sectionName throws NullPointerException here, which
			// parseFile's generic catch turns into false.
			if (sht.sectionHeaderTable[i].sectionName.equals(SYMBOL_TABLE_NAME)) {
				this.sectionHeader = sht.sectionHeaderTable[i];
				this.index = i;
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/* 给每个表项命名 */
	public boolean nameSymbolTable(ElfStringTable st) {
		// Returns true only when every entry was named; an exception stops partway and leaves
		// later entries with their numeric placeholder.
		boolean ret = false;
		if (st == null) {
			return ret;
		}
		
		try {
			for (int i = 0; i < this.entryNumber; i++) {
				String name = st.getName(symbolTable[i].nameIndex);
				symbolTable[i].setSymbolName(name);
			}
			ret = true;
		} catch (Exception e) {
			System.out.println("命名节区名错误，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/* 打印信息 */
	public void printSymbolTable(boolean function) {
		if (this.sectionHeader == null) {
			System.out.println("该ELF文件中不包含符号表！");
			return;
		}
		
		System.out.println(PREFIX);
		if (function) {
			for (int i = 0; i < this.functionTable.size(); i++) {
				this.functionTable.elementAt(i).printSymbolInfo();
			}
		} else {
			for (int i = 0; i < this.entryNumber; i++) {
				this.symbolTable[i].printSymbolInfo();
			}
		}
		// Printed in both modes; the count is functionTable's size, recorded at the end of
		// parseFile.
		System.out.printf("\n其中有 %d 个有效函数\n", this.functionNumber);
	}

}
