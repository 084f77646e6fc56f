/*
 * Shared constants for the monitoring beans: the field separator used by every getLog, integer
 * result codes, and enums for cache entry keys, storage actions, called services with their
 * timeouts, and return codes. Each enum pairs a constant with a value: a string key for CacheEntry
 * and Action, a display name and a timeout for ThirdPartyService, and a numeric code for
 * ReturnCode. ThirdPartyService.getServiceByName maps text back to a service, and
 * ReturnCode.isSuccess sorts codes by their numeric range.
 */
package com.tencent.bugly.monitor.mm.bean;

public class Constant {
    /**
     * Joins the columns of each getLog line; a field value that itself contains "|" adds a column
     * for anyone splitting the line on it.
     */
    public static final String seperate = "|";

    /**
     * 1 and 2 match the failure and success values documented on AbstractLog.result.
     */
    public final static int RESULT_FAIL = 1;

    public final static int RESULT_SUCCESS = 2;

    /**
     * The timeout variants keep the leading digit of the plain code: 101 goes with failure, 201
     * with success.
     */
    public final static int RESULT_FAIL_TIMEOUT = 101;

    public final static int RESULT_SUCCESS_TIMEOUT = 201;

    /**
     * Keys for cache entries; the key text comes from getName, since several strings differ from
     * the constant name, e.g. PLUGIN_IFNO gives "pluginInfo" and BUGLY_SYMBOL_CACHE_KEYS gives
     * "symbolCacheKeys".
     */
    public enum CacheEntry {

        JAVA_STACK("javaStack"),

        NATIVE_STACK("nativeStack"),

        IOS_STACK("iosStack"),

        COMMON_STACK("commonStack"),

        JAVA_MAPPING("javaMapping"),

        NATIVE_MAPPING("nativeMapping"),

        IOS_MAPPING("iosMapping"),

        MERGE_VERSION("mergeVersion"),

        PLUGIN_IFNO("pluginInfo"),


        BUILD_INFO("buildInfo"),

        APP_UUID("appUUID"),

        FT_INFO("ftInfo"),

        DEX_INFO("dexInfo"),

        DEX_FILE("dexFile"),

        EXCEPTION_MAP_INFO("exceptionMapInfo"),

        BUGLY_EXCEPTION_MAP_INFO("buglyExceptionMapInfo"),

        PLUGIN_MAP_INFO("pluginMapInfo"),

        SYMBOL_MAP_INFO("symbolMapInfo"),

        BUGLY_SYMBOL_MAP_INFO("buglySymbolMapInfo"),

        BUGLY_SYMBOL_CACHE_KEYS("symbolCacheKeys"),

        COMMON_SYMBOL_MAP_INFO("commonSymbolMapInfo"),

        ISSUE_HASH("issueHash"),

        MSDK_VERSION("msdkVersion"),

        DEMANGLE("demangle"),

        EXTRA_MESSAGE("extraMessage"),

        FAIL_UUID("failUuid"),

        STIF_INDEX("stifIndex"),

        DEFAULT("default");

        /**
         * Set once by the constructor and only read afterwards.
         */
        private String name;

        CacheEntry(String name) {
            this.name = name;
        }

        /**
         * Returns the stored key; name() would return the Java constant name instead.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Operation names; as with CacheEntry, the text comes from getAction, so BACH_PUT yields
     * "batchPut" while BACH_GET yields "bachGet", and GET_COLLECTION uses an underscore.
     */
    public enum Action {
        POST("post"),

        GET("get"),

        BACH_GET("bachGet"),

        /**
         * 获取一个namespace下key是字符串且带有指定前缀的key集合
         */
        PREFIX_GET("prefixGet"),

        EXIST("exist"),

        PUT("put"),

        SET("set"),

        BACH_PUT("batchPut"),

        /**
         * BATCH and BACH_PUT are separate actions with the texts "batch" and "batchPut".
         */
        BATCH("batch"),

        CHECK_AND_PUT("checkAndPut"),

        UPDATE("update"),

        INC_UPDATE("incUpdate"),

        INC("inc"),

        CREATE("create"),

        DELETE("delete"),


        /**
         * CI 批量删除
         */
        BULK_DELETE("bulkDelete"),

        /**
         * heartHero之前做filter,数据过多，top3 接口，需要两次操作
         */
        COMPARE("compare"),

        APPEND("append"),

        UNKNOWN("unknown"),

        /**
         * bdb 集群初始化获取所有的collection
         */
        GET_COLLECTION("get_collection"),

        READ("read"),

        WRITE("write")
        ;


        private String action;

        private Action(String action) {
            this.action = action;
        }

