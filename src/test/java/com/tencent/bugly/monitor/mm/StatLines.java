package com.tencent.bugly.monitor.mm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Catches what is written on stdout, where the PPLogStatApi stand-in writes its records. */
final class StatLines implements AutoCloseable {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    StatLines() {
        System.setOut(new PrintStream(buf, true));
    }

    /** The lines written so far, waiting up to waitMs for at least count of them. */
    List<String> lines(int count, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        List<String> lines;
        while ((lines = lines()).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return lines;
    }

    List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (String line : buf.toString().split("\\R")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public void close() {
        System.setOut(out);
    }
}
