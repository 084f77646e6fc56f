/*
 * Holds what DWARF line-number program parsers share: header fields, the state-machine registers,
 * the row table in symbols, and readers over a BufferedInputStream. The readers subtract the bytes
 * they consume from programRemaining, so once resetRegisters has set it from the header lengths it
 * counts down the opcode bytes left. littleEndian must be set before any fixed-width read, and
 * unitLength, headerLength, is32BitFormat and defaultIsStmt before resetRegisters. classifyOpcode
 * sorts opcodes, endSequence restores the registers, and appendRow turns the current address, file
 * and line into Symbol rows named from sourceFiles.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * DWARF行号程序解析者的基类：头部字段、状态机寄存器、读取函数和行号表.
 * 子类按版本读取头部并执行操作码，parse(path, offset)解析从offset开始的一个单元。
 */
public abstract class LineProgramParser {

    /**
     * Scratch buffers reused by every read of that width, so each value is decoded before the next
     * read overwrites it.
     */
    protected byte[] twoByteBuf = new byte[2];
    protected byte[] fourByteBuf = new byte[4];
    protected byte[] eightByteBuf = new byte[8];
    public boolean littleEndian = true;        // 字节序标志，为true时按小端序读取
    public boolean is32Bit = true;          // 地址是否为4字节
    protected boolean is32BitFormat = true; // 32位DWARF格式（否则为64位）

    // 行号程序头部
    public long unitLength = 0;
    public int lengthFieldSize = 0;         // unit_length字段本身的字节数：4或12
    protected short version = 0;
    protected long headerLength = 0;
    protected int minimumInstructionLength = 0;
    protected int maximumOperationsPerInstruction = 0;
    protected int defaultIsStmt = 0;
    protected byte lineBase = 0;
    protected int lineRange = 0;
    protected int opcodeBase = 0;
    protected byte[] standardOpcodeLengths = null;
    protected Vector<String> includeDirectories = new Vector<String>();
    protected Vector<SourceFileEntry> sourceFiles = new Vector<SourceFileEntry>();

    // 头部之后行号程序剩余的字节数
    protected long programRemaining = 0;
    // 行号表
    public Vector<Symbol> symbols = new Vector<Symbol>();

    // 状态机寄存器
    protected long address = 0;
    protected long opIndex = 0;
    protected long file = 1;
    protected long line = 1;
    protected long column = 0;
    protected boolean isStmt = false;
    protected boolean basicBlock = false;
    protected boolean prologueEnd = false;
    protected boolean epilogueBegin = false;
    protected long isa = 0;
    protected long discriminator = 0;

    /**
     * 行号表的一行. endAddress is the row address + 1; lineEnd is 0 for a single line.
     */
    public static final class Symbol {
        public long startAddress = 0;
        public long endAddress = 0;
        public String sourceFile = null;
        public long lineStart = 0;
        public long lineEnd = 0;
    }

    protected enum OpcodeType {
        SPECIAL_OPCODE,
        STANDARD_OPCODE,
        EXTENDED_OPCODE
    }

    /**
     * 无符号LEB128数. Every byte read is counted off programRemaining; end of stream ends the number.
     */
    protected final class UnsignedLeb128Reader {
        public long value = 0;

        public UnsignedLeb128Reader(BufferedInputStream in) throws IOException {
            int shift = 0;
            int b;
            do {
                b = in.read();
                if (b < 0) {
                    break;
                }
                // Counting each consumed byte keeps programRemaining in step with the stream
                // position.
                programRemaining--;
                if (shift < 64) {
                    value |= (long) (b & 0x7F) << shift;
                }
                shift += 7;
            } while ((b & 0x80) != 0);
        }
    }

    /**
     * 有符号LEB128数: as the unsigned one, sign-extended from bit 0x40 of the last byte.
     */
    protected final class SignedLeb128Reader {
        public long value = 0;

        public SignedLeb128Reader(BufferedInputStream in) throws IOException {
            int shift = 0;
            int b;
            // last keeps the final real byte: after end of stream b is -1, whose bit 0x40 is set,
            // so the sign test below uses last instead of b.
            int last = 0;
            do {
                b = in.read();
                if (b < 0) {
                    break;
                }
                programRemaining--;
                last = b;
                if (shift < 64) {
                    value |= (long) (b & 0x7F) << shift;
                }
                shift += 7;
            } while ((b & 0x80) != 0);
            if (shift < 64 && (last & 0x40) != 0) {
                value |= -(1L << shift);
            }
        }
    }

    /**
     * 源文件表项：名称、目录索引、修改时间、文件长度.
     */
    protected final class SourceFileEntry {
        public String name;
        public long directoryIndex;
        public long modificationTime;
        public long length;

        public SourceFileEntry(BufferedInputStream in) throws IOException {
            // All four fields are read even when unused, so the stream lands on the next entry or
            // on the table's terminator.
            name = readString(in);
            directoryIndex = new UnsignedLeb128Reader(in).value;
            modificationTime = new UnsignedLeb128Reader(in).value;
            length = new UnsignedLeb128Reader(in).value;
        }
    }

    /**
     * 解析从offset开始的一个行号程序单元.
     */
    public abstract boolean parse(String path, long offset);

