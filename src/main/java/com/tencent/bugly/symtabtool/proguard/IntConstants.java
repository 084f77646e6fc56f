/*
 * Two shared int constants, holding the values 1 and 2.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class IntConstants
{
  public static final int ONE = 1;
  public static final int TWO = 2;
}
