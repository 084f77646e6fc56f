/*
 * Drives parsing of one Mach-O image: header first, then a file-type check, then load commands,
 * the symbol table and line information, each stage feeding the next. The command parser supplies
 * the symbol-table command and section list to MachSymtabParser and the debug-line section to
 * LineInfoSectionParser. Their results are copied into sections, symtabEntries and symbols. The
 * first failing stage stops parse with false, leaving later result fields as they were.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Vector;

/**
 * Mach-O 文件解析.
 * 
 */
public final class MachParser
{
    public boolean is32Bit = true;
    public boolean littleEndian = true;
    /**
     * Set once the header parses, even if a later stage fails.
     */
    public boolean parsed = false;
    /**
     * Turns true once the file type passes, before any load command is read.
     */
    public boolean hasDebugInfo = false;
    
    public String filePath = null;
    
    public MachHeader   header = new MachHeader();   // 文件头部
    public MachCommandParser commandParser = null;   // 指令解析器
    public LineInfoSectionParser   lineParser = null;    // 行号解析器
    public MachSymtabParser symtabParser = null;      // 符号表解析器
    
    /**
     * These hold the sub-parsers' own collections, so they survive when MachFatParser nulls the
     * sub-parser fields.
     */
    public Vector<MachSymtabParser.SymtabEntry> symtabEntries = null;
    public Vector<LineProgramParser.Symbol> symbols = null;
    public Vector<MachCommandParser.Section> sections = null;
    
    /**
     * 构造函数，文件路径已设置时立即解析.
     */
    public MachParser()
    {
        // Field initializers leave filePath null at this point, so construction never parses;
        // callers set filePath and call parse themselves.
        if (this.filePath == null) return;
        
        parse();
    }

    /**
     * 解析Mach-O的文件.
     * @return if return true, parse is ok,otherwise parse failed.
     */
    public final boolean parse()
    {
        // New sub-parsers on every call, so a repeated parse starts from empty state.
        this.commandParser = new MachCommandParser();
        this.lineParser    = new LineInfoSectionParser();
        this.symtabParser   = new MachSymtabParser();
        
        // 文件是否存在
        if (!BinaryUtil.isReadableFile(this.filePath)) return false;
        
        // 头部解析
        if (!this.header.parse(this.filePath)) {
            System.out.println("[MachParser]文件解析错误：输入的文件不是Mach-O文件！");
            return false;
        }
        this.parsed = true;
        
        // 是否带符号表
        if (0xA != this.header.fileType &&
            0x6 != this.header.fileType &&
            0x9 != this.header.fileType)
        {
            // Reached for any file type other than 0xA, 0x6 and 0x9.
            System.out.println("[MachParser]文件解析错误：输入的Mach-O文件不具有调试信息！");
            return false;
        }

        this.hasDebugInfo = true;
        
        // 入口参数赋值
        this.is32Bit = this.header.is32Bit;
        this.littleEndian = this.header.littleEndian;
        
      //指令解析
        if (!this.commandParser.parse(this.filePath, this.header))
        {
            return false;
        }
        // Taken before symbol-table parsing, which needs the section list.
        this.sections = this.commandParser.sections;
        
        // 符号表解析
        if (!this.symtabParser.parse(this.commandParser.symtabCommand, this.sections, this.filePath)) 
        {
            return false;
        }
        this.symtabEntries = this.symtabParser.entries;
        
        // 行号解析
        if (!this.lineParser.parse(this.commandParser.debugLineSection, this.filePath)) {
            return false;
        }
        // Line records come from debugLineSection alone, which is still the empty default Section
        // when only other __DWARF sections were seen.
        this.symbols = this.lineParser.lines;
        
        return true;
    }
}
