/*
 * Parses one DWARF version 4 line-number program from a file, starting at a given byte offset, and
 * runs its state machine. parseFile reads the header fields in order and fills the directory and
 * file tables. It then sets restLength and hands the stream to parseOpcode. parseOpcode sends each
 * opcode to the special, standard or extended handler, and every handler updates the shared
 * register fields (address, line, opIndex, flags) that this class inherits; special opcodes and
 * DW_LNS_copy add a row through addToLineInfoTable. The print methods show the parsed header and
 * tables, so they are only meaningful after parseFile has run.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfDebugLineInfoEntry4 extends ElfDebugLineInfoEntry {

    /**
     * 版本4支持
     */
    public static final short VERSION = 4;

    public ElfDebugLineInfoEntry4() {
    }

    /**
     * Returns true only if the header parses, the version is 4 and the opcode loop succeeds. Every
     * exception is caught and printed, so any failure shows to the caller only as false, and the
     * stream is closed in finally.
     */
    @Override
    public boolean parseFile(String filePath, long entryOffset) {
        boolean result = false;
        BufferedInputStream dis = null;
        if (null == filePath) {
            return result;
        }

        try {
            File debugLineElfFile = new File(filePath);
            dis = new BufferedInputStream(new FileInputStream(debugLineElfFile));

            // The header is read starting at entryOffset, not at the start of the file.
            Util.skipBufferedInputStream(dis, entryOffset);

            //读取单元长度数据
            dis.read(intByteArray);
            // The 4-byte length is masked to unsigned so that values above 2^31 stay positive. The
            // value 0xFFFFFFFF is the DWARF escape for the 64-bit format: the real length follows
            // in 8 bytes, and unitLengthByteNumber becomes 12.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;
            unitLengthByteNumber = 4;
            if (0xFFFFFFFFL == unitLength) {
                is32Bit = false;
                dis.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }
            //读取版本数据
            dis.read(shortByteArray);
            this.version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
            // Any other version throws, the catch below handles it, and parseFile returns false
            // without reading further.
            if (VERSION != this.version) {
                throw (new Exception("行号调试信息的DWARF版本错误，请检查！"));
            }

            // The width of the header length follows the format chosen by the unit length: 8 bytes
            // for 64-bit DWARF, otherwise 4 bytes masked to unsigned.
            if (false == is32Bit) {
                dis.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            } else {
                dis.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;
            }

            // These single-byte fields are masked to 0..255, except lineBase. The cast to byte
            // keeps lineBase signed, so 0xFB becomes -5.
            minInstructionLength = dis.read() & 0xFF;
            maxInstructionLength = dis.read() & 0xFF;
            defaultIsStmt = dis.read() & 0xFF;
            lineBase = (byte) dis.read();
            lineRange = dis.read() & 0xFF;
            opcodeBase = dis.read() & 0xFF;
            // The array holds operand counts for standard opcodes 1 to opcodeBase-1, so an
            // opcodeBase of 13 gives 12 entries. An opcodeBase of 0 gives a negative size, which
            // throws and makes the method return false.
            standardOpcodeLengths = new byte[opcodeBase-1];
            dis.read(standardOpcodeLengths);

            // The tables come straight after the opcode lengths and must be read in this order, so
            // that the stream sits at the first opcode when parseOpcode starts.
            fillDirTable(dis);
            fillFileNameTable(dis);
            // restLength must be set before the loop, because parseOpcode tests it to decide when
            // to stop.
            initRestLength();
            result = parseOpcode(dis);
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
        return result;
    }


    /**
     * 解析行号调试信息操作码
     */
    private boolean parseOpcode(BufferedInputStream dis) {
        boolean result = false;
        if (null == dis) {
            return (result);
        }

        // A restLength of zero means an empty program, which counts as success.
        if (0 == restLength) {
            result = true;
            return (result);
        }

        try {
            byte opcode = 0;
            // The loop keeps going while each handler returns true. The normal exit is the
            // restLength check above, which returns the true left by the last handler.
            do {
                if (restLength <= 0) {
                    return (result);
                }
                opcode = readByteFromFile(dis);

                OpcodeType opcodeType = getOpcodeType(opcode);
                switch (opcodeType) {
                    case SPECIAL_OPCODE: {
                        result = parseSpecialOpcode(opcode);
                        break;
                    }
                    case STANDARD_OPCODE: {
                        result = parseStandardOpcode(opcode, dis);
                        break;
                    }
                    case EXTENDED_OPCODE: {
                        result = parseExtendedOpcode(dis);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } while (result);
            // This line is reached only when a handler returned false. The catch right below turns
            // it into a false result.
            throw (new Exception("行号信息操作码解析错误:" + opcode));
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
            result = false;
        }
        return (result);
    }

    /**
     *
     * 解读特殊操作码
     *
     * @param specialOpcode
     * 传入的特复操作码
     *
     * @return 是否解读成功	返回真表示操作码符合特殊操作码的条件，解读无误
     *						返回假表示操作不符合特殊操作码的条件，解读出错
     */
    private boolean parseSpecialOpcode(byte specialOpcode) {
        // The byte is masked because Java bytes are signed, so opcodes 128..255 compare correctly
        // against opcodeBase.
        long opc = specialOpcode & 0xFF;
        // 检查操作码是否满足特殊操作码条件
        if (opc < (opcodeBase & 0xFF)) {
            return false;
        }

        // Example with opcodeBase 13, lineBase -5, lineRange 14, both instruction lengths 1,
        // opIndex 0 and opcode 75: adjusted is 62, the advance is 62/14=4, lineInc is -5+62%14=1
        // and addressInc is 4. So line rises by 1 and address by 4.
        long adjustedOpcode = opc - opcodeBase;
        long operationAdvance = adjustedOpcode / lineRange;
        long lineInc = lineBase + adjustedOpcode % lineRange;
        // Address moves only by whole instructions, and opIndex keeps the remainder. A
        // maxInstructionLength of 0 throws ArithmeticException, which parseOpcode catches and
        // turns into false.
        long addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);

        line += lineInc;
        address += addressInc;
        opIndex = (opIndex + operationAdvance) % maxInstructionLength;
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;
        discriminator = 0;
        addToLineInfoTable();
        return true;
    }

    /**
     * 解析标准操作码
     */
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis) {
        boolean result = false;
        long opc = opcode & 0xFF;
        // Values at or above opcodeBase are special opcodes and are not handled here.
        if (opc >= (opcodeBase & 0xFF)) {
            return (result);
        }
        if (null == dis) {
            return (result);
        }
        try {
            long adjustedOpcode = 0;
            long operationAdvance = 0;

            long addressInc = 0;
            long lineInc = 0;

            switch (opcode) {
                // Adds a row with the current registers, then clears the flags and discriminator
                // that belong to one row only.
                case StandardOpcode.DW_LNS_copy: {
                    addToLineInfoTable();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    discriminator = 0;
                    break;
                }
                case StandardOpcode.DW_LNS_advance_pc: {
                    // The ULEB128 operand is an operation advance. It is split between address and
                    // opIndex in the same way as for a special opcode.
                    ULEB128 uleb = new ULEB128(dis);
                    operationAdvance = uleb.result;
                    addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
                    address += addressInc;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;
                }
                case StandardOpcode.DW_LNS_advance_line: {
                    SLEB128 sleb = new SLEB128(dis);
                    lineInc = sleb.result;
                    line += lineInc;
                    break;
                }
                case StandardOpcode.DW_LNS_set_file: {
                    ULEB128 uleb = new ULEB128(dis);
                    fileIndex = uleb.result;
                    break;
                }
                case StandardOpcode.DW_LNS_set_column: {
                    ULEB128 uleb = new ULEB128(dis);
                    column = uleb.result;
                    break;
                }
                case StandardOpcode.DW_LNS_negate_stmt: {
                    isStmt = !isStmt;
                    break;
                }
                case StandardOpcode.DW_LNS_set_basic_block: {
                    basicBlock = true;
                    break;
                }
                case StandardOpcode.DW_LNS_const_add_pc: {
                    // Advances the address as special opcode 255 would, but leaves line alone and
                    // adds no row. With opcodeBase 13 and lineRange 14, adjusted is 242 and the
                    // advance is 17.
                    adjustedOpcode = 255 - opcodeBase;
                    operationAdvance = adjustedOpcode / lineRange;
                    addressInc = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
                    address += addressInc;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;
                }
                case StandardOpcode.DW_LNS_fixed_advance_pc: {
                    // The unsigned 16-bit operand is added to address unscaled by
                    // minInstructionLength, and opIndex is reset.
                    address += (readShortFromFile(dis) & 0xFFFF);
                    opIndex = 0;
                    break;
                }
                case StandardOpcode.DW_LNS_set_prologue_end: {
                    prologueEnd = true;
                    break;
                }
                case StandardOpcode.DW_LNS_set_epilogue_begin: {
                    epilogue_begin = true;
                    break;
                }
                case StandardOpcode.DW_LNS_set_isa: {
                    ULEB128 uleb = new ULEB128(dis);
                    isa = uleb.result;
                    break;
                }
                default: {
                    // Any opcode below opcodeBase that is not listed above ends up here, and the
                    // catch turns it into false.
                    throw (new Exception("存在未实现的规则:" + opcode));
                }
            }
            result = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return (result);
    }

    /**
     * 解析扩展操作码
     */
    private boolean parseExtendedOpcode(BufferedInputStream dis) {
        boolean result = false;
        if (null == dis) {
            return (result);
        }
        try {
            // 跳过扩展操作码的长度
            new ULEB128(dis);

            byte extendedOpcode = readByteFromFile(dis);
            switch (extendedOpcode) {
                case ExtendedOpcode.DW_LNE_end_sequence: {
                    // Resets the registers for the next sequence; no row is added here.
                    initRegisters();
                    break;
                }
                case ExtendedOpcode.DW_LNE_set_address: {
                    // The width of the operand depends on is32: 4 bytes masked to unsigned when it
                    // is set, otherwise 8 bytes.
                    if (true == is32) {
                        address = readIntFromFile(dis) & 0xFFFFFFFFL;
                    } else {
                        address = readLongFromFile(dis);
                    }
                    break;
                }
                case ExtendedOpcode.DW_LNE_define_file: {
                    // FileNameEntry reads its own fields from the stream, and the new entry goes
                    // at the end of the table so later set_file indices can refer to it.
                    ElfDebugLineInfoEntry.FileNameEntry fne = new ElfDebugLineInfoEntry.FileNameEntry(dis);
                    fileNameTable.add(fne);
                    break;
                }
                case ExtendedOpcode.DW_LNE_set_discriminator: {
                    ULEB128 uleb = new ULEB128(dis);
                    discriminator = uleb.result;
                    break;
                }
                default: {
                    throw (new Exception("存在未实现的规则:" + extendedOpcode));
                }
            }
            result = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return (result);
    }


    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        // Prints only the banner when the version is not 4, for example before parseFile has run
        // or after it failed the version check.
        if (VERSION != this.version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        System.out.printf("版本：%d.0\n", this.version);

        String strFs = true == this.is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + strFs);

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
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        // Entries are numbered from 1 for display, while the underlying index starts at 0.
        for (int i = 0; i < dirTable.size(); i++) {
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }

    }

    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < fileNameTable.size(); i++) {
            // Shows only each entry's fileName, not its other fields.
            System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
        }

    }


}
