/*
 * Holds the shared codes of the crash-reporting protocol: command ids, result codes, compression,
 * encryption, platform and crash type codes, and the short keys for device, session, configuration
 * and HTTP fields. Every member is a static final constant, so its value is compiled into each
 * class that reads it, and changing a value means recompiling those classes. EncryFactory reads
 * TYPE_ENCRY_DES and TYPE_ENCRY_AES_CS from here to choose a cipher. Several groups reuse the same
 * small numbers, so a value only has meaning together with the field it belongs to.
 */
package mqq.sdet.util;

public class Constant {
	/**
	 * Request and response both use 510, so the command number alone does not tell the direction.
	 */
	public static final int CMD_REQUEST_RQD_STRATEGY = 510; // 下载最新策略
	public static final int CMD_RESPONSE_RQD_STRATEGY = 510; // 下发最新策略到端上

	/**
	 * The request commands 520, 530 and 540 are echoed in later groups by their last two digits:
	 * 20 for startup, 30 for crash upload, 40 for strategy.
	 */
	public static final int CMD_REQUEST_STARTUP = 520; // android启动时上报，要求服务器返回各种配置信息
	public static final int CMD_REQUEST_UPLOAD_CRASH = 530; // 等待上报的crash日志
	public static final int CMD_REQUEST_RQD_STRATEGY_STARTUP = 540; // 服务器直接进行策略下载
	public static final int CMD_REQUEST_RQD_OPERATION_DATA = 550; // 用户操作session数据
	// 丰翼sdk
	public static final int CMD_REQUEST_BEACON_STARTUP = 620; // 文件启动时上报
	/**
	 * 630 and 640 are 530 and 540 plus 100, and the startup command 620 above relates to 520 in
	 * the same way.
	 */
	public static final int CMD_REQUEST_BEACON_UPLOAD_CRASH = 630; // crash日志上报
	public static final int CMD_REQUEST_BEACON_RQD_STRATEGY_STARTUP = 640; // 默认策略下载
	// 丰翼extra消息
	public static final int CMD_REQUEST_EXTRA_MESSAGE_RQD_UPLOAD_CRASH = 730; // 上报crash的同时，请求extra消息
	/**
	 * 731 is the only command in this class whose value does not end in 0.
	 */
	public static final int CMD_REQUEST_EXTRA_MESSAGE = 731; // 丰翼extra消息独立的请求


	// For RQD安全性相关的命令服务CMD
	// 安全性绑定成功后的CMD_REQUEST_SECURITY_RQD_UPLOAD_CRASH
	public static final int CMD_REQUEST_SECURITY_RQD_UPLOAD_CRASH = 830;
	// 安全性绑定成功后CMD_REQUEST_SECURITY_RQD_STRATEGY_STARTUP
	public static final int CMD_REQUEST_SECURITY_RQD_STRATEGY_STARTUP = 840;

	/**
	 * 0 is also RESULT_OK and SECURITY_HTTP_PARAM_RESPONSE_SUCCESS, but those belong to other code
	 * sets, so compare against the constant of the matching field.
	 */
	public static final int CMD_RESPONSE_NO_DATA = 0;

	// 服务返回码
	public static final byte RESULT_OK = 0; // 正常返回
	/**
	 * Failure codes are the negative bytes -1 to -4, which leaves 0 as the only success value.
	 */
	public static final byte RESULT_ERROR = -1; // 错误
	public static final byte RESULT_ERROR_INTERNAL = -2; // 内部错误
	public static final byte RESULT_UPDATE_ENCKEY = -3; // 更新加密密匙
	public static final byte RESULT_APPID_NOT_REGIST = -4; // appID未注册

	// 服务返回attachs类型
	public static final int TYPE_ATTACH_TXT = 1; // txt文件
	/**
	 * Attachment type 2 means zip, while TYPE_COMPRESS_ZIP below is 1; the two sets share numbers
	 * but not meanings.
	 */
	public static final int TYPE_ATTACH_ZIP = 2; // zip文件

	// 压缩类型
	public static final byte TYPE_COMPRESS_ZIP = 1;
	/**
	 * The valid compression codes are 1, 2 and -1; 0 has no meaning in this set.
	 */
	public static final byte TYPE_COMPRESS_GZIP = 2;
	public static final byte TYPE_COMPRESS_NONE = -1; // 不压缩

