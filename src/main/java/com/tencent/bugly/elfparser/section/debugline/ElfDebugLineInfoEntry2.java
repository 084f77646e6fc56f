/*
 * Reads one DWARF version 2 line-number program from an ELF file and replays its opcodes to build
 * line-table rows. parseFile opens the file, skips to the given .debug_line offset, reads the
 * header fields into inherited state, then fills the directory and file tables before calling
 * initRestLength and parseOpcode. parseOpcode sends each opcode byte to the special, standard or
 * extended handler, and these update the shared registers (address, line, file, column and flags)
 * and add rows through addToLineInfoTable. The print methods write the parsed header and tables to
 * standard output.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfDebugLineInfoEntry2 extends ElfDebugLineInfoEntry {
	public final static short VERSION = 2; // DWARF版本
	
	@Override
	public boolean parseFile(String elfFileName, long debugLineSectionOffset) {
		boolean isSuccessful = false;
		if (null == elfFileName)
		{
			return isSuccessful;
		}
		
		BufferedInputStream dis = null;
		
		try {
			File elfFile = new File(elfFileName);
			dis = new BufferedInputStream(new FileInputStream(elfFile));

			Util.skipBufferedInputStream(dis, debugLineSectionOffset);
			dis.read(intByteArray);
			// The 4-byte length is masked to an unsigned value, so a field of all ones becomes
			// 0xFFFFFFFFL and not -1, and the 64-bit test below can match it.
			unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;
			unitLengthByteNumber = 4;
			
			// In 64-bit DWARF the 0xFFFFFFFF escape is followed by the real 8-byte length, so
			// unitLengthByteNumber ends at 4 + 8 = 12.
			if (0xFFFFFFFFL == unitLength) // 这就是64-bit DWARF Format了
			{
				is32Bit = false;
				dis.read(longByteArray);
				unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
				unitLengthByteNumber += 8;
			}
			
			dis.read(shortByteArray);
			this.version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
			// Only version 2 is accepted; any other value throws, and the catch below returns
			// false.
			if (VERSION != this.version)
			{
				throw new Exception("行号调试信息的DWARF版本错误，请检查！");
			}
			
			// header_length takes the same width as the unit length: 8 bytes in 64-bit format, 4
			// unsigned bytes in 32-bit format.
			if (!is32Bit) // 64-bit
			{
				dis.read(longByteArray);
				headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
			}
			else // 32-bit
			{
				dis.read(intByteArray);
				headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;
			}
			
			minInstructionLength = dis.read() & 0xFF;
			defaultIsStmt = dis.read() & 0xFF;
			// lineBase is the only signed field here, so the byte cast keeps a value such as 0xFB
			// as -5 while the other fields are masked to 0..255.
			lineBase = (byte) dis.read(); // 组行号特别操作码里面用到
			lineRange = dis.read() & 0xFF; // 组行号特别操作码里面用到
			opcodeBase = dis.read() & 0xFF; // 特别操作码的起始值
			
			// Standard opcodes run from 1 to opcodeBase - 1, so their argument counts take
			// opcodeBase - 1 bytes; an opcodeBase of 0 throws and the parse returns false.
			standardOpcodeLengths = new byte[opcodeBase - 1];
			dis.read(standardOpcodeLengths);
			
			// The directory table must be read before the file-name table, because the two follow
			// each other in the header.
			fillDirTable(dis);
			fillFileNameTable(dis);
			
			initRestLength();
			
			isSuccessful = parseOpcode(dis);
		}
		catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		}
		catch (Exception e) {
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
		}
		finally {
			if (null != dis) {
				try {
					dis.close();
				} catch (IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
		return isSuccessful;
	}
	
	// 该函数在函数起始处已经判断了dis不为null
	private boolean parseOpcode(BufferedInputStream dis) {
		boolean isSuccessful = false;
		if (null == dis) {
			return isSuccessful;
		}
		
		 // A unit with no opcode bytes counts as parsed.
		 if (0 == restLength) {
			 return true;
		 }
		
		try {
			byte opcode;
			do {
				// When no bytes remain after a successful opcode, this returns true and ends the
				// program normally.
				if (this.restLength <= 0) {
					return isSuccessful;
				}
				
				opcode = this.readByteFromFile(dis);
				
				OpcodeType opcodeType = getOpcodeType(opcode);
				
				switch (opcodeType) {
				case SPECIAL_OPCODE:
					isSuccessful = parseSpecialOpcode(opcode);
					break;

				case STANDARD_OPCODE:
					isSuccessful = parseStandardOpcode(opcode, dis);
					break;

				case EXTENDED_OPCODE:
					isSuccessful = parseExtendedOpcode(dis);
					break;

				default:
					break;
				}
			} while (isSuccessful);
			
			// The loop only exits here after a handler has returned false, so every such exit is
			// reported as an error.
			throw new Exception("行号信息操作码解析错误:" + opcode);
		}
		catch (Exception e) {
		     System.out.println("行号信息操作码解析错误，请检查！");
		     e.printStackTrace();
		     isSuccessful = false;
		}
		return isSuccessful;
	}
	
	private boolean parseSpecialOpcode(byte opcode) {
		long tempByte = 0;
		
		tempByte = opcode & 0xFF; // 转为无符号
		
		// Values below opcodeBase are not special opcodes; the caller then treats the false result
		// as a failure.
		if (tempByte < (opcodeBase & 0xFF)) {
		    return false;
		}

		tempByte -= opcodeBase;

		// Example with opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1: opcode
		// 75 gives 62, line += -5 + 62 % 14 = 1 and address += 62 / 14 = 4.
		long lineIncrement = lineBase + (tempByte % lineRange);
		long addressIncrement = (tempByte / lineRange) * minInstructionLength;
		line += lineIncrement;
		address += addressIncrement;

		basicBlock = false;

		addToLineInfoTable();
		return true;
	}
	
	// 为了简单，统一把64-bit和32-bit对齐成64-bit，所以address, integer, uhalf统一都用long表示
	private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis) {
		boolean isSuccessful = false;
		
		long tempByte = 0;
		
		tempByte = opcode & 0xFF;    // 转为无符号
		
		// Standard opcodes are exactly those below opcodeBase; anything higher belongs to
		// parseSpecialOpcode.
		if (tempByte >= (opcodeBase & 0xFF)) {
			return isSuccessful;
		}
		
		if (null == dis) {
			return isSuccessful;
		}
		
		try {
		
		long addressIncrement = 0;
		long lineIncrement = 0;
		switch (opcode) {
		case StandardOpcode.DW_LNS_copy:
			// The row is added before basicBlock is cleared, so the row keeps the current
			// basic-block flag.
			addToLineInfoTable();
			basicBlock = false;
			break;
			
		case StandardOpcode.DW_LNS_advance_pc:
			addressIncrement = (new ULEB128(dis).result) * minInstructionLength;
			address += addressIncrement;
			break;
			
		case StandardOpcode.DW_LNS_advance_line:
			lineIncrement = (new SLEB128(dis)).result;
			line += lineIncrement;
			break;
			
		case StandardOpcode.DW_LNS_set_file:
			fileIndex = (new ULEB128(dis)).result;
			break;
			
		case StandardOpcode.DW_LNS_set_column:
			column = (new ULEB128(dis)).result;
			break;
			
		case StandardOpcode.DW_LNS_negate_stmt:
			isStmt = !isStmt;
			break;
		
		case StandardOpcode.DW_LNS_set_basic_block:
			basicBlock = true;
			break;
			
		case StandardOpcode.DW_LNS_const_add_pc:
			// The address is advanced as special opcode 255 would advance it, but the line stays
			// the same; with opcodeBase 13, lineRange 14 and minInstructionLength 1 that is 242 /
			// 14 = 17.
			tempByte = 255 - opcodeBase;
			addressIncrement = (tempByte / lineRange) * minInstructionLength;
			address += addressIncrement;
			break;

		case StandardOpcode.DW_LNS_fixed_advance_pc:
			// This operand is a raw unsigned 2-byte value added as is, not scaled by
			// minInstructionLength.
			address += (readShortFromFile(dis) & 0xFFFF);
			break;

		case StandardOpcode.DW_LNS_set_prologue_end:
			prologueEnd = true;
			break;
			
		case StandardOpcode.DW_LNS_set_epilogue_begin:
			epilogue_begin = true;
			break;
			
		case StandardOpcode.DW_LNS_set_isa:
			isa = (new ULEB128(dis)).result;
			break;
			
		default:
			throw new Exception("存在未实现的规则:" + opcode);
		}
		
		isSuccessful = true;
		
		} catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
		    e.printStackTrace();
		}
		return isSuccessful;
	}
	
	private boolean parseExtendedOpcode(BufferedInputStream dis) {
		boolean isSuccessful = false;
		if (null == dis) {
			return isSuccessful;
		}
		
		try {
			// skip 非操作码字段，这里简单处理一下。
			new ULEB128(dis);
			
			byte opcode = readByteFromFile(dis);
			
			switch (opcode) {
			case ExtendedOpcode.DW_LNE_end_sequence:
				// end_sequence resets all registers so the next sequence starts from the default
				// values.
				initRegisters();
				break;
				
			case ExtendedOpcode.DW_LNE_set_address:
				if (this.is32) {
					this.address = (readIntFromFile(dis) & 0xFFFFFFFFL);
				}
				else {
					this.address = readLongFromFile(dis);
				}
				break;
				
			case ExtendedOpcode.DW_LNE_define_file:
				// A file defined inside the program is appended, so its index comes after the
				// header's file entries.
				FileNameEntry fne = new FileNameEntry(dis);
				fileNameTable.add(fne);
				break;
				
			case ExtendedOpcode.DW_LNE_set_discriminator:
				discriminator = (new ULEB128(dis)).result;
				break;
				
			default:
				throw new Exception("存在未实现的规则:" + opcode);
			}
			isSuccessful = true;
		} catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
		    e.printStackTrace();
		}
		return isSuccessful;
	}

	@Override
	public void printHeader()
	{

		System.out.println("\n───────────────── Debug Line Info ──────────────────");

		// A header that failed the version check is reported instead of printed.
		if (VERSION != this.version) {
			System.out.println("行号调试信息的DWARF版本错误，请检查！");
			return;
		}
		
		System.out.printf("版本：%d.0\n", this.version);
		
		String is32BitStr = is32Bit ? "32位" : "64位";
		System.out.println("文件格式为：" + is32BitStr);
		
		System.out.printf("行号信息长度： %d字节\n", unitLength);
		System.out.printf("行号信息头部长度： %d字节\n", headerLength);
		System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
		System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
		System.out.printf("lineBase： %d\n", lineBase);
		System.out.printf("lineRange： %d\n", lineRange);
		System.out.printf("opcodeBase： %d\n", opcodeBase);
	}
	
	@Override
	public void printDirTable()
	{
		System.out.printf("┌─────────┐\n", opcodeBase);
	    System.out.printf("│  目录列表     │\n", opcodeBase);
	    System.out.printf("└─────────┘\n", opcodeBase);
	    
		for (int i = 0; i < dirTable.size(); i++) {
	        // Entries are numbered from 1, which matches how the line program refers to
	        // directories and files.
	        System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
	    }
	}
	
	@Override
	public void printFileNameTable()
	{
		System.out.printf("┌─────────┐\n", opcodeBase);
	    System.out.printf("│ 文件名列表    │\n", opcodeBase);
	    System.out.printf("└─────────┘\n", opcodeBase);
	    
		for (int i = 0; i < fileNameTable.size(); i++) {
	        System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
	    }
	}
}
