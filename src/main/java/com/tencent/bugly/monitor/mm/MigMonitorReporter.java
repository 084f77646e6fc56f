/*
 * Holds process-wide static configuration for mm reporting and sends single logs through
 * PPLogStatApi.log. One of the init overloads must run first: it stores the service and log names,
 * sets the server id on AbstractLog and registers the app name with PPLogStatApi. report then
 * checks the global switch and the log's own name before sending. Each failure inside the send is
 * caught and logged, so callers never see an exception from it. The cost, version and app-id flags
 * are only stored and exposed here for other code to read.
 */
package com.tencent.bugly.monitor.mm;

import com.qq.monitor.logstat.PPLogStatApi;
import com.tencent.bugly.monitor.mm.bean.AbstractLog;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigMonitorReporter {
    private static final Logger logger = LoggerFactory.getLogger(MigMonitorReporter.class);

    /**
     * Stays empty until init receives a non-null name, and a null argument keeps the previous
     * value.
     */
    private static String logName = "";
    private static String logName_invoke = "";
    private static String serviceName;
    private static boolean isNeedReport = true;
    /**
     * Only this flag and processorTimeout are volatile. The other static flags have no
     * cross-thread visibility guarantee.
     */
    private static volatile boolean useNewInterface = true;
    /**
     * Public and read nowhere in this class; setProcessorTimeout writes the same field.
     */
    public static volatile long processorTimeout = 2000;
    private static boolean isNeedProcessCost = true;
    private static boolean isNeedProcessVersion = true;
    private static boolean isNeedInvokeCost = true;
    private static boolean isNeedInvokeAppId = true;

    /**
     * A port of -1 leaves the server id on AbstractLog unchanged.
     */
    public static void init(int port, String serviceName, String logName, String logName_invoke, boolean useNewInterface) {
        MigMonitorReporter.serviceName = serviceName;
        if (logName != null) {
            // 上报日志名，也就是moni配置的日志名
            MigMonitorReporter.logName = logName;
        }
        // 调用日志的上报日志名
        if (logName_invoke != null) {
            MigMonitorReporter.logName_invoke = logName_invoke;
        }
        // 使用端口作为服务id，用于区分同一台机器不同服务的id
        if (port != -1) {
            AbstractLog.setServerId(port);
        }
        // 是否使用mm的新上报接口，即PPLogStatApi.log
        MigMonitorReporter.useNewInterface = useNewInterface;
        // The app name is registered only if reporting is enabled when init runs. Calling
        // setNeedReport(true) later does not register it, so the switch should be set before init.
        if (isNeedReport && useNewInterface) {
            // 指定mm上报的应用名
            PPLogStatApi.setAppName(getServiceName());
        }
        logger.warn("MigMonitorReporter init.port:" + port + ",serviceName:" + serviceName + ",logName:" + logName
                + ",logName_invoke:" + logName_invoke + ",isUserNewInterface:" + useNewInterface);
    }

    /**
     * Unlike the port overload, this one always passes serverId to AbstractLog, even when it is
     * null.
     */
    public static void init(String serverId, String serviceName, String logName, String logName_invoke,
                            boolean useNewInterface) {
        MigMonitorReporter.serviceName = serviceName;
        if (logName != null) {
            // 上报日志名，也就是moni配置的日志名
            MigMonitorReporter.logName = logName;
        }
        // 调用日志的上报日志名
        if (logName_invoke != null) {
            MigMonitorReporter.logName_invoke = logName_invoke;
        }
        // 设置服务id，用于区分同一台机器不同服务的id
        AbstractLog.setServerId(serverId);
        // 是否使用mm的新上报接口，即PPLogStatApi.log
        MigMonitorReporter.useNewInterface = useNewInterface;
        if (isNeedReport && useNewInterface) {
            // 指定mm上报的应用名
            PPLogStatApi.setAppName(getServiceName());
        }
        logger.warn("MigMonitorReporter init.serverId:" + serverId + ",serviceName:" + serviceName + ",logName:"
                + logName + ",logName_invoke:" + logName_invoke + ",isUserNewInterface:" + useNewInterface);
    }

    public static String getLogName() {
        return logName;
    }

    public static String getInvokeLogName() {
        return logName_invoke;
    }

    public static String getServiceName() {
        return serviceName;
    }

    /**
     * 向mm上报一条日志
     */
    public static void report(AbstractLog log) {
        // A null log is ignored without logging anything.
        if (log == null) {
            return;
        }
        if (!isNeedReport) {
            logger.debug("MigMonitorReporter report but NeedReport is false!");
            return;
        }
        try {
            String logname = log.getLogName();
            // A log whose own name is null or empty is written to the info log and dropped, and it
            // is never sent.
            if (logname == null || logname.length() == 0) {
                logger.info("MigMonitorReporter report but logname is null.name:{}, keys:{}, valued={}.", logname,
                        Arrays.asList(log.getKeys()), Arrays.toString(log.getValues()));
                return;
            }
            // The debug guard avoids building key lists and value strings when debug logging is
            // off.
            if (logger.isDebugEnabled()) {
                if (useNewInterface) {
                    logger.debug("MigMonitorReporter log logname:{}, keys:{}, valued={}.", logname,
                            Arrays.asList(log.getKeys()), Arrays.toString(log.getValues()));
                } else {
                    logger.debug("MigMonitorReporter log logname:{}, log:{}, isUserNewInterface:{}", logname,
                            log.getLog(), useNewInterface);
                }
            }

            // When the old interface is selected, the log is only warned about and then discarded.
            if (useNewInterface) {
                PPLogStatApi.log(logname, log.getKeys(), log.getValues());
            } else {
                // 不支持旧接口调用了
                logger.warn("not support old mm log api.");
            }
        } catch (Exception e) {
            // Exceptions and OutOfMemoryError are swallowed, so a failed send never reaches the
            // caller. This lets the batch sender keep removing entries after a failure.
            logger.error("MigMonitorReporter log fail:{},e:{}", log.getLog(), e);
        } catch (OutOfMemoryError e) {
            logger.error("MigMonitorReporter log fail:{}, OutOfMemoryError:{}", log.getLog(), e.getMessage(), e);
        }
    }

    /**
     * Turning this off makes report return early for every log.
     */
    public static void setNeedReport(boolean isNeedReport) {
        MigMonitorReporter.isNeedReport = isNeedReport;
    }

    public static void setProcessorTimeout(long processorTimeout) {
        MigMonitorReporter.processorTimeout = processorTimeout;
    }

    public static boolean isNeedProcessCost() {
        return isNeedProcessCost;
    }

    public static void setNeedProcessCost(boolean isNeedProcessCost) {
        MigMonitorReporter.isNeedProcessCost = isNeedProcessCost;
    }

    public static boolean isNeedInvokeCost() {
        return isNeedInvokeCost;
    }

    public static void setNeedInvokeCost(boolean isNeedInvokeCost) {
        MigMonitorReporter.isNeedInvokeCost = isNeedInvokeCost;
    }

    public static boolean isNeedProcessVersion() {
        return isNeedProcessVersion;
    }

    public static void setNeedProcessVersion(boolean isNeedProcessVersion) {
        MigMonitorReporter.isNeedProcessVersion = isNeedProcessVersion;
    }

    public static boolean isNeedInvokeAppId() {
        return isNeedInvokeAppId;
    }

    public static void setNeedInvokeAppId(boolean isNeedInvokeAppId) {
        MigMonitorReporter.isNeedInvokeAppId = isNeedInvokeAppId;
    }

    public static boolean isNeedReport() {
        return isNeedReport;
    }
}
