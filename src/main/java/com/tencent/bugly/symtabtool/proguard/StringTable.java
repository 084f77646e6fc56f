/*
 * Reads NUL-terminated strings from one region of a file. The region is mapped lazily on the first
 * lookup and reused for later ones; callers release it by setting buffer to null.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;

import java.nio.MappedByteBuffer;

public final class StringTable
{
  private String path = null;
  private long offset = 0L;
  private long length = 0L;
  MappedByteBuffer buffer = null;
  
  public StringTable(String path, long offset, long length)
  {
    this.path = path;
    this.offset = offset;
    this.length = length;
  }
  
  /**
   * The index is relative to the region start. The method returns null for an index outside the
   * region, when offset or length is 0, or when mapping fails.
   */
  public final String readString(long index)
  {
    if ((index < 0L) || (index >= this.length)) {
      return null;
    }
    if (this.buffer == null)
    {
      int status = (0L != this.offset) && (0L != this.length) ? 1 : 0;
      if (status != 0) {
        this.buffer = FileHelper.mapSymtabIndexFile(this.path, this.offset, this.length);
        if (this.buffer == null) {
          status = 0;
        }
      }
      if (0 == status) {
        return null;
      }
    }
    StringBuffer strBuf = new StringBuffer();
    // Stops at the first NUL byte and casts each byte straight to char, with no charset decoding.
    for (long i = 0L;; ++i)
    {
      byte b = this.buffer.get((int)(index + i));
      if (b == 0) {
        break;
      }
      strBuf.append((char)b);
    }
    return strBuf.toString();
  }
}
