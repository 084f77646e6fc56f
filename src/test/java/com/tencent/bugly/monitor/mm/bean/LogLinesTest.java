/*
 * Checks the field layouts of the monitor beans: keys, values and pipe-joined lines of ProcessLog
 * and InvokeLog, the toString lines of InvokeMonitorLog and MigMonitorLog, the cost slots of
 * MmUtils, return code success flags, and the port read from resin.home. The ProcessLog and
 * InvokeLog cases depend on the static settings that init sets.
 */
package com.tencent.bugly.monitor.mm.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.monitor.mm.InvokeMonitorLog;
import com.tencent.bugly.monitor.mm.MigMonitorLog;
import com.tencent.bugly.monitor.mm.MigMonitorReporter;
import com.tencent.bugly.monitor.mm.util.MmUtils;

import org.junit.Test;

public class LogLinesTest {

    @Test
    public void processLogKeysValuesAndLine() {
        MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", true);
        ProcessLog log = new ProcessLog();
        log.setAppId("app1");
        log.setVersion("2.1.0");
        log.setCmd(7);
        log.setResult(Constant.RESULT_FAIL);
        // Cost 2500 falls in 2000-5000; a failed result with no return code set gives
        // OTHER_EXCEPTION and a 0 last value.
        log.setCost(2500);
        assertArrayEquals(new String[]{"svc", "idc-7", "app1", "0", "2.1.0", "2000-5000", "-", "OTHER_EXCEPTION", "7", "-"},
                log.getKeys());
        assertArrayEquals(new float[]{1, 2500, 0}, log.getValues(), 0);
        // This line starts with a separator, and cost 2500 appears as the raw number rather than
        // as a slot.
        assertEquals("|svc|" + AbstractLog.getServerIp() + "|idc-7|app1|0|2.1.0|2500|1|OTHER_EXCEPTION", log.getLog());
        // above the processor timeout a failure is reported as 101
        assertEquals(101, log.getResult());
    }

    @Test
    public void invokeLogKeysValuesAndLine() {
        MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", true);
        InvokeLog log = InvokeLog.getInstance("TAF", "get", "localhost:9000", "/q", "app1",
                System.currentTimeMillis(), Constant.RESULT_SUCCESS, "SUCCESS");
        log.setCost(35);
        // The log name is init's fourth argument.
        assertEquals("invoke", log.getLogName());
        assertArrayEquals(new String[]{"svc", "idc-7", "TAF", "localhost:9000", "app1", "0", "/q", "get", "20-50", "-",
                "SUCCESS", "-"}, log.getKeys());
        assertArrayEquals(new float[]{1, 35, 1}, log.getValues(), 0);
        assertEquals("svc|" + AbstractLog.getServerIp() + "|idc-7|TAF|localhost:9000|app1|/q|get|35|2|SUCCESS",
                log.getLog());
        // TAF's own timeout is 20 ms, so this success counts as slow
        assertEquals(201, log.getResult());
    }

    @Test
    public void monitorLogLines() {
        InvokeMonitorLog.InvokeInfo info = new InvokeMonitorLog.InvokeInfo(Constant.ThirdPartyService.MONGO,
                "localhost:27017", "users", Constant.Action.READ, "app1");
        info.cost = 12;
        info.result = 2;
        // MONGO and READ print as MongoDB and read.
        assertEquals("svc|ip|idc-7|MongoDB|localhost:27017|app1|users|read|12|2",
                new InvokeMonitorLog("svc", "ip", "idc-7", info).toString());
        MigMonitorLog log = new MigMonitorLog("svc", "ip", "idc-7", 0);
        log.cost = 40;
        log.result = 1;
        String line = log.toString();
        // The line begins with a yyyy-MM-dd HH:mm:ss time, unset fields print as null, and result
        // 1 reads OTHER_EXCEPTION.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|svc\\|ip\\|idc-7\\|null\\|null\\|null\\|40\\|1\\|OTHER_EXCEPTION"));
    }

    @Test
    public void readableTimeSlotBounds() {
        // Slots include the lower bound and exclude the upper: 9 is 0-10 and 10 is 10-20;
        // negatives fall in 0-10 and 10000 up is 10000~.
        long[] costs = {-5, 9, 10, 19, 20, 49, 50, 99, 100, 199, 200, 499, 500, 999, 1000, 1999, 2000, 4999, 5000,
                9999, 10000};
        String[] slots = {"0-10", "0-10", "10-20", "10-20", "20-50", "20-50", "50-100", "50-100", "100-200", "100-200",
                "200-500", "200-500", "500-1000", "500-1000", "1000-2000", "1000-2000", "2000-5000", "2000-5000",
                "5000-10000", "5000-10000", "10000~"};
        for (int i = 0; i < costs.length; i++) {
            assertEquals(slots[i], MmUtils.toReadableTimeSlot(costs[i]));
        }
    }

    @Test
    public void returnCodesOfTheFailureSectionFail() {
        // DECRYPT_FAIL and JCE_TRANSFOR_FAIL count as failures like FAIL, while NOT_EXISTS counts
        // as success.
        assertFalse(Constant.ReturnCode.FAIL.isSuccess());
        assertFalse(Constant.ReturnCode.DECRYPT_FAIL.isSuccess());
        assertFalse(Constant.ReturnCode.JCE_TRANSFOR_FAIL.isSuccess());
        assertTrue(Constant.ReturnCode.SUCCESS.isSuccess());
        assertTrue(Constant.ReturnCode.NOT_EXISTS.isSuccess());
    }

    @Test
    public void serverPortFromResinHome() {
        System.setProperty("resin.home", "/opt/app/web_8080/conf");
        try {
            // The expected 8080 appears only in the web_8080 part of the path; the property is
            // cleared so later tests don't see it.
            assertEquals("8080", MmUtils.getServerPort());
        } finally {
            System.clearProperty("resin.home");
        }
    }
}
