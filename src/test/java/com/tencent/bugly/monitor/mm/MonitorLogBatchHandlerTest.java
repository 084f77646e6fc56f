/*
 * Tests the batching of monitor logs: the sender thread sends logs of one identity as a single
 * record, and merge stops growing its map past twice the limit. Interval and limit are static, so
 * the interval is shortened once and the limit restored after use.
 */
package com.tencent.bugly.monitor.mm;

import static com.tencent.bugly.monitor.mm.MigMonitorReporterTest.processLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.monitor.mm.bean.AbstractLog;
import com.tencent.bugly.monitor.mm.bean.Constant;
import com.tencent.bugly.monitor.mm.bean.ProcessLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitorLogBatchHandlerTest {

    @BeforeClass
    public static void shortInterval() {
        // A short interval so the sender flushes well inside the 5000 ms wait given to out.lines.
        MonitorLogBatchHandler.setBatchMonitorLogInternal(200);
    }

    @Test
    public void senderThreadSendsLogsOfOneIdentityAsOneRecord() throws Exception {
        try (StatLines out = new StatLines()) {
            MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", true);
            MonitorLogBatchHandler.add(processLog(30));
            MonitorLogBatchHandler.add(processLog(50));
            ProcessLog failed = processLog(5);
            failed.setResult(Constant.RESULT_FAIL);
            // A failed result is its own identity, so it is sent apart with 0 as the last value
            // while its key keeps the SUCCESS return code.
            MonitorLogBatchHandler.add(failed);
            List<String> lines = out.lines(2, 5000);
            // Thread output order is not fixed; sorting puts the 0-10 slot before 50-100.
            lines.sort(null);
            assertEquals(2, lines.size());
            assertTrue(lines.get(0), lines.get(0).endsWith("0-10, -, SUCCESS, 7, -] values=[1.0, 5.0, 0.0]"));
            // 30 and 50 merge into count 2, cost 80 and success 2, and the slot 50-100 comes from
            // the summed 80.
            assertTrue(lines.get(1), lines.get(1).endsWith("50-100, -, SUCCESS, 7, -] values=[2.0, 80.0, 2.0]"));
        }
    }

    @Test
    public void mergeSumsCostsByIdentityAndDropsAboveTwiceTheMaxMapSize() throws Exception {
        Method merge = MonitorLogBatchHandler.class.getDeclaredMethod("merge", Map.class, AbstractLog.class);
        merge.setAccessible(true);
        Map<String, AbstractLog> map = new HashMap<>();
        MonitorLogBatchHandler.setMaxMergeNums(1);
        try {
            ProcessLog first = processLog(30);
            merge.invoke(null, map, first);
            merge.invoke(null, map, processLog(50));
            // With max 1: the first log adds size 1, the 50 merges into it, cmd 1 and 2 bring size
            // to 3 since 2 is not above 2, and cmd 3 is dropped.
            for (int cmd = 1; cmd <= 3; cmd++) {
                ProcessLog other = processLog(10);
                other.setCmd(cmd);
                merge.invoke(null, map, other);
            }
            // size 3 is above twice the max: even a known identity is dropped
            merge.invoke(null, map, processLog(70));
        } finally {
            MonitorLogBatchHandler.setMaxMergeNums(1000);
        }
        assertEquals(3, map.size());
        // Identity ignores cost, so processLog(0) finds the merged entry.
        AbstractLog merged = map.get(processLog(0).getIdentity());
        assertEquals(2, merged.getNum());
        assertEquals(80, merged.getCost());
    }
}
