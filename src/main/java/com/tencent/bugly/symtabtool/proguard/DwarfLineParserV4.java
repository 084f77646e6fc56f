/*
 * Reads one DWARF version 4 line-number program from a file and replays its opcodes into
 * line-table rows. It keeps the same structure as DwarfLineParserV3: parse reads the unit header,
 * then the directory and file tables, resets the registers and calls runProgram. The header adds
 * maximum_operations_per_instruction, which drives an op_index register alongside address for
 * special opcodes, DW_LNS_advance_pc and DW_LNS_const_add_pc. Special opcodes and DW_LNS_copy also
 * clear discriminator. All handlers share the inherited registers, and a false result from any
 * handler makes runProgram, and then parse, return false.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * DWARF(v4)文件行号解析者
 */
public final class DwarfLineParserV4  extends LineProgramParser {

    @Override
    public final boolean parse(String dwarfFilePath, long startPos) {
        // A null path returns false without touching the file system.
        if (null == dwarfFilePath) {
            return false;
        }

        boolean bRet = false;
        BufferedInputStream bis = null;

        try {
            File dwarfFile = new File(dwarfFilePath);
            // The buffered stream is closed in the finally block whether parsing succeeds or
            // throws.
            bis = new BufferedInputStream(new FileInputStream(dwarfFile));
            BinaryUtil.skipBytes(bis, startPos);
            // 解析数据结构
            bis.read(fourByteBuf);
            // The length is masked to unsigned so that the 64-bit marker 0xFFFFFFFF compares as a
            // positive long.
            unitLength = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0x00000000FFFFFFFFL;
            lengthFieldSize = 4;
            // 64位DWARF格式
            if (0x00000000FFFFFFFFL == unitLength) {
                // A 0xFFFFFFFF initial length selects 64-bit DWARF: the true length follows in
                // eight bytes, lengthFieldSize becomes 12, and header_length is also read as eight
                // bytes.
                is32BitFormat = false;
                bis.read(eightByteBuf);
                unitLength = BinaryUtil.readLong(eightByteBuf, littleEndian);
                lengthFieldSize += 8;
            }
            bis.read(twoByteBuf);
            version = BinaryUtil.readShort(twoByteBuf, littleEndian);
            // A version other than 4 throws, and the generic catch turns that into false.
            if (4 != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            if (!is32BitFormat) {
                bis.read(eightByteBuf);
                headerLength = BinaryUtil.readLong(eightByteBuf, littleEndian);
            } else {
                bis.read(fourByteBuf);
                headerLength = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0x00000000FFFFFFFFL;
            }

            minimumInstructionLength = bis.read() & 0xFF;
            // Version 4 places maximum_operations_per_instruction right after
            // minimum_instruction_length, so this read must stay in this position; the value is
            // the divisor in every op_index calculation below.
            maximumOperationsPerInstruction = bis.read() & 0xFF;
            defaultIsStmt = bis.read() & 0xFF;
            // The cast keeps line_base signed, so 0xFB reads as -5.
            lineBase = (byte) bis.read();
            lineRange = bis.read() & 0xFF;
            opcodeBase = bis.read() & 0xFF;
            // There is one entry per standard opcode from 1 to opcodeBase-1; an opcodeBase of 0
            // gives a negative size, and that exception yields false.
            standardOpcodeLengths = new byte[opcodeBase - 1];
            bis.read(standardOpcodeLengths);

            // The tables must be read before runProgram because the program bytes follow them in
            // the stream.
            readIncludeDirectories(bis);
            readFileNames(bis);

            resetRegisters();
            bRet = runProgram(bis);

        } catch (IOException e) {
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
     * 执行行号信息程序
     */
    private boolean runProgram(BufferedInputStream bis) {
        if (null == bis) {
            return false;
        }
        // A program of zero length succeeds and emits nothing.
        if (0L == programRemaining) {
            return true;
        }

        boolean bRet  = false;

        try {
            byte         opcode;
            OpcodeType   opcodeType;
            // The loop runs while programRemaining is positive and stops at the first opcode whose
            // handler fails.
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
                    // For an unclassified type, bRet keeps the previous opcode's value, which is
                    // false on the first opcode.
                    default:
                        break;
                }

                // The failure is rethrown with the opcode value so the catch reports it; the
                // method then returns false.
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
     * 特殊规则操作码解析
     */
    private boolean handleSpecialOpcode(byte opcode) {
        boolean bRet = false;
        long inc_addr;
        long inc_line;
        long op_advance;

        // Values below opcodeBase are standard or extended opcodes and are rejected here.
        if ((opcode & 0x00FF) < (opcodeBase & 0x00FF)) {
            return false;
        }

        // op_advance = adjusted / lineRange. The address moves by minimumInstructionLength *
        // ((opIndex + op_advance) / maximumOperationsPerInstruction), and opIndex becomes the
        // remainder. With a maximum of 1, opIndex stays 0 and this matches v3. With a maximum of
        // 4, opIndex 3, op_advance 2 and a minimum length of 4, the address moves +4 and opIndex
        // becomes 1.
        long computed = (opcode & 0x00FF) - opcodeBase;

        // 特殊规则操作码，根据条件计算，修改address_info，op_index和line_num寄存器，最后设置discriminator为0
        op_advance = computed / lineRange;
        inc_line = lineBase + computed % lineRange;
        // A maximumOperationsPerInstruction or lineRange of 0 throws ArithmeticException; this
        // method has no try, so runProgram's catch reports it and parse returns false.
        inc_addr = minimumInstructionLength * ((opIndex + op_advance) / maximumOperationsPerInstruction);
        line += inc_line;
        address += inc_addr;
        // opIndex is updated only after inc_addr is computed, because both lines need its old
        // value.
        opIndex = ((opIndex + op_advance) % maximumOperationsPerInstruction);
        basicBlock = false;
        prologueEnd = false;
        epilogueBegin = false;
        // Unlike v3, the discriminator is cleared here, before the row is appended, so the row
        // records 0.
        discriminator = 0;
        appendRow();
        bRet = true;

        return bRet;
    }

    /**
     * 解析标准规则操作码
     */
    private boolean handleStandardOpcode(byte opcode, BufferedInputStream bis) {
        boolean bRet = false;
        long inc_addr = 0;
        long inc_line = 0;
        long op_advance = 0;
        // Only opcodes below opcodeBase are handled as standard.
        if ((opcode & 0x00FF) >= (opcodeBase & 0x00FF)) {
            return false;
        }
        if (null == bis) {
            return false;
        }

        try {
            // Only opcodes 1 to 12 are implemented; any other value below opcodeBase throws and
            // returns false.
            switch (opcode) {
                // DW_LNS_copy，DW_LNS_negate_stmt，DW_LNS_set_basic_block，DW_LNS_set_prologue_end，
                //DW_LNS_set_epilogue_begin无参数
                // 1.DW_LNS_copy
                // 增加行表状态矩阵一行，设置discriminator为0，basic_blocks设置为false
                case 1:
                    // The row is emitted before the flags and discriminator are cleared, so it
                    // keeps their earlier values.
                    appendRow();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogueBegin = false;
                    discriminator = 0;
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
                    op_advance = unsignedLeb128Reader.value;
                    // The operand is an operation advance and goes through the same op_index
                    // formula as special opcodes. With a maximum of 1 and a minimum length of 4,
                    // an operand of 3 moves the address by 12.
                    inc_addr = minimumInstructionLength * ((opIndex + op_advance) / maximumOperationsPerInstruction);
                    address += inc_addr;
                    opIndex = ((opIndex + op_advance) % maximumOperationsPerInstruction);
                    break;
                // 3.DW_LNS_advance_line
                // 使用操作数增加line寄存器
                case 3:
                    SignedLeb128Reader signedLeb128Reader = new SignedLeb128Reader(bis);
                    // The signed operand lets the line number decrease.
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
                // 使用无符号两字节操作数调整address寄存器，并设置op_index为0
                case 9:
                    // The two-byte operand is added unscaled, and opIndex is reset to 0 rather
                    // than carried.
                    inc_addr = readUnsignedShort(bis) & 0x0000FFFF;
                    address += inc_addr;
                    opIndex = 0;
                    break;
                // DW_LNS_const_add_pc
                // 8.DW_LNS_const_add_pc
                // 调整address寄存器
                case 8:
                    // This uses the operation advance of special opcode 255 without emitting a
                    // row. With opcodeBase 13 and lineRange 14, op_advance is 17; with a maximum
                    // of 1 and a minimum length of 1, the address moves +17.
                    op_advance = (255 - opcodeBase) / lineRange;
                    inc_addr = minimumInstructionLength * ((opIndex + op_advance) / maximumOperationsPerInstruction);
                    address += inc_addr;
                    opIndex = ((opIndex + op_advance) % maximumOperationsPerInstruction);
                    break;
                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }
            bRet = true;

        } catch (Exception e) {
            // Operand read failures and unknown opcodes both end up here as false.
            bRet = false;
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 扩展规则操作码解析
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

            // The LEB128 length has been read; the following byte is the sub-opcode, and each case
            // consumes its own operand.
            byte opcode = readOpcode(bis);
            switch (opcode) {
                // 1.DW_LNE_end_of_sequence
                case 1:
                    endSequence();
                    break;
                // 2.DW_LNE_set_address
                case 2:
                    long operand;
                    // The operand width follows is32Bit, which is separate from the is32BitFormat
                    // flag set from the unit length: four bytes masked to unsigned, otherwise
                    // eight.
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
                    // The new file entry is appended after the header's files.
                    SourceFileEntry sourceFileEntry = new SourceFileEntry(bis);
                    sourceFiles.add(sourceFileEntry);
                    break;
                // 4.DW_LNE_set_discriminator
                case 4:
                    unsignedLeb128Reader = new UnsignedLeb128Reader(bis);
                    //设置discriminator为操作数
                    discriminator = unsignedLeb128Reader.value;
                    break;
                default:
                    // Any unlisted sub-opcode throws, so the handler returns false and runProgram
                    // stops.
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
