/*
 * Parses one DWARF version 4 line-number program from a file at a given byte offset. parseFile
 * reads the unit header into inherited fields, fills the directory and file tables, and then hands
 * the stream to parseOpcode. parseOpcode runs while restLength stays positive, classifying each
 * byte and dispatching it to the extended, standard or special handler. These handlers update the
 * inherited state-machine registers (address, line, opIndex, flags) and append rows to the line
 * table. The print methods report the stored header, so they depend on parseFile having run first.
 */
package com.tencent.bugly.machparser.debugline;

import static com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry.ExtendedOpcode.*;
import static com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry.StandardOpcode.*;

import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MachDebugLineInfoEntry4 extends MachDebugLineInfoEntry{

	// version版本号
	public static final short VERSION = 4;
	
	/**
	 * Returns true only when the header is version 4 and the opcode program parses; any IO or
	 * header error is printed and yields false, and the stream is closed on every path.
	 */
	@Override
	public boolean parseFile(String fileName, long offset) {
		boolean ret = false;
		
		if(null == fileName)
			return ret;
		
		BufferedInputStream dis = null;
		try {
			File file = new File(fileName);
			dis = new BufferedInputStream(new FileInputStream(file));
			
			Util.skipBufferedInputStream(dis, offset);
			dis.read(intByteArray);
			// Masking keeps the 32-bit length unsigned, so a field whose signed int value is -16
			// becomes 4294967280.
			unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian)&0xffffffffL;	//unsigned int实际取值为无符号整数，java里面进行无缩放截断处理。
			unitLengthByteNumber = 4;
			// The escape value 0xFFFFFFFF marks 64-bit DWARF, where the real length follows as 8
			// more bytes, so the length field takes 12 bytes in total.
			if(0xFFFFFFFFL == unitLength){		//64位DWARF格式
				is32Bit = false;
				dis.read(longByteArray);
				unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
				unitLengthByteNumber += 8;
			}
			dis.read(shortByteArray);
			version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
			// Any other version throws, which lands in the generic catch, so parseFile returns
			// false.
			if(VERSION != version){
				throw new Exception("行号调试信息的DWARF版本错误，请检查！");
			}
			// The header_length field is 8 or 4 bytes wide, following the format chosen from the
			// unit length.
			if(!is32Bit){
				dis.read(longByteArray);			//64位格式下头部长度为8字节
				headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
			}else{
				dis.read(intByteArray);
				headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian)&0xffffffffL;
			}
			minInstructionLength = dis.read()&0xff;
			maxInstructionLength = dis.read()&0xff;
			defaultIsStmt = dis.read()&0xff;
			// lineBase is signed, so the byte is cast rather than masked; for example 0xFB gives
			// -5.
			lineBase = (byte)dis.read();
			lineRange = dis.read()&0xff;
			opcodeBase = dis.read()&0xff;
			// Holds the argument counts for standard opcodes 1 to opcodeBase-1, so an opcodeBase
			// of 13 gives 12 entries.
			standardOpcodeLengths = new byte[opcodeBase-1];
			dis.read(standardOpcodeLengths);
			fillDirTable(dis);
			fillFileNameTable(dis);
			// restLength is set here, after the header and both tables have been consumed, and it
			// bounds the loop in parseOpcode.
			initRestLength();
			ret = parseOpcode(dis);
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e){
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
		} finally{
			if(dis != null){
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
	
	@Override
	public void printHeader() {
		System.out.println("\n───────────────── Debug Line Info ──────────────────");
		// When the stored version is not 4, only the banner and an error line are printed.
		if(VERSION != version){
			System.out.println("行号调试信息的DWARF版本错误，请检查！");
			return;
		}
		System.out.printf("版本：%d.0\n", version);
		String s = (is32Bit ? "32位" : "64位");
		System.out.println("文件格式为：" + s);
		System.out.printf("行号信息长度： %d字节\n", unitLength);
		System.out.printf("行号信息头部长度： %d字节\n", headerLength);
		System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
		System.out.printf("最长指令长度： %d字节\n", maxInstructionLength);
		System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
		System.out.printf("lineBase： %d\n", lineBase);
		System.out.printf("lineRange： %d\n", lineRange);
		System.out.printf("opcodeBase： %d\n", opcodeBase);
		printDirTable();
		printFileNameTable();
	}
	
	@Override
	public void printDirTable(){
		System.out.printf("┌─────────┐\n", opcodeBase);
		System.out.printf("│  目录列表     │\n", opcodeBase);
		System.out.printf("└─────────┘\n", opcodeBase);
		for (int i = 0; i < dirTable.size(); i++) { 
			System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
		}
	}
	
	@Override
	public void printFileNameTable(){
		System.out.printf("┌─────────┐\n", opcodeBase);
		System.out.printf("│ 文件名列表    │\n", opcodeBase);
		System.out.printf("└─────────┘\n", opcodeBase);
		for (int i = 0; i < fileNameTable.size(); i++) { 
		}
	}

	/**
	 * Returns true at once for an empty program; otherwise the first handler that returns false
	 * triggers a throw, which is caught and printed, leaving the result false.
	 */
	private boolean parseOpcode(BufferedInputStream dis){
		boolean ret = false;
		if(null == dis){
			return ret;
		}
		if(0 == restLength)
			return true;
		try {
			byte opcodeByte = 0;
			MachDebugLineInfoEntry.OpcodeType type;		//操作码类型
			
			while(restLength > 0){
				opcodeByte = readByteFromFile(dis);
				// Each handler re-checks the byte against opcodeBase, so a misclassified byte
				// makes that handler return false.
				type = getOpcodeType(opcodeByte);
				switch (type) {
				case EXTENDED_OPCODE:
					ret = parseExtendedOpcode(dis);
					break;
				case STANDARD_OPCODE:
					ret = parseStandardOpcode(opcodeByte, dis);
					break;
				case SPECIAL_OPCODE:
					ret = parseSpecialOpcode(opcodeByte);
					break;
				default:
					break;
				}
				if(!ret)
					throw new Exception("行号信息操作码解析错误:" + opcodeByte);
			}
		} catch (Exception e) {
			System.out.println("行号信息操作码解析错误，请检查！");
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Worked example: with opcodeBase 13, lineBase -5, lineRange 14, minInstructionLength 1,
	 * maxInstructionLength 1, opIndex 0 and byte 75, adjust is 62, operationAdvance is 4 and
	 * lineInc is -5+6=1. The resulting row therefore lies 4 address units and one line further on,
	 * and opIndex stays 0.
	 */
	private boolean parseSpecialOpcode(byte specialOpcode){
		long so = specialOpcode & 0xff;		//转成无符号
		if(so < (opcodeBase&0xff))			//不是专属操作码
			return false;
		long adjust = so - opcodeBase;
		long operationAdvance = adjust / lineRange;		//Operation Advance，操作索引递增值（在地址计算数器过程中使用）
		long lineInc = lineBase + adjust % lineRange;	//地址计算数器里面表示行号的值递增
		long addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
		
		line += lineInc;
		address += addressInc;
		opIndex = ((opIndex + operationAdvance) % maxInstructionLength);

		basicBlock = false;
		prologueEnd = false;
		epilogue_begin = false;
		discriminator = 0;
		addToLineInfoTable();		//将地址计算器保存到行号信息矩阵
		return true;
	}

	/**
	 * Rejects bytes at or above opcodeBase; each case reads its own operands from the stream, and
	 * an unlisted opcode throws, is printed and returns false.
	 */
	private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis){
		boolean ret = false;
		long so = opcode & 0xff;
		if(so >= (opcodeBase&0xff))			//不是标准操作码
			return ret;
		if(dis == null)
			return ret;
		try {
			long addressInc = 0;
			long lineInc = 0;
			long operationAdvance = 0;

			switch (opcode){
			
			case DW_LNS_copy:
				addToLineInfoTable();		//附加一个行到当前行号矩阵中，然后并重置指令地址计数器
				basicBlock = false;
				prologueEnd = false;
				epilogue_begin = false;
				discriminator = 0;
				break;
				
			case DW_LNS_advance_pc:
				// The operand counts operations, not bytes; it is scaled by minInstructionLength
				// and split across opIndex exactly as in a special opcode.
				operationAdvance = new MachDebugLineInfoEntry.ULEB128(dis).result;		//从文件中读取一个无符号的LEB128值
				addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
				address += addressInc;
				opIndex = ((opIndex + operationAdvance) % maxInstructionLength);
				break;
				
			case DW_LNS_advance_line:
				lineInc = new MachDebugLineInfoEntry.SLEB128(dis).result;		//从文件中读取一个有符号的LEB128值
				line += lineInc;
				break;
				
			case DW_LNS_set_file:
				fileIndex = new MachDebugLineInfoEntry.ULEB128(dis).result;	//从文件中读取一个无符号的LEB128值
			    break;
			
			case DW_LNS_set_column:
				column = new MachDebugLineInfoEntry.ULEB128(dis).result;	//从文件中读取一个无符号的LEB128值
				break;
				
			case DW_LNS_negate_stmt:
				isStmt = !isStmt;
				break;
			
			case DW_LNS_set_basic_block:
				basicBlock = true;
				break;
				
			case DW_LNS_const_add_pc:
				// Advances the address like special opcode 255 but changes neither the line nor
				// the table; with opcodeBase 13 and lineRange 14, adjust is 242 and
				// operationAdvance is 17.
				long specialOpcode = 255;
				long adjust = specialOpcode - opcodeBase;
				operationAdvance = adjust / lineRange;		//Operation Advance，操作索引递增值（在地址计算数器过程中使用）
				addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
				address += addressInc;
				opIndex = ((opIndex + operationAdvance) % maxInstructionLength);
				break;
				
			case DW_LNS_fixed_advance_pc:
				
				// The operand is a raw unsigned 2-byte delta, not scaled by minInstructionLength,
				// and it resets opIndex to 0.
				address += readShortFromFile(dis)&0xffff;		//从文件中读取一个无符号的两字节值(0-65535)
				opIndex = 0;
				break;
				
			case DW_LNS_set_prologue_end:
				prologueEnd = true;
				break;
				
			case DW_LNS_set_epilogue_begin:
				epilogue_begin = true;
				break;
				
			case DW_LNS_set_isa:
				isa = new MachDebugLineInfoEntry.ULEB128(dis).result;		//从文件中读取一个无符号的LEB128值
				break;
			
			default:
				throw new Exception("存在未实现的规则:" + opcode);
			}
			ret = true;
		} catch(Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The length prefix is read only to skip it, so each case must consume exactly its own
	 * operands to keep the stream aligned.
	 */
	private boolean parseExtendedOpcode(BufferedInputStream dis){
		boolean ret = false;
		if(dis == null)
			return ret;
		try {
			new MachDebugLineInfoEntry.ULEB128(dis);		//跳过扩展操作码的长度
			byte opcode;
			opcode = readByteFromFile(dis);

			switch (opcode){
			case DW_LNE_end_sequence:
				// Resets the registers so that the next sequence starts from its initial values.
				initRegisters();
				break;
			
			case DW_LNE_set_address:
				// The operand is 4 bytes (masked to unsigned) or 8 bytes wide, depending on is32.
				if(is32)
					address = readIntFromFile(dis)&0xffffffffL;
				else
					address = readLongFromFile(dis);
				break;

			case DW_LNE_define_file:
				// FileNameEntry reads its own fields from the stream; the entry is appended at the
				// end, so indices of earlier entries are unchanged.
				MachDebugLineInfoEntry.FileNameEntry fne = new MachDebugLineInfoEntry.FileNameEntry(dis);
				fileNameTable.add(fne);
				break;
			
			case DW_LNE_set_discriminator:
				// This value lasts until the next special opcode or copy, both of which reset it
				// to 0.
				discriminator = new MachDebugLineInfoEntry.ULEB128(dis).result;	//从文件中读取一个无符号的LEB128值
				break;
			
			default:
				throw new Exception("存在未实现的规则:" + opcode);
			}
			ret = true;
		} catch(Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
		}
		return ret;
	}
}
