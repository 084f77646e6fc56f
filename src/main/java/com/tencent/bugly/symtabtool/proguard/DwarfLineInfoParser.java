/*
 * Reads one DWARF version 2 line-number unit from the executable at a given byte offset and
 * replays its line program as rows. parse decodes the unit header into fields inherited from
 * LineProgramParser: unit length, header length, line_base, line_range, opcode_base and the
 * standard opcode length table. It then reads the directory and file tables, resets the
 * state-machine registers and hands the same stream to runProgram. runProgram classifies each
 * opcode and dispatches it to the special, standard or extended executor. These update the shared
 * registers (address, line, file, column and flags), and appendRow adds rows.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 解析DWARF版本2的行号调试信息
 */
public final class DwarfLineInfoParser extends LineProgramParser
{
	// -------------------------------------------------------------------------
	// 执行行号信息调试程序
	// -------------------------------------------------------------------------
	@Override
	public final boolean parse(String exePath, long offset)
	{
        // littleEndian and is32Bit must be set by the caller before parse, because every
        // multi-byte read below depends on littleEndian.
        if (null == exePath) {
            return false;
        }
		BufferedInputStream file = null;
		boolean success = false;

		try
		{
			File srcFile = new File(exePath);
			file = new BufferedInputStream(new FileInputStream(srcFile));

            // offset is the absolute file position of the unit's first byte, so the stream is
            // positioned by skipping from the start of the file.
            BinaryUtil.skipBytes(file, offset);

			// -----------------------------------------------------------------
            // 解析行号信息表头
            // -----------------------------------------------------------------
			file.read(fourByteBuf);
			// The 32-bit read is masked to an unsigned long so that a length above 0x7FFFFFFF
			// stays positive. lengthFieldSize records how many bytes the length itself took; the
			// section parser adds it to unitLength to find the next unit.
			unitLength = BinaryUtil.readInt(fourByteBuf, this.littleEndian) & 0x00000000FFFFFFFFL;
			lengthFieldSize = 4;
            // The escape value 0xFFFFFFFF marks the 64-bit DWARF format. The real length follows
            // in 8 bytes, giving a 12-byte length field, and offset-sized fields such as
            // header_length become 8 bytes wide.
            if (0x00000000FFFFFFFFL == unitLength) {
    			is32BitFormat = false;
                file.read(eightByteBuf);
                unitLength = BinaryUtil.readLong(eightByteBuf, this.littleEndian);
                lengthFieldSize += 8;
            }

			file.read(twoByteBuf);
			this.version = BinaryUtil.readShort(twoByteBuf, this.littleEndian);
			// Only version 2 is accepted; any other value throws, and the catch below turns that
			// into a false result.
			if (2 != this.version) {
	            throw new Exception("行号调试信息的DWARF版本错误，请检查！");
			}

			if (!is32BitFormat) {
				file.read(eightByteBuf);
				this.headerLength = BinaryUtil.readLong(eightByteBuf, this.littleEndian);
			} else {
				file.read(fourByteBuf);
				this.headerLength = BinaryUtil.readInt(fourByteBuf, this.littleEndian) & 0x00000000FFFFFFFFL;
			}

			this.minimumInstructionLength = file.read() & 0xFF;
			this.defaultIsStmt = file.read() & 0xFF;
			// line_base is the only signed header byte, so it is cast to byte rather than masked;
			// the other bytes are unsigned 0..255.
			this.lineBase	 = (byte)file.read();
			this.lineRange	 = file.read() & 0xFF;
			this.opcodeBase	 = file.read() & 0xFF;
			// The table holds operand counts for standard opcodes 1 through opcode_base-1, hence
			// opcodeBase - 1 entries. An opcode_base of 0 gives a negative size, and the exception
			// is caught below, so parse returns false.
			this.standardOpcodeLengths = new byte[this.opcodeBase - 1];
			file.read(this.standardOpcodeLengths);

			// 读取包含的目录
			readIncludeDirectories(file);
			// 读取源文件
			readFileNames(file);

			// Registers are reset only after the header and tables are read, so the program starts
			// from the initial state.
			resetRegisters();

			success = runProgram(file);
		}
		catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
			success = false;
    	} catch (Exception e) {
    		System.out.println("行号头部信息解析错误，请检查！");
    		e.printStackTrace();
    		success = false;
		} finally {
			if (null != file) {
				try {
					file.close();
				} catch (IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	// -------------------------------------------------------------------------
	// 执行Dwarf程序
	// -------------------------------------------------------------------------
	private boolean runProgram(BufferedInputStream programFile)
	{
		if (null == programFile) {
			return false;
		}
		// programRemaining is an inherited counter; zero means the unit has no opcodes, which
		// counts as success.
		if (0 == programRemaining) {
			return true;	// Empty program.
		}

        byte opcode		 = 0;
        OpcodeType opcodeType = null;
		boolean success	 = false;

		try
		{
        	do
        	{
        		// The loop ends normally only here, once the program bytes are used up, and
        		// returns the result of the last opcode. An opcode type that matches no case
        		// leaves success as it was after the previous opcode.
        		if (programRemaining <= 0) {
        			return success;
        		}

				opcode = this.readOpcode(programFile);
				opcodeType = this.classifyOpcode(opcode);

				switch (opcodeType)
				{
				case SPECIAL_OPCODE:
					success = executeSpecialOpcode(opcode);
					break;

				case STANDARD_OPCODE:
					success = executeStandardOpcode(opcode, programFile);
					break;

				case EXTENDED_OPCODE:
					success = executeExtendedOpcode(programFile);
					break;

				default:
					break;
				}
        	} while (success);

            // Reaching here means an executor returned false. The throw only routes to the shared
            // error report, and false is still returned.
            if (!success) {
                throw new Exception("行号信息操作码解析错误:" + opcode);
            }
		}
		catch (Exception e) {
			System.out.println("行号信息操作码解析错误，请检查！");
			e.printStackTrace();
		}

		return success;
	}

	// -------------------------------------------------------------------------
	// 执行特殊操作码：同时推进行号与地址，并追加一行
	// -------------------------------------------------------------------------
	private boolean executeSpecialOpcode(byte opcode)
	{
		// Example with opcode_base 13, line_base -5, line_range 14 and minimum instruction length
		// 1: opcode 75 gives adjusted 62, a line advance of -5 + 62 % 14 = 1 and an address
		// advance of 62 / 14 * 1 = 4.
		long value = opcode & 0xFF;
		// Values below opcode_base belong to standard or extended opcodes and are rejected here.
		if (value < (this.opcodeBase & 0xFF)) {
			return false;
		}
		long adjusted = value - this.opcodeBase;
		long lineAdvance = this.lineBase + adjusted % this.lineRange;
		long addressAdvance = adjusted / this.lineRange * this.minimumInstructionLength;
		line += lineAdvance;
		address += addressAdvance;
		basicBlock = false;
		appendRow();
		return true;
	}

	// -------------------------------------------------------------------------
	// 执行标准操作码
	// -------------------------------------------------------------------------
	private boolean executeStandardOpcode(byte opcode, BufferedInputStream stream)
	{
		boolean success = false;
		// Opcodes at or above opcode_base are special opcodes and must not reach this switch.
		if ((opcode & 0x00FF) >= (this.opcodeBase & 0x00FF)) {
			return false;
		}
		if (null == stream) {
			return false;
		}

		UnsignedLeb128Reader leb;
		SignedLeb128Reader   sleb;
		long advance = 0;

		try
		{
			switch (opcode) {
			case 1:		// DW_LNS_copy
				appendRow();
		    	this.basicBlock	= false;
				break;

			case 2:		// DW_LNS_advance_pc
				leb = new UnsignedLeb128Reader(stream);
				// The unsigned LEB128 operand counts instruction units, so it is scaled by the
				// minimum instruction length.
				advance = minimumInstructionLength * leb.value;
		    	address += advance;
				break;

			case 3:		// DW_LNS_advance_line
		    	sleb = new SignedLeb128Reader(stream);
		    	line += sleb.value;
				break;

			case 4:		// DW_LNS_set_file
		    	leb = new UnsignedLeb128Reader(stream);
				file = leb.value;
				break;

			case 5:		// DW_LNS_set_column
		    	leb	= new UnsignedLeb128Reader(stream);
		    	column = leb.value;
				break;

			case 6:		// DW_LNS_negate_stmt
				isStmt = !isStmt;
				break;

			case 7:		// DW_LNS_set_basic_block
		    	basicBlock	= true;
				break;

			case 8:		// DW_LNS_const_add_pc
		    	// Adds the address advance of special opcode 255 without appending a row. With
		    	// opcode_base 13 and line_range 14 this is (255 - 13) / 14 = 17 units, times the
		    	// minimum instruction length.
		    	advance = (255 - opcodeBase) / lineRange;
		    	advance = minimumInstructionLength * advance;
		    	address	+= advance;
				break;

			case 9:		// DW_LNS_fixed_advance_pc
				// Unlike the other advances, this 2-byte unsigned operand is added without
				// scaling.
				advance	 = readUnsignedShort(stream) & 0x000000000000FFFFL;
				address += advance;
				break;

			case 10:	// DW_LNS_set_prologue_end
		    	prologueEnd	= true;
				break;

			case 11:	// DW_LNS_set_epilogue_begin
			    epilogueBegin = true;
				break;

			case 12:	// DW_LNS_set_isa
		    	leb = new UnsignedLeb128Reader(stream);
		    	isa = leb.value;
				break;

			default:
				// Any other standard opcode below opcode_base throws, which ends the program with
				// failure.
				throw new Exception("存在未实现的规则:" + opcode);
			}

			success = true;
		}
		catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	// -------------------------------------------------------------------------
	// 执行扩展操作码
	// -------------------------------------------------------------------------
	private boolean executeExtendedOpcode(BufferedInputStream stream)
	{
		if (null == stream) {
			return false;
		}
		boolean success = false;
		UnsignedLeb128Reader leb = null;
		byte opcode;

		try
		{

		// Every extended opcode starts with a ULEB128 length, read here, followed by its
		// sub-opcode byte; each case then reads its own operands.
		leb = new UnsignedLeb128Reader(stream);
		opcode	= readOpcode(stream);

		switch (opcode)
		{
		case 1:		// DW_LNE_end_sequence
			this.endSequence();
			break;

		case 2:		// DW_LNE_set_address
			// The operand width follows is32Bit, the flag copied from the section, not the DWARF
			// 64-bit format flag. 32-bit values are masked so they stay unsigned.
			if (this.is32Bit) {
				address = readInt(stream) & 0x00000000FFFFFFFFL;
			} else {
				address = readLong(stream);
			}
			break;

		case 3:		// DW_LNE_define_file
			// Get the entry from file.
			SourceFileEntry srcFile = new SourceFileEntry(stream);
	    	this.sourceFiles.add(srcFile);
			break;

        case 4:		// DW_LNE_set_discriminator
	    	leb = new UnsignedLeb128Reader(stream);
	    	discriminator = leb.value;
			break;

		default:
            throw new Exception("存在未实现的规则:" + opcode);
		}

		success = true;

		}
		catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
			success = false;
		}

		return success;
	}
}
