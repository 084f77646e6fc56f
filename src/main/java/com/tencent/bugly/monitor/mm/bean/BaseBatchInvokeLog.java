/*
 * Base for logs of calls made to another service: on top of AbstractLog it keeps the callee's name
 * and id, the entry and the action, and turns them into one pipe-separated line and a grouping
 * key. getLog reads the shared static server ip and id, so a setServerId call changes every later
 * line. getIdentity leaves out cost and count, so logs with equal callee, entry, action, appId and
 * result share one key even when their cost and num differ.
 */
package com.tencent.bugly.monitor.mm.bean;

public abstract class BaseBatchInvokeLog extends AbstractLog {

    /**
     * 每次请求的起始时间
     */
    private long beginTime;
    /**
     * 被调业务标识
     */
    private String invokeServerName;

    /**
     * 被调id
     */
    private String invokeServerId;

    /**
     * 接口
     */
    private String entry;

    /**
     * 方法
     */
    private String action;

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public String getInvokeServerName() {
        return invokeServerName;
    }

    public void setInvokeServerName(String invokeServerName) {
        this.invokeServerName = invokeServerName;
    }

    public String getInvokeServerId() {
        return invokeServerId;
    }

    public void setInvokeServerId(String invokeServerId) {
        this.invokeServerId = invokeServerId;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String getLog() {
        // Columns, in order: service name, ip, server id, callee name, callee id, appId, entry,
        // action, summed cost, count, result; a null field is written as the text "null". setCost
        // must have run first, because AbstractLog.cost starts null and getCost reads it directly.
        StringBuilder sb = new StringBuilder(150);
        sb.append(getServerName()).append(Constant.seperate);
        sb.append(AbstractLog.getServerIp()).append(Constant.seperate);
        sb.append(AbstractLog.getServerId()).append(Constant.seperate);
        sb.append(invokeServerName).append(Constant.seperate);
        sb.append(invokeServerId).append(Constant.seperate);
        sb.append(super.getAppId()).append(Constant.seperate);
        sb.append(entry).append(Constant.seperate);
        sb.append(action).append(Constant.seperate);
        sb.append(super.getCost()).append(Constant.seperate);
        sb.append(super.getNum()).append(Constant.seperate);
        sb.append(super.getResult());
        return sb.toString();
    }

    @Override
    public String getIdentity() {
        return this.getServerName()
                + super.getAppId() + entry + action
                + invokeServerName + invokeServerId
                + super.getResult();
    }
}