	// 加密类型
	public static final byte TYPE_ENCRY_DES = 1; // des加密
	/**
	 * EncryFactory maps only 1 (DES) and 3 (AES) to a cipher. For this code 2 and for NONE (-1) it
	 * returns null, so callers must check for null before encoding.
	 */
	public static final byte TYPE_ENCRY_SAX = 2; // sax加密
	/**
	 * EncryFactory turns this code into AESEnDeCrypter, which pads or cuts its key to 16
	 * characters.
	 */
	public static final byte TYPE_ENCRY_AES_CS = 3; // 与client提供的加密方式
	public static final byte TYPE_ENCRY_NONE = -1; // 不加密

	// 客户端平台
	public static final byte PLATFORM_UNKNOW = -1;
	/**
	 * Platform codes skip 6: WP8 is 5 and WINRT is 7. They are not a contiguous range, so match
	 * them by constant.
	 */
	public static final byte PLATFORM_ANDROID = 1;
	public static final byte PLATFORM_IOS = 2;
	public static final byte PLATFORM_WP7 = 3;
	public static final byte PLATFORM_MAC = 4;
	public static final byte PLATFORM_WP8 = 5;
	public static final byte PLATFORM_WINRT = 7;
	
	//请求包详情字段
	public static final String KEY_REQUEST_DETAIL = "detail";

	// 封包信息
	public static final String FUN_NAME = "sync";
	/**
	 * FUN_NAME, SERVER_NAME and REQUEST_ID together describe the packet envelope; REQUEST_ID is a
	 * fixed 1, not a counter.
	 */
	public static final String SERVER_NAME = "RqdServer";
	public static final int REQUEST_ID = 1; // 封包号

	// 默认上传地址
	public static final String UPLOAD_STRATEGY_DEFAULT_UPLOAD_SERVER = "http://report.example/rqd/sync";

	/**
	 * The unit is seconds: 600 / 60 gives the ten minutes noted.
	 */
	public static final int AUTO_UPDATE_STRATEGY_TIME = 600; // 定时更新策略的时间间隔(10分钟)

	/**
	 * These are SimpleDateFormat-style patterns: HH is the 24-hour clock, and MM means month,
	 * unlike mm for minutes.
	 */
	public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Day-only form; it matches the first ten characters of text formatted with
	 * SIMPLE_DATE_FORMAT.
	 */
	public static final String DAY_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * 50 * 1024 = 51200 bytes.
	 */
	public static final int MAX_CRASH_LOG_SIZE = 50 * 1024; // crash文件大小为50KB

	// 异常上报类型
	public static final String TYPE_NORMAL = "100";// 非合并crash, java方式的，主动捕获捕获到的异常
	/**
	 * Crash type codes are three-digit strings. A leading 1 marks a non-merged crash and a leading
	 * 2 a merged one, while the last two digits name the kind. Each merged code is therefore its
	 * non-merged partner plus 100, as in 100/200 and 103/203.
	 */
	public static final String TYPE_MERGE = "200";// 合并的crash，java方式的，被动捕获到的异常

	/**
	 * The native code-fault pair uses the suffix 01.
	 */
	public static final String TYPE_NORMAL_NATIVE = "101";// 非合并crash，Native层方式的，代码问题
	public static final String TYPE_MERGE_NATIVE = "201";// 合并的crash，Native层方式的，代码问题

	/**
	 * The suffix 02 pair is for native malicious issues. These codes are Strings, not ints, so
	 * compare them with equals rather than ==.
	 */
	public static final String TYPE_NORMAL_CATCH = "102";// 非合并crash，Native层方式的，恶意问题
	public static final String TYPE_MERGE_CATCH = "202";// 合并的crash，Native层方式的，恶意问题

	public static final String TYPE_NORMAL_ANR = "103";// 非合并crash，异常类型是anr
	public static final String TYPE_MERGE_ANR = "203";// 合并的crash，异常类型是anr

	/**
	 * The U3D pair uses suffix 04; no constant here uses suffix 05, and the Cocos pairs continue
	 * at 06 and 07.
	 */
	public static final String TYPE_NORMAL_U3D = "104";// 非合并crash，U3D场景
	public static final String TYPE_MERGE_U3D = "204";// 合并crash，U3D场景

