/*
 * Models one outbound call that this server made and renders it as a pipe-delimited line. The
 * outer class fixes the reporting server's name, ip and id at construction. The nested InvokeInfo
 * holds the called service, entry, action, app id, cost and result, and its fields stay mutable so
 * they can be filled in after the call ends. The outer toString writes the server fields first and
 * then the InvokeInfo fields in a fixed column order.
 */
package com.tencent.bugly.monitor.mm;

import com.tencent.bugly.monitor.mm.bean.Constant;

public class InvokeMonitorLog {

    public final String serverName;// 服务名
    public final String serverIp;// 服务ip
    public final String serverId;// 服务id

    public final InvokeInfo invokeInfo;

    public InvokeMonitorLog(String serverName, String serverIp, String serverId, InvokeInfo invokeInfo) {
        this.serverName = serverName;
        this.serverIp = serverIp;
        this.serverId = serverId;
        this.invokeInfo = invokeInfo;
    }

    @Override
    public String toString() {
        // The capacity of 150 only sizes the first buffer, and longer lines still grow the
        // builder. Null string fields are appended as the text "null".
        StringBuilder sb = new StringBuilder(150);
        sb.append(serverName).append("|");
        sb.append(serverIp).append("|");
        sb.append(serverId).append("|");

        // invokeInfo, invokeServerName and action are dereferenced without checks, so any of them
        // being null throws NullPointerException. An InvokeInfo made with the no-arg constructor
        // starts with all three null.
        sb.append(invokeInfo.invokeServerName.getName()).append("|");
        sb.append(invokeInfo.invokeServerId).append("|");
        sb.append(invokeInfo.appId).append("|");
        sb.append(invokeInfo.entry).append("|");
        sb.append(invokeInfo.action.getAction()).append("|");
        sb.append(invokeInfo.cost).append("|");
        // 调用结果, 1:失败, 2:成功
        sb.append(invokeInfo.result);
        return sb.toString();
    }



    public static class InvokeInfo {

        public Constant.ThirdPartyService invokeServerName;

        public String invokeServerId;

        public String entry;

        public Constant.Action action;

        // 消耗时间
        public long cost;

        // 调用结果, 1:失败, 2:成功
        public int result;

        public String appId;


        public InvokeInfo(Constant.ThirdPartyService invokeServerName,
                          String invokeServerId,
                          String entry,
                          Constant.Action action,
                          String appId) {
            this.invokeServerName = invokeServerName;
            this.invokeServerId = invokeServerId;
            this.entry = entry;
            this.action = action;
            this.appId = appId;
        }

        /**
         * Leaves reference fields null and cost and result at 0. A result of 0 is neither of the
         * documented codes 1 and 2.
         */
        public InvokeInfo() {

        }

        @Override
        public String toString() {
            // Omits null fields, but cost and result always appear. An empty instance prints
            // "InvokeInfo [cost=0, result=0]".
            return "InvokeInfo ["
                    + (invokeServerName != null ? "invokeServerName=" + invokeServerName + ", " : "")
                    + (invokeServerId != null ? "invokeServerId=" + invokeServerId + ", " : "")
                    + (appId != null ? "appId=" + appId + ", " : "") + (entry != null ? "entry=" + entry + ", " : "")
                    + (action != null ? "action=" + action + ", " : "") + "cost=" + cost + ", result=" + result + "]";
        }
    }

}
