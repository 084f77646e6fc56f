/*
 * Holds one address range with its symbol and optional source location, and format renders it as a
 * tab-separated text line.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class LineRecord {
	public long address = 0L;
	public long length = 0L;
	public String symbol = null;
	public String sourceFile = null;
	public long lineStart = 0L;
	public long lineEnd = 0L;
	public String functionName = null;

	public final String format(boolean singleLine) {
		StringBuilder str = new StringBuilder();
		str.append(Long.toHexString(this.address));
		str.append("\t");
		str.append(Long.toHexString(this.length));
		str.append("\t");
		str.append(this.symbol);
		if (this.sourceFile == null) {
			if (this.functionName != null) {
				str.append("\t");
				str.append(this.functionName);
			}

			str.append("\n");
			return str.toString();
		}

		str.append("\t");
		str.append(this.sourceFile);
		str.append(":");

		// A lineEnd of 0, or one equal to lineStart, prints one line; otherwise the smaller number
		// comes first, so start 12 and end 10 print 10-12.
		if (0L == this.lineEnd) {
			str.append(this.lineStart);
		} else if (this.lineEnd == this.lineStart) {
			str.append(this.lineStart);
		} else if (this.lineEnd > this.lineStart) {
			str.append(this.lineStart);
			str.append("-");
			str.append(this.lineEnd);
		} else {
			str.append(this.lineEnd);
			str.append("-");
			str.append(this.lineStart);
		}

		str.append("\n");
		return str.toString();
	}
}
