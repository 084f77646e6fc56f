/*
 * Writes each log message to standard output on its own line, prefixed with [I], [D], [W] or [E]
 * by level, for installation through Logger.setPrinter.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class ConsolePrinter
  implements Logger.LogPrinter
{
  @Override
  public final void info(String msg)
  {
    System.out.print("[I]");
    System.out.println(msg);
  }

  @Override
  public final void debug(String msg)
  {
    System.out.print("[D]");
    System.out.println(msg);
  }

  @Override
  public final void warn(String msg)
  {
    System.out.print("[W]");
    System.out.println(msg);
  }

  @Override
  public final void error(String msg)
  {
    System.out.print("[E]");
    System.out.println(msg);
  }
}
