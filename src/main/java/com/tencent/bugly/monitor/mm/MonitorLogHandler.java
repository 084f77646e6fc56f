/*
 * Gives callers entry points for reporting whether an outbound call or database access succeeded.
 * Each entry point funnels into logInvoke, which builds an InvokeLog, sets the result and cost and
 * sends it synchronously through MigMonitorReporter.report on the caller's thread, without the
 * batch handler. The database variants report under the CDB service and take the server id from
 * the JDBC URL of the connection. beginTime must be a System.currentTimeMillis value taken before
 * the call, because cost is now minus beginTime.
 */
package com.tencent.bugly.monitor.mm;

import com.tencent.bugly.monitor.mm.bean.Constant;
import com.tencent.bugly.monitor.mm.bean.InvokeLog;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装的外层调用类
 */
public class MonitorLogHandler {
    private static final Logger logger = LoggerFactory.getLogger(MonitorLogHandler.class);

    /**
     * 类或接口调用成功时调用.之前的旧调用,不建议使用了
     */
    @Deprecated
    public static void invokeSuccess(Constant.ThirdPartyService serverName, String serverId, String entry,
                                     Constant.Action action, long beginTime, String appid) {

        // Kept for existing callers, and it reports with RESULT_SUCCESS.
        logInvoke(serverName, serverId, entry, action, beginTime, appid, Constant.RESULT_SUCCESS);
    }

    /**
     * 类或接口调用失败时调用.之前的旧调用,不建议使用了
     */
    @Deprecated
    public static void invokeFail(Constant.ThirdPartyService serverName, String serverId, String entry,
                                  Constant.Action action, long beginTime, String appid) {

        logInvoke(serverName, serverId, entry, action, beginTime, appid, Constant.RESULT_FAIL);
    }

    /**
     * 用于开发者调用DB成功时直接调用
     */
    public static void invokeDBSuccess(Connection conn, String tableName, Constant.Action action, long beginTime,
                                       String appid) {
        // 获取连接数据库ip和port作为服务id
        String serverId = getServerId(conn);
        // 服务名使用cdb总服务名
        logInvoke(Constant.ThirdPartyService.CDB, serverId, tableName, action, beginTime, appid, Constant.RESULT_SUCCESS);
    }

    /**
     * 用于开发者调用DB失败时直接调用
     */
    public static void invokeDBFail(Connection conn, String tableName, Constant.Action action, long beginTime,
                                    String appid) {
        // 获取连接数据库ip和port作为服务id
        String serverId = getServerId(conn);
        // 服务名使用cdb总服务名
        logInvoke(Constant.ThirdPartyService.CDB, serverId, tableName, action, beginTime, appid, Constant.RESULT_FAIL);
    }

    /**
     * 从连接的URL中截取"//"与其后第一个"/"之间的部分（ip和端口）
     */
    private static String getServerId(Connection conn) {
        String serverId = null;
        try {
            // 例如 jdbc:mysql://host:port/db
            serverId = conn.getMetaData().getURL();
            // 获取真正得到ip和端口
            int first = serverId.indexOf("//");
            int second = serverId.indexOf("/", first + 2);
            serverId = serverId.substring(first + 2, second);
        } catch (Exception e) {
            logger.warn("getServerId from Connection fail " + conn + ",e:" + e);
        }
        return serverId;
    }

    /**
     * 调用日志上报
     */
    private static void logInvoke(Constant.ThirdPartyService serverName, String invokeServerId, String entry,
                                  Constant.Action action, long beginTime, String appId, int result) {
        // A null serverName throws NullPointerException here, which is not caught. A call that
        // began 1000 ms ago is reported with a cost of 1000.
        InvokeLog invokeLog = new InvokeLog(serverName.name(), invokeServerId, entry, action, beginTime, appId);
        // 设置是否成功
        invokeLog.setResult(result);
        // 计算该业务花费时间，以ms来统计
        invokeLog.setCost(System.currentTimeMillis() - beginTime);
        // 上报调用日志
        MigMonitorReporter.report(invokeLog);
    }

}