	//共用1个cmd=830的策略
	public static final String TYPE_MERGE_COCOS2DX_LUA = "206";
	/**
	 * In the Cocos pairs the merged constant is declared first, but 206 and 106 still follow the
	 * plus-100 rule.
	 */
	public static final String TYPE_NORMAL_COCOS2DX_LUA = "106";

	public static final String TYPE_MERGE_COCOS2DX_JS = "207";
	public static final String TYPE_NORMAL_COCOS2DX_JS = "107";
	
	//Android DELAY 
	public static final String TYPE_MERGE_ANDROID_DELAY = "208";
	/**
	 * The Android delay pair uses suffix 08, the highest crash type suffix in this class.
	 */
	public static final String TYPE_NORMAL_ANDROID_DELAY = "108";

	//USER_INFO类型
	public static final int USERINFO_STRATTYPE_START = 1; // 启动application
	/**
	 * The start types run from 1 to 7 without gaps.
	 */
	public static final int USERINFO_STRATTYPE_RESUME = 2; // 恢复application
	public static final int USERINFO_STRATTYPE_CONTINUE_USING = 3; // 重新使用application
	public static final int USERINFO_STRATTYPE_SET_USERID = 4; // 设置userId
	public static final int USERINFO_STRATTYPE_ENTER_BACK = 5; // 进入后台
	public static final int USERINFO_STRATTYPE_KILL = 6; // kill
	/**
	 * The upload types below reuse 1 to 3, so 1 means application start in one field and session
	 * start in the other; keep the two int fields apart.
	 */
	public static final int USERINFO_STRATTYPE_CRASH = 7; // crash


	// 发送UserInfo时,起始类型
	public static final int USERINFO_UPLOADTYPE_START = 1; // session起始
	// 用户摘要统计
	public static final int USERINFO_UPLOADTYPE_SUMMARY = 2; 
	// 用户详细操作	
	public static final int USERINFO_UPLOADTYPE_OPERATION = 3;

	// 增加一个数据上报配置，单位是秒
	public static final int ASSERT_UPLOAD_TIME = 60;
	// 增加一个数据上报配置，单位是条
	public static final int ASSERT_UPLOAD_SIZE = 50;
	
	
	//======================================
	// AndroidManifest&Wupname映射配置
	// 数据类型：string
	public static final String RQD_PROPERTY_USERID = "A21";	//userId
	/**
	 * Property keys are "A" plus a number. A1 to A55 each appear exactly once in this class,
	 * though not in numeric order, so a new key must use A56 or above to avoid a clash.
	 */
	public static final String RQD_PROPERTY_DEVICEID = "A22";	//deviceId
	public static final String RQD_PROPERTY_IMEI = "A3"; //imei
	public static final String RQD_PROPERTY_IDFV = "A4"; // idfv
	public static final String RQD_PROPERTY_MEMSIZE = "A1"; //总内存
	public static final String RQD_PROPERTY_DISKSIZE = "A2"; //总存储空间
	public static final String RQD_PROPERTY_CPUTYPE = "A5"; //cpu型号
	public static final String RQD_PROPERTY_CPUNAME = "A6"; //cpu名称
	public static final String RQD_PROPERTY_BRAND = "A7"; //手机品牌
	public static final String RQD_PROPERTY_CPUNUSAGE = "A8";			//cpu使用率
	// 数据类型：int
	public static final String RQD_PROPERTY_FREEMEM = "A9"; //当前可用内存
	/**
	 * These properties carry int values, unlike the string ones above, though the key itself is
	 * still a String.
	 */
	public static final String RQD_PROPERTY_FREESD = "A10"; //当前可用sd空间
	public static final String RQD_PROPERTY_FREESTORE = "A11"; //当前可用存储空间
	public static final String RQD_PROPERTY_BATTERY = "A12"; //当前电池信息
	// 数据类型：boolean
	public static final String RQD_PROPERTY_ISROOT = "A13"; //是否root
	// 数据类型：string
	public static final String RQD_PROPERTY_TOTALSD = "A17"; //sd总空间
	public static final String RQD_PROPERTY_STARTTIME = "A18";		// 心跳类（用于出错后重新上报）
	public static final String RQD_PROPERTY_RESUMETIME = "A19";		// 心跳类
	public static final String RQD_PROPERTY_ENTERBAKTIME = "A20";	// 心跳类
	
