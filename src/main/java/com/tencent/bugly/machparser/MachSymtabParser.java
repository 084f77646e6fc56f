/*
 * Reads the symbol table of one Mach-O image into a list of address ranges, one per symbol.
 * parseFile takes the offsets, counts, width and byte order that MachSymtabInfoReader stored in a
 * SymtabCommand, loads the string table through MachStringTable, then reads symNum entries
 * starting at symOff, and each entry looks up its name in that string table as it is read. Only
 * section-defined symbols are kept; they are sorted by start address before fillSymtab gives each
 * one an end address taken from the next symbol or from the end of its section.
 */
package com.tencent.bugly.machparser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Mach-O文件符号表解析类
 */
public class MachSymtabParser {
    /**
     * Mach-O符号表条目结构体
     * <br>
     * <pre>
     * struct nlist_64 {
     *       union {
     *               uint32_t  n_strx; index into the string table
     *       } n_un;
     *       uint8_t n_type;        type flag, see below 
     *       uint8_t n_sect;        section number or NO_SECT 
     *       uint16_t n_desc;        see <mach-o/stab.h> 
     *       uint64_t n_value;       value of this symbol (or stab offset) 
     * };
     * </pre>
     * <br>
     */
    public class MachSymtabEntry
    {
        public String symbolName    = null;              //符号名
        public long indexOfStrtab   = 0;                //符号名在字符串表中的偏移
        public int type             = 0;                //符号类型
        public int indexOfsection   = 0;                //符号所处的段、节索引
        public int additionalInfo   = 0;          
        public long startAddress    = 0;                //符号起始地址
        /**
         * Not read from the file; fillSymtab derives it after sorting.
         */
        public long endAddress      = 0;                //符号结束地址
        
        /**
         * Bytes of one entry: 4 for n_strx, 1 for n_type, 1 for n_sect, 2 for n_desc, plus a 4- or
         * 8-byte n_value, so 12 or 16 in all.
         */
        public static final long SIZE_32    = 12;
        public static final long SIZE_64    = 16;
        /**
         * TYPE_MASK selects the symbol-kind bits of n_type; TYPE_SEC (0xE) marks a symbol defined
         * in a section.
         */
        public static final long TYPE_MASK  = 0x0000000E;
        public static final long TYPE_ABS  = 0x00000002;
        public static final long TYPE_SEC  = 0x0000000E;
        
        private boolean checkType(){
            // Keeps only section-defined symbols: type 0x0F gives 0x0F & 0x0E = 0x0E and passes,
            // type 0x01 gives 0 and is dropped.
            if(TYPE_SEC == (type & TYPE_MASK))
                return true;
            return false;
        }
        
        /**
         * Reads one entry at the current stream position using the enclosing parser's width, byte
         * order and string table. The stream moves past the whole entry even when checkType
         * rejects it, so the caller's loop stays aligned.
         */
        private boolean parseFile(BufferedInputStream fileReader){
            if(null == fileReader)
                return false;
            
            try {
                byte[] intBuffer    = new byte[4];
                byte[] shortBuffer  = new byte[2];
                byte[] longBuffer   = new byte[8];
                
                //读取字符串偏移
                fileReader.read(intBuffer);
                indexOfStrtab   = (Util.byteArrayToInt(intBuffer, isLittleEndian) & 0xFFFFFFFFL);
                // The name is looked up at once, which is why the string table must be parsed
                // before any entry.
                symbolName      = stringTable.getString(indexOfStrtab);
                
                //读取符号类型
                type = fileReader.read() & 0xFF;
                
                //读取段索引
                indexOfsection = fileReader.read() & 0xFF;
                
                //读取附加信息
                fileReader.read(shortBuffer);
                additionalInfo   = (Util.byteArrayToShort(shortBuffer, isLittleEndian) & 0xFFFF);
                
                //读取起始地址
                if(is32){
                    fileReader.read(intBuffer);
                    startAddress    = (Util.byteArrayToInt(intBuffer, isLittleEndian) & 0xFFFFFFFFL);
                }
                else{
                    fileReader.read(longBuffer);
                    startAddress    = Util.byteArrayToLong(longBuffer, isLittleEndian);
                }
                
                return this.checkType();
            } catch (Exception e) {
                System.err.println("[SymtabEntry]\u7b26\u53f7\u89e3\u6790\u5931\u8d25!");
                e.printStackTrace();
                return false;
            }
        }
    }
    
    /**
     * Filled first in parseFile; entries look up their names in it while being read.
     */
    private MachStringTable stringTable     = new MachStringTable();
    private boolean is32                    = true;
    private boolean isLittleEndian          = true;
    /**
     * Count of kept symbols after sorting and the removals in fillSymtab.
     */
    public long functionNum             = 0;
    public Vector<MachSymtabEntry> symbolTable = new Vector<MachSymtabEntry>();
    
