/*
 * Parses one DWARF version 2 line-number program from a file at a given byte offset, and prints
 * its header and tables. parseFile opens the file and skips to the offset. It reads the header
 * fields into inherited state, fills the directory and file-name tables, then passes the stream to
 * parseOpcode. parseOpcode reads opcode bytes while restLength is positive and sends each one to
 * the special, standard or extended parser. Those parsers update the shared registers (address,
 * line, fileIndex, column, isStmt, basicBlock, discriminator) and append rows through
 * addToLineInfoTable. A false result from any parser stops the loop and fails the whole parse, and
 * the print methods only show fields left by an earlier parseFile call.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/************************************************************************************
 * 本类描述DWARF 2 行号调试信息
 *
 * DWARF 2 行号调试信息主要分为两部分，分别是Header和Body。
 *
 * Header记录了行号调试信息的相关信息。
 * 比如，Entry长度 、DWARF 版本、Header 长度、目录表、文件表 等；
 *
 * Body记录了 指令地址、代码行号 之间的对应关系，以及一些更详细的信息。
 * Body是由操作码和操作数_列表组成程序；
 ************************************************************************************/
public class DebugLineInfoEntry2 extends DebugLineInfoEntry{

    /**
     * Only units whose header version equals this value are parsed or printed; any other version
     * makes parseFile fail and printHeader print an error instead.
     */
    public static final short VERSION = 2; // 行号调试信息的DWARF版本

    /**
     * 该类的关键函数
     * 解析特定的文件、特定的偏移位置
     */
    @Override
    public boolean parseFile(String fileName, long offset) {
        // Stays false unless the whole header is read and parseOpcode succeeds, so every exception
        // path returns false.
        boolean ret = false;
        BufferedInputStream dis = null;

        if (null == fileName) {
            return ret;
        }

        try {
            // 打开文件，获取文件流
            File file = new File(fileName);
            // The finally block closes this stream on every path, including the version exception
            // thrown below.
            dis = new BufferedInputStream(new FileInputStream(file));

            // 跳过offset个字节
            Util.skipBufferedInputStream(dis, offset);

            /** 读取行号调试信息的Header部分 **/

            // 读取4个字节(32-bit)，用作行号调试信息的总长度。
            dis.read(intByteArray);
            unitLength = Util.byteArrayToInt(intByteArray) & 0xFFFFFFFFL; // Java没有无符号类型，只能用更高精度类型保护高字节不丢失
            unitLengthByteNumber = 4;
            // An initial length of all ones marks the 64-bit DWARF format: the real length follows
            // in the next 8 bytes, so unitLengthByteNumber becomes 4 + 8 = 12 and headerLength
            // below is also read as 8 bytes.
            if (0xFFFFFFFFL == unitLength) { // 表示64-bit
                is32Bit = false;
                dis.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray);
                unitLengthByteNumber += 8;
            }

            // 读取2个字节(ushort)，获取 行号调试信息的DWARF的版本号
            dis.read(shortByteArray);
            // Any value other than 2 is rejected just below, before the rest of the header is
            // read.
            version =  Util.byteArrayToShort(shortByteArray);

            // 确认调试信息的DWARF版本号，由调试信息的版本，生成编译器所决定；
            // 本类只负责对DWARF版本号为2的版本进行解析
            if (VERSION != version) {
                // The generic handler further down catches this, so a wrong version only prints a
                // message and parseFile returns false.
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            // 读取header的长度；
            if (!is32Bit) {
                dis.read(longByteArray);
                // The 64-bit format widens header_length to 8 bytes too, while the 32-bit value is
                // masked so it stays unsigned.
                headerLength = Util.byteArrayToLong(longByteArray);
            } else {
                dis.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray) & 0xFFFFFFFFL;
            }

            // 读取一字节(unsigned char)，获取最小的指令长度，单位为字节
            minInstructionLength = dis.read() & 0xFF;

            // 读取一字节(unsigned char)，获取is_stmt寄存器的初始值
            defaultIsStmt = dis.read() & 0xFF;

            // 读取一字节(signed char)，获取line_base的值，表示特殊指令中line域的最小偏移。
            lineBase = (byte) dis.read();

            // 读取一字节(unsigned char)，获取line_range的值，表示特殊指令中line域的范围。
            lineRange = dis.read() & 0xFF;

            // 读取一字节(unsigned char)，获取操作码的基数的,及 标准操作码总个数加1
            opcodeBase = dis.read() & 0xFF;

            // 读取基操作码的对应的参数个数
            standardOpcodeLengths = new byte[opcodeBase - 1];
            // One operand count is read per standard opcode 1 to opcodeBase-1, so opcodeBase 13
            // gives 12 entries; an opcodeBase of 0 makes the size negative, and that exception
            // ends the parse as a header error.
            dis.read(standardOpcodeLengths);

            //处理目录表和文件表
            fillDirTable(dis);
            // The directory table is read before the file table because they follow each other in
            // the stream, and the opcode program is read straight after them.
            fillFileNameTable(dis);

            // 初始化剩余字节数；
            initRestLength();

            // 解析行号表的指令集
            ret = parseOpcode(dis);

        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            if(dis != null) {
                try {
                    dis.close();
                } catch (IOException e1) {
                    System.out.println("文件关闭失败，请检查！");
                    e1.printStackTrace();
                }
            }
        }