        /**
         * Returns the stored text, not the constant name.
         */
        public String getAction() {
            return action;
        }
    }


    /**
     * Called services, each with a display name from getName and a timeout from getTimeout;
     * getServiceByName maps text back to a constant.
     */
    public enum ThirdPartyService {

        STORE_SERVER("StoreServer", 100),

        AMQ("AMQ", 10),

        MONGO("MongoDB", 1000),

        getCollection("getCollection", 10),

        CKV("CKV", 10),

        CDB("CDB", 1000),

        FMS("FMS", 10000),

        CFS("CFS", 10000),

        SOLR("Solr", 1000),

        JAFKA("Jafka", 10),//TODO 需要补充超时时间

        KAFKA("Kafka", 10),//TODO 需要补充超时时间

        /**
         * ci 单独用来记录上报时间，没有请求回包
         */
        CI("CI", Long.MAX_VALUE),

        HTTP("http", 3000),

        TAF("TAF", 20),

        TafUserInfo("TafUserInfo", 20),

        MakeStif("MakeStif", 10000),

        /**
         * Like CI and the other map-miss entries, this uses Long.MAX_VALUE as its timeout, so no
         * long duration can be greater than it.
         */
        iosSysMapMiss("iosSysMapMiss", Long.MAX_VALUE),

        iosSysModuleMapMiss("iosSysModuleMapMiss", Long.MAX_VALUE),

        unityMapMiss("unityMapMiss", Long.MAX_VALUE),

        GET_STATEGY("getStrategy", 1000),

        GET_QIMEI("getQimei", 20),

        ACCESS("ACCESS", 3000),

        ES("ES", 1000),

        TDBANK("TDBank", 1000),

        HBASE("HBase", 50),

        BDB("bdb", 100),

        /**
         * 这里统计qimei服务质量的参数，这里的超时时间并非和qimei设定超时时间相吻合，而是和getQimei超时时间一样用20ms
         */
        GET_QIMEI_EQUAL_IMEI_EQUAL_SDK_QIMEI("getQimeiEqualImeiEqualSdkQimei", 20),

        GET_QIMEI_EQUAL_IMEI_NOT_EQUAL_SDK_QIMEI("getQimeiEqualImeiNotEqualSdkQimei", 20),

        GET_QIMEI_EQUAL_IMEI_SDK_QIMEI_IS_NULL("getQimeiEqualImeiSdkQimeiIsNull", 20),

        GET_QIMEI_NOT_EQUAL_IMEI_EQUAL_SDK_QIMEI("getQimeiNotEqualImeiEqualSdkQimei", 20),

        GET_QIMEI_NOT_EQUAL_IMEI_NOT_EQUAL_SDK_QIMEI("getQimeiNotEqualImeiNotEqualSdkQimei", 20),

        GET_QIMEI_NOT_EQUAL_IMEI_SDK_QIMEI_IS_NULL("getQimeiNotEqualImeiSdkQimeiIsNull", 20),

        DCACHE("dcache", 20),

        DengTa("dengTa", 1000),

        IMEI_IS_FAIL("imeiIsFail", 20),

        QIMEI_IS_FAIL("qimeiIsFail", 20),

        QUEUE("queue", 10),

        GrayTaf("GrayTaf", 20),

        GrayTa("GrayTa", 20),

        WEBHOOK("WEBHOOK", 1000),

        CEPH("CEPH", 1000),

        BASE64("BASE64", 50),

        SHA1("SHA1", 50),

        HIPPO("HIPPO", 1000),

        MYSQL("MYSQL", 1000),

        CDN("CDN", 1000)
        ;
        //TODO 需要把这些超时标准完善

        private String serverName;

        /**
         * Timeout threshold of the service; apart from the Long.MAX_VALUE entries the values range
         * from 10 to 10000.
         */
        private long timeout;

        ThirdPartyService(String serverName, long timeout) {
            this.serverName = serverName;
            this.timeout = timeout;
        }

        /**
         * Display name, which differs from the constant name for entries such as MONGO ("MongoDB")
         * or TDBANK ("TDBank").
         */
        public String getName() {
            return serverName;
        }

        public long getTimeout() {
            return timeout;
        }

