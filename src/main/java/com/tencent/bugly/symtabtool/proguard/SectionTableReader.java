/*
 * Reads the section header table of an ELF file and returns a map from each section name to its
 * offset, size and entry size. readSections seeks to the table and decodes count fixed-layout
 * headers with readSectionHeader. It then resolves each name through the string table held by the
 * header at nameSectionIndex. The file reader is opened per call and closed on every return path,
 * and any open, seek or read failure yields null. Class and byte order must come from an already
 * parsed ELF header.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public final class SectionTableReader
{
  private String filePath = null;
  private long elfClass = 0L;
  private long endian = 0L;
  private BinaryFileReader fileReader = null;
  
  public SectionTableReader(String filePath, long elfClass, long endian)
  {
    this.filePath = filePath;
    this.elfClass = elfClass;
    this.endian = endian;
  }
  
  private boolean openReader()
  {
    if ((this.fileReader != null) && (false != this.fileReader.close())) {
      this.fileReader = null;
    }
    try
    {
      // The reader uses the header's byte order from the start, since every field read here spans
      // several bytes.
      this.fileReader = new BinaryFileReader(this.filePath, this.endian);
      return true;
    }
    catch (Exception e)
    {
      Logger.logError(e);
    }
    return false;
  }
  
  /**
   * Field widths follow the ELF class: 4 bytes in 32-bit files, 8 in 64-bit files. The type,
   * flags, link, info and alignment fields are read and discarded to keep the position in step.
   */
  private SectionHeader readSectionHeader()
  {
    SectionHeader sheader = new SectionHeader();
    try
    {
      sheader.setNameIndex(this.fileReader.readUnsignedInt());
      this.fileReader.readUnsignedInt();
      if (32L == this.elfClass)
      {
        this.fileReader.readUnsignedInt();
        sheader.setAddr(this.fileReader.readUnsignedInt());
        sheader.setOffset(this.fileReader.readUnsignedInt());
        sheader.setSize(this.fileReader.readUnsignedInt());
      }
      else if (64L == this.elfClass)
      {
        this.fileReader.readLong();
        sheader.setAddr(this.fileReader.readLong());
        sheader.setOffset(this.fileReader.readLong());
        sheader.setSize(this.fileReader.readLong());
      }
      else
      {
        Logger.error("File format error");
        return null;
      }
      this.fileReader.readUnsignedInt();
      this.fileReader.readUnsignedInt();
      if (32L == this.elfClass)
      {
        this.fileReader.readUnsignedInt();
        sheader.setEntrySize(this.fileReader.readUnsignedInt());
      }
      else if (64L == this.elfClass)
      {
        this.fileReader.readLong();
        sheader.setEntrySize(this.fileReader.readLong());
      }
      else
      {
        Logger.error("File format error");
        return null;
      }
      return sheader;
    }
    catch (IOException e)
    {
      Logger.logError(e);
    }
    return null;
  }
  
  public final HashMap<String, Section> readSections(long offset, long count, long nameSectionIndex)
  {
    if (false == openReader())
    {
      if ((this.fileReader != null) && (false != this.fileReader.close())) {
        this.fileReader = null;
      }
      return null;
    }
    if (false == this.fileReader.seek(offset))
    {
      if ((this.fileReader != null) && (false != this.fileReader.close())) {
        this.fileReader = null;
      }
      return null;
    }
    Vector<SectionHeader> sheaders = new Vector();
    // One failed header aborts the whole read, so a partial map is never returned.
    for (int i = 0; i < count; ++i)
    {
      SectionHeader sheader = readSectionHeader();
      if (sheader == null)
      {
        if ((this.fileReader != null) && (false != this.fileReader.close())) {
          this.fileReader = null;
        }
        return null;
      }
      sheaders.add(sheader);
    }
    // The name section is picked from the headers just read, so its index must be below count.
    SectionHeader nameSection = sheaders.get((int)nameSectionIndex);
    StringTable nameTable = new StringTable(this.filePath, nameSection.getOffset(), nameSection.getSize());
    HashMap<String, Section> sections = new HashMap();
    for (SectionHeader sheader : sheaders)
    {
      // Each name is looked up by the index its header holds. Two sections with the same name keep
      // the later one, because put overwrites.
      String sectionName = nameTable.readString(sheader.getNameIndex());
      Section section = new Section();
      section.setOffset(sheader.getOffset());
      section.setSize(sheader.getSize());
      section.setEntrySize(sheader.getEntrySize());
      sections.put(sectionName, section);
    }
    // Drops the mapped string table once all names are resolved.
    if (nameTable.buffer != null) {
      nameTable.buffer = null;
    }
    if ((this.fileReader != null) && (false != this.fileReader.close())) {
      this.fileReader = null;
    }
    return sections;
  }
  
  /**
   * Holds one decoded header; -1 marks an unread index, address or offset, and addr is stored but
   * never copied into the Section.
   */
  public static final class SectionHeader
  {
    private long nameIndex = -1L;
    
    public final long getNameIndex()
    {
      return this.nameIndex;
    }
    
    private long addr = -1L;
    private long offset = -1L;
    private long size = 0L;
    private long entrySize = 0L;
    
    public final long getOffset()
    {
      return this.offset;
    }
    
    public final long getSize()
    {
      return this.size;
    }
    
    public final long getEntrySize()
    {
      return this.entrySize;
    }
    
    public final void setNameIndex(long nameIndex)
    {
      this.nameIndex = nameIndex;
    }
    
    public final void setOffset(long offset)
    {
      this.offset = offset;
    }
    
    public final void setAddr(long addr)
    {
      this.addr = addr;
    }
    
    public final void setSize(long size)
    {
      this.size = size;
    }
    
    public final void setEntrySize(long entrySize)
    {
      this.entrySize = entrySize;
    }
  }
}
