package examples;

import com.tencent.bugly.monitor.mm.MigMonitorReporter;
import com.tencent.bugly.monitor.mm.MonitorLogBatchHandler;
import com.tencent.bugly.monitor.mm.MonitorLogHandler;
import com.tencent.bugly.monitor.mm.bean.Constant;
import com.tencent.bugly.monitor.mm.bean.ProcessLog;

import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.Server;

/**
 * A server reporting its monitor logs. Each record the reporter sends comes out as one line of
 * the PPLogStatApi stand-in.
 */
public class MonitorExample {

    public static void main(String[] args) throws Exception {
        MonitorLogBatchHandler.setBatchMonitorLogInternal(500);
        MigMonitorReporter.init(8080, "symbolServer", "symbol_process", "symbol_invoke", true);

        long begin = System.currentTimeMillis() - 35;
        MonitorLogHandler.invokeSuccess(Constant.ThirdPartyService.HTTP, "localhost:8081", "/upload",
                Constant.Action.POST, begin, "app1");
        MonitorLogHandler.invokeFail(Constant.ThirdPartyService.HTTP, "localhost:8081", "/upload",
                Constant.Action.POST, begin, "app1");

        // a database run in this JVM, reached through a TCP URL on localhost
        Server db = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        try (Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + db.getPort() + "/mem:symbols")) {
            begin = System.currentTimeMillis();
            conn.createStatement().execute("CREATE TABLE t_symbol(id INT)");
            MonitorLogHandler.invokeDBSuccess(conn, "t_symbol", Constant.Action.CREATE, begin, "app1");
        } finally {
            db.stop();
        }

        MigMonitorReporter.report(processLog(120));
        // two logs of one identity, merged and sent by the batch sender thread
        MonitorLogBatchHandler.add(processLog(30));
        MonitorLogBatchHandler.add(processLog(50));
        Thread.sleep(1500);
        // the batch threads never end
        System.exit(0);
    }

    private static ProcessLog processLog(long cost) {
        ProcessLog log = new ProcessLog();
        log.setAppId("app1");
        log.setVersion("2.1.0");
        log.setCmd(7);
        log.setResult(Constant.RESULT_SUCCESS);
        log.setReturnCode(Constant.ReturnCode.SUCCESS);
        log.setCost(cost);
        return log;
    }
}
