/*
 * Reads one DWARF version 3 line-number program from a file and replays its opcodes into
 * line-table rows. parse opens the file, skips to startPos, and reads the unit header into fields
 * inherited from LineProgramParser. It then reads the directory and file tables, resets the
 * registers and hands the same stream to runProgram. runProgram reads opcodes while
 * programRemaining is positive and sends each one, by type, to one of three handlers. The handlers
 * update the shared registers and emit rows through appendRow or endSequence. A handler failure
 * travels back up as false, so parse returns true only when every opcode was handled.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * DWARF（v3）文件行号解析者
 */
public final class DwarfLineParserV3 extends LineProgramParser {

    @Override
    public final boolean parse(String dwarfFilePath, long startPos) {
        // A null path returns false at once, without opening any file.
        if (null == dwarfFilePath) {
            return false;
        }

        boolean bRet = false;
        BufferedInputStream bis = null;

        try {
            File dwarfFile = new File(dwarfFilePath);
            // The stream is buffered because the header and the program are read a few bytes at a
            // time; the finally block closes it on every path.
            bis = new BufferedInputStream(new FileInputStream(dwarfFile));
            // 跳过X字节
            BinaryUtil.skipBytes(bis, startPos);
            // 解析数据结构
            bis.read(fourByteBuf);
            // The 32-bit initial length is masked to an unsigned long, so 0xFFFFFFFF stays
            // positive and can be compared with the 64-bit marker below.
            unitLength = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0x00000000FFFFFFFFL;
            lengthFieldSize = 4;
            // 64位DWARF格式
            if (0x00000000FFFFFFFFL == unitLength) {
                // In DWARF, an initial length of 0xFFFFFFFF marks the 64-bit format: the real
                // length follows in eight bytes, lengthFieldSize grows from 4 to 12, and
                // header_length below is read as eight bytes too.
                is32BitFormat = false;
                bis.read(eightByteBuf);
                unitLength = BinaryUtil.readLong(eightByteBuf, littleEndian);
                lengthFieldSize += 8;
            }
            bis.read(twoByteBuf);
            version = BinaryUtil.readShort(twoByteBuf, littleEndian);
            // Only version 3 is accepted; any other value throws, and the generic catch turns that
            // into a false result.
            if (3 != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            if (!is32BitFormat) {
                bis.read(eightByteBuf);
                headerLength = BinaryUtil.readLong(eightByteBuf, littleEndian);
            } else {
                bis.read(fourByteBuf);
                headerLength = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0x00000000FFFFFFFFL;
            }

            // These single-byte fields are read in the DWARF v3 header order; v3 has no
            // maximum-operations field between minimum_instruction_length and default_is_stmt.
            minimumInstructionLength = bis.read() & 0xFF;
            defaultIsStmt = bis.read() & 0xFF;
            // line_base is signed, so the byte cast keeps negative values (0xFB becomes -5); the
            // other bytes are masked to the range 0 to 255.
            lineBase = (byte) bis.read();
            lineRange = bis.read() & 0xFF;
            opcodeBase = bis.read() & 0xFF;
            // There is one length entry for each standard opcode from 1 to opcodeBase-1, so an
            // opcodeBase of 13 gives 12 entries. An opcodeBase of 0 makes the size negative, and
            // the resulting exception makes parse return false.
            standardOpcodeLengths = new byte[opcodeBase - 1];
            bis.read(standardOpcodeLengths);

            // The directory and file tables sit right after the opcode lengths, so they must be
            // consumed before the program bytes; resetRegisters then sets the register state that
            // the first opcode starts from.
            readIncludeDirectories(bis);
            readFileNames(bis);

            resetRegisters();
            bRet = runProgram(bis);

        } catch (IOException e) {
            // Errors are printed and swallowed here, so callers see only the false return.
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }

        return bRet;
    }

    /**
     * 执行行号信息
     */
    private boolean runProgram(BufferedInputStream bis) {
        if (null == bis) {
            return false;
        }
        // An empty program counts as success and produces no rows.
        if (0L == programRemaining) {
            return true;
        }

        boolean bRet  = false;

        try {
            byte         opcode;
            OpcodeType   opcodeType;
            // Each pass reads and classifies one opcode byte; the loop ends only when
            // programRemaining is no longer positive, a field this method never updates itself.
            while (programRemaining > 0) {
                opcode = readOpcode(bis);
                opcodeType = classifyOpcode(opcode);
                switch (opcodeType) {
                    // 特殊规则操作码
                    case SPECIAL_OPCODE:
                        bRet = handleSpecialOpcode(opcode);
                        break;
                    // 标准规则操作码
                    case STANDARD_OPCODE:
                        bRet = handleStandardOpcode(opcode, bis);
                        break;
                    // 扩展规则操作码
                    case EXTENDED_OPCODE:
                        bRet = handleExtendedOpcode(bis);
                        break;
                    // An unclassified type leaves bRet as the previous opcode set it; on the first
                    // opcode that value is still false, so the run stops.
                    default:
                        break;
                }

                // A false handler result becomes an exception that carries the opcode, so the
                // catch below reports it and the method returns false at the first bad opcode.
                if (!bRet) {
                    throw new Exception("行号信息操作码解析错误:" + opcode);
                }
            }
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * 处理特殊规则操作码
     */
    private boolean handleSpecialOpcode(byte opcode) {
        boolean bRet = false;
        long inc_addr;
        long inc_line;

        // Special opcodes are those at or above opcodeBase, so a smaller value is rejected.
        if ((opcode & 0x00FF) < (opcodeBase & 0x00FF)) {
            return false;
        }

        // The adjusted opcode packs both advances: address += (adjusted / lineRange) *
        // minimumInstructionLength, and line += lineBase + adjusted % lineRange. With opcodeBase
        // 13, lineRange 14, lineBase -5 and a minimum length of 1, opcode 75 gives adjusted 62,
        // address +4 and line +1. A lineRange of 0 throws ArithmeticException, which runProgram
        // catches.
        long computed = (opcode & 0x00FF) - opcodeBase;

        // 特殊规则操作码，根据对应计算结果，设置addr_info和line_num寄存器
        inc_addr = (computed / lineRange) * minimumInstructionLength;
        inc_line = lineBase + computed % lineRange;
        line += inc_line;
        address += inc_addr;
        basicBlock = false;
        prologueEnd = false;
        epilogueBegin = false;
        // appendRow runs last, so the row records the advanced address and line.
        appendRow();
        bRet = true;

        return bRet;
    }

    /**
     * 处理标准规则操作码
     */
    private boolean handleStandardOpcode(byte opcode, BufferedInputStream bis) {
        boolean bRet = false;
        long inc_addr = 0;
        long inc_line = 0;
        // Only opcodes below opcodeBase are standard; a special opcode that reaches this method is
        // rejected.
        if ((opcode & 0x00FF) >= (opcodeBase & 0x00FF)) {
            return false;
        }
        if (null == bis) {
            return false;
        }

        try {
            // The switch covers opcodes 1 to 12; any other value below opcodeBase falls to default
            // and throws, which returns false and stops the run.
            switch (opcode) {
                // DW_LNS_copy，DW_LNS_negate_stmt，DW_LNS_set_basic_block，DW_LNS_set_prologue_end，
                //DW_LNS_set_epilogue_begin无参数
                // 1.DW_LNS_copy
                // 增加行表状态矩阵一行，basic_block、prologue_end、epilogue_begin设置为false
                case 1:
                    // DW_LNS_copy emits a row from the current registers first and only then
                    // clears the three flags, so the row keeps flags set by earlier opcodes.
                    appendRow();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogueBegin = false;
                    break;
                // 6.DW_LNS_negate_stmt
                // 取反is_stmt寄存器值
                case 6:
                    isStmt = !isStmt;
                    break;
                // 7.DW_LNS_set_basic_block
                // 设置basic_block寄存器为true
                case 7:
                    basicBlock = true;
                    break;
                // 10.DW_LNS_set_prologue_end
                // 设置prologue_end寄存器为true
                case 10:
                    prologueEnd = true;
                    break;
                // 11.DW_LNS_set_epilogue_begin
                // 设置epilogue_begin寄存器为true
                case 11:
                    epilogueBegin = true;
                    break;
                // DW_LNS_advance_pc，DW_LNS_advance_line，DW_LNS_set_file，DW_LNS_set_column，DW_LNS_set_isa
                // 只有一个LEB128参数
                // 2.DW_LNS_advance_pc
                // 使用操作数*最小指令长度调整address寄存器
                case 2:
                    UnsignedLeb128Reader unsignedLeb128Reader = new UnsignedLeb128Reader(bis);
                    // The operand is already an instruction count and is only scaled here: an
                    // operand of 3 with a minimum length of 4 moves the address by 12.
                    inc_addr = minimumInstructionLength * unsignedLeb128Reader.value;
                    address += inc_addr;
                    break;
                // 3.DW_LNS_advance_line
                // 使用操作数增加line寄存器
                case 3:
                    SignedLeb128Reader signedLeb128Reader = new SignedLeb128Reader(bis);
                    // The signed LEB128 operand lets the line move backwards as well as forwards.
                    inc_line = signedLeb128Reader.value;
                    line += inc_line;
                    break;
                // 4.DW_LNS_set_file
                // 设置file寄存器为操作数
                case 4:
                    unsignedLeb128Reader = new UnsignedLeb128Reader(bis);
                    file = unsignedLeb128Reader.value;
                    break;
                // 5.DW_LNS_set_column
                // 设置column寄存器为操作数
                case 5:
                    unsignedLeb128Reader = new UnsignedLeb128Reader(bis);
                    column = unsignedLeb128Reader.value;
                    break;
                // 12.DW_LNS_set_isa
                // 设置isa寄存器为操作数
                case 12:
                    unsignedLeb128Reader = new UnsignedLeb128Reader(bis);
                    isa = unsignedLeb128Reader.value;
                    break;
                // DW_LNS_fixed_advance_pc
                // 9.DW_LNS_fixed_advance_pc
                // 使用无符号两字节操作数调整address寄存器
                case 9:
                    // This operand is a fixed two bytes, not LEB128, and it is added without
                    // scaling by minimumInstructionLength; the mask keeps 0xFFFF at 65535.
                    inc_addr = readUnsignedShort(bis) & 0x0000FFFF;
                    address += inc_addr;
                    break;
                // DW_LNS_const_add_pc
                // 8.DW_LNS_const_add_pc
                // 调整address寄存器
                case 8:
                    // Adds the address advance of special opcode 255 without emitting a row. With
                    // opcodeBase 13, lineRange 14 and a minimum length of 1, this is (242 / 14) *
                    // 1 = 17.
                    inc_addr = ((255 - opcodeBase) / lineRange) * minimumInstructionLength;
                    address += inc_addr;
                    break;
                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }
            bRet = true;

        } catch (Exception e) {
            // Any exception, from a failed operand read or from an unknown opcode, is reported and
            // mapped to false.
            bRet = false;
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 处理扩展规则操作码
     */
    private boolean handleExtendedOpcode(BufferedInputStream bis) {
        boolean bRet = false;
        if (null == bis) {
            return false;
        }

        try {
            UnsignedLeb128Reader unsignedLeb128Reader;

            // 读取扩展操作码的长度
            unsignedLeb128Reader = new UnsignedLeb128Reader(bis);

            // After the LEB128 length, the next byte is the sub-opcode, and each case below reads
            // its own operand from the stream.
            byte opcode = readOpcode(bis);
            switch (opcode) {
                // 1.DW_LNE_end_of_sequence
                case 1:
                    endSequence();
                    break;
                // 2.DW_LNE_set_address
                case 2:
                    // The operand replaces the address outright instead of advancing it.
                    long operand;
                    // Operand width follows is32Bit: 4 bytes masked to unsigned, otherwise
                    // 8 bytes.
                    if (is32Bit) {
                        operand = readInt(bis) & 0x00000000FFFFFFFFL;
                    } else {
                        operand = readLong(bis);
                    }
                    // 设置操作数为address寄存器值
                    address = operand;
                    break;
                // 3.DW_LNE_define_file
                case 3:
                    // A file defined inside the program is appended to sourceFiles after the
                    // header's entries.
                    SourceFileEntry sourceFileEntry = new SourceFileEntry(bis);
                    sourceFiles.add(sourceFileEntry);
                    break;
                // 4.DW_LNE_set_discriminator
                case 4:
                    unsignedLeb128Reader = new UnsignedLeb128Reader(bis);
                    //设置discriminator为操作数
                    discriminator = unsignedLeb128Reader.value;
                    break;
                // Any other sub-opcode throws, so the method returns false and runProgram stops.
                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }
            bRet = true;

        } catch (Exception e) {
            bRet = false;
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return bRet;
    }
}
