/*
 * Reads one DWARF version 3 line-number unit from an executable at a given offset and runs its
 * line-number program to build rows of address and line data. parseFile decodes the header into
 * inherited fields and fills the directory and file tables. It then hands the same stream to
 * parseOpcode, which sends each opcode byte to the special, standard or extended handler. Those
 * handlers update the shared registers (address, line, fileIndex, column, flags) and append rows
 * through addToLineInfoTable. The print methods only show what parseFile stored, so they are meant
 * to run after it.
 */
package com.tencent.bugly.machparser.debugline;

import static com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry.ExtendedOpcode.*;
import static com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry.StandardOpcode.*;

import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * DWARF行号调试信息对象。
 */
public class MachDebugLineInfoEntry3 extends MachDebugLineInfoEntry {

    /**
     * Only units whose version field equals 3 are accepted by parseFile; printHeader uses the same
     * check.
     */
    public static final short VERSION = 3;

    /**
     * 从给定的dwarf文件中截取行号信息并对各部分进行解析赋值。
     *
     * @param execFilePath 可执行文件在当前环境中的绝对路径。
     * @param offset       行号信息在文件中的偏移量。
     * @return 是否解析成功。
     */
    @Override
    public boolean parseFile(String execFilePath, long offset) {
        boolean isParseSucceed = false;
        // A null path gives false at once, without opening a stream.
        if (null == execFilePath) {
            return isParseSucceed;
        }

        BufferedInputStream dis = null;
        try {
            //读取文件
            File file = new File(execFilePath);
            dis = new BufferedInputStream(new FileInputStream(file));
            //寻找行号信息的偏移量
            Util.skipBufferedInputStream(dis, offset);
            //8 or 4
            dis.read(intByteArray);
            // The mask reads the 4 bytes as unsigned, so a length such as 0x80000000 stays
            // positive instead of turning negative when widened to long.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;
            unitLengthByteNumber = 4;

            // The 0xFFFFFFFF escape marks the 64-bit DWARF format: the real length follows in 8
            // bytes, and the length field then takes 4 + 8 = 12 bytes.
            if (0xFFFFFFFFL == unitLength) {
                //8
                is32Bit = false;
                dis.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }

            //version 2
            dis.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
            // A wrong version throws here; the generic catch below turns it into a false result.
            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            // The header length has the same width as the unit length: 8 bytes in the 64-bit
            // format, 4 unsigned bytes otherwise.
            if (!is32Bit) {
                //8
                dis.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            } else {
                //4
                dis.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;
            }

            minInstructionLength = dis.read() & 0xFF;
            defaultIsStmt = dis.read() & 0xFF;
            // The byte cast keeps lineBase signed, so a stored 0xFB becomes -5; the other header
            // bytes are masked to 0..255.
            lineBase = (byte) dis.read();
            lineRange = dis.read() & 0xFF;
            opcodeBase = dis.read() & 0xFF;
            //每个opcode的操作数个数
            standardOpcodeLengths = new byte[opcodeBase - 1];
            dis.read(standardOpcodeLengths);

            // The directory table comes before the file table in the header, so these calls must
            // keep this order before the opcode program is parsed.
            fillDirTable(dis);
            fillFileNameTable(dis);
            initRestLength();
            isParseSucceed = parseOpcode(dis);
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after a parse error, and a failure to
            // close is only printed.
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                System.out.println("文件关闭失败，请检查！");
                e.printStackTrace();
            }
        }

