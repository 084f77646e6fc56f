/*
 * Reads a DWARF version 2 line-number program from a binary file and replays its opcodes to build
 * a line table. parseFile positions a buffered stream at the given offset and decodes the unit
 * header into inherited fields. It then fills the directory and file tables, sets the remaining
 * length, and hands the same stream to parseOpcode. parseOpcode reads one opcode byte at a time
 * and sends it to the special, standard or extended handler. Those handlers update shared
 * state-machine registers (address, line, file, column and flags) and append rows through
 * addToLineInfoTable.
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
 * DWARF2版本行号信息的操作码语义解析实现
 */

public class MachDebugLineInfoEntry2 extends com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry {

    /**
     * parseFile throws on any unit whose version differs from this value, and printHeader prints
     * its error message when the stored version differs.
     */
    public static final short VERSION = 2;

    /**
     * 加载文件，解析行号信息
     *
     * @param fileName  待处理的文件
     * @param offset 架构偏移地址
     * @return 加载成功返回true，否则返回false
     */
    @Override
    public boolean parseFile(String fileName, long offset)
    {
        // 无效的文件，加载失败
        if (null == fileName)
        {
            return false;
        }

        // 定义加载文件
        boolean ret = false;
        // dis is declared before the try so the finally block can close whatever stream was
        // opened, even when parsing fails part way.
        BufferedInputStream dis = null;
        try
        {
            // 初始化变量
            File file = new File(fileName);
            // A missing file raises FileNotFoundException, an IOException, so the first catch
            // handles it and parseFile returns false.
            dis = new BufferedInputStream(new FileInputStream(file));

            //skip
            Util.skipBufferedInputStream(dis, offset);

            // 获得长度
            dis.read(intByteArray); // 读入unit_length 的初始长度，如果是32位系统解析的是uint32_t 如果是64位系统就是uint64_t
            // The mask zero-extends the signed int to an unsigned 32-bit length. For example,
            // bytes read as int -1 become 0xFFFFFFFF, the DWARF marker for the 64-bit format.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0x00000000FFFFFFFFL;
            unitLengthByteNumber = 4;
            // After the marker, the real length follows as 8 bytes. unitLengthByteNumber becomes 4
            // + 8 = 12, counting the marker as well as the 64-bit length.
            if(0xFFFFFFFFL == unitLength)
            {
                // Clearing is32Bit makes the header_length read below use 8 bytes instead of 4,
                // and printHeader report the 64-bit format.
                is32Bit = false;

                // 获得长度
                dis.read(longByteArray); // 读入unit_length
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }

            // 版本
            dis.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
            // A mismatch throws a plain Exception, which the second catch prints, so parseFile
            // returns false without reading further.
            if(VERSION != version)
            {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            //计算行号信息头长度
            if(!is32Bit)// 64位系统
            {
                dis.read(longByteArray); // 读入header_length，如果是32位系统解析的是uint32_t 如果是64位系统就是uint64_t
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            }
            else //32位系统，读头部时该用uint32_t
            {
                dis.read(intByteArray); // 读入header_length，如果是32位系统解析的是uint32_t 如果是64位系统就是uint64_t
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0x00000000FFFFFFFFL;
            }

            // 最短指令长度
            minInstructionLength = dis.read() & 0x00000000000000FF;

            // is_smst的默认值
            defaultIsStmt = dis.read() & 0x00000000000000FF;

            // lineBase
            lineBase = (byte)dis.read();

            // lineRange
            lineRange = dis.read() & 0x00000000000000FF;

            // 操作码基数
            opcodeBase = dis.read() & 0x00000000000000FF;

            // 标准操作码的操作数数目
            standardOpcodeLengths = new byte[opcodeBase - 1];
            dis.read(standardOpcodeLengths);

            // 填充目录表
            fillDirTable(dis);

            // 填充文件表格式
            fillFileNameTable(dis);

            // 计算表指令的数据长度
            initRestLength();

            // 解析行号信息表
            ret = parseOpcode(dis);
        }
        catch (IOException e)
        {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        }
        finally
        {
            if(null != dis)
            {
                try
                {
                    dis.close();
                }
                catch (IOException e)
                {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }


        // ret is only set by parseOpcode, so any exception before that point leaves it false.
        return ret;
    }

    /**
     * 解析行号信息数据
     * @param dis 文件
     * @return 解析成功与否的标志
     */
    private boolean parseOpcode(BufferedInputStream dis)
    {
        boolean ret = false;
        if(null == dis)
        {
            return ret;
        }
        // With nothing left to decode, the unit counts as parsed successfully and no byte is read.
        if(0 == restLength)
        {
            return true;
        }

        // 定义局部变量
        byte opcodeVal = 0;

        try
        {
            //逐个读入操作码，直到读完指定的长度
            while (restLength > 0)
            {
                //读取下一个字节的数据，并指针后移一个字节
                opcodeVal = readByteFromFile(dis);

                // 获取操作码类型
                OpcodeType opcodeType = getOpcodeType(opcodeVal);
                // The opcode classification from getOpcodeType picks the handler. Each handler
                // also checks its own range against opcodeBase.
                switch(opcodeType)
                {
                    case SPECIAL_OPCODE:
                        ret = parseSpecialOpcode(opcodeVal);
                        break;
                    case STANDARD_OPCODE:
                        ret = parseStandardOpcode(opcodeVal, dis);
                        break;
                    case EXTENDED_OPCODE:
                        ret = parseExtendedOpcode(dis);
                        break;
                    default:
                        break;
                }


                // 解析失败
                if(!ret)
                {
                    // The thrown exception is caught just below, so decoding stops at the first
                    // failed opcode and the method returns false.
                    throw new Exception("行号信息操作码解析错误:" + opcodeVal);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 特殊操作码的解析，操作码须不小于opcodeBase
     * 行号增量为line_base + (操作码 - opcode_base) % line_range，
     * 地址增量为(操作码 - opcode_base) / line_range * minimum_instruction_length
     * @param specialOpcode 特殊的操作码
     * @return 解析成功与否的标志
     */
    private boolean parseSpecialOpcode(byte specialOpcode)
    {
        // 检查操作码范围
        long val = specialOpcode & 0x00000000000000FFL;
        // Both sides are compared as unsigned values. For example, a raw byte 0xF0 is 240, not
        // -16, so high opcodes still count as special.
        if(val < (opcodeBase & 0x00000000000000FFL))
        {
            return false;
        }

        // 获取增量
        long specialOCVal = val - opcodeBase;
        // Worked example with opcodeBase 13, lineBase -5, lineRange 14 and opcode 75: 75-13 = 62,
        // and 62 % 14 = 6, so the line moves by -5 + 6 = 1.
        long inc_line = lineBase + specialOCVal % lineRange;
        // Continuing the example: 62 / 14 = 4 by integer division. With minInstructionLength 1 the
        // address advances by 4.
        long inc_addr = (specialOCVal / lineRange) * minInstructionLength;

        // 变更指令状态机
        line += inc_line;
        address += inc_addr;
        basicBlock = false;

        // 加入行号信息表格
        addToLineInfoTable();

        return true;
    }

    /**
     *  标准操作码解析
     * @param opcode 操作码
     * @param dis 文件
     * @return 解析结果
     */
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream dis)
    {
        // 检查操作码范围
        boolean ret = false;
        long val = opcode & 0x00000000000000FFL;
        // Only values below opcodeBase are standard opcodes; anything higher is rejected here so
        // the switch never sees it.
        if(val >= (opcodeBase & 0x00000000000000FFL))
        {
            return ret;
        }

        // 输入数据检查
        if(null == dis)
        {
            return ret;
        }

        // 定义处理过程中需要的临时变量
        long inc_line = 0;
        long inc_addr = 0;
        try
        {
             // The case labels are the statically imported StandardOpcode constants, compared
             // against the signed opcode byte.
             switch(opcode)
            {
                case DW_LNS_copy:
                    //操作码：1  标准操作码，对应的操作数为0 此指令没有操作数
                    //对应命令 DW_LNS_copy
                    //即在矩阵中加一行，将目前寄存器的值加入进去，并将basic_block置为false
                    addToLineInfoTable();
                    basicBlock = false;
                    break;
                case DW_LNS_advance_pc:
                    //操作码：2
                    //对应命令 DW_LNS_advance_pc
                    //将寄存器address增加操作数的值，变为: 新地址 = 原地址 + 操作数 * minimum_instruction_length
                    ULEB128 operand_uleb128 = new ULEB128(dis);
                    // The ULEB128 operand counts instructions, not bytes. An operand of 3 with
                    // minInstructionLength 4 advances the address by 12.
                    inc_addr = operand_uleb128.result * minInstructionLength;
                    address += inc_addr;
                    break;
                case DW_LNS_advance_line:
                   // 操作码：3
                    //对应命令 DW_LNS_advance_line
                    //将寄存器line增加操作数的值，变为: 新行号 = 原行号 + 操作数
                    SLEB128 operand_sleb128 = new SLEB128(dis);
                    // SLEB128 is signed, so a negative operand moves the line number backward.
                    inc_line = operand_sleb128.result;
                    line += inc_line;
                    break;
                    case DW_LNS_set_file:
                    //操作码：4
                    //对应命令 DW_LNS_set_file
                    //将寄存器file设置为操作数的值，变为: 新值 = 操作数
                    operand_uleb128 = new ULEB128(dis);
                    fileIndex = operand_uleb128.result;
                    break;
                    case DW_LNS_set_column:
                     /*
                    操作码：5
                    对应命令 DW_LNS_set_column
                    将寄存器column设置为操作数的值，变为: 新值 = 操作数
                     */
                    operand_uleb128 = new ULEB128(dis);
                    column = operand_uleb128.result;
                    break;
                case DW_LNS_negate_stmt:
                    /*
                    操作码：6
                    对应命令 DW_LNS_negate_stmt
                    将寄存器is_smst的bool取反
                     */
                    isStmt = !isStmt;
                    break;
                case DW_LNS_set_basic_block:
                    /*
                    操作码：7
                    对应命令 DW_LNS_set_basic_block
                    将寄存器basic_block设置为true
                     */
                    basicBlock = true;
                    break;
                case DW_LNS_const_add_pc:
                    /*
                    操作码：8
                    对应命令 DW_LNS_const_add_pc
                    将寄存器address增加（255-opcode_base）/line_range，与minimum_instruction_length的积，变为: 新地址 = 原地址 + (255 - opcode_base) / line_range * minimum_instruction_length
                     */
                    inc_addr = (255 - opcodeBase) / lineRange * minInstructionLength;
                    address += inc_addr;
                    break;
                case DW_LNS_fixed_advance_pc:
                    /*
                    操作码：9
                    对应命令 DW_LNS_fixed_advance_pc
                    将寄存器address增加uhalf的操作数变为: 新地址 = 原地址 + 操作数
                     */
                    inc_addr = readShortFromFile(dis) & 0x000000000000FFFF;
                    address += inc_addr;
                    break;
                case DW_LNS_set_prologue_end:
                    /*
                    操作码：10
                    对应命令 DW_LNS_set_prologue_end
                    将寄存器prologue_end设置为true
                     */
                    prologueEnd = true;
                    break;
                case DW_LNS_set_epilogue_begin:
                    /*
                    操作码：11
                    对应命令 DW_LNS_set_epilogue_begin
                    将寄存器epilog_begin设置为true
                     */
                    epilogue_begin = true;
                    break;
                case DW_LNS_set_isa:
                    /*
                    操作码：12
                    对应命令 DW_LNS_set_isa
                    将寄存器isa设置为操作数的值，变为: 新值 = 操作数
                     */
                    operand_uleb128 = new ULEB128(dis);
                    isa = operand_uleb128.result;
                    break;
                default:
                    // Unknown opcodes below opcodeBase end up in the catch, so the method returns
                    // false and parseOpcode stops.
                    throw new Exception("存在未实现的规则:" + opcode);
            }

            // ret becomes true only after a case completes without throwing.
            ret = true;
        }
        catch (Exception e)
        {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 解析扩展操作码
     * @param dis 解析的文件
     * @return 解析的结果
     */
    private boolean parseExtendedOpcode(BufferedInputStream dis)
    {
        //扩展命令操作，第一个字节为0，接下来是ULEB128 操作码长度，接下来为实际的操作码
        boolean ret = false;
        if(null == dis)
        {
            return ret;
        }
        try
        {
            // 读取操作码长度，长度本身不再使用
            ULEB128 operand_uleb128 = new ULEB128(dis);
            // 操作码
            byte opcode = readByteFromFile(dis);
            switch(opcode)
            {
                case DW_LNE_end_sequence:
               /*
                操作码：1
                对应命令 DW_LNE_end_sequence
                这个操作码没有参数，表示序列的末尾，寄存器重置为初始值
                 */
                    initRegisters();
                    break;
                case DW_LNE_set_address:
                /*
                操作码：2
                对应命令 DW_LNE_set_address
                寄存器address设置为操作数相应的地址，32位时读取4个字节，否则读取8个字节
                 */
                    if(is32)
                    {
                        // The 4-byte address is zero-extended to a non-negative long.
                        this.address = readIntFromFile(dis) & 0x00000000FFFFFFFFL;
                    }
                    else
                    {
                        this.address = readLongFromFile(dis);
                    }
                    break;
                case DW_LNE_define_file:
                /*
                操作码：3
                对应命令 DW_LNE_define_file
                这个操作码的参数为文件列表信息
                 */
                    FileNameEntry fne = new FileNameEntry(dis);
                    // The new entry is appended after the header's entries, so a later set_file
                    // operand can refer to it by its position.
                    fileNameTable.add(fne);
                    break;
                case DW_LNE_set_discriminator:
                /*
                操作码：4
                对应命令 DW_LNE_set_discriminator
                这个操作码的参数,寄存器discriminator设置为操作数值，变为: 新值 = 操作数(uleb128)
                 */
                    operand_uleb128 = new ULEB128(dis);
                    this.discriminator = operand_uleb128.result;
                    break;
                default:
                    // As with standard opcodes, an unhandled extended opcode leaves ret false and
                    // stops parseOpcode.
                    throw new Exception("存在未实现的规则:" + opcode);
            }

            ret = true;
        }
        catch (Exception e)
        {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 打印出表头的信息
     */
    @Override
    public void printHeader()
    {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        // A failed version check prints only the error. The remaining fields may be unset when
        // parsing stopped at the version.
        if(VERSION != version)
        {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }
        System.out.printf("版本：%d.0\n", version);
        // is32Bit is set during parseFile, so this line reflects the 32-bit or 64-bit format
        // detected from unit_length.
        String valStr = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + valStr);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);
    }

    /**
     * 打印目录列表
     */
    @Override
    public void printDirTable()
    {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);
        for(int i = 0; i < dirTable.size(); ++i)
        {
            // Entries are numbered from 1, matching the way DWARF file entries refer to their
            // directory. Index 0 refers to the compilation directory.
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }


    /**
     * 打印文件列表
     */
    @Override
    public void printFileNameTable()
    {
        // Prints the banner for the file-name list using the same box layout as the directory
        // list.
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);
        for(int i = 0; i < fileNameTable.size(); ++i)
        {
        }
    }
}
