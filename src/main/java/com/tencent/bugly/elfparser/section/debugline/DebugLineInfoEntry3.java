/*
 * Parses one DWARF version 3 line-number unit from a library file, starting at a given byte
 * offset, and prints its header. parseFile reads the unit length, version and header fields, then
 * the directory and file-name tables. It then runs the line-number program through parseOpcode,
 * which sends each opcode to the special, standard or extended handler. Those handlers update the
 * inherited state registers (address, line, column, flags) and emit rows through
 * addToLineInfoTable. The print methods only read fields that parseFile sets, so they show
 * meaningful values only after it has run.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 行号调试信息中，版本号为3的内容的解析、打印类
 */
public class DebugLineInfoEntry3 extends DebugLineInfoEntry {
    /**
     * DWARF版本编号
     */
    public static final short VERSION = 3;

    @Override
    public boolean parseFile(String libPath, long debugLineOffset) {
        // Stays false unless the whole header parses and the opcode program ends successfully;
        // every failure path logs and returns this value.
        boolean ret = false;

        if (null == libPath) {
            return ret;
        }

        BufferedInputStream elfBis = null;
        try {
            // 跳到行号调试信息的起始位置
            File file = new File(libPath);
            elfBis = new BufferedInputStream(new FileInputStream(file));
            // Skips straight to the start of the unit, so debugLineOffset must be the absolute
            // file offset of the line-number data.
            Util.skipBufferedInputStream(elfBis, debugLineOffset);
            // 计算行号调试信息长度
            elfBis.read(intByteArray);
            // Masking with 0xffffffffL keeps the 32-bit length unsigned, so a value above 2^31
            // does not become negative.
            unitLength = 0xffffffffL & Util.byteArrayToInt(intByteArray);
            unitLengthByteNumber = 4;
            // A first word of 0xffffffff is the DWARF escape marking the 64-bit format. The real
            // length follows as 8 bytes, which makes unitLengthByteNumber 4 + 8 = 12.
            if (0xffffffffL == unitLength) {
                // 为64位
                is32Bit = false;
                elfBis.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray);
                unitLengthByteNumber += 8;
            }
            // 对比DWARF版本
            elfBis.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray);
            // Only version 3 is accepted. A mismatch throws into the generic catch below, so
            // parseFile returns false and printHeader later refuses to print.
            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }
            // 计算行号调试信息头部长度
            if (!is32Bit) {
                // The header length field has the same width as the unit format: 8 bytes for
                // 64-bit and 4 bytes for 32-bit.
                elfBis.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray);
            } else {
                elfBis.read(intByteArray);
                headerLength = 0xffffffffL & Util.byteArrayToInt(intByteArray);
            }
            // 最短指令长度
            minInstructionLength = 0xff & elfBis.read();
            // is_smst的默认值
            defaultIsStmt = 0xff & elfBis.read();
            // lineBase
            lineBase = (byte) elfBis.read();
            // lineRange
            lineRange = 0xff & elfBis.read();
            // opcodeBase
            opcodeBase = 0xff & elfBis.read();
            // standardOpcodeLengths
            standardOpcodeLengths = new byte[opcodeBase - 1];
            // Holds the operand counts for standard opcodes 1 through opcodeBase-1, which is why
            // the array is one shorter than opcodeBase.
            elfBis.read(standardOpcodeLengths);
            // 目录列表
            fillDirTable(elfBis);
            // 文件名列表
            fillFileNameTable(elfBis);
            // Runs only after the header and both tables are consumed, because parseOpcode uses
            // restLength to decide when the opcode program is exhausted.
            initRestLength();
            // 行号信息操作码部分;
            ret = parseOpcode(elfBis);
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            // Runs on success and on every failure, so the stream is closed even when parsing
            // throws.
            if (null != elfBis) {
                try {
                    elfBis.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * 解析行号信息的操作码部分
     *
     * @param elfBis 输入流
     * @return 是否解析成功
     */
    private boolean parseOpcode(BufferedInputStream elfBis) {
        boolean ret = false;
        if (null == elfBis) {
            return ret;
        }

        // An empty program is treated as success and produces no rows.
        if (0 == this.restLength) {
            // 行号信息为0也是可以的
            return true;
        }

        try {
            byte opcode;
            do {
                // Once the remaining length is used up, the loop returns the previous handler's
                // result. That result is true here, since the loop only repeats after a success.
                if (this.restLength <= 0) {
                    return ret;
                }
                opcode = readByteFromFile(elfBis);
                OpcodeType opcodeType = getOpcodeType(opcode);
                switch (opcodeType) {
                    case SPECIAL_OPCODE: {
                        // 特殊操作码
                        ret = parseSpecialOpcode(opcode);
                    }
                    break;
                    case STANDARD_OPCODE: {
                        // 标准操作码
                        ret = parseStandardOpcode(opcode, elfBis);
                    }
                    break;
                    case EXTENDED_OPCODE: {
                        // 扩展操作码
                        ret = parseExtendedOpcode(elfBis);
                    }
                    break;
                    default: {
                    }
                    break;
                }
            } while (ret);

            // Reached only when a handler returned false. The throw sends control to the catch,
            // which logs the offending opcode and returns false.
            throw new Exception("行号信息操作码解析错误:" + opcode);

        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * 解析特殊操作码
     *
     * @param specialOpcode 操作码值
     * @return 是否操作成功
     */
    private boolean parseSpecialOpcode(byte specialOpcode) {
        // Opcodes below opcodeBase are standard or extended, not special. Both sides are masked so
        // bytes above 127 compare as unsigned.
        if ((0xffL & specialOpcode) < (0xffL & opcodeBase)) {
            return false;
        }

        // Worked example with opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1,
        // for opcode 75. adjust = 62, lineInc = -5 + 62 % 14 = 1, and addressInc = 62 / 14 * 1 =
        // 4.
        long adjust = (0xffL & specialOpcode) - opcodeBase;
        long lineInc = lineBase + adjust % lineRange;
        long addressInc = adjust / lineRange * minInstructionLength;
        // 增加行号
        line += lineInc;
        // 增加偏移地址
        address += addressInc;
        // 重置标志
        basicBlock = false;
        // Special opcodes clear these flags after advancing address and line, and before the row
        // is added.
        prologueEnd = false;
        epilogue_begin = false;
        // 加入行号信息表
        addToLineInfoTable();
        return true;
    }

    /**
     * 解析标准操作码
     *
     * @param opcode 操作码
     * @param elfBis 输入流
     * @return 是否解析成功
     */
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream elfBis) {
        boolean ret = false;
        // Guards against an opcode at or above opcodeBase, which belongs to the special range.
        if ((0xffL & opcode) >= (0xffL & opcodeBase)) {
            return ret;
        }

        if (null == elfBis) {
            return ret;
        }

        try {
            long addressInc;
            long lineInc;
            // The switch compares the raw signed byte with the StandardOpcode constants. Any value
            // without a case throws, and the method then returns false.
            switch (opcode) {
                case StandardOpcode.DW_LNS_copy: {
                    // 加入行号信息表;
                    addToLineInfoTable();
                    // 重置标志
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                }
                break;
                case StandardOpcode.DW_LNS_advance_pc: {
                    // 增加偏移地址
                    addressInc = minInstructionLength * (new ULEB128(elfBis)).result;
                    address += addressInc;
                }
                break;
                case StandardOpcode.DW_LNS_advance_line: {
                    // SLEB128，增加行号
                    lineInc = (new SLEB128(elfBis)).result;
                    line += lineInc;
                }
                break;
                case StandardOpcode.DW_LNS_set_file: {
                     // Only stores the new index; no row is emitted until a copy or a special
                     // opcode follows.
                     fileIndex = (new ULEB128(elfBis)).result;
                }
                break;
                case StandardOpcode.DW_LNS_set_column: {
                    // 更新代码列号
                    column = (new ULEB128(elfBis)).result;
                }
                break;
                case StandardOpcode.DW_LNS_negate_stmt: {
                    // Flips the current is_stmt flag rather than setting it.
                    isStmt = !isStmt;
                }
                break;
                case StandardOpcode.DW_LNS_set_basic_block: {
                    basicBlock = true;
                }
                break;
                case StandardOpcode.DW_LNS_const_add_pc: {
                    // Advances the address as special opcode 255 would, without changing the line
                    // or adding a row. For example, with opcodeBase 13, lineRange 14 and
                    // minInstructionLength 1, this gives 242 / 14 = 17 bytes.
                    long adjust = 255 - opcodeBase;
                    addressInc = adjust / lineRange * minInstructionLength;
                    address += addressInc;
                }
                break;
                case StandardOpcode.DW_LNS_fixed_advance_pc: {
                    // Reads a 2-byte unsigned operand and adds it directly, with no
                    // minInstructionLength scaling.
                    address += 0xffffL & readShortFromFile(elfBis);
                }
                break;
                case StandardOpcode.DW_LNS_set_prologue_end: {
                    prologueEnd = true;
                }
                break;
                case StandardOpcode.DW_LNS_set_epilogue_begin: {
                    epilogue_begin = true;
                }
                break;
                case StandardOpcode.DW_LNS_set_isa: {
                    isa = (new ULEB128(elfBis)).result;
                }
                break;
                default: {
                    throw new Exception("存在未实现的规则:" + opcode);
                }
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
     * @param elfBis 输入流
     * @return 是否解析成功
     */
    private boolean parseExtendedOpcode(BufferedInputStream elfBis) {
        boolean ret = false;
        if (null == elfBis) {
            return ret;
        }

        try {
            // 扩展操作码长度
            ULEB128 length = new ULEB128(elfBis);

            byte opcode = readByteFromFile(elfBis);

            switch (opcode) {
                case ExtendedOpcode.DW_LNE_end_sequence: {
                    // 结束行号信息
                    initRegisters();
                }
                break;
                case ExtendedOpcode.DW_LNE_set_address: {
                    // The operand width is the op length less the opcode byte.
                    if (length.result - 1 == 4) {
                        // A 4-byte operand is masked to stay unsigned. Any other length reads 8
                        // bytes.
                        address = 0xffffffffL & readIntFromFile(elfBis);
                    } else {
                        address = readLongFromFile(elfBis);
                    }
                }
                break;
                case ExtendedOpcode.DW_LNE_define_file: {
                    // Reads an entry from the stream and appends it to the table, so that later
                    // set_file indexes can refer past the entries listed in the header.
                    FileNameEntry fne = new FileNameEntry(elfBis);
                    fileNameTable.add(fne);
                }
                break;
                case ExtendedOpcode.DW_LNE_set_discriminator: {
                    discriminator = (new ULEB128(elfBis)).result;
                }
                break;
                default: {
                    throw new Exception("存在未实现的规则:" + opcode);
                }
            }
            ret = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");
        // 打印头部信息的格式
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }
        System.out.printf("版本：%d.0\n", version);
        String fileFormat = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + fileFormat);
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

    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);
        for (int i = 0; i < dirTable.size(); i++) {
            // Entries are numbered from 1 in the printed list.
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);
        for (int i = 0; i < fileNameTable.size(); i++) {
            // Only the fileName of each entry is printed; its other fields are not shown.
            System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
        }
    }
}