        /**
         * Resolves a service from text by exact, case-sensitive comparison, accepting both the
         * constant name and the display name for some entries; null input and unmatched text
         * return null. Only the kafka branch ignores case, so "KAFKA" and "kafka" both give KAFKA,
         * whereas "DCACHE" gives null because only "dcache" is accepted.
         */
        public static ThirdPartyService getServiceByName(String name) {
            if (name == null) {
                return null;
            }
            if ("AMQ".equals(name)) {
                return AMQ;
            } else if ("MONGO".equals(name) || "MongoDB".equals(name)) {
                return MONGO;
            } else if ("CKV".equals(name)) {
                return CKV;
            } else if ("CDB".equals(name)) {
                return CDB;
            } else if ("FMS".equals(name)) {
                return FMS;
            } else if ("CFS".equals(name)) {
                return CFS;
            } else if ("SOLR".equals(name) || "Solr".equals(name)) {
                return SOLR;
            } else if ("JAFKA".equals(name) || "Jafka".equals(name)) {
                return JAFKA;
            } else if("kafka".equalsIgnoreCase(name)) {
                return KAFKA;
            } else if ("CI".equals(name)) {
                return CI;
            } else if ("HTTP".equals(name) || "http".equals(name)) {
                return HTTP;
            } else if ("TAF".equals(name)) {
                return TAF;
            } else if ("MakeStif".equals(name)) {
                return MakeStif;
            } else if ("iosSysMapMiss".equals(name)) {
                return iosSysMapMiss;
            } else if ("unityMapMiss".equals(name)) {
                return unityMapMiss;
            } else if ("GET_STATEGY".equals(name) || "getStrategy".equals(name)) {
                return GET_STATEGY;
            } else if ("GET_QIMEI".equals(name) || "getQimei".equals(name)) {
                return GET_QIMEI;
            } else if ("GET_QIMEI_EQUAL_IMEI_EQUAL_SDK_QIMEI".equals(name) || "getQimeiEqualImeiEqualSdkQimei".equals(name)) {
                return GET_QIMEI_EQUAL_IMEI_EQUAL_SDK_QIMEI;
            } else if ("GET_QIMEI_EQUAL_IMEI_NOT_EQUAL_SDK_QIMEI".equals(name) || "getQimeiEqualImeiNotEqualSdkQimei".equals(name)) {
                return GET_QIMEI_EQUAL_IMEI_NOT_EQUAL_SDK_QIMEI;
            } else if ("GET_QIMEI_EQUAL_IMEI_SDK_QIMEI_IS_NULL".equals(name) || "getQimeiEqualImeiSdkQimeiIsNull".equals(name)) {
                return GET_QIMEI_EQUAL_IMEI_SDK_QIMEI_IS_NULL;
            } else if ("GET_QIMEI_NOT_EQUAL_IMEI_EQUAL_SDK_QIMEI".equals(name) || "getQimeiNotEqualImeiEqualSdkQimei".equals(name)) {
                return GET_QIMEI_NOT_EQUAL_IMEI_EQUAL_SDK_QIMEI;
            } else if ("GET_QIMEI_NOT_EQUAL_IMEI_NOT_EQUAL_SDK_QIMEI".equals(name) || "getQimeiNotEqualImeiNotEqualSdkQimei".equals(name)) {
                return GET_QIMEI_NOT_EQUAL_IMEI_NOT_EQUAL_SDK_QIMEI;
            } else if ("GET_QIMEI_NOT_EQUAL_IMEI_SDK_QIMEI_IS_NULL".equals(name) || "getQimeiNotEqualImeiSdkQimeiIsNull".equals(name)) {
                return GET_QIMEI_NOT_EQUAL_IMEI_SDK_QIMEI_IS_NULL;
            } else if ("dcache".equals(name)) {
                return DCACHE;
            } else if ("IMEI_IS_FAIL".equals(name) || "imeiIsFail".equals(name)) {
                return IMEI_IS_FAIL;
            } else if ("QIMEI_IS_FAIL".equals(name) || "qimeiIsFail".equals(name)) {
                return QIMEI_IS_FAIL;
            } else if ("WEBHOOK".equals(name)) {
                return WEBHOOK;
            } else if ("CEPH".equals(name)) {
                return CEPH;
            } else if ("HIPPO".equals(name)) {
                return HIPPO;
            } else if ("MYSQL".equals(name)) {
                return MYSQL;
            } else if ("CDN".equals(name)) {
                return CDN;
            } else {
                return null;
            }
        }
    }


    /**
     * Codes whose decimal form starts with 1, and the failures 292-299, are treated as failures by
     * isSuccess, and all others as successes.
     */
    public enum ReturnCode {
        //失败
        /**
         * 业务侧没有socket连接
         */
        BUSSINESS_NOT_POST(100),

        /**
         * 协议解析失败
         */
        FAIL(101),

        /**
         * 队列满
         */
        QUEUE_FULL(102),

        /**
         * jms异常（队列满时出现）
         */
        JMS_EXCEPTION(103),

