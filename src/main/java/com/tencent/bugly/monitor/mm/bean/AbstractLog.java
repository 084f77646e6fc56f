package com.tencent.bugly.monitor.mm.bean;

import com.tencent.bugly.monitor.mm.MigMonitorReporter;
import com.tencent.bugly.monitor.mm.util.MmUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 日志抽象类
 */
public abstract class AbstractLog {

    /**
     * server ip
     */
    private static String serverIp;

    /**
     * Starts as the local IP and the port joined with a colon; either setServerId overload
     * replaces it for every log built from this class.
     */
    private static String serverId;

    static {
        serverIp = MmUtils.getLocalIp();
        serverId = serverIp + ":" + MmUtils.getServerPort();
    }

    /**
     * 业务
     */
    private String serverName;

    /**
     * 业务标识
     */
    private String appId;

    /**
     * 请求结果 1:失败,2:成功
     */
    private int result;

    /**
     * 请求总数
     */
    private AtomicInteger num = new AtomicInteger(1);

    /**
     * 耗时
     */
    private AtomicLong cost;

    /**
     * 平台id
     */
    private int platformId;


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * 设置服务器端口
     *
     * @param port 服务器端口号
     */
    public static void setServerId(int port) {
        // Joins with a colon, e.g. IP "host" and port 8080 give "host:8080".
        serverId = serverIp + ":" + port;
    }

    /**
     * 设置serverId
     *
     * @param serverid serverId
     */
    public static void setServerId(String serverid) {
        serverId = serverid;
    }

    /**
     * 获取服务器ip
     *
     * @return 服务器ip
     */
    public static String getServerIp() {
        return serverIp;
    }

    /**
     * 获取servid
     *
     * @return serviceid
     */
    public static String getServerId() {
        return serverId;
    }

    /**
     * 请求耗时，多次累加后
     *
     * @return 请求耗时
     */
    public long getCost() {
        // cost has no initial value, so setCost must run before getCost or addTotalCost.
        return cost.get();
    }

    /**
     * 设置请求耗时
     *
     * @param cost 请求耗时
     */
    public void setCost(long cost) {
        // num starts at 1, so this cost counts as the first request of the batch.
        this.cost = new AtomicLong(cost);
    }

    /**
     * 传入的cost累加后设置为总的
     *
     * @param cost 请求耗时
     */
    public void addTotalCost(long cost) {
        // Each call adds one request and its cost, e.g. setCost(30) then addTotalCost(50) leaves
        // num 2 and cost 80, an average of 40.
        num.incrementAndGet();
        this.cost.addAndGet(cost);
    }

    /**
     * 获取单位时间内请求总数
     *
     * @return 单位时间内请求总数
     */
    public int getNum() {
        return num.get();
    }

    /**
     * 设置请求总数
     *
     * @param nums 总数
     */
    public void setNum(int nums) {
        num.set(nums);
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    /**
     * 唯一标识一行日志
     *
     * @return 唯一日志标识
     */
    public String getIdentity() {
        // Cost and num are not part of the key, so logs that differ only in them share one
        // identity.
        return this.getServerName() + platformId + appId + result;
    }

    public abstract String getLogName();

    public abstract String getLog();

    public abstract String[] getKeys();

    public abstract float[] getValues();

    /**
     * 获取业务标识
     *
     * @return 业务标识
     */
    public String getServerName() {
        // Both a null and an empty name fall back to the reporter's service name.
        if(this.serverName != null && this.serverName.length() != 0) {
            return this.serverName;
        } else {
            return MigMonitorReporter.getServiceName();
        }
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
