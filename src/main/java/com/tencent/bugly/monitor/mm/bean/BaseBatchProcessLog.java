/*
 * Base for batch processing logs that adds a version and a return code to AbstractLog and renders
 * them as a pipe-separated line whose first column is the request count. platformId lives in this
 * class's own field: the overriding accessors, getLog and getIdentity all use it, so AbstractLog's
 * field of the same name stays unset.
 */
package com.tencent.bugly.monitor.mm.bean;

public abstract class BaseBatchProcessLog extends AbstractLog {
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
        // Example: num 3, service s, appId a, platform 1, version v, cost 30, result 2 and code
        // SUCCESS give "3|s|<ip>|<serverId>|a|1|v|30|2|SUCCESS"; the return code is written by
        // name here but enters getIdentity as its number.
        StringBuilder sb = new StringBuilder(120);
        sb.append(super.getNum()).append(Constant.seperate);
        sb.append(getServerName()).append(Constant.seperate);
        sb.append(AbstractLog.getServerIp()).append(Constant.seperate);
        sb.append(AbstractLog.getServerId()).append(Constant.seperate);
        sb.append(super.getAppId()).append(Constant.seperate);
        sb.append(platformId).append(Constant.seperate);
        sb.append(version).append(Constant.seperate);
        sb.append(super.getCost()).append(Constant.seperate);
        sb.append(super.getResult()).append(Constant.seperate);
        sb.append(returnCode.getStrCode());
        return sb.toString();
    }

    @Override
    public String getIdentity() {
        return this.getServerName()
                + super.getAppId() + platformId
                + super.getResult() + returnCode.getCode();
    }
}
