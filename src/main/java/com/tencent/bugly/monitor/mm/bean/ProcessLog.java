/*
 * Records one processed request (server, app, platform, version, cost, result and return code) and
 * exports it in four forms: a pipe-separated line from getLog, a ten-position key array from
 * getKeys, a joined identity string from getIdentity and three numbers from getValues. The return
 * code comes from the string override when one is set, and otherwise from the enum field.
 * getResult turns a result into its timeout code when the cost exceeds
 * MigMonitorReporter.processorTimeout, which is read on each call.
 */
package com.tencent.bugly.monitor.mm.bean;

import com.tencent.bugly.monitor.mm.MigMonitorReporter;
import com.tencent.bugly.monitor.mm.util.MmUtils;

public class ProcessLog extends AbstractLog {

    private String version;
    /**
     * Defaults to OTHER_EXCEPTION, so a log with no return code set reads as a failure.
     */
    private Constant.ReturnCode returnCode = Constant.ReturnCode.OTHER_EXCEPTION;
    /**
     * When this is non-null it overrides returnCode in getLog, getKeys and getIdentity. A later
     * setReturnCode(ReturnCode) then changes nothing in the output.
     */
    private String returnCodeStr = null;
    private String cmd;
    /**
     * Read once when the object is built, so later changes to the reporter's name do not reach
     * existing logs.
     */
    private String logName = MigMonitorReporter.getLogName();

    @Override
    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    @Override
    public String getIdentity() {
        // With no string code, this uses getCode(), while getLog and getKeys use getStrCode().
        return getServerName() + super.getAppId() + super.getPlatformId() +
                getVersion() + getResult() + (null == returnCodeStr ? returnCode.getCode() : returnCodeStr) +
                getCmd();
    }

    @Override
    // (empty)|serverName|serverIp|serverId|appId|platformId|version|cost|result|returnCode
    public String getLog() {
        StringBuilder sb = new StringBuilder(120);
        // Leaves the first field empty, so every line starts with "|".
        sb.append("").append(Constant.seperate);
        sb.append(getServerName()).append(Constant.seperate);
        sb.append(getServerIp()).append(Constant.seperate);
        sb.append(getServerId()).append(Constant.seperate);
        sb.append(super.getAppId()).append(Constant.seperate);
        sb.append(super.getPlatformId()).append(Constant.seperate);
        sb.append(version).append(Constant.seperate);
        sb.append(super.getCost()).append(Constant.seperate);
        // This writes the raw 1 or 2, not the timeout-adjusted value that getIdentity uses.
        sb.append(super.getResult()).append(Constant.seperate);
        sb.append(null == returnCodeStr ? returnCode.getStrCode() : returnCodeStr);

        return sb.toString();
    }

    @Override
    public String[] getKeys() {
        // Ten positions. When the reporter flags are off, version and cost become "-". Cost is
        // bucketed, for example 150 ms gives "100-200".
        return new String[]{
                getServerName(),
                getServerId(),
                getAppId(),
                String.valueOf(getPlatformId()),
                (MigMonitorReporter.isNeedProcessVersion() ? getVersion() : "-"),
                (MigMonitorReporter.isNeedProcessCost() ? MmUtils.toReadableTimeSlot(getCost()) : "-"),
                "-",
                null == returnCodeStr ? returnCode.getStrCode() : returnCodeStr,
                getCmd(),
                "-"
        };
    }

    @Override
    public int getResult() {
        int rs = super.getResult();
        // results 1 and 2 become 101 and 201 once the processor timeout is exceeded
        if (rs == Constant.RESULT_FAIL && getCost() > MigMonitorReporter.processorTimeout) {
            return Constant.RESULT_FAIL_TIMEOUT;
        }
        if (rs == Constant.RESULT_SUCCESS && getCost() > MigMonitorReporter.processorTimeout) {
            return Constant.RESULT_SUCCESS_TIMEOUT;
        }

        return rs;
    }

    @Override
    public float[] getValues() {
        // Count, cost, then the count again only for a raw success. A slow success that getResult
        // reports as 201 still counts here, and a failure adds 0.
        return new float[]{
                getNum(),
                getCost(),
                super.getResult() == Constant.RESULT_SUCCESS ? getNum() : 0,
        };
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


    /**
     * Passing null makes the enum return code take effect again.
     */
    public void setReturnCode(String returnCode) {
        this.returnCodeStr = returnCode;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * Stored as a decimal string, so 7 becomes "7".
     */
    public void setCmd(int cmd) {
        this.cmd = String.valueOf(cmd);
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
