package com.tencent.bugly.symtabtool.mach;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MachToolsTest {

    // llvm-dwarfdump --uuid of the committed inputs.
    private static final String ARMV7_UUID = "4c4c442255553144a19e2e3f34259571";
    private static final String ARM64_UUID = "4c4c448955553144a15a58a5272edabc";

    interface Job {
        void run() throws Exception;
    }

    private static String path(String name) throws Exception {
        return new File(MachToolsTest.class.getResource("/mach/" + name).toURI()).getPath();
    }

    /** The lines a main prints. */
    private static List<String> printed(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return Arrays.asList(buf.toString().split("\n"));
    }

    @Test
    public void machParserMainPrintsEachArchWithItsTextVmaddr() throws Exception {
        String fat = path("DemoFat");
        List<String> lines = printed(() -> com.tencent.bugly.machparser.Main.main(new String[] { fat }));
        assertEquals(List.of("armv7:  4096", "arm64:  4294967296"),
                lines.stream().filter(l -> l.startsWith("arm")).toList());
    }

    @Test
    public void uuidMainsPrintTheUuidsOfTheirArgument() throws Exception {
        String fat = path("DemoFat");
        assertEquals(List.of("UUID: " + ARMV7_UUID + " (armv7)", "UUID: " + ARM64_UUID + " (arm64)",
                "armv7 : " + ARMV7_UUID, "arm64 : " + ARM64_UUID), printed(() -> AnalysisIosUUID.main(new String[] { fat })));
        // The older reader takes 32-bit slices only.
        assertEquals(List.of(ARMV7_UUID), printed(() -> AnalysisIosUUID2.main(new String[] { fat })));
    }
}
