/*
 * Models one call to an external service as a monitoring record: the callee's name and id, an
 * entry, an action, an app id, elapsed cost, a result code and a status code. Static factories
 * fill a fresh instance through setters and derive cost from a start time. getLog, getKeys,
 * getValues and getIdentity then render the same record as a pipe-delimited line, a key array,
 * numeric values and a grouping string. getResult turns plain results into timeout variants by
 * comparing cost with the matching service's timeout.
 */
package com.tencent.bugly.monitor.mm.bean;

import com.tencent.bugly.monitor.mm.MigMonitorReporter;
import com.tencent.bugly.monitor.mm.util.MmUtils;

public class InvokeLog extends AbstractLog {

    /**
     * Set only by the full constructor and setStartTime; the static factories leave it at 0 and
     * store the elapsed cost instead.
     */
    private long startTime;
    private String invokeService;
    private String invokeServerId;
    private String entry;
    private String action;
    /**
     * Defaults to the SUCCESS code, so a record whose status is never set reports success.
     */
    private String statusCode = Constant.ReturnCode.SUCCESS.getStrCode();
    /**
     * Read from MigMonitorReporter when each instance is created; setLogName can override it per
     * record.
     */
    private String logName = MigMonitorReporter.getInvokeLogName();
    /**
     * Null means getCustomServerId falls back to getServerId.
     */
    private String customServerId;

    public InvokeLog(String invokeService, String invokeServerId, String entry, Constant.Action action, long startTime, String appId) {
        this.invokeService = invokeService;
        this.invokeServerId = invokeServerId;
        this.entry = entry;
        // Stores action.getAction(), while the enum-based factories store action.name() instead.
        this.action = action.getAction();
        this.startTime = startTime;
        super.setAppId(appId);
    }

    /**
     * Leaves every field at its default; the factories fill it through setters.
     */
    public InvokeLog() {

    }

    @Override
    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    @Override
    //服务名|服务IP|服务ID|第三方服务名|第三方服务ID|appid|
    //entry|action|耗时|结果|错误码
    public String getLog() {
        StringBuilder sb = new StringBuilder(150);
        String separator = "|";
        sb.append(getServerName()).append(separator);
        sb.append(getServerIp()).append(separator);
        // Falls back to the server id when no custom id was set.
        sb.append(getCustomServerId()).append(separator);
        sb.append(invokeService).append(separator);
        sb.append(invokeServerId).append(separator);

        sb.append(super.getAppId()).append(separator);

        sb.append(entry).append(separator);
        sb.append(action).append(separator);
        sb.append(super.getCost()).append(separator);
        // Uses the base result, so this line carries the raw code rather than the timeout variant
        // from getResult.
        sb.append(super.getResult()).append(separator);
        sb.append(statusCode);
        return sb.toString();
    }

    @Override
    public String[] getKeys() {
        // Positions are fixed at twelve. When the reporter flags are off, app id and cost become
        // "-" but keep their slots. Cost is bucketed, so 75 ms becomes "50-100". The result code
        // does not appear here; the status code sits in the eleventh slot.
        return new String[]{
                getServerName(),
                getCustomServerId(),
                getInvokeServerName(),
                getInvokeServerId(),
                (MigMonitorReporter.isNeedInvokeAppId() ? getAppId() : "-"),
                String.valueOf(getPlatformId()),
                getEntry(),
                getAction(),
                (MigMonitorReporter.isNeedInvokeCost() ? MmUtils.toReadableTimeSlot(getCost()) : "-"),
                "-",
                getStatusCode(),
                "-"
        };
    }

    @Override
    public int getResult() {
        int rs = super.getResult();
        // Services that getServiceByName cannot resolve (null) keep the raw result.
        Constant.ThirdPartyService service = Constant.ThirdPartyService.getServiceByName(getInvokeServerName());
        if (null == service) {
            return rs;
        }
        // results 1 and 2 become 101 and 201 once the service timeout is exceeded
        if (rs == Constant.RESULT_FAIL && getCost() > service.getTimeout()) {
            return Constant.RESULT_FAIL_TIMEOUT;
        }
        if (rs == Constant.RESULT_SUCCESS && getCost() > service.getTimeout()) {
            return Constant.RESULT_SUCCESS_TIMEOUT;
        }
        return rs;
    }

