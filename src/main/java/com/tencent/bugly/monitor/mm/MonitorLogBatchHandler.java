/*
 * Batches logs asynchronously so that entries with the same identity are sent once with their
 * costs summed. add only enqueues a log into a bounded queue. A merge thread takes each log and
 * folds it into whichever of two maps isUseOne selects. A send thread flips isUseOne, reports and
 * removes every entry of the map that was just active, then waits for the interval or for a notify
 * from the merge side. The two threads start when the class is first loaded.
 */
package com.tencent.bugly.monitor.mm;

import com.tencent.bugly.monitor.mm.bean.AbstractLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MonitorLog批量上报类 包含两个线程：一个为merge日志的工作线程；另一个为发送合并日志的发送线程
 */
public class MonitorLogBatchHandler {
    private static final Logger logger = LoggerFactory.getLogger(MonitorLogBatchHandler.class);

    // map中最大的key数量
    private static int maxMapNums = 1000;
    // 合并数据的时间间隔
    private static int batchMonitorLogInternal = 5 * 60 * 1000;
    // 两个map来交替数据合并
    private static Map<String, AbstractLog> batchLogs1 = new ConcurrentHashMap<String, AbstractLog>();
    private static Map<String, AbstractLog> batchLogs2 = new ConcurrentHashMap<String, AbstractLog>();

    private static Object lock = new Object();
    // 当前是否合并到第一个map
    private static volatile boolean isUseOne = true;
    // 队列大小
    private static final int logQueueSize = 20000;
    /**
     * The capacity is 20000. When the queue is full, add throws IllegalStateException, which is
     * caught below, so the log is dropped with an error message.
     */
    private static BlockingQueue<AbstractLog> logQueue = new LinkedBlockingQueue<AbstractLog>(logQueueSize);

    static {
        // Each later call to the public init starts another pair of threads over the same queue
        // and maps.
        init();
    }

    public static void init() {
        // 开启合并任务线程,负责合并单条AbstractLog日志
        MergeLogWork mergeWork = new MergeLogWork();
        Thread mergeWorkT = new Thread(mergeWork);
        mergeWorkT.setName("mmLogMergerTask");
        mergeWorkT.start();

        // 开启发送任务线程,负责上报map中汇集好了的AbstractLog
        SendLogWork sendWork = new SendLogWork();
        Thread sendWorkT = new Thread(sendWork);
        sendWorkT.setName("mmLogBatchSendTask");
        sendWorkT.start();
    }

    // 添加日志
    public static void add(AbstractLog log) {
        // A null log also ends up in the catch block, because LinkedBlockingQueue rejects null
        // with NullPointerException.
        try {
            // 将日志放入队列
            logQueue.add(log);
            if (logger.isDebugEnabled()) {
                logger.debug("MonitorLogBatchHandler add logname:{},log:{}", log.getLogName(), log.getLog());
            }
        } catch (Exception e) {
            logger.error("MonitorLogBatchHandler add log and queue full, size={}, e:{}", logQueueSize, e.getMessage());
        }
    }

    /**
     * 合并日志
     */
    private static void merge(Map<String, AbstractLog> batchLogs, AbstractLog log) {
        boolean isNeedPut = true;
        int size = batchLogs.size();
        // The size is checked before the put. With maxMapNums at 1000, a size of 1001 wakes the
        // sender, and a size of 2001 or more drops the log entirely, including merges into
        // existing keys.
        if (size > maxMapNums) {
            logger.info(">>MonitorLogBatchHandler add and num greater than maxNum,size:{}", size);
            // 唤醒送数据线程
            synchronized (lock) {
                lock.notify();
            }
            if (size > 2 * maxMapNums) {
                isNeedPut = false;
                logger.warn(">>>>MonitorLogBatchHandler add and num greater than double maxNum,size:{}", size);
            }
        }
        if (isNeedPut) {
            // 按identity合并日志，累加耗时
            String identity = log.getIdentity();
            // The first log for an identity becomes the stored object, and later logs add their
            // cost to it, so that instance is mutated. The put runs again even on a merge, which
            // re-adds the entry if the sender removed it in between.
            AbstractLog mergeLog = batchLogs.get(log.getIdentity());
            if (mergeLog == null) {
                mergeLog = log;
            } else {
                mergeLog.addTotalCost(log.getCost());
            }
            batchLogs.put(identity, mergeLog);
        }
    }

    /**
     * 合并任务
     */
    private static class MergeLogWork implements Runnable {
        public void run() {
            while (true) {
                try {
                    AbstractLog log = logQueue.take();
                    // 在两个不同map中合并日志
                    if (isUseOne) {
                        MonitorLogBatchHandler.merge(batchLogs1, log);
                    } else {
                        MonitorLogBatchHandler.merge(batchLogs2, log);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop continues, so this thread never exits.
                    logger.warn("MonitorLogBatchHandler MergeLogWork has a InterruptedException:{}", e);
                }
            }
        }
    }

    /**
     * 发送合并日志
     */
    private static class SendLogWork implements Runnable {
        public void run() {
            while (true) {
                // 一直轮询，没有就会等待
                if (isUseOne) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("MonitorLogBatchHandler batchSendLog batchLogs1,size:{}", batchLogs1.size());
                    }
                    // 之后合并到另一个map
                    isUseOne = false;
                    batchSendLog(batchLogs1);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("MonitorLogBatchHandler batchSendLog batchLogs2,size:{}", batchLogs2.size());
                    }
                    // 之后合并到另一个map
                    isUseOne = true;
                    batchSendLog(batchLogs2);
                }
                synchronized (lock) {
                    try {
                        // The wait ends after batchMonitorLogInternal ms, by default 300000 ms (5
                        // minutes), or earlier when merge calls notify because a map grew too
                        // large. Either way the next loop sends the other map.
                        lock.wait(batchMonitorLogInternal);
                    } catch (InterruptedException e) {
                        logger.warn("MonitorLogBatchHandler SendLogWork has a InterruptedException:{}", e);
                    }
                }
            }
        }

        /**
         * 发送日志
         */
        private void batchSendLog(Map<String, AbstractLog> batchLogs) {
            // report() catches its own failures, so each log is removed even when its send fails.
            if (!batchLogs.isEmpty()) {
                // 发送完的日志逐条移除，发送时新合并进来的日志留到下次发送
                Iterator<AbstractLog> it = batchLogs.values().iterator();
                // Entries are removed one by one instead of clearing the map, so a log the merge
                // thread adds during the send stays for the next round.
                while (it.hasNext()) {
                    MigMonitorReporter.report(it.next());
                    it.remove();
                }
            }

        }
    }

    /**
     * The value is in milliseconds and is read at each wait, so it takes effect from the next wait
     * onward.
     */
    public static void setBatchMonitorLogInternal(int batchMonitorLogInternal) {
        MonitorLogBatchHandler.batchMonitorLogInternal = batchMonitorLogInternal;
    }

    /**
     * The value is read on every merge. Twice this value is the limit beyond which logs are
     * dropped.
     */
    public static void setMaxMergeNums(int maxMergeNums) {
        MonitorLogBatchHandler.maxMapNums = maxMergeNums;
    }

}
