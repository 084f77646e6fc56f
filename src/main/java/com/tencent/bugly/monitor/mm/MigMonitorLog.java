/*
 * Builds the record for one processed request, stamped with the time it began, and joins it with
 * Constant.seperate into a single line. Identity fields are fixed at construction, while cost,
 * result, returnCode, appId, platformId and version are set afterwards by the caller.
 */
package com.tencent.bugly.monitor.mm;

import com.tencent.bugly.monitor.mm.bean.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MigMonitorLog {

    public final String serverName;// 服务名
    public final String serverIp;// 服务ip
    public final String serverId;// 服务id

    public final long beginTime;// 调用开始时间

    public long cost;// 消耗时间
    public int result; // 是否成功标识
    /**
     * Stays OTHER_EXCEPTION unless the caller sets a different code.
     */
    public Constant.ReturnCode returnCode = Constant.ReturnCode.OTHER_EXCEPTION;

    public String appId;
    public String platformId;
    public String version;

    public MigMonitorLog(String serverName, String serverIp, String serverId, long beginTime) {
        this.serverName = serverName;
        this.serverIp = serverIp;
        this.serverId = serverId;
        this.beginTime = beginTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(120);
        // A new SimpleDateFormat is built on each call because that class is not thread-safe and
        // must not be shared. The time is rendered in the JVM default time zone, and unset string
        // fields print as "null".
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(beginTime))).append(Constant.seperate);
        sb.append(serverName).append(Constant.seperate);
        sb.append(serverIp).append(Constant.seperate);
        sb.append(serverId).append(Constant.seperate);
        sb.append(appId).append(Constant.seperate);
        sb.append(platformId).append(Constant.seperate);
        sb.append(version).append(Constant.seperate);
        sb.append(cost).append(Constant.seperate);
        sb.append(result).append(Constant.seperate);
        sb.append(returnCode);
        return sb.toString();
    }
}
