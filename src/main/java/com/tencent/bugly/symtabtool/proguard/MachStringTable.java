/*
 * Holds a Mach-O symbol table's raw string table in memory and returns zero-terminated names from
 * it by byte offset. load must succeed before getString, which reads the array load fills.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Mach-O 文件符号表字符串集合.
 * 
 */
public final class MachStringTable 
{
    /**
     * Exactly strsize bytes copied from the file at stroff.
     */
    private byte[] data = null;
    
    /**
     * 读取数据
     */
    public final boolean load(MachCommandParser.SymtabCommand cmd, String path)
    {
        if (cmd == null || path == null) return false;
        
        try
        {
            BufferedInputStream in;
            try
            {
                in = new BufferedInputStream(new FileInputStream(path));
            }
            catch (Exception e)
            {
                System.err.println("[MachStringTable]文件打开失败!");
                e.printStackTrace();
                return false;
            }

            // stroff already includes the slice offset, so skipping from the file start lands on
            // the table.
            BinaryUtil.skipBytes(in, cmd.stroff);
            
            // Sized from the symbol-table command and filled by one read call.
            this.data = new byte[(int)cmd.strsize];
            in.read(this.data);
            
            in.close();
            return true;
        }
        catch (Exception e)
        {
            System.err.println("[MachStringTable]符号表字符串表解析失败!");
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 获取字符串.
     * @param offset 字符串在表中的偏移
     * @return 以0结尾的字符串，越界时为null
     */
    public final String getString(long offset)
    {
        // An offset at or past the end gives null; with a 10-byte table, offset 10 already fails.
        if (offset >= this.data.length)
        {
            System.err.println("[MachStringTable]获取符号字符串失败：超过长度！");
            return null;
        }
        StringBuilder name = new StringBuilder();
        // Copies bytes up to the first zero or the end of the table, one char per byte with no
        // charset decoding; a table holding a zero byte, then _main and a zero gives _main at
        // offset 1 and an empty string at offset 0.
        for (int j = (int) offset; j < this.data.length; j ++)
        {
            byte c = this.data[j];
            if (c == 0) break;
            name.append((char)c);
        }
        return name.toString();
    }
}