	/**
	 * A14 to A16 appear after A20, so the order in the source does not follow the numbers.
	 */
	public static final String RQD_PROPERTY_MAC = "A14";		// mac地址
	public static final String RQD_PROPERTY_COUNTRY = "A15";	// country
	public static final String RQD_PROPERTY_IMSI = "A16";		// imsi
	
	public static final String RQD_PROPERTY_PRODVER = "A23";
	public static final String RQD_PROPERTY_OSVER = "A24";		// 系统版本

	public static final String RQD_PROPERTY_ANDROIDID = "A25";	// Android ID

	public static final String RQD_PROPERTY_ROM = "A26";		//当前rom空间

	//CRASH额外数据
	public static final String RQD_PROPERTY_SENDTYPE = "A27";		//a2治理过程使用
	public static final String RQD_PROPERTY_SENDPROCESS = "A28";	//a2治理过程使用
	public static final String RQD_PROPERTY_FROMFILE = "A29";		//crash日志文件名

	// 数据类型：string
	public static final String RQD_PROPERTY_NATIVESOVER = "A30";	//native so版本,逗号分隔
	/**
	 * Values marked as comma-separated pack several items into one string, so an item must not
	 * itself contain a comma.
	 */
	public static final String RQD_PROPERTY_PARENTPROCESS_ID = "A31";		//父进程id
	public static final String RQD_PROPERTY_PARENTPROCESS_NAME = "A32";	//父进程name,逗号分隔
	public static final String RQD_PROPERTY_ROCESS_ID = "A33";		//进程id
	public static final String RQD_PROPERTY_PROCESS_NAME = "A34";	//进程name,逗号分隔
	public static final String RQD_PROPERTY_THREAD_STATE = "A35";	//线程状态信息,逗号分隔
	public static final String RQD_PROPERTY_APP_INBACK = "A36";	//应用是否在后台
	
	
	//网络
	public static final String RQD_PROPERTY_APN = "A37";			//APN类型,APN类型 (wap,net),高16位是主接入网，低16位是子网
	/**
	 * A37 above packs two 16-bit parts into one value: for 0x00010002, value >>> 16 gives main
	 * network 1 and value & 0xFFFF gives subnetwork 2.
	 */
	public static final String RQD_PROPERTY_NETWORKTYPE = "A38";	//网络类型
	
	// CATCH类型上报附加的数据
	public static final String APP_INFO_END_ADDR = "A39";	// appInfo结束地址
	/**
	 * A39 and A40 belong with the CATCH crash types, codes 102 and 202.
	 */
	public static final String APP_INFO_PATH = "A40";		// appInfo路径

	// 数据类型：string
	public static final String OPERATION_SESSION_ID = "A41";	//上报的session id
	/**
	 * Session keys A41 to A46 are followed by page keys A47 to A53, and each group mixes string
	 * and int values as marked.
	 */
	public static final String OPERATION_SESSION_PRE_ID = "A42";	//上报的前session id
	public static final String OPERATION_SESSION_TIME = "A43";		// 主要用于校验，业务逻辑使用
	public static final String OPERATION_SESSION_DURA = "A44";		// 主要用于校验，业务逻辑使用
	// 数据类型：int
	public static final String OPERATION_SESSION_CAUSE = "A45";	//session触发原因
	public static final String OPERATION_SESSION_SP_CODE = "A46";
	
	// 数据类型：string
	public static final String OPERATION_PAGE_NAME = "A47";		//回传页面名称
	public static final String OPERATION_PAGE_TIME = "A48";		//回传页面触发时间
	public static final String OPERATION_PAGE_DURA = "A49";		//回传页面持续时间
	// 数据类型：int
	public static final String OPERATION_PAGE_SEQUENCE = "A50";		// 页面序列号
	public static final String OPERATION_PAGE_STATUS = "A51";		// 页面触发的原因
	public static final String OPERATION_PAGE_STATUS_DATA = "A52";	// 与状态相关的数据
	public static final String OPERATION_PAGE_ORIENTATION = "A53";	// 虚拟横屏、竖屏
	