        return isParseSucceed;
    }

    /**
     * 根据行号程序中的操作码来更新机器的寄存器，在每个机器中行号程序指令序列应该保证：
     * 1.至少有一个DW_LNE_set_address操作
     * 2.至少有一个特殊操作码后者DW_LNS_copy操作
     * 3.序列中的最后一个操作码而且之后也不能再有行号程序指令了
     *
     * @param dis 行号信息字节流
     * @return 是否解析成功
     */
    private boolean parseOpcode(BufferedInputStream dis) {
        boolean isParseSucceed = false;

        if (null == dis) {
            return isParseSucceed;
        }

        //程序不含行号信息
        if (0L == restLength) {
            return true;
        }

        byte opcode;

        try {
            // Every opcode must succeed. One failure throws, which leaves the loop with
            // isParseSucceed false.
            while (restLength > 0L) {
                opcode = readByteFromFile(dis);
                MachDebugLineInfoEntry.OpcodeType type = getOpcodeType(opcode);
                switch (type) {
                    case SPECIAL_OPCODE:
                        isParseSucceed = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        isParseSucceed = parseStandardOpcode(opcode, dis);
                        break;
                    case EXTENDED_OPCODE:
                        isParseSucceed = parseExtendedOpcode(dis);
                        break;
                    // An unmatched type leaves isParseSucceed at its previous value. It fails only
                    // if no opcode has succeeded yet.
                    default:
                        break;
                }

                if (!isParseSucceed) {
                    throw new Exception("行号信息操作码解析错误:" + opcode);
                }
            }
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return isParseSucceed;
    }

    /**
     * 特殊操作码处理
     * 用码减去opcode_base得到一个调整过的操作码adjusted_opcode，用adjusted_opcode除以line_range得到address的增加量address_incr，地址增加量也可以表示为(adjusted_opcode / line_range) * minimum_instruction_length，也因此用line register增加的值是line_base + (adjusted_opcode % line_range)。
     * 程序计数器的更新（address register）:
     * address = address + （（op_index + ((adjusted_opcode / line_range) * minimum_instruction_length)） % maximum_operations_per_instruction
     * op_index = (op_index + ((adjusted_opcode / line_range)) % maximum_operations_per_instruction
     * 对于Xcode中的arm机器指令，所有操作码有固定长度4字节，没有多操作的指令，此时op_index字段应当被忽略，即maximum_operations_per_instruction取1，op_index取0。此时上式可化简为：
     * 用码减去opcode_base得到一个调整过的操作码adjusted_opcode，用adjusted_opcode除以line_range得到address的增加量address_incr，地址增加量address_incr * minimum_instruction_length，也因此用line register增加的值是line_base + (adjusted_opcode % line_range)。
     * address = address + （address_incr * minimum_instruction_length）
     *
     * @param specialOpcode 操作码
     * @return 是否解析成功
     */
    private boolean parseSpecialOpcode(byte specialOpcode) {
        // The byte is masked to 0..255 because Java bytes are signed, and special opcodes run up
        // to 255.
        long so = specialOpcode & 0xFF;

        if (so < (opcodeBase & 0xFF)) {
            return false;
        }

        // Worked example with opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1:
        // opcode 75 gives adjust 62, line += -5 + 62 % 14 = 1, and address += (62 / 14) * 1 = 4.
        long adjust = so - opcodeBase;
        long lineInc = lineBase + (adjust % lineRange);
        long addressInc = (adjust / lineRange) * minInstructionLength;
        line += lineInc;//Signed
        address += addressInc;

        //执行Append Row To The Matrix Rules的第2步到第4步
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;

        // Each special opcode both advances the registers and appends one row, so these updates
        // must come before addToLineInfoTable.
        addToLineInfoTable();

        return true;
    }

    /**
     * 解析标准操作码
     *
     * @param opcode 当前操作码
     * @param dis    行号操作码字节流
     * @return 是否解析成功
     */
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis) {
        boolean ret = false;

        long so = opcode & 0xFF;
        // Values at or above opcodeBase belong to the special-opcode range and are refused here.
        if (so >= (opcodeBase & 0xFF)) {
            return ret;
        }

        if (null == dis) {
            return ret;
        }

        try {
            MachDebugLineInfoEntry.ULEB128 uleb128;
            long addressInc = 0x0;
            long lineInc = 0x0;
            switch (opcode) {
                case DW_LNS_copy:
                    // DW_LNS_copy appends a row from the current registers first and only then
                    // clears the block and prologue/epilogue flags.
                    addToLineInfoTable();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    break;
                case DW_LNS_advance_pc:
                    uleb128 = new MachDebugLineInfoEntry.ULEB128(dis);
                    // The ULEB128 operand counts in units of the minimum instruction length. With
                    // a length of 4, an operand of 3 adds 12 to address.
                    addressInc = uleb128.result * minInstructionLength;
                    address += addressInc;
                    break;
                case DW_LNS_advance_line:
                    MachDebugLineInfoEntry.SLEB128 sleb128 = new MachDebugLineInfoEntry.SLEB128(dis);
                    // The operand is a signed LEB128, so the line can move backwards.
                    lineInc = sleb128.result;
                    line += lineInc;
                    break;
                case DW_LNS_set_file:
                    uleb128 = new MachDebugLineInfoEntry.ULEB128(dis);
                    fileIndex = uleb128.result;
                    break;
                case DW_LNS_set_column:
                    uleb128 = new MachDebugLineInfoEntry.ULEB128(dis);
                    column = uleb128.result;
                    break;
                case DW_LNS_negate_stmt:
                    isStmt = !isStmt;
                    break;
                case DW_LNS_set_basic_block:
                    basicBlock = true;
                    break;
                case DW_LNS_const_add_pc:
                    // The address advances as if special opcode 255 had been used, but no row is
                    // appended and line is unchanged. With opcodeBase 13, lineRange 14 and
                    // minInstructionLength 1, address grows by 242 / 14 = 17.
                    long adjust = 255 - opcodeBase;
                    addressInc = (adjust / lineRange) * minInstructionLength;
                    address += addressInc;
                    break;
                case DW_LNS_fixed_advance_pc:
                    // The 2-byte operand is unsigned and is added as is, without scaling by
                    // minInstructionLength.
                    address += readShortFromFile(dis) & 0xFFFF;
                    break;
                case DW_LNS_set_prologue_end:
                    prologueEnd = true;
                    break;
                case DW_LNS_set_epilogue_begin:
                    epilogue_begin = true;
                    break;
                case DW_LNS_set_isa:
                    uleb128 = new MachDebugLineInfoEntry.ULEB128(dis);
                    isa = uleb128.result;
                    break;
                default:
                    // Any standard opcode without a case here throws, and the method returns
                    // false.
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
     * 解析扩展操作码
     *
     * @param dis 行号操作码字节流
     * @return 是否解析成功
     */
    private boolean parseExtendedOpcode(BufferedInputStream dis) {
        boolean ret = false;

        if (null == dis) {
            return ret;
        }

        try {
            // Each extended opcode begins with a ULEB128 length, read here before the sub-opcode
            // byte.
            MachDebugLineInfoEntry.ULEB128 uleb128 = new MachDebugLineInfoEntry.ULEB128(dis);
            byte opcode = readByteFromFile(dis);
            switch (opcode) {
                case DW_LNE_end_sequence:
                    // End of sequence resets the registers through initRegisters, so the next
                    // sequence starts from the default state.
                    initRegisters();
                    break;
                case DW_LNE_set_address:
                    if (is32) {
                        //4
                        address = readIntFromFile(dis) & 0xFFFFFFFFL;//转为正数,此处仅处理32位的rva
                    } else {
                        //8
                        address = readLongFromFile(dis);
                    }
                    break;
                // A file defined inside the program is appended to fileNameTable after the header
                // entries, so later DW_LNS_set_file values can refer to it.
                case DW_LNE_define_file:
                    MachDebugLineInfoEntry.FileNameEntry fne = new MachDebugLineInfoEntry.FileNameEntry(dis);
                    fileNameTable.add(fne);
                    break;
                case DW_LNE_set_discriminator:
                    uleb128 = new MachDebugLineInfoEntry.ULEB128(dis);
                    discriminator = uleb128.result;
                    break;
                default:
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
     * dwarf行号调试信息打印
     */
    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        // If parsing stopped at the version check, only the error line is printed, not the header
        // fields.
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        // The version is printed with a ".0" suffix, so 3 is shown as "3.0".
        System.out.printf("版本：%d.0\n", version);
        String fileMode = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + fileMode);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);

        printDirTable();
        printFileNameTable();
    }


    /**
     * dwarf行号调试信息的目录列表打印
     */
    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        // Directories are listed with numbers from 1, so entry i of dirTable is shown as i + 1.
        for (int i = 0; i < dirTable.size(); i++) {
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    /**
     * dwarf行号调试信息的文件列表打印
     */
    @Override
    public void printFileNameTable() {
        // Prints the heading box for the file list, matching the directory list layout.
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < fileNameTable.size(); i++) {
        }
    }
}
