/*
 * Checks that MigMonitorReporter turns a ProcessLog into one stdout record per report, and that
 * later init calls replace only what they set. Records are captured through StatLines; processLog
 * is shared with MonitorLogBatchHandlerTest.
 */
package com.tencent.bugly.monitor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.monitor.mm.bean.AbstractLog;
import com.tencent.bugly.monitor.mm.bean.Constant;
import com.tencent.bugly.monitor.mm.bean.ProcessLog;

import java.util.Arrays;

import org.junit.Test;

public class MigMonitorReporterTest {

    /**
     * Fixed identity fields with a chosen cost; cost 120 falls in the 100-200 slot and 30 in
     * 20-50.
     */
    static ProcessLog processLog(long cost) {
        ProcessLog log = new ProcessLog();
        log.setAppId("app1");
        log.setVersion("2.1.0");
        log.setCmd(7);
        log.setResult(Constant.RESULT_SUCCESS);
        log.setReturnCode(Constant.ReturnCode.SUCCESS);
        log.setCost(cost);
        return log;
    }

    @Test
    public void initThenReportSendsOneRecordPerLog() throws Exception {
        try (StatLines out = new StatLines()) {
            MigMonitorReporter.init(8080, "svc", "proc", "invoke", true);
            MigMonitorReporter.report(processLog(120));
            // Port -1 and a null process name keep the earlier 8080 and proc, as the second record
            // shows; the string form of init then replaces the ip:port id with idc-7.
            MigMonitorReporter.init(-1, "svc2", null, null, true);
            MigMonitorReporter.report(processLog(30));
            MigMonitorReporter.init("idc-7", "svc3", "proc3", null, true);
            MigMonitorReporter.report(processLog(30));
            String id = AbstractLog.getServerIp() + ":8080";
            assertEquals(Arrays.asList(
                    "svc proc keys=[svc, " + id + ", app1, 0, 2.1.0, 100-200, -, SUCCESS, 7, -] values=[1.0, 120.0, 1.0]",
                    "svc2 proc keys=[svc2, " + id + ", app1, 0, 2.1.0, 20-50, -, SUCCESS, 7, -] values=[1.0, 30.0, 1.0]",
                    "svc3 proc3 keys=[svc3, idc-7, app1, 0, 2.1.0, 20-50, -, SUCCESS, 7, -] values=[1.0, 30.0, 1.0]"),
                    out.lines());
        }
    }

    @Test
    public void dropsLogsWithNoNameOrWhenReportingIsOff() throws Exception {
        try (StatLines out = new StatLines()) {
            MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", true);
            ProcessLog noName = processLog(10);
            noName.setLogName("");
            MigMonitorReporter.report(noName);
            MigMonitorReporter.report(null);
            // Reporting is a static switch, so it is turned back on in finally before other tests
            // run.
            MigMonitorReporter.setNeedReport(false);
            try {
                MigMonitorReporter.report(processLog(10));
            } finally {
                MigMonitorReporter.setNeedReport(true);
            }
            // With the last init flag false the report is dropped too, so none of these cases
            // prints a line.
            MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", false);
            MigMonitorReporter.report(processLog(10));
            assertTrue(out.lines().isEmpty());
        }
    }
}