        return ret;
    }

    //解析行号操作码列表
    private boolean parseOpcode(BufferedInputStream dis) {
        boolean ret = false;
        byte b = 0x00;

        if(null == dis) {
            return ret;
        }

        // An empty program counts as success, while a negative restLength reaches the loop and
        // returns false on its first check.
        if (0 == restLength) {
            return true;
        }

        try {
            do {
                // When no bytes remain, this returns the result of the last opcode, which is true
                // only if that opcode parsed.
                if (restLength <= 0) {
                    return ret;
                }

                b = readByteFromFile(dis);

                DebugLineInfoEntry.OpcodeType type = getOpcodeType(b);

                switch (type) {
                    case SPECIAL_OPCODE:
                        ret = parseSpecialOpcode(b);
                        break;

                    case STANDARD_OPCODE:
                        ret = parseStandardOpcode(b, dis);
                        break;

                    case EXTENDED_OPCODE:
                        ret = parseExtendedOpcode(dis);
                        break;

                    // A type outside the three cases leaves ret as the previous opcode left it, so
                    // the loop goes on only if that opcode succeeded.
                    default:
                        break;
                }
            } while (ret);

            // The loop only ends here on a false result, so this reports the byte that failed and
            // the catch turns it into a false return.
            if (!ret) {
                throw new Exception("行号信息操作码解析错误:" + b);
            }
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    // 解析特殊操作码
    private boolean parseSpecialOpcode(byte specialOpcode) {
        // Masking makes bytes above 127 positive, e.g. (byte)0xFF becomes 255.
        long so = specialOpcode & 0xff; // 特殊操作码号

        //注意java中没有无符号数，所以用更高精度保护数字不丢失
        if (so < (opcodeBase & 0xFF)) {
            // Bytes below opcodeBase are not special opcodes; returning false ends the opcode
            // loop.
            return false;
        }

        long adjust = so - opcodeBase; // 特殊操作码号 - 标准 操作码个数
        // With opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1, opcode 75
        // gives adjust 62, lineInc -5 + 62 % 14 = 1 and addressInc 62 / 14 * 1 = 4. A lineRange of
        // zero throws ArithmeticException, which parseOpcode catches and reports as a failure.
        long lineInc = lineBase + (adjust % lineRange); // 行号增量值
        long addressInc = (adjust / lineRange) * minInstructionLength; // 指令地址增量值

        // 根据line_inc增量，更新line寄存器
        line += lineInc;

        // 根据op_advance增量，更新address寄存器
        address += addressInc;

        // 根据特殊操作码，记录执行完毕后，置basic_block寄存器为false
        basicBlock = false;

        // 特殊指令最后会把之前修改过的寄存器的值都添加到行号表中
        addToLineInfoTable();

        return true;
    }

    // 解析标准操作码
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis)
    {
        boolean ret = false;

        long so = opcode & 0xff;

        //注意java中没有无符号数，所以用更高精度保护数字不丢失
        if (so >= (opcodeBase & 0xFF)) {
            return ret;
        }

        if(null == dis){
            return ret;
        }

        try {
            long addressInc = 0;
            long lineInc = 0;

            // The switch uses the signed byte, which the check above has already limited to values
            // below opcodeBase.
            switch (opcode) {
            // The row is appended before basicBlock is cleared, so it still records the flag as
            // set by an earlier DW_LNS_set_basic_block.
            case StandardOpcode.DW_LNS_copy: //向行号表添加一行
                addToLineInfoTable();
                basicBlock = false;
                break;

            case StandardOpcode.DW_LNS_advance_pc:
            {
                //读取操作数，计算addressInc，加到address上
                DebugLineInfoEntry.ULEB128 operand = new DebugLineInfoEntry.ULEB128(dis);
                long op_advance = operand.result;
                // This operand counts instruction units and so is scaled by minInstructionLength,
                // unlike DW_LNS_fixed_advance_pc, whose raw 2-byte operand is masked to 0..65535
                // and added unscaled.
                addressInc = op_advance * minInstructionLength;
                address += addressInc;
            }
                break;

            case StandardOpcode.DW_LNS_advance_line:
            {
                //读取操作数， 计算lineInc，加到line上
                DebugLineInfoEntry.SLEB128 operand = new DebugLineInfoEntry.SLEB128(dis);
                // SLEB128 lets this operand be negative, so line can move backwards.
                lineInc = operand.result;
                line += lineInc;
            }
                break;

                //DW_LNS_set_file，设置文件寄存器
            case StandardOpcode.DW_LNS_set_file:
            {
                DebugLineInfoEntry.ULEB128 operand = new DebugLineInfoEntry.ULEB128(dis);
                fileIndex = operand.result;
            }
                break;

                //DW_LNS_set_column，设置列寄存器
            case StandardOpcode.DW_LNS_set_column:
            {
                // 读取操作数，ULEB128编码，计算column
                DebugLineInfoEntry.ULEB128 operand = new DebugLineInfoEntry.ULEB128(dis);
                column = operand.result;
            }
                break;

                //取反is_stmt寄存器值
            case StandardOpcode.DW_LNS_negate_stmt:
                isStmt = !isStmt;
                break;

            case StandardOpcode.DW_LNS_set_basic_block: //设置basic_block寄存器为真
                basicBlock = true;
                break;

            case StandardOpcode.DW_LNS_const_add_pc:
            {
                // 按特殊操作码255的地址增量，更新address寄存器
                long adjust = 255 - opcodeBase;
                // With opcodeBase 13 and lineRange 14 this is 242 / 14 = 17 units; line is left
                // alone and no row is added.
                long op_advance = adjust / lineRange;
                addressInc = op_advance * minInstructionLength;
                address += addressInc;
            }
                break;

                //DW_LNS_fixed_advance_pc，将固定增量加到address上
            case StandardOpcode.DW_LNS_fixed_advance_pc:
                 {
                     // 从文件读取2个字节，无符号,加到address上
                     address += (readShortFromFile(dis) & 0xFFFF);
                 }
                 break;

            default:
                // A standard opcode value with no case here makes this opcode fail, and with it
                // the whole program.
                throw new Exception("存在未实现的规则:" + opcode);
            }

            ret = true;

        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    // 解析扩展操作码
    private boolean parseExtendedOpcode(BufferedInputStream dis) {
        boolean ret = false;

        if(null == dis) {
            return ret;
        }

        try {
            byte opcode;

            // 读取操作码长度，ULEB128编码
            DebugLineInfoEntry.ULEB128 length = new DebugLineInfoEntry.ULEB128(dis);

            // 读取一个字节的扩展操作码
            opcode = readByteFromFile(dis);
            // The length counts the opcode byte and its operand. Each case reads its own operand by
            // opcode.
            switch (opcode) {
            // The registers are reset without adding a final row, and the reset values are what
            // the next sequence in the same program starts from.
            case ExtendedOpcode.DW_LNE_end_sequence:
                // 重置所有寄存器，注意，会影响到行号矩阵；
                initRegisters();
                break;

            case ExtendedOpcode.DW_LNE_set_address:
                // The address width is the op length less the opcode byte. The 4-byte form is
                // masked to stay unsigned.
                if (length.result - 1 == 4) {
                    // 读取4个字节，更新address寄存器
                    address = readIntFromFile(dis) & 0xffffffffL;
                } else {
                    // 读取8个字节，更新address寄存器
                    address = readLongFromFile(dis);
                }
                break;

            case ExtendedOpcode.DW_LNE_define_file: // 在文件名列表中增加表项
                // 读取文件名信息，将其添加到filenametable
                DebugLineInfoEntry.FileNameEntry fne = new DebugLineInfoEntry.FileNameEntry(dis);
                // This extends the table filled from the header, so later DW_LNS_set_file operands
                // can refer to the new entry.
                fileNameTable.add(fne);
                break;

            case ExtendedOpcode.DW_LNE_set_discriminator:
                // 读取操作数，ULEB128编码，计算discriminator寄存器
                DebugLineInfoEntry.ULEB128 operand = new DebugLineInfoEntry.ULEB128(dis);
                discriminator = operand.result;
                break;

            default:
                // An unknown extended opcode throws instead of skipping length.result bytes, so
                // the rest of the program is not parsed and parseFile returns false.
                throw new Exception("存在未实现的规则:" + opcode);
            }

            ret = true;

        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    //打印Header信息
    @Override
    public void printHeader(){
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        // After a failed parse, or with no parse at all, version is not 2, so only the error line
        // is printed.
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        System.out.printf("版本：%d.0\n", version);

        String formatString = "64位";
        // is32Bit is false only when the 64-bit length escape was seen.
        if (is32Bit) {
            formatString = "32位";
        }

        System.out.println("文件格式为：" + formatString);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);
    }

    @Override
    public void printDirTable(){
        // The extra opcodeBase arguments are ignored because these format strings have no
        // specifiers.
        System.out.printf("┌──────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└──────────┘\n", opcodeBase);
        for (int i = 0; i < dirTable.size(); i++) {
            // Entries are numbered from 1, one more than their vector index.
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    @Override
    public void printFileNameTable(){
        System.out.printf("┌──────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└──────────┘\n", opcodeBase);
        for (int i = 0; i < fileNameTable.size(); i++) {
            // Only each entry's fileName is shown, and entries added by DW_LNE_define_file come
            // after those from the header.
            System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
        }
    }
}