    @Override
    public float[] getValues() {
        // Holds count, cost and success count. The third value uses the base result, so a success
        // that ran past its timeout still counts as a success.
        return new float[]{
                getNum(),
                getCost(),
                super.getResult() == Constant.RESULT_SUCCESS ? getNum() : 0,
        };
    }

    @Override
    public String getIdentity() {
        // Uses the overridden getResult, so a timed-out call gets a different identity from an
        // on-time one with the same fields.
        return getServerName() +
                super.getAppId() +
                getPlatformId() +
                entry +
                action +
                invokeService +
                invokeServerId + getResult() +
                getStatusCode();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getInvokeServerName() {
        return invokeService;
    }

    public void setInvokeServerName(String invokeService) {
        this.invokeService = invokeService;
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

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Constant.ReturnCode statusCode) {
        this.statusCode = statusCode.getStrCode();
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public static InvokeLog getInstance(Constant.ThirdPartyService invokeService, Constant.Action action, String invokeServerId, String entry, String appId, long startTime, int result) {
        // Delegates to the String overload with the SUCCESS status code.
        return getInstance(invokeService, action, invokeServerId, entry, appId, startTime, result, Constant.ReturnCode.SUCCESS.getStrCode());
    }

    public static InvokeLog getInstance(Constant.ThirdPartyService invokeService, Constant.Action action, String invokeServerId, String entry, String appId, long startTime, int result, Constant.ReturnCode returnCode) {
        return getInstance(invokeService, action, invokeServerId, entry, appId, startTime, result, returnCode.getStrCode());
    }

    public static InvokeLog getInstance(Constant.ThirdPartyService invokeService, Constant.Action action, String invokeServerId, String entry, String appId, long startTime, int result, String returnCode) {
        InvokeLog log = new InvokeLog();
        log.setInvokeServerName(invokeService.name());
        log.setAction(action.name());
        log.setInvokeServerId(invokeServerId);
        log.setEntry(entry);
        log.setAppId(appId);
        log.setResult(result);
        // Cost is measured when the factory runs, so it must be called right after the invocation
        // ends; startTime itself is not stored.
        log.setCost(System.currentTimeMillis() - startTime);
        log.setStatusCode(returnCode);

        return log;
    }

    public static InvokeLog getInstance(String invokeService, String action, String invokeServerId, String entry, String appId, long startTime, int result, String returnCode) {
        InvokeLog log = new InvokeLog();
        // Names are stored as given, so getResult applies its timeout check only if
        // getServiceByName resolves this string.
        log.setInvokeServerName(invokeService);
        log.setAction(action);
        log.setInvokeServerId(invokeServerId);
        log.setEntry(entry);
        log.setAppId(appId);
        log.setResult(result);
        log.setCost(System.currentTimeMillis() - startTime);
        log.setStatusCode(returnCode);

        return log;
    }

    public static InvokeLog getInstance(Constant.ThirdPartyService invokeService, Constant.Action action, String invokeServerId, String entry, String appId, int platformId, long startTime, int result, String returnCode) {
        InvokeLog log = new InvokeLog();
        log.setInvokeServerName(invokeService.name());
        log.setAction(action.name());
        log.setInvokeServerId(invokeServerId);
        log.setEntry(entry);
        log.setAppId(appId);
        // The only factory that sets the platform id; the others leave the inherited value as it
        // is.
        log.setPlatformId(platformId);
        log.setResult(result);
        log.setCost(System.currentTimeMillis() - startTime);
        log.setStatusCode(returnCode);

        return log;
    }

    public String getCustomServerId() {
        if (null == customServerId) {
            return getServerId();
        }
        return customServerId;
    }

    public void setCustomServerId(String customServerId) {
        this.customServerId = customServerId;
    }
}
