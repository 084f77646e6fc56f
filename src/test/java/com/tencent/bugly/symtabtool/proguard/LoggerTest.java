/*
 * Checks Logger's static printer and debug flag through a printer that records each message behind
 * a level letter; each call's boolean result tells whether anything was printed.
 */
package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {

  private final List<String> lines = new ArrayList<>();

  private final Logger.LogPrinter printer = new Logger.LogPrinter() {
    public void info(String msg) { lines.add("I " + msg); }
    public void debug(String msg) { lines.add("D " + msg); }
    public void warn(String msg) { lines.add("W " + msg); }
    public void error(String msg) { lines.add("E " + msg); }
  };

  @After
  public void reset() {
    // Logger's state is static, so it is reset after each test to keep a printer or debug mode
    // from leaking into the next.
    Logger.setPrinter(null);
    Logger.setDebugMode(false);
  }

  @Test
  public void noPrinterPrintsNothing() {
    assertFalse(Logger.info("x"));
    assertFalse(Logger.logError(new RuntimeException("x")));
  }

  @Test
  public void formatsOnlyWhenArgumentsAreGiven() {
    Logger.setPrinter(printer);
    // Without arguments the message is passed on as is; String.format would reject "100%".
    assertTrue(Logger.info("100%"));
    Logger.warn("%d symbols in %s", 3L, "a.so");
    // A null format prints "null" and drops its argument.
    Logger.error(null, "ignored");
    Logger.logError(new IllegalStateException("boom"));
    assertEquals("I 100%", lines.get(0));
    assertEquals("W 3 symbols in a.so", lines.get(1));
    assertEquals("E null", lines.get(2));
    // logError starts with the exception's toString.
    assertTrue(lines.get(3).startsWith("E java.lang.IllegalStateException: boom"));
  }

  @Test
  public void debugLinesOnlyInDebugMode() {
    Logger.setPrinter(printer);
    assertFalse(Logger.debug("hidden %s", "a"));
    Logger.setDebugMode(true);
    assertTrue(Logger.debug("shown %s", "b"));
    assertEquals(List.of("D shown b"), lines);
  }
}
