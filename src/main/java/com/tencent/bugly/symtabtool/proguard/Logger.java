/*
 * Sends messages at four levels to one process-wide LogPrinter; until setPrinter installs one,
 * every call returns false and prints nothing. info, debug, warn and error map to levels 0 to 3 in
 * log. logError renders a Throwable's stack trace and sends it at error level.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public final class Logger
{
  public static abstract interface LogPrinter
  {
    public abstract void info(String msg);

    public abstract void debug(String msg);

    public abstract void warn(String msg);

    public abstract void error(String msg);
  }

  /**
   * This field is read and written only through the synchronized getPrinter and setPrinter, so
   * later calls see a replaced printer.
   */
  private static LogPrinter printer = null;

  private static volatile boolean debugMode = false;

  /**
   * Debug lines are printed only in debug mode, which is off until set.
   */
  public static void setDebugMode(boolean debug)
  {
    debugMode = debug;
  }

  private static synchronized LogPrinter getPrinter()
  {
    return printer;
  }

  public static synchronized void setPrinter(LogPrinter printer)
  {
    Logger.printer = printer;
  }

  private static boolean log(int level, String str, Object... args)
  {
    LogPrinter print = getPrinter();
    if (print == null) {
      return false;
    }
    if (str == null) {
      str = "null";
    } else if ((args != null) && (args.length != 0)) {
      str = String.format(Locale.US, str, args);
    }
    switch (level) {
      case 0:
        print.info(str);
        break;
      case 2:
        print.warn(str);
        break;
      case 3:
        print.error(str);
        break;
      case 1:
        print.debug(str);
        break;
      // Any other level prints nothing and returns false.
      default:
    	  return false;
    }
    return true;
  }

  private static boolean logThrowable(int level, Throwable e)
  {
    LogPrinter print = getPrinter();
    if (print == null) {
      return false;
    }
    String str = stackTraceToString(e);
    switch (level) {
      case 3:
        print.error(str);
        break;
      case 2:
        print.warn(str);
        break;
      case 1:
        print.debug(str);
        break;
      case 0:
        print.info(str);
        break;
      default:
    	  return false;
    }

    return true;
  }

  public static boolean info(String str, Object... args)
  {
    return log(0, str, args);
  }

  public static boolean debug(String str, Object... args)
  {
    // The && short-circuits, so with debug mode off the message is never formatted and false is
    // returned.
    return debugMode && log(1, str, args);
  }

  public static boolean warn(String str, Object... args)
  {
    return log(2, str, args);
  }

  public static boolean error(String str, Object... args)
  {
    return log(3, str, args);
  }

  public static boolean logError(Throwable e)
  {
    return logThrowable(3, e);
  }

  private static String stackTraceToString(Throwable e)
  {
    if (e == null) {
      return "";
    }

    String str;
    try
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);

      str = sw.getBuffer().toString();
    }
    catch (Throwable e1)
    {
      // If rendering the trace fails, the text becomes fail, and the secondary error is sent at
      // warn level, or to standard error when no printer is installed.
      str = "fail";
      if (!logThrowable(2, e1)) e1.printStackTrace();
    }

    return str;
  }
}