        /**
         * 未初始化策略
         */
        PRODUCT_NOT_INIT(104),

        /**
         * jafka发生异常
         */
        JAFKA_TRANSFOR_FAIL(106),

        /**
         * 超过上限
         */
        EXCEED_UPPER_LIMIT(109),

        /**
         * upload server后台策略信息为空
         */
        RETURN_NOT_DATA(111),

        /**
         * 其他异常
         */
        OTHER_EXCEPTION(119),
        /**
         * 被去过重异常的buid也保存到那儿去
         */
        DUPLICATE_EXCEPTION(120),

        /**
         * 该版本/平台/地区组合不支持
         */
        UNSUPPORTED(121),

        /**
         * 发生socket连接失败
         */
        CONN_FAILED(122),


        /**
         * upload server未知异常
         */
        UNKNOWN(123),

        /**
         * Mongo异常
         */
        MONGO_EXCEPTION(125),

        /**
         * 插入MongoDB异常、 机器数据撑爆影响程序插入
         */
        BLOCKING(126),

        /**
         * 查issue时处理该issue某条日志失败
         */
        OPERATE_FAIL(127),

        /**
         * 查issue时候查不到对应的issue信息
         */
        OPERATE_ISSUE_FAIL(128),

        /**
         * 查询crash时处理crash某条日志失败
         */
        OPERATE_CRASH_FAIL(129),

        /**
         * 查询日志或者产生issueId的时候没有port参数
         */
        MISSING(130),

        /**
         * 处理issue维度中某一条失败
         */
        OPERATE_DETAIL_FAIL(131),

        /**
         * kafka吐数据给hippo
         */
        KAFKA_TRANSFOR_FAIL(132),

        /**
         * dcache存储不可用
         */
        DCACHE_FAIL(133),

        //version为空导致上传失败
        VERSION_EMPTY(134),

        //渠道为空导致上报失败
        CHANNEL_EMPTY(135),

        //ckv删除失败
        CKV_DELETE_FAIL(136),

        /**
         * 放入队列队前队列满了， 对新加入的数据做丢弃，用于seqlog日志队列, 避免数据发送过慢导致堆积数据
         */
        QUEUE_FULL_ABADON_FRONT(138),

        /**
         * 写入队列的时候被其他线程占用了，放入队列失败，利用新加入的数据做丢弃，用于seqlog日志
         */
        QUEUE_BUSY_ABADON_FRONT(139),

        QUEUE_CROWD_ABADON_FRONT(140),

        // 未知指令
        UNKNOWN_CMD(141),

        TIMEOUT(142),

        INTERRUPTED(143),

        GEN_ISSUE_ID_FAIL(144),

        UNIPACKET_EXCEPTION(145),

        READ_SERVLET_STREAM_EXCEPTION(146),

        WRITE_SERVLET_STREAM_EXCEPTION(147),

        NOT_RIGHT(148),

        PARAM_ERROR(149),

        UNKNOWN_HOST_EXCEPTION(150),

        SOCKET_TIMEOUT_EXCEPTION(151),

        /**
         * The 29x failures are declared in descending order; isSuccess tests the range 292-299, so
         * a new code inside it fails while one at 291 or 300 succeeds.
         */
        JCE_TRANSFOR_FAIL(299),

        WUP_TRANSFOR_FAIL(298),

        DECRYPT_FAIL_UNZIP_FAIL(297),

        DECRYPT_FAIL(296),

        UNZIP_FAIL(295),

        DCACHE_RETURN_NULL(294),

        VERSION_IS_FAIL(293),

        DCACHE_CROSS_NULL(292),


//成功
        /**
         * 成功
         */
        SUCCESS(200),

        /**
         * 进入retry 队列，程序挂了后会重试
         */
        RETRY(201),

        /**
         * 在异常列表中，为了监控异常，返回字段需要获取到
         */
        IN_BLACK_LIST(202),

        /**
         * 普通异常，表示发生了非去重异常和CRASH问题，收到信息后，根据策略把相应的字段返回给客户端
         */
        CHILD_EXCEPTION(203),

        /**
         * 该异常是重复异常，针对这个异常上报的数据需要去重，目前还没有产生CRASH ID
         */
        DUP_EXCEPTION(204),

        /**
         * 有普通异常，该BUID中有普通异常，这种异常数据也要全部返回给客户端
         */
        HAS_CHILD_EXCEPTION(205),

        /**
         *有去重异常，针对这种情况，返回客户端的时候，后面所有的去重异常需要标记为2
         * 异常去重标记为2，系统不去重标记为1，系统去重标记为3
         */
        HAS_CHILD_DUP_EXCEPTION(206),