	//额外消息
	// 数据类型：string
	public static final String EXTRA_MESSAGE_CRASH_MASK = "A54";		//crash遮瑕
	public static final String EXTRA_MESSAGE_CRASH_UUID = "A55";		//用户唯一id例如rdm

	// AndroidManifest-配置
	// 数据类型：int
	public static final String DELAY_ENABLE_MONITOR = "B1";
	/**
	 * Configuration keys use the prefix "B". B1 to B10 are int settings for delay monitoring, with
	 * a count and a flow value for each of 2G, 3G and Wi-Fi.
	 */
	public static final String DELAY_ENABLE_REPORT = "B2";
	public static final String DELAY_DURATION = "B3";
	public static final String DELAY_CPU_RATIO = "B4";
	public static final String DELAY_NUMS_2G = "B5";
	public static final String DELAY_FLOW_2G = "B6";
	public static final String DELAY_NUMS_3G = "B7";
	public static final String DELAY_FLOW_3G = "B8";
	public static final String DELAY_NUMS_WIFI = "B9";
	public static final String DELAY_FLOW_WIFI = "B10";
	// 数据类型：boolean
	public static final String IS_ANR_ENABLE = "B11";
	public static final String IS_BROADCAST_EXCEPTION = "B12";
	public static final String IS_RECEIVE_BROADCAST = "B13";
	public static final String IS_OPERATION_DATA_ENABLE = "B14";
	public static final String IS_OPERATION_TIMER_ENABLE = "B15";
	public static final String OPERATION_SESSION_DELAY = "B16";

	public static final String USE_SERVER = "B17";			// 使用服务器1默认，2国内3国际
	public static final String UPLOAD_STRATEGY = "B18";		// 服务器下发内容
	public static final String QUERY_INTERVAL = "B19";		// 服务器下发的策略下载时间
	public static final String ENFORCE_QUERY = "B20";		// 强制更新了策略
	public static final String IS_MERGE = "B21"; // 多个端信息合并上报，默认不合并
	public static final String USE_ASSERT = "B22"; 
	public static final String ASSERT_UP_TIME = "B23"; 
	public static final String ASSERT_UP_COUNT = "B24"; 
	public static final String IS_COCOS_ENABLE = "B25";		// Cocos2d开关
	/**
	 * The B series runs from B1 to B25 and then jumps to B27.
	 */
	public static final String UPLOAD_USERINFO_MAX_NUM= "B27";	//UserInfo每次发包的最大数目
	
	
	
	/**
	 * C01 and C02 are tag names. C03_ and C04_ end in an underscore because they are prefixes:
	 * appending key "x" gives "C03_x", which keeps user and server entries apart.
	 */
	public static final String USER_TAG_NAME = "C01";
	public static final String SERVER_TAG_NAME = "C02";
	public static final String USER_KEY_VALUE_PREFIX = "C03_";
	public static final String SERVER_KEY_VALUE_PREFIX = "C04_";
	
	/**
	 * Unlike the coded keys, these three are spelled-out field names.
	 */
	public static final String RQD_PROPERTY_ATTACH_DATA = "attachDatas"; // 附件字段名
	public static final String RQD_STRATEGY_ISMERGE = "isMerge"; // isMerge
	public static final String RQD_STRATEGY_QUERY_INTERVAL = "queryInterval"; // 拉取策略时间间隔

	/**
	 * Short HTTP parameter names for the normal mode; the security mode below uses longer names
	 * such as prodId and appVer for similar data.
	 */
	public static final String RQD_HTTP_PARAM_APPID = "pid"; // appId(0)
	public static final String RQD_HTTP_PARAM_VERSION = "pver"; // 版本号(1)
	public static final String RQD_HTTP_PARAM_BUNDLE = "bid"; // 	bundleId

