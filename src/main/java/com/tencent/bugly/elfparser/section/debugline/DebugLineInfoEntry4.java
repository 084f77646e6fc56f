/*
 * Reads one DWARF version 4 line-number unit from a file, starting at a given byte offset, and
 * replays its line program to build line-info rows. parseFile reads the header fields strictly in
 * stream order and fills the directory and file tables. It then sets restLength and hands the same
 * stream to parseOpcode, which sends each opcode byte to the special, standard or extended
 * handler. Those handlers update the inherited state-machine registers (address, opIndex, line,
 * file, column and flags) and append rows through addToLineInfoTable. Any failure is printed to
 * standard output and turns into a false return. The print methods dump the header and both
 * tables.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 行号信息表条目4（DWARF v4）
 */
public class DebugLineInfoEntry4 extends DebugLineInfoEntry {
    /**
     * The only version parseFile accepts; a header carrying any other value is rejected before the
     * rest of the header is read.
     */
    public static final short VERSION = 0x0004;

    /**
     * 从文件中解析指定区域形成行号信息条目4（DWARF v4）
     *
     * @param filePath              输入文件的路径
     * @param debugLineOffset 输入区域的文件偏移
     * @return 是否解析成功
     */
    @Override
    public boolean parseFile(String filePath, long debugLineOffset) {
        // Stays false unless the whole header is read and parseOpcode succeeds; the early null
        // return and every caught exception leave it false.
        boolean ret = false;

        if (null == filePath) {
            return ret;
        }

        BufferedInputStream dis = null;

        try {
            File file = new File(filePath);
            dis = new BufferedInputStream(new FileInputStream(file));
            // After the skip, every read consumes the next bytes of the unit, so the field reads
            // below must keep exactly this order.
            Util.skipBufferedInputStream(dis, debugLineOffset);
            // unitLength
            dis.read(intByteArray);
            // The mask makes the 4-byte value unsigned, so bytes FF FF FF FF give 4294967295
            // rather than -1, which is the value the 64-bit check compares against.
            unitLength = 0x00000000FFFFFFFFL & Util.byteArrayToInt(intByteArray);
            unitLengthByteNumber = 4;
            // is32Bit
            if (0xFFFFFFFFL == unitLength) {
                // A 32-bit length of 0xFFFFFFFF is the 64-bit DWARF escape: the real length
                // follows in 8 bytes, so unitLengthByteNumber ends at 4 + 8 = 12.
                is32Bit = false;
                dis.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray);
                unitLengthByteNumber += 8;
            }
            // version
            dis.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray);
            // A mismatch throws, and the generic catch below reports it, so parseFile returns
            // false.
            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }
            // headerLength
            if (!is32Bit) {
                // 64位
                dis.read(longByteArray);
                // The header length is as wide as the unit format: 8 bytes for 64-bit units and 4
                // unsigned bytes for 32-bit units.
                headerLength = Util.byteArrayToLong(longByteArray);
            } else {
                // 32位
                dis.read(intByteArray);
                headerLength = 0x00000000FFFFFFFFL & Util.byteArrayToInt(intByteArray);
            }
            // minimum instruction length
            minInstructionLength = 0xFF & dis.read();
            // maximum operations per instruction
            maxInstructionLength = 0xFF & dis.read();
            // default is stmt
            defaultIsStmt = 0xFF & dis.read();
            // line base
            lineBase = (byte) (dis.read());
            // line range
            lineRange = 0xFF & dis.read();
            // opcode base
            opcodeBase = 0xFF & dis.read();
            // standard opcode lengths
            standardOpcodeLengths = new byte[opcodeBase - 1];
            // Opcode 0 is the extended-opcode escape, so only opcodes 1 to opcodeBase-1 are
            // standard; with opcodeBase 13 this reads 12 length bytes. An opcodeBase of 0 makes
            // the array size -1, which throws and ends in a false return.
            dis.read(standardOpcodeLengths);
            // dir table
            fillDirTable(dis);
            // file name table
            fillFileNameTable(dis);
            // restLength
            initRestLength();
            // opcode
            ret = parseOpcode(dis);
        } catch (IOException e) {
            // IOException is caught before the general Exception, so file errors and header-format
            // errors get different messages.
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            // The stream is closed in every case, including after a header exception; a failing
            // close is only printed and does not change ret.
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
     * 解析并执行字节码指令
     *
     * @param dis 解析的文件流（BufferedInputStream类型）
     * @return 是否解析成功
     */
    private boolean parseOpcode(BufferedInputStream dis) {
        boolean ret = false;

        if (null == dis) {
            return ret;
        }
        // An empty line program counts as a successful parse.
        if (0 == restLength) {
            return true;
        }

        try {
            while (restLength > 0) {
                byte opcode = readByteFromFile(dis);
                OpcodeType opcodeType = getOpcodeType(opcode);
                switch (opcodeType) {
                    case SPECIAL_OPCODE:
                        ret = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        ret = parseStandardOpcode(opcode, dis);
                        break;
                    case EXTENDED_OPCODE:
                        ret = parseExtendedOpcode(dis);
                        break;
                    default:
                        break;
                }

                // A false result from any handler becomes an exception, so the loop stops at the
                // first bad opcode and ret is forced to false below.
                if (!ret) {
                    throw new Exception("行号信息操作码解析错误:" + opcode);
                }
            }
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * 解析特殊的字节码指令
     *
     * @param specialOpcode 字节码指令
     * @return 是否解析成功
     */
    private boolean parseSpecialOpcode(byte specialOpcode) {
	/*
	    行号调试信息字节码程序计数器更新特殊规则：
	    adjust = opcode - opcode_base
	    operationAdvance = adjust / line_range
	    advanceOpIndex = (operationAdvance + op_index) / maximum_operations_per_instruction
	    advanceAddress = minimum_instruction_length * advanceOpIndex
	    开始：address = xxx, op_index = xxx, line = xxx
	    更新：address = address + advanceAddress
	    更新：op_index = (operationAdvance + op_index) % maximum_operations_per_instruction
	    更新：line = line + line_base + adjust % line_range
	 */
        long so = 0xFF & specialOpcode;

        // Bytes below opcodeBase are not special opcodes, so this returns false and parseOpcode
        // stops.
        if (so < (0xFF & opcodeBase)) {
            return false;
        }

        long adjust = so - (0xFF & opcodeBase);
        long operationAdvance = adjust / lineRange;
        // lineBase is a signed byte, so a negative base moves the line back. Example: opcodeBase
        // 13, lineBase -5, lineRange 14, min and max instruction length 1, opcode 75. Then adjust
        // is 62, operationAdvance is 4, lineInc is -5 + 62 % 14 = 1, addressInc is 4, and opIndex
        // stays 0.
        long lineInc = lineBase + adjust % lineRange;
        long addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);

        line += lineInc;
        address += addressInc;
        opIndex = (opIndex + operationAdvance) % maxInstructionLength;
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;
        discriminator = 0;

        // Each special opcode emits exactly one row, using the registers as updated above.
        addToLineInfoTable();

        return true;
    }

    /**
     * 解析标准字节码指令及操作数并更新寄存器表
     *
     * @param opcode 字节码指令
     * @param dis    字节码指令后的操作数文件流
     * @return 是否解析成功
     */
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis) {
        boolean ret = false;

        long so = 0xFF & opcode;
        // Standard opcodes must lie below opcodeBase; anything at or above it is rejected without
        // reading an operand.
        if (so >= (0xFF & opcodeBase)) {
            return ret;
        }
        if (null == dis) {
            return ret;
        }

        try {
            ULEB128 uleb128;
            SLEB128 sleb128;
            long lineInc = 0;
            long addressInc = 0;
            long operationAdvance = 0;

            // This switches on the signed byte. Standard opcodes are small positive values, so no
            // masking is needed to match the cases.
            switch (opcode) {
                case StandardOpcode.DW_LNS_copy:
                    addToLineInfoTable();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    discriminator = 0;
                    break;
                case StandardOpcode.DW_LNS_advance_pc:
                    uleb128 = new ULEB128(dis);
                    operationAdvance = uleb128.result;
                    addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
                    address += addressInc;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;
                case StandardOpcode.DW_LNS_advance_line:
                    sleb128 = new SLEB128(dis);
                    lineInc = sleb128.result;
                    line += lineInc;
                    break;
                case StandardOpcode.DW_LNS_set_file:
                    uleb128 = new ULEB128(dis);
                    fileIndex = uleb128.result;
                    break;
                case StandardOpcode.DW_LNS_set_column:
                    uleb128 = new ULEB128(dis);
                    column = uleb128.result;
                    break;
                case StandardOpcode.DW_LNS_negate_stmt:
                    isStmt = !isStmt;
                    break;
                case StandardOpcode.DW_LNS_set_basic_block:
                    basicBlock = true;
                    break;
                case StandardOpcode.DW_LNS_const_add_pc:
                    // This advances the address exactly as special opcode 255 would, but leaves
                    // the line unchanged and adds no row. With opcodeBase 13 and lineRange 14,
                    // adjust is 242 and operationAdvance is 17.
                    long adjust = 0xFF - (0xFF & opcodeBase);
                    operationAdvance = adjust / lineRange;
                    addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
                    address += addressInc;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;
                case StandardOpcode.DW_LNS_fixed_advance_pc:
                    // The operand is an unsigned 2-byte value, so 0xFFFF adds 65535 rather than
                    // -1. It is a plain address delta, so opIndex is reset to 0.
                    address += readShortFromFile(dis) & 0xFFFFL;
                    opIndex = 0;
                    break;
                case StandardOpcode.DW_LNS_set_prologue_end:
                    prologueEnd = true;
                    break;
                case StandardOpcode.DW_LNS_set_epilogue_begin:
                    epilogue_begin = true;
                    break;
                case StandardOpcode.DW_LNS_set_isa:
                    uleb128 = new ULEB128(dis);
                    isa = uleb128.result;
                    break;
                default:
                    // A standard opcode below opcodeBase that has no case here is not skipped
                    // using standardOpcodeLengths; it throws, and the method returns false.
                    throw new Exception("存在未实现的规则:" + opcode);
            }
            ret = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 解析扩展字节码指令及操作数并更新寄存器表
     *
     * @param dis 字节码指令后的操作数文件流
     * @return 是否解析成功
     */
    private boolean parseExtendedOpcode(BufferedInputStream dis) {
        boolean ret = false;

        if (null == dis) {
            return ret;
        }

        try {
            // The leading ULEB128 is the extended instruction's length: the sub-opcode byte and
            // its operand.
            ULEB128 uleb128 = new ULEB128(dis);
            byte extendedOpcode = readByteFromFile(dis);

            switch (extendedOpcode) {
                case ExtendedOpcode.DW_LNE_end_sequence:
                    // initRegisters resets the state machine, so the next sequence starts from the
                    // default register values.
                    initRegisters();
                    break;
                case ExtendedOpcode.DW_LNE_set_address:
                    // 4 or 8 address bytes after the sub-opcode
                    if (uleb128.result - 1 == 4) {
                        address = 0x00000000FFFFFFFFL & readIntFromFile(dis);
                    } else {
                        address = readLongFromFile(dis);
                    }
                    break;
                case ExtendedOpcode.DW_LNE_define_file:
                    FileNameEntry fne = new FileNameEntry(dis);
                    // The new entry goes at the end of fileNameTable, after the entries from the
                    // header, so later set_file operands can refer to it.
                    fileNameTable.add(fne);
                    break;
                case ExtendedOpcode.DW_LNE_set_discriminator:
                    // The length value is no longer needed at this point, so the variable is
                    // reused for the discriminator operand.
                    uleb128 = new ULEB128(dis);
                    discriminator = uleb128.result;
                    break;
                default:
                    throw new Exception("存在未实现的规则:" + extendedOpcode);
            }
            ret = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 行号信息表条目4的文件头部打印方法
     */
    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        // If parseFile has not validated a version 4 header, only the banner and this message are
        // printed.
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        // A version of 4 prints as "4.0".
        System.out.printf("版本：%d.0\n", version);
        String str = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + str);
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

    /**
     * 行号信息表条目4的目录列表打印方法
     */
    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < dirTable.size(); ++i) {
            // Entries are shown numbered from 1, while dirTable itself is indexed from 0.
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    /**
     * 行号信息表条目4的文件名列表打印方法
     */
    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < fileNameTable.size(); ++i) {
            // Only the fileName of each entry is printed.
            System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
        }
    }
}