    /**
     * Reads a NUL-terminated string, counting every byte; end of stream ends it.
     */
    private String readString(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b = in.read();
        // The test b > 0 stops at both the NUL and end of stream (-1); only a real NUL is counted
        // below.
        while (b > 0) {
            programRemaining--;
            bytes.write(b);
            b = in.read();
        }
        if (b == 0) {
            programRemaining--;
        }
        return bytes.toString("UTF-8");
    }

    /**
     * 读取包含目录表，以空字符串结束.
     */
    protected void readIncludeDirectories(BufferedInputStream in) throws IOException {
        String dir = readString(in);
        // readString also returns "" at end of stream, so a truncated table ends the loop too.
        while (dir.length() > 0) {
            includeDirectories.add(dir);
            dir = readString(in);
        }
    }

    /**
     * 读取源文件表，以单个0字节结束.
     */
    protected void readFileNames(BufferedInputStream in) throws IOException {
        for (;;) {
            // Peeks one byte: a 0 or end of stream ends the table with that byte consumed,
            // otherwise reset puts it back so the entry reads its name from the first byte.
            in.mark(1);
            if (in.read() <= 0) {
                return;
            }
            in.reset();
            sourceFiles.add(new SourceFileEntry(in));
        }
    }

    /**
     * 寄存器置为初始值，并算出头部之后行号程序的字节数.
     */
    protected void resetRegisters() {
        endSequence();
        // unit_length counts the bytes after itself, so taking off the 2-byte version, the 4- or
        // 8-byte header_length field and the header body leaves the opcode bytes; for example
        // unitLength 100, 32-bit, headerLength 30 gives 100 - 2 - 4 - 30 = 64.
        programRemaining = unitLength - 2 - (is32BitFormat ? 4 : 8) - headerLength;
    }

    /**
     * DW_LNE_end_sequence: 寄存器置为初始值.
     */
    protected void endSequence() {
        address = 0;
        opIndex = 0;
        file = 1;
        line = 1;
        column = 0;
        isStmt = defaultIsStmt != 0;
        basicBlock = false;
        prologueEnd = false;
        epilogueBegin = false;
        isa = 0;
        discriminator = 0;
    }

    /**
     * 向行号表追加一行. A row at the same address as the last one only sets that row's lineEnd.
     * File numbers count from 1; an unknown one gives the name "".
     */
    protected void appendRow() {
        // A row covers one byte past its address, e.g. address 0x1000 gives endAddress 0x1001; a
        // later row at 0x1000 finds that end and only sets lineEnd to the new line.
        long fix = address + 1;
        if (!symbols.isEmpty() && symbols.lastElement().endAddress == fix) {
            symbols.lastElement().lineEnd = line;
            return;
        }
        Symbol symbol = new Symbol();
        symbol.startAddress = address;
        symbol.endAddress = fix;
        symbol.lineStart = line;
        // For example file 2 reads sourceFiles[1]; with three entries, file 0 or 4 gives "".
        symbol.sourceFile = (file >= 1 && file <= sourceFiles.size()) ? sourceFiles.get((int) (file - 1)).name : "";
        symbols.add(symbol);
    }

    protected OpcodeType classifyOpcode(byte opcode) {
        // The mask turns the signed byte into 0 to 255: 0xF0 is -16 as a byte and 240 after it, so
        // with opcodeBase 13 it is special rather than standard.
        int value = opcode & 0xFF;
        if (0 == value) {
            return OpcodeType.EXTENDED_OPCODE;
        }
        // Values 1 to opcodeBase - 1 are standard opcodes; values at or above opcodeBase are
        // special.
        if (value < opcodeBase) {
            return OpcodeType.STANDARD_OPCODE;
        }
        return OpcodeType.SPECIAL_OPCODE;
    }

    private void readBytes(BufferedInputStream in, byte[] buf) throws IOException {
        // A short read throws EOFException, and programRemaining drops only after a full read.
        if (in.read(buf) != buf.length) {
            throw new EOFException("行号程序数据不完整");
        }
        programRemaining -= buf.length;
    }

    protected byte readOpcode(BufferedInputStream in) throws IOException {
        int b = in.read();
        // End of stream throws instead of returning a byte, so callers see a truncated program as
        // an EOFException.
        if (b < 0) {
            throw new EOFException("行号程序数据不完整");
        }
        programRemaining--;
        return (byte) b;
    }

    protected int readUnsignedShort(BufferedInputStream in) throws IOException {
        readBytes(in, twoByteBuf);
        // The mask reads the 16 bits as unsigned, so the bytes FF FF give 65535 instead of -1.
        return BinaryUtil.readShort(twoByteBuf, littleEndian) & 0xFFFF;
    }

    protected int readInt(BufferedInputStream in) throws IOException {
        readBytes(in, fourByteBuf);
        // Unlike readUnsignedShort, the int is returned signed.
        return BinaryUtil.readInt(fourByteBuf, littleEndian);
    }

    protected long readLong(BufferedInputStream in) throws IOException {
        readBytes(in, eightByteBuf);
        return BinaryUtil.readLong(eightByteBuf, littleEndian);
    }
}