	//========================安全性===================================
	// 安全模式HTTP请求参数
	public static final String SECURITY_HTTP_PARAM_PLATFORM_ID = "platformId";	//	平台，固定值：1，代表Android，2，代表iOS
	public static final String SECURITY_HTTP_PARAM_PRODUCT_NAME = "prodId";	//	product ID(12345678)
	public static final String SECURITY_HTTP_PARAM_CMD = "cmd";	//请求cmd，client的CMDID
	public static final String SECURITY_HTTP_PARAM_PRODUCT_VERSION = "appVer";	//	client业务产品版本号，例如：5.4.1.7355
	public static final String SECURITY_HTTP_PARAM_BUNDLE_ID = "bundleId";	//包名称
	public static final String SECURITY_HTTP_PARAM_MODULE_VERSION = "sdkVer";	//	android：5.4.1.7355_android，ios：5.4.1.7355_ios
	public static final String SECURITY_HTTP_PARAM_MODEL = "model";	//	client的机型，例如：iphone6_plus
	public static final String SECURITY_HTTP_PARAM_OS_VERSION = "os";	//os版本号，例如：8.3.3
	public static final String SECURITY_HTTP_PARAM_STRATEGY_LAST_UPDATE_TIME = "strategylastUpdateTime";	//	BG上次下载策略的时间秒数,第一次传0，string类型
	public static final String SECURITY_HTTP_PARAM_RAKEY = "raKey";	//Android历史增加的 ra
	public static final String SECURITY_HTTP_PARAM_SESSION_ID = "secureSessionId";	//安全模式中的字段 Session迭代增加
	/**
	 * The status field carries one of the int codes 0 to 5 defined below.
	 */
	public static final String SECURITY_HTTP_PARAM_RESPONSE_STATUS = "status";	//安全模式SSO应答body中的字段status
	
	// 安全模式从服务端到client的应答字段
	public static final int SECURITY_HTTP_PARAM_RESPONSE_SUCCESS = 0;	// 成功
	/**
	 * Only 0 means success; 1 to 5 each name a distinct failure, from key decryption through to
	 * command checking.
	 */
	public static final int SECURITY_HTTP_PARAM_RESPONSE_AES_KEY_DECRYPT_FAIL = 1;	// ra解密失败
	public static final int SECURITY_HTTP_PARAM_RESPONSE_GET_CACHE_AES_KEY_FAIL = 2;	// session没cache密钥
	public static final int SECURITY_HTTP_PARAM_RESPONSE_QUEUE_FULL = 3;	// 队列满
	public static final int SECURITY_HTTP_PARAM_RESPONSE_PARAM_NOT_VALID = 4;	// 参数不合法
	public static final int SECURITY_HTTP_PARAM_RESPONSE_CMD_PARAM_NOT_VALID = 5;	// cmd参数不合法

	// Rdm CIUUID
	public static final String RQD_PROPERTY_RDM_CIUUID = "productIdentify";

	//extra message 丰翼额外消息
	public static final String IS_EXTRA_MESSAGE_TURN_ON="E1";
	//extra message
	public static final String EXTRA_MESSAGES_ON="E2";
	
	/**
	 * The S and E keys follow the same letter-plus-number pattern as A and B.
	 */
	public static final String SECURE_SESSION_ID = "S1";	// SECURE_SESSION_ID,用来标识关闭和打开时间段的一个数据，用于加密
	public static final String SESSION_EXPIRE_TIME = "S2";	// SESSION达到最什么时候过期
	
	
	// 冷启动上报信息
	public static final String APP_IS_IN_THE_APPSTORE = "F01";	// APP是否在APPStore中
	/**
	 * The F series pads its numbers to two digits (F01), unlike the A and B series.
	 */
	public static final String APP_PREV_START_TIME = "F02";	// APP上一次的启动时间
	public static final String APP_PREV_END_TIME = "F03";	// APP上一次的结束时间
	public static final String APP_PREV_SESSION_ID = "F04";	// APP上一次的session ID
	public static final String APP_PREV_USE_TIME = "F05";	// APP上一次的使用时间
	public static final String APP_CURRENT_VISIABLE_PAGE = "F06";	// APP当前可见页面
	public static final String APP_IS_CRASHED_LAST_TIME = "F07";	// APP上一次是否崩溃过
	public static final String APP_MANIFEST_VERSION_NAME = "F08";	// Manifest中的versionName
	public static final String APP_MANIFEST_VERSION_CODE = "F09";	// Manifest中的versionCode
	public static final String INTERVAL_OF_COLD_LAUNCH = "F10";	// 与上一次冷启的时间间隔
	
}
