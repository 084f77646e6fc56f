/*
 * Parses one DWARF version 3 line-number unit from a file at a given offset and runs its
 * line-number program to build the line table. parseFile reads the unit header (length, whose
 * 0xffffffff escape selects the 64-bit format, then version, header length and state-machine
 * parameters) and fills the directory and file tables. parseOpcode then dispatches each program
 * byte to the special, standard or extended handler. Those handlers share the inherited registers
 * (address, line, fileIndex, column, flags) and append rows through addToLineInfoTable. The print
 * methods dump the parsed header and tables afterwards.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * .debug_line行号表对象入口
 * 由于.debug_line中的行号信息可能存在多个相邻的行号信息区间描述，因此需要有一个.debug_line行号表对象专门维护它们
 */
public class ElfDebugLineInfoEntry3 extends ElfDebugLineInfoEntry {

    /**
     * parseFile rejects any unit whose version field is not 3, and printHeader then prints only
     * the error message.
     */
    public final static short VERSION = 3;  // 支持的DWARF行号信息版本

    public ElfDebugLineInfoEntry3() {

    }

    /**
     * Returns true only when the whole opcode program parses; a null name, I/O error or bad header
     * yields false. Errors are printed, not thrown, and the stream is closed in finally.
     */
    @Override
    public boolean parseFile(String fileName, long offset) {

        boolean ret = false;

        if (null == fileName) {
            return ret;
        }

        BufferedInputStream dis = null;

        try {

            // 1.打开文件
            File file = new File(fileName);
            dis = new BufferedInputStream(new FileInputStream(file));

            // 2.跳过该Section前面的部分
            Util.skipBufferedInputStream(dis, offset);

            // 3.获取行号计算头部信息
            dis.read(intByteArray);
            // Masking keeps a 4-byte value with the top bit set positive in the long: bytes ff ff
            // ff ff give 4294967295 rather than -1, which is what the escape check below tests
            // for.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xffffffffL;
            unitLengthByteNumber = 4;
            // The escape value marks 64-bit DWARF: the real length follows in 8 more bytes, so the
            // length field spans 4 + 8 = 12 bytes.
            if (0xffffffffL == unitLength) {
                is32Bit = false;
                dis.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }

            dis.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
            if (ElfDebugLineInfoEntry3.VERSION != version)
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");

            // The header_length width follows the unit format chosen above: 8 bytes for 64-bit, 4
            // bytes for 32-bit.
            if (!is32Bit) {

                dis.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);

            } else {

                dis.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xffffffffL;

            }

            // The stream is only read forward, so these single-byte fields must be read in exactly
            // their on-disk order before the directory and file tables are filled.
            minInstructionLength = dis.read() & 0xFF;   // 最短指令长度
            defaultIsStmt = dis.read() & 0xFF;          // 每一行的is_stmt寄存器的初值就是这个字段值
            // line_base is signed, so the byte is cast rather than masked: 0xFB becomes -5.
            lineBase = (byte) dis.read();
            lineRange = dis.read() & 0xFF;
            opcodeBase = dis.read() & 0xFF;  // 类型码所代表的指令的第一个值
            // There is one length entry for each standard opcode 1..opcodeBase-1, so opcodeBase 13
            // gives 12 bytes. An opcodeBase of 0 makes the size negative; the exception this
            // throws is caught below, and the method returns false.
            standardOpcodeLengths = new byte[opcodeBase - 1];
            dis.read(standardOpcodeLengths);

            // 4.填充目录列表
            fillDirTable(dis);

            // 5.填充文件列表
            fillFileNameTable(dis);

            // 6.初始化剩余数据的长度，为解析行号指令机器作准备
            initRestLength();

            // 7.根据行号指令机器来解析剩余字节码，最终获得详细的行号信息表lineInfoTable
            ret = parseOpcode(dis);

        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            if (null != dis) {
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
     * Loops while restLength is positive. A handler returning false raises an exception that is
     * caught here, so the whole parse reports false.
     */
    private boolean parseOpcode(BufferedInputStream dis) {

        boolean ret = false;

        if (null == dis) {
            return ret;
        }

        // restLength为0时没有需要解析的操作码
        if (0L == restLength)
            return true;

        byte ubyte = 0;

        try {

            while (restLength > 0) {

                // 根据操作码的类型选择对应的处理模式(扩展|标准|特殊)
                ubyte = readByteFromFile(dis);
                OpcodeType type = getOpcodeType(ubyte);

                switch (type) {
                    case SPECIAL_OPCODE: // 特殊指令
                        ret = parseSpecialOpcode(ubyte);
                        break;
                    case STANDARD_OPCODE: // 标准指令
                        ret = parseStandardOpcode(ubyte, dis);
                        break;
                    case EXTENDED_OPCODE: // 扩展指令
                        ret = parseExtendedOpcode(dis);
                        break;
                }

                if (!ret)
                    throw new Exception("行号信息操作码解析错误:" + ubyte);

            }

        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    private boolean parseSpecialOpcode(byte specialOpcode) {

        // 解析opcode的等式为:
        // address_delta = (op_index + ( operation_advance / maximum_operations_per_instruction )) *
        // minimum_instruction_length
        // line_delta = line_base + (op_code % line_range)
        // op_index_delta = (operation_advance + op_index) % maximum_operations_per_instruction
        // 其中line_delta和address_delta是我们需要的结果，op_index_delta的值永远为0

        // OpCode ~ [13, 255], 由于值转换而形成负数的需要加上256
        long opCode = specialOpcode & 0xFF;

        // Bytes below opcodeBase are not special opcodes; returning false aborts the opcode loop.
        if (opCode < (opcodeBase & 0xFF))
            return false;

        // Example with opcodeBase 13, lineBase -5, lineRange 14, minInstructionLength 1 and opcode
        // 75: the adjusted value is 62. The line delta is -5 + 62 % 14 = 1 and the address delta
        // is 62 / 14 * 1 = 4.
        long adjustedOpCode = opCode - opcodeBase;

        // Update line_num and address_num
        long line_delta = lineBase + adjustedOpCode % lineRange;                // 对应源码行号
        // Integer division yields the operation advance, which is then scaled to bytes.
        long address_delta = adjustedOpCode / lineRange * minInstructionLength; // op指令数 * 单个op字节数

        // Update registers
        line += line_delta;         // 对应源码行号
        address += address_delta;   // 程序指令地址
        basicBlock = false;         // 对应 basic_block寄存器
        prologueEnd = false;        // 对应 prologue_end寄存器
        epilogue_begin = false;     // 对应 epilogue_begin寄存器

        // Each special opcode emits exactly one row, holding the registers as just updated.
        addToLineInfoTable();

        return true;
    }

    private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis) {

        boolean ret = false;

        // OpCode ~ [1, 12], 由于值转换而形成负数的需要加上256
        long so = opcode & 0xFF;

        // Values at or above opcodeBase belong to the special range and are refused here.
        if (so >= (opcodeBase & 0xFF))
            return ret;

        if (null == dis)
            return ret;

        try {

            long addressDelta = 0;
            long line_delta = 0;

            switch (opcode) {
                case StandardOpcode.DW_LNS_copy:
                    // Appends a row with the current registers, then clears the per-row flags for
                    // the next row.
                    addToLineInfoTable();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    break;
                case StandardOpcode.DW_LNS_advance_pc:
                    ULEB128 ulPCIndex = new ULEB128(dis);
                    // The operand counts instructions: operand 3 with minInstructionLength 4
                    // advances the address by 12 bytes.
                    addressDelta = ulPCIndex.result * minInstructionLength;
                    address += addressDelta;
                    break;
                case StandardOpcode.DW_LNS_advance_line:
                    // The signed LEB128 operand lets the line number move backwards as well as
                    // forwards.
                    SLEB128 slLine = new SLEB128(dis);
                    line_delta = slLine.result;
                    line += line_delta;
                    break;
                case StandardOpcode.DW_LNS_set_file:
                    ULEB128 ulFileIndex = new ULEB128(dis);
                    fileIndex = ulFileIndex.result;
                    break;
                case StandardOpcode.DW_LNS_set_column:
                    ULEB128 ulColumn = new ULEB128(dis);
                    column = ulColumn.result;
                    break;
                case StandardOpcode.DW_LNS_negate_stmt:
                    isStmt = !isStmt;
                    break;
                case StandardOpcode.DW_LNS_set_basic_block:
                    basicBlock = true;
                    break;
                case StandardOpcode.DW_LNS_const_add_pc:
                    // Applies the address advance of special opcode 255 without emitting a row.
                    // With opcodeBase 13, lineRange 14 and minInstructionLength 1, this is 242 /
                    // 14 = 17 bytes.
                    long adjustedOpcode = 255 - opcodeBase;
                    addressDelta = adjustedOpcode / lineRange * minInstructionLength;
                    address += addressDelta;
                    break;
                case StandardOpcode.DW_LNS_fixed_advance_pc:
                    // The 2-byte operand is added unscaled and masked to the unsigned range
                    // 0..65535.
                    address += (readShortFromFile(dis) & 0xFFFF);
                    break;
                case StandardOpcode.DW_LNS_set_prologue_end:
                    prologueEnd = true;
                    break;
                case StandardOpcode.DW_LNS_set_epilogue_begin:
                    epilogue_begin = true;
                    break;
                case StandardOpcode.DW_LNS_set_isa:
                    ULEB128 ulIsa = new ULEB128(dis);
                    isa = ulIsa.result;
                    break;
                // Unknown opcodes throw; the catch turns this into false, which stops parseOpcode.
                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }

            ret = true;

        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            return ret;
        }

        return ret;
    }

    /**
     * Reads the ULEB128 length and discards it, so each case must consume exactly its own operand
     * bytes to keep the stream aligned.
     */
    private boolean parseExtendedOpcode(BufferedInputStream dis) {

        boolean ret = false;

        if (null == dis)
            return ret;

        try {

            // Skip extended opcode length
            new ULEB128(dis);

            // 获取扩展指令Code (one byte opcode)
            byte opCode = readByteFromFile(dis);

            switch (opCode) {
                case ExtendedOpcode.DW_LNE_end_sequence:
                    // Resets every register for the next sequence; no row is appended here.
                    initRegisters();
                    break;
                case ExtendedOpcode.DW_LNE_set_address:
                    if (is32) {
                        // Uses a 4-byte address, masked to unsigned, when is32 is set; otherwise
                        // it reads 8 bytes.
                        address = readIntFromFile(dis) & 0xFFFFFFFFL;
                    } else {
                        address = readLongFromFile(dis);
                    }
                    break;
                case ExtendedOpcode.DW_LNE_define_file:
                    // Appends to the header's file table, so files defined this way get indices
                    // after the header's entries.
                    FileNameEntry fne = new FileNameEntry(dis);
                    fileNameTable.add(fne);
                    break;
                case ExtendedOpcode.DW_LNE_set_discriminator:
                    ULEB128 ulDiscriminator = new ULEB128(dis);
                    // Stores the discriminator register for the rows that follow; no row is
                    // emitted.
                    discriminator = ulDiscriminator.result;
                    break;
                default:
                    throw new Exception("存在未实现的规则:" + opCode);
            }

            ret = true;

        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            return ret;
        }

        return ret;

    }

    /**
     * Reads only fields set by parseFile, so it is meaningful only after a parse that got past the
     * version check.
     */
    @Override
    public void printHeader() {

        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        if (ElfDebugLineInfoEntry3.VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        System.out.printf("版本：%d.0\n", version);

        // Reports the unit format detected from the length escape, not the ELF class.
        String format = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + format);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);

        this.printDirTable();
        this.printFileNameTable();

    }

    @Override
    public void printDirTable() {

        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        // Numbering starts at 1, matching DWARF v3, where directory index 0 means the compilation
        // directory.
        for (int i = 0; i < dirTable.size(); ++i) {
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }

    }

    @Override
    public void printFileNameTable() {

        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < fileNameTable.size(); ++i) {
            // Prints only each entry's file name, with the same 1-based numbering as DWARF file
            // indices.
            System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
        }

    }

}