        /**
         * Declared between 206 and 207; ordinal() follows declaration order, not the code, so it
         * cannot stand in for getCode.
         */
        MAIN_DUP_CHILD_NOT_DUP(211),
        /**
         * 在ZK中查到策略未开启，只有not register的情况才生效
         */
        STRATEGY_DISABLE(207),

        /**
         * 在ZK中查到该appid的赛车开关 和策略信息都未被注册
         */
        NOT_REGISTER(208),

        /**
         * 该appid的版本号不在crash的赛车列表内
         */
        VERSION_DISABLE(209),

        /**
         *被删除的版本重复上报数据
         */
        VERSION_DELETE(210),

        /**
         * There is no 213 or 231: codes are not contiguous, and nothing here looks a constant up
         * by its number.
         */
        NOT_ALLOW_HANDLE(212),

        /**
         * 放弃crash队列中的exception report上报
         */
        ABANDON_Queue_UploadServer_ExceptionReport(214),

        /**
         * 每天每台机器限制生成的sub issue ids 0 default
         */
        CRASH_LIMITED(215),

        /**
         * issue被merge，在需要返回原始id的时候用
         */
        ISSUE_MERGE(216),

        /**
         * 每天每台机器限制生成的sub issue ids 0  merge关联issue
         */
        CRASH_LIMIT_MERGE(217),

        /**
         * client 传imei 超过25的数据扔到tmp队列里面去
         */
        TEMP_QUEUE(218),

        /**
         * 当前该appId deviceId字段全部为空超过10%，发日志提醒sdk协助排查
         */
        DEVICEID_IS_NULL(219),

        /**
         * 当前该appId simIMEI IMSI cellId imei 字段全部为空超过10%，当前设置imei=deviceid
         */
        SET_IMEI_AS_DEVICEID(220),

        /**
         * 当前appId 被打为sub版本,在upload server拉的时候需要去掉sub标识
         */
        SUB_VER(221),

        /**
         * stt赛车七天内删除版本的标记
         */
        VERSION_DELETE_IN_SEVEN_DAYS(222),

        /**
         * getstrategy的时候ZK返回的lastUpdateTime和stt的相同
         */
        STRATEGY_LAST_UPDATE_TIME_EQUAL(223),
        /**
         * 发包：2.0 picTrunk回包：200，包为null，发305
         */
        RESPONSE_PACKAGE_NULL(224),

        /**
         * 强制包为null，客户端要求get报返回码为251
         */
        RESPONSE_PACKAGE_FORCE_NULL(225),

        /**
         * 当前上报的日志可能被客户端过滤掉了
         */
        SDK_FILTER_MESSAGE(226),

        /**
         * 表示当前上报过来的数据只有TDW一个上报，但是没有command和stif路由
         */
        ONLY_TDW(227),

        /**
         *  当前如果有安全团队上报
         */
        TENCENT_SECURITY_TEAM(228),

        /**
         * 当前重复上报的message
         */
        REPEATED_MESSAGE(229),

        /**
         * 收到的消息是超过最大单条采样数据
         */
        OVERLOAD_MESSAGE(230),


        /**
         *玩家crash请求参数错误
         */
        REQUEST_PARAM_ERROR(232),


        /**
         * 记录符号化命中次数：命中，命中信息写入maplog表，
         * 其中命中信息为GB2312(utf-8字段时候会显示为乱码）
         */
        HIT(300),

        /**
         * 记录符号化命中次数：缓存已存在且未命中，写入maplog表
         */
        NOT_HIT(301),

        /**
         * 记录符号化命中次数：命中，命中信息超长无法写入
         * 数据添加时会判断长度
         */
        EXCEED_LEN_LIMIT(302),

        /**
         * App下缓存不存在
         */
        NOT_EXISTS(303);

        /**
         * Numeric value used by isSuccess and by getIdentity in the process logs.
         */
        private int code;

        /**
         * Codes are not checked for uniqueness; two constants with one code would give equal
         * identities in the process logs.
         */
        ReturnCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the constant's name rather than the number, so a process log line shows e.g.
         * "QUEUE_FULL" instead of 102, and renaming a constant changes the logged text.
         */
        public String getStrCode() {
            return this.name();
        }

        /**
         * Decides from the code alone: a new constant at 250 succeeds and one at 160 fails with no
         * change here.
         */
        public boolean isSuccess() {
            // 101, 151 and the failures 292-299 fail, while 200 and 303 succeed; a code of 1000
            // would also count as failure.
            if (String.valueOf(code).startsWith(String.valueOf(1)) || (code >= 292 && code <= 299)) {
                return false;
            }
            return true;
        }
    }

}
