/*
 * Base for processing logs that keeps its own static server ip and server id and its own appId,
 * result, platformId, version and return code, hiding AbstractLog's members of the same names. The
 * overriding accessors, getLog and getIdentity all read these copies, so only the count, the cost
 * and the service name come from AbstractLog. The line it builds has the same column order as the
 * batch processing log.
 */
package com.tencent.bugly.monitor.mm.bean;

import com.tencent.bugly.monitor.mm.util.MmUtils;

/**
 * 统计日志类
 */
public abstract class BaseProcessLog extends AbstractLog{

    /**
     * server ip
     */
    private static String serverIp;

    static {
        // The static block runs before the serverId initializer below because it comes first in
        // the text, so serverId is built from the resolved ip rather than from null.
        serverIp = MmUtils.getLocalIp();
    }

    /**
     * server id
     */
    private static String serverId = serverIp + ":port";

    /**
     * 设置serverId
     *
     * @param serverid serverId
     */
    public static void setServerId(String serverid) {
        // Hides AbstractLog.setServerId(String): it changes only the id this class writes, while
        // AbstractLog.getServerId keeps its own value. Until this is called, the id is the ip
        // followed by the literal text ":port".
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
     * 业务标识
     */
    private String appId;

    private int result;

    /**
     * 平台id
     */
    private int platformId;

    /**
     * 版本号
     */
    private String version;

    /**
     * 返回码
     */
    private Constant.ReturnCode returnCode = Constant.ReturnCode.SUCCESS;


    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public int getResult() {
        return result;
    }

    @Override
    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public int getPlatformId() {
        return platformId;
    }

    @Override
    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Constant.ReturnCode getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(Constant.ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    @Override
    public String getLog() {
        // Ip and server id come from this class's statics, not from AbstractLog, so
        // AbstractLog.setServerId(int) has no effect on this line.
        StringBuilder sb = new StringBuilder(120);
        sb.append(super.getNum()).append(Constant.seperate);
        sb.append(getServerName()).append(Constant.seperate);
        sb.append(serverIp).append(Constant.seperate);
        sb.append(serverId).append(Constant.seperate);
        sb.append(appId).append(Constant.seperate);
        sb.append(platformId).append(Constant.seperate);
        sb.append(version).append(Constant.seperate);
        sb.append(super.getCost()).append(Constant.seperate);
        sb.append(result).append(Constant.seperate);
        sb.append(returnCode.getStrCode());
        return sb.toString();
    }

    @Override
    public String getIdentity() {
        return this.getServerName()
                + appId + platformId
                + result + returnCode.getCode();
    }
}