    /**
     * 通过符号表结构体，读取Mach-O文件并存储符号表
     * @param symtabCommand 符号表信息结构体
     * @param sectionTable  节表
     * @param fileName      文件名
     * @return      boolean 返回是否成功读取
     */
    public boolean parseFile(MachSymtabInfoReader.SymtabCommand symtabCommand,
            Vector<MachSymtabInfoReader.Section> sectionTable, String fileName){
        // A null symtabCommand or fileName fails before any file is read.
        if(null == symtabCommand || null == fileName)
            return false;
        
        try {
            is32            = symtabCommand.is32;
            isLittleEndian  = symtabCommand.isLittleEndian;
            
            // A string table failure fails the whole parse before any entry is read.
            if(!stringTable.parseFile(symtabCommand, fileName))
                return false;
            
            BufferedInputStream fileReader = null;
            
            try {
                fileReader = new BufferedInputStream(new FileInputStream(
                        fileName));
                // symOff already counts from the start of the file, so a fresh stream skips
                // straight to the first entry.
                Util.skipBufferedInputStream(fileReader, symtabCommand.symOff);
                
                MachSymtabEntry symtabEntry = null;
                for(int count = 0; count < symtabCommand.symNum; ++count){
                    symtabEntry = new MachSymtabEntry();
                    // Entries that are not section-defined are read but not added.
                    if(symtabEntry.parseFile(fileReader))
                        symbolTable.add(symtabEntry);
                }
                
                // fillSymtab relies on this order, since each symbol's end is taken from the next
                // one's start.
                Collections.sort(symbolTable, new Comparator<MachSymtabEntry>() {
                    @Override
                    public int compare(MachSymtabEntry symtab1, MachSymtabEntry symtab2) {
                        return Long.compare(symtab1.startAddress, symtab2.startAddress);
                    }
                });
                
                // Needs the sectionTable built by MachSymtabInfoReader, indexed by section number
                // minus one.
                fillSymtab(sectionTable);
                
                functionNum = symbolTable.size();
                
            } catch (Exception e) {
                System.err.println("[MachSymtabParser]\u6587\u4ef6\u6253\u5f00\u5931\u8d25!");
                e.printStackTrace();
                return false;
            }
            
            fileReader.close();
        } catch (Exception e) {
            System.err.println("[MachSymtabParser]\u7b26\u53f7\u8868\u89e3\u6790\u5931\u8d25!");
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Walks the sorted symbols, dropping any that start below their section's address and giving
     * each of the rest an end address.
     */
    private void fillSymtab(Vector<MachSymtabInfoReader.Section> sectionTable){
        MachSymtabInfoReader.Section section = null;
        // symbolTable.size() is read again on every pass, so the bound shrinks as entries are
        // removed.
        for(int i = 0; i < symbolTable.size() - 1; i++){
            // n_sect is 1-based, so section 1 is sectionTable index 0.
            section = sectionTable.get(symbolTable.get(i).indexOfsection - 1);
            
            if(symbolTable.get(i).startAddress < section.addr){
                // i-- makes the loop look at the same index again, which now holds the following
                // symbol.
                symbolTable.remove(i--);
            }
            else if(symbolTable.get(i).indexOfsection != symbolTable.get(i+1).indexOfsection){
                // The next symbol lies in another section, so this one runs to its section's end;
                // a section at 0x1000 of size 0x100 ends it at 0x1100.
                symbolTable.get(i).endAddress       = section.addr + section.size;
            }
            else{
                // Same section: the symbol ends where the next one starts, so 0x1000 followed by
                // 0x1040 gives end 0x1040.
                symbolTable.get(i).endAddress       = symbolTable.get(i+1).startAddress;
            }
        }
        
        //补全最后一个符号的终止地址
        if(!symbolTable.isEmpty()){
            // The loop stops before the last symbol, so its end is set to its section's end here.
            section = sectionTable.get(symbolTable.lastElement().indexOfsection - 1);
            symbolTable.lastElement().endAddress = section.addr + section.size;
        }
    }
    
    /**
     * Prints one tab-separated line per symbol (start, end, type, section number, name), then the
     * total count.
     */
    public void print(){
        for(int i = 0; i < symbolTable.size(); i++){
            System.out.printf("0x%08x",symbolTable.get(i).startAddress);
            System.out.printf("\t0x%08x",symbolTable.get(i).endAddress);
            System.out.printf("\t0x%02x",symbolTable.get(i).type);
            System.out.print("\t" + symbolTable.get(i).indexOfsection);
            System.out.println("\t" + symbolTable.get(i).symbolName);
        }
        System.out.printf("[MachSymtabParser]\u5171\u6709%d\u4e2a\u7b26\u53f7\n",symbolTable.size());
    }
}
