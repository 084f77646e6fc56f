/*
 * Checks the stdout records MonitorLogHandler writes for third-party calls and database calls,
 * captured through StatLines after init names the record invoke. Cost is measured from the given
 * begin time, so only its slot is asserted and the middle value, which varies with timing, is
 * skipped.
 */
package com.tencent.bugly.monitor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.monitor.mm.bean.Constant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.h2.tools.Server;
import org.junit.Test;

public class MonitorLogHandlerTest {

    /**
     * Shared start of the expected records: the record name from init's fourth argument, then
     * service and idc.
     */
    private static final String KEYS = "svc invoke keys=[svc, idc-7, ";

    @Test
    public void invokeSuccessAndFailReportResultAndCostSinceBegin() throws Exception {
        try (StatLines out = new StatLines()) {
            MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", true);
            // Beginning 1000 ms back puts the cost in the 1000-2000 slot; the last value is 1.0
            // for success and 0.0 for failure.
            long begin = System.currentTimeMillis() - 1000;
            MonitorLogHandler.invokeSuccess(Constant.ThirdPartyService.HTTP, "localhost:8081", "/upload",
                    Constant.Action.POST, begin, "app1");
            MonitorLogHandler.invokeFail(Constant.ThirdPartyService.HTTP, "localhost:8081", "/upload",
                    Constant.Action.POST, begin, "app1");
            List<String> lines = out.lines();
            assertEquals(2, lines.size());
            String keys = KEYS + "HTTP, localhost:8081, app1, 0, /upload, post, 1000-2000, -, SUCCESS, -] values=[1.0, ";
            assertTrue(lines.get(0), lines.get(0).startsWith(keys) && lines.get(0).endsWith(", 1.0]"));
            assertTrue(lines.get(1), lines.get(1).startsWith(keys) && lines.get(1).endsWith(", 0.0]"));
        }
    }

    @Test
    public void dbInvokeTakesServerIdFromTheConnectionUrl() throws Exception {
        // Port 0 lets H2 pick a free port, and -ifNotExists lets a remote client create the
        // in-memory database t.
        Server db = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        try (StatLines out = new StatLines();
             Connection tcp = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + db.getPort() + "/mem:t");
             Connection mem = DriverManager.getConnection("jdbc:h2:mem:t")) {
            MigMonitorReporter.init("idc-7", "svc", "proc", "invoke", true);
            long begin = System.currentTimeMillis();
            // From the tcp URL the server id becomes localhost plus the H2 port.
            MonitorLogHandler.invokeDBSuccess(tcp, "t_symbol", Constant.Action.READ, begin, "app1");
            // a URL with no "//host/" part is kept whole
            MonitorLogHandler.invokeDBFail(mem, "t_symbol", Constant.Action.READ, begin, "app1");
            List<String> lines = out.lines();
            assertTrue(lines.get(0), lines.get(0).startsWith(KEYS + "CDB, localhost:" + db.getPort()
                    + ", app1, 0, t_symbol, read, ") && lines.get(0).endsWith(", 1.0]"));
            assertTrue(lines.get(1), lines.get(1).startsWith(KEYS + "CDB, jdbc:h2:mem:t, app1, 0, t_symbol, read, ")
                    && lines.get(1).endsWith(", 0.0]"));
        } finally {
            // The connections are closed by try-with-resources before this finally stops the
            // server.
            db.stop();
        }
    }
}
