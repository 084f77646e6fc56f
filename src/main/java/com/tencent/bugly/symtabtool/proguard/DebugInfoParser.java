/*
 * Reads debug-information units from a section of a binary file, given the section's byte offset
 * and length. Each unit's entries become DebugEntry objects keyed by their offset within the unit.
 * parseDebugInfoAt opens the file and seeks to a unit; parseDebugInfo then parses the unit header,
 * takes the offset and address widths from it, and walks the entries. Each attribute is decoded by
 * its form, using the AbbrevTable part chosen by the header's abbreviation offset. The reader,
 * header, widths and unit start are shared state left just after the unit, so a further
 * parseDebugInfo call reads the next unit.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class DebugInfoParser
{
  /**
   * Address width in bits (32 or 64), set from the unit header by setAddressBits.
   */
  private long addressBits = 0L;
  /**
   * Size of the current unit header in bytes, e.g. 11 for a 32-bit version-4 header (4 length + 2
   * version + 4 abbreviation offset + 1 address size).
   */
  private long unitHeaderLength = 0L;
  /**
   * Absolute file position where the current unit starts; entry offsets are measured from here.
   */
  private long debugInfoStart = 0L;
  private LinkedHashMap<Long, DebugEntry> entries = null;
  private BinaryFileReader file = null;
  /**
   * Offset width in bits (32 or 64), decided by how the unit length was encoded.
   */
  private long fileFormatBits = 0L;
  private String fileName = null;
  /**
   * Size of the section; positions at or past it count as having no unit left.
   */
  private long length = 0L;
  /**
   * File position of the section start; open seeks here and refuses to run when it is negative.
   */
  private long offset = 0L;
  private UnitHeader unitHeader = null;
  
  public DebugInfoParser(String fileName, long offset, long length)
  {
    setFileName(fileName);
    setOffset(offset);
    setLength(length);
  }
  
  private synchronized void setLength(long length)
  {
    this.length = length;
  }
  
  private synchronized void setOffset(long offset)
  {
    this.offset = offset;
  }
  
  private synchronized void setFileName(String fileName)
  {
    this.fileName = fileName;
  }
  
  /**
   * Reads an address whose width follows addressBits and returns it as lower-case hex without a
   * prefix, e.g. 4096 gives "1000". Returns null on an unknown width or a read failure.
   */
  private String readAddress()
  {
    long value;
    try
    {
      if (32L == addressBits) {
        value = file.readU32();
      } else if (64L == addressBits) {
        value = file.readU64();
      } else {
        Logger.error("Address bits error");
        return null;
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * Dispatches on the form code: forms 3, 4, 9, 10 and 24 go to readBlock, 5, 6, 7, 11, 13 and 15
   * to readConstant, and 17 to 21 and 32 to readReference. The remaining known forms have their
   * own readers. Form 25 reads no bytes and returns an empty string. Any other form is logged and
   * yields null, since its size is unknown; parseEntry and then parseEntries fail as a result.
   */
  private synchronized String readAttributeValue(AbbrevTable.AttributeSpec attributeSpec)
  {
    long form = attributeSpec.getForm();
    int i = (int)form;
    if (i == 1) {
      return readAddress();
    }
    if ((i != 3) && (i != 4) && (i != 9) && (i != 10) && (i != 24))
    {
      if ((i != 5) && (i != 6) && (i != 7) && (i != 11) && (i != 13) && (i != 15))
      {
        if (i == 8) {
          return readString();
        }
        if (i == 12) {
          return readFlag();
        }
        if (i == 14) {
          return readSectionOffset();
        }
        if (i == 16) {
          return readReferenceAddress();
        }
        if ((i != 17) && (i != 18) && (i != 19) && (i != 20) && (i != 21) && (i != 32))
        {
          if (i == 22) {
            return readUleb128();
          }
          if (i == 23) {
            return readOffsetValue();
          }
          if (25 == i) {
            return new String();
          }
          Logger.error("Form of attribute value error：0x%x", form);
          return null;
        }
        return readReference(form);
      }
      return readConstant(form);
    }
    return readBlock(form);
  }
  
  /**
   * The width of the length prefix depends on the form: 2, 4 or 1 bytes, or a ULEB128 for forms 9
   * and 24. An empty string is returned so that parseEntry stores nothing for the attribute.
   */
  private String readBlock(long form)
  {
    long size = 0L;
    try
    {
      int i = (int)form;
      if (3 == i) {
        size = file.readU16();
      } else if (4 == i) {
        size = file.readU32();
      } else if (9 == i) {
        size = DwarfUtils.readUleb128(file);
      } else if (10 == i) {
        size = file.readU8();
      } else if (24 == i) {
        size = DwarfUtils.readUleb128(file);
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    // the block is skipped; its content is not kept
    byte[] block = new byte[(int)size];
    if (false == file.readBytes(block)) {
      return null;
    }
    return new String();
  }
  
  /**
   * The width comes from the form: 2, 4, 8 or 1 bytes, a signed LEB128 for form 13 and an unsigned
   * one for form 15. Negative signed values print as 64-bit two's complement, e.g. -1 gives
   * "ffffffffffffffff".
   */
  private String readConstant(long form)
  {
    long value = 0L;
    try
    {
      int i = (int)form;
      if (i == 5) {
        value = file.readU16();
      } else if (6 == i) {
        value = file.readU32();
      } else if (7 == i) {
        value = file.readU64();
      } else if (11 == i) {
        value = file.readU8();
      } else if (13 == i) {
        value = DwarfUtils.readSleb128(file);
      } else if (15 == i) {
        value = DwarfUtils.readUleb128(file);
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * The width is 1, 2, 4 or 8 bytes for forms 17 to 20, a ULEB128 for form 21, and 8 bytes for
   * form 32.
   */
  private String readReference(long form)
  {
    long value = 0L;
    try
    {
      int i = (int)form;
      if (17 == i) {
        value = file.readU8();
      } else if (18 == i) {
        value = file.readU16();
      } else if (19 == i) {
        value = file.readU32();
      } else if (20 == i) {
        value = file.readU64();
      } else if (21 == i) {
        value = DwarfUtils.readUleb128(file);
      } else if (32 == i) {
        value = file.readU64();
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * In version 2 units the value is address-sized; later versions use the offset width derived
   * from the unit length.
   */
  private String readReferenceAddress()
  {
    long value;
    try
    {
      if (2L == unitHeader.getVersion())
      {
        if (32L == addressBits) {
          value = file.readU32();
        } else if (64L == addressBits) {
          value = file.readU64();
        } else {
          Logger.error("Address bits error");
          return null;
        }
      }
      else if (32L == fileFormatBits) {
        value = file.readU32();
      } else if (64L == fileFormatBits) {
        value = file.readU64();
      } else {
        Logger.warn("Debug_info 地址位数（%d位）错误", addressBits);
        return null;
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * 4 bytes in 32-bit units and 8 in 64-bit ones; with any other width nothing is read and "0" is
   * returned.
   */
  private String readOffsetValue()
  {
    long value = 0L;
    try
    {
      if (32L == fileFormatBits) {
        value = file.readU32();
      } else if (64L == fileFormatBits) {
        value = file.readU64();
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * One byte, returned in hex like the other numeric readers.
   */
  private String readFlag()
  {
    long value;
    try
    {
      value = file.readU8();
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * The width follows fileFormatBits. parseDebugInfo has already stopped if setFileFormatBits
   * rejected the header, so here it is 32 or 64.
   */
  private String readSectionOffset()
  {
    long value = 0L;
    try
    {
      if (32L == fileFormatBits) {
        value = file.readU32();
      } else if (64L == fileFormatBits) {
        value = file.readU64();
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * Collects bytes up to a zero byte, which is consumed but not appended; each byte becomes one
   * char.
   */
  private String readString()
  {
    StringBuffer buffer = new StringBuffer();
    try
    {
      byte b;
      while (0 != (b = file.readByte())) {
        buffer.append((char)b);
      }
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return buffer.toString();
  }
  
  /**
   * Unsigned LEB128 value, returned in hex.
   */
  private String readUleb128()
  {
    long value;
    try
    {
      value = DwarfUtils.readUleb128(file);
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return null;
    }
    return Long.toHexString(value);
  }
  
  /**
   * Loops until the bytes read since the length field reach the unit length; readCount was reset
   * right after that field, so it covers the version, the rest of the header and the entries.
   * Depth example: a root with children gets depth 0, its children get depth 1, and a zero code
   * after them brings depth back to 0. An unknown abbreviation code or a failed attribute aborts
   * the whole unit with false.
   */
  private synchronized boolean parseEntries(AbbrevTable abbrevTable)
  {
    // offset of the first entry relative to the start of the unit
    unitHeaderLength = file.getPosition() - debugInfoStart;
    // Abbreviation codes are looked up only in the table chosen by this unit's abbreviation
    // offset.
    HashMap<Long, AbbrevTable.AbbrevEntry> abbrevEntries = abbrevTable.getAbbrevEntries(unitHeader.getAbbrevOffset());
    int depth = 0;
    try
    {
      while (unitHeader.getUnitLength() - file.getReadCount() > 0L)
      {
        long entryOffset = file.getPosition() - debugInfoStart;
        long abbrevCode = DwarfUtils.readUleb128(file);
        // a zero code closes the children of the current entry
        if (0L == abbrevCode)
        {
          depth--;
          continue;
        }
        AbbrevTable.AbbrevEntry abbrevEntry = abbrevEntries.get(abbrevCode);
        if (abbrevEntry == null)
        {
          Logger.error("Failed to get abbrev entry, abbrev code：%d", abbrevCode);
          return false;
        }
        DebugEntry entry = parseEntry(abbrevEntry);
        if (entry == null)
        {
          Logger.error("Failed to parse debug info entry");
          return false;
        }
        entry.setDepth(depth);
        // Depth rises only after this entry's own depth is set, so the parent keeps its level and
        // only the entries after it are one level deeper.
        if (1L == abbrevEntry.getChildrenFlag()) {
          depth++;
        }
        entries.put(Long.valueOf(entryOffset), entry);
      }
      return true;
    }
    catch (IOException e)
    {
      Logger.logError(e);
      return false;
    }
  }
  
  /**
   * The entry takes the abbreviation's tag. Attributes are read in spec order
   * because each read consumes bytes.
   */
  private synchronized DebugEntry parseEntry(AbbrevTable.AbbrevEntry abbrevEntry)
  {
    DebugEntry entry = new DebugEntry();
    entry.setTag(abbrevEntry.getTag());
    Iterator<AbbrevTable.AttributeSpec> iterator = abbrevEntry.getAttributeSpecs().iterator();
    while (iterator.hasNext())
    {
      AbbrevTable.AttributeSpec attributeSpec = iterator.next();
      String value = readAttributeValue(attributeSpec);
      if (value == null)
      {
        Logger.error("Faile to parse attribute of debug info entry");
        return null;
      }
      // The forms map gets an entry only when a value is stored, which keeps it aligned with the
      // attributes map.
      if (false == value.isEmpty()) {
        entry.putAttribute(attributeSpec.getAttribute(), value);
        entry.forms.put(Long.valueOf(attributeSpec.getAttribute()), Long.valueOf(attributeSpec.getForm()));
      }
    }
    return entry;
  }
  
  /**
   * Clears per-unit state before a new header is read.
   */
  private synchronized void reset()
  {
    unitHeader = null;
    entries = null;
    file.resetReadCount();
  }
  
  /**
   * Accepts a size in bytes (4 or 8) or in bits (32 or 64) and stores it in bits; parseDebugInfo
   * passes the header's size in bytes.
   */
  private synchronized boolean setAddressBits(long bits)
  {
    int i = (int)bits;
    if ((4 != i) && (32 != i))
    {
      if ((8 != i) && (64 != i))
      {
        Logger.warn("Address bits error: %d", bits);
        return false;
      }
      addressBits = 64L;
    }
    else
    {
      addressBits = 32L;
    }
    return true;
  }
  
  /**
   * Same mapping as setAddressBits; the header's offsetSize is already 32 or 64.
   */
  private synchronized boolean setFileFormatBits(long bits)
  {
    int i = (int)bits;
    if ((4 != i) && (32 != i))
    {
      if ((8 != i) && (64 != i))
      {
        Logger.error("File format error: %d", bits);
        return false;
      }
      fileFormatBits = 64L;
    }
    else
    {
      fileFormatBits = 32L;
    }
    return true;
  }
  
  /**
   * If closing fails the reader is kept, so a later open calls close on it again.
   */
  public final synchronized void close()
  {
    if (file == null) {
      return;
    }
    if (false == file.close())
    {
      Logger.error("Failed to close file: %s", fileName);
      return;
    }
    file = null;
  }
  
  public final long getAddressBits()
  {
    return addressBits;
  }
  
  public final long getUnitHeaderLength()
  {
    return unitHeaderLength;
  }
  
  /**
   * With no reader open it opens one at the section start; otherwise it continues from the current
   * position, which after an earlier call is the end of that unit. Returns null when no unit is
   * left, or when the header or any entry fails. Each call builds a new map, so maps returned
   * earlier are not changed.
   */
  public final synchronized LinkedHashMap<Long, DebugEntry> parseDebugInfo(AbbrevTable abbrevTable)
  {
    if (file == null) {
      if (false == open()) {
        return null;
      }
    }
    // The position relative to the section start, e.g. offset 1000, length 500 and a reader at
    // 1500 give 500: nothing is left, so null is returned.
    long position = file.getPosition() - offset;
    if (length - position <= 0L) {
      return null;
    }
    reset();
    debugInfoStart = file.getPosition();
    entries = new LinkedHashMap<>();
    unitHeader = new UnitHeader(file);
    if (false == unitHeader.parseHeader()) {
      return null;
    }
    if (false == setFileFormatBits(unitHeader.getOffsetSize())) {
      return null;
    }
    if (false == setAddressBits(unitHeader.getAddressSize())) {
      return null;
    }
    if (false == parseEntries(abbrevTable))
    {
      Logger.error("Failed to parse debug info table");
      return null;
    }
    return entries;
  }
  
  /**
   * Reopens the file, dropping any current position, and then seeks to position; a position
   * outside [0, length) returns null without touching the reader.
   */
  public final synchronized LinkedHashMap<Long, DebugEntry> parseDebugInfoAt(AbbrevTable abbrevTable, long position)
  {
    // position is counted from the section start
    if ((position >= 0L) && (position < length))
    {
      if (false == open())
      {
        // Closing here means the next parseDebugInfo reopens from the section start instead of
        // using a reader with an unknown position.
        close();
        return null;
      }
      if (false == file.seek(position))
      {
        close();
        return null;
      }
      return parseDebugInfo(abbrevTable);
    }
    return null;
  }
  
  /**
   * Requires offset >= 0 and length > 0, replaces any open reader and seeks to the section start.
   */
  private synchronized boolean open()
  {
    if (!((offset >= 0L) && (length > 0L))) {
      return false;
    }
    if (file != null) {
      close();
    }
    try
    {
      file = new BinaryFileReader(fileName);
    }
    catch (Exception e)
    {
      Logger.logError(e);
      return false;
    }
    if (false == file.seek(offset)) {
      return false;
    }
    return true;
  }
  
  /**
   * One parsed entry: its tag, its nesting depth, and attribute values as
   * strings keyed by attribute code, with the form each was read in. getAttribute returns null both
   * for absent attributes and for those read as empty.
   */
  public static final class DebugEntry
  {
    /**
     * Attribute code to value: numbers as hex strings, strings as their raw text.
     */
    private HashMap<Long, String> attributes = null;
    /**
     * Attribute code to form code, written directly by parseEntry alongside attributes.
     */
    private HashMap<Long, Long> forms = new HashMap<>();
    /**
     * Nesting level assigned by parseEntries; top-level entries have 0.
     */
    private int depth = 0;
    private long tag = 0L;
    
    public DebugEntry()
    {
      setTag(0L);
      attributes = new HashMap<>();
    }
    
    public final int getDepth()
    {
      return depth;
    }
    
    public final long getTag()
    {
      return tag;
    }
    
    public final synchronized void putAttribute(long attribute, String value)
    {
      attributes.put(Long.valueOf(attribute), value);
    }
    
    public final synchronized void setDepth(int depth)
    {
      this.depth = depth;
    }
    
    public final synchronized void setTag(long tag)
    {
      this.tag = tag;
    }
    
    public final String getAttribute(long attribute)
    {
      return attributes.get(attribute);
    }
    
    /**
     * Returns 0 for attributes that were never stored, so 0 means "no form" to callers.
     */
    public final long getForm(long attribute)
    {
      Long form = forms.get(Long.valueOf(attribute));
      return (form == null) ? 0L : form.longValue();
    }
  }
  
  /**
   * Unit header fields, parsed in file order: length, version, abbreviation offset, address size;
   * from version 5: length, version, unit type, address size, abbreviation offset.
   */
  public static final class UnitHeader
  {
    private long abbrevOffset = 0L;
    private long addressSize = 0L;
    private BinaryFileReader file = null;
    private long offsetSize = 0L;
    private long unitLength = 0L;
    private long version = 0L;
    
    public UnitHeader(BinaryFileReader file)
    {
      setFile(file);
    }
    
    private synchronized void setFile(BinaryFileReader file)
    {
      this.file = file;
    }
    
    /**
     * The read count is reset after the length field, so the count that parseEntries checks
     * against the unit length leaves the length field itself out.
     */
    private synchronized boolean readUnitLength()
    {
      try
      {
        unitLength = file.readU32();
        // a length of -1 marks the 64-bit format, the real length follows
        if (-1L == unitLength)
        {
          offsetSize = 64L;
          unitLength = file.readU64();
        }
        else
        {
          offsetSize = 32L;
        }
        file.resetReadCount();
        return true;
      }
      catch (IOException e)
      {
        Logger.logError(e);
        return false;
      }
    }
    
    private synchronized boolean readVersion()
    {
      try
      {
        version = file.readU16();
        return true;
      }
      catch (IOException e)
      {
        Logger.logError(e);
        return false;
      }
    }
    
    /**
     * Must run after readUnitLength, which sets offsetSize; if offsetSize is unset nothing is read
     * and abbrevOffset stays 0.
     */
    private synchronized boolean readAbbrevOffset()
    {
      try
      {
        if (32L == offsetSize) {
          abbrevOffset = file.readU32();
        } else if (64L == offsetSize) {
          abbrevOffset = file.readU64();
        }
        return true;
      }
      catch (IOException e)
      {
        Logger.logError(e);
        return false;
      }
    }
    
    /**
     * Only 4 or 8 bytes are accepted; any other size fails the header.
     */
    private synchronized boolean readAddressSize()
    {
      try
      {
        addressSize = file.readU8();
      }
      catch (IOException e)
      {
        Logger.logError(e);
        return false;
      }
      if ((4L != addressSize) && (8L != addressSize))
      {
        Logger.error("Address size of debug info header error: %d", addressSize);
        return false;
      }
      return true;
    }
    
    public final long getAbbrevOffset()
    {
      return abbrevOffset;
    }
    
    public final long getAddressSize()
    {
      return addressSize;
    }
    
    public final long getOffsetSize()
    {
      return offsetSize;
    }
    
    public final long getUnitLength()
    {
      return unitLength;
    }
    
    public final long getVersion()
    {
      return version;
    }
    
    /**
     * Returns false without reading when no reader was given; otherwise it stops at the first
     * field that fails.
     */
    public final boolean parseHeader()
    {
      if (file == null) {
        return false;
      }
      if ((false == readUnitLength()) || (false == readVersion())) {
        return false;
      }
      if (5L <= version) {
        // the unit type byte is skipped
        return (false != file.readBytes(new byte[1])) && (false != readAddressSize()) && (false != readAbbrevOffset());
      }
      return (false != readAbbrevOffset()) && (false != readAddressSize());
    }
  }
}
