/*
 * Holds the string keys for stored settings. Each key's text equals its field name, except
 * LAST_SELECT_MODE_TAG and RFID_POWER_TAG, whose text drops the _TAG suffix.
 */
package talrovik.drug.constants;

/**
 * @Description: 配置文件字段
 */

public class ConfigConstants {
    //连接网络方式
    public static final String KEY_RUNMODE = "KEY_RUNMODE";

    public static final String CUSTOMER_ID = "CUSTOMER_ID";
    public static final String CUSTOMER_NAME = "CUSTOMER_NAME";

    public static final String LAST_CHECK_ID = "LAST_CHECK_ID";

    //公司类型
    public static final String KEY_COMPANYTYPE = "KEY_COMPANYTYPE";
    //证件类型：身份证-0，护照-1，军官证-2，医保卡-3，接种卡-4，学生证-5，其它-6
    public static final String KEY_PAPERWORKTYPE = "KEY_PAPERWORKTYPE";



    //扫描类型
    public static final String SCAN_TYPE = "SCAN_TYPE";
    //天线功率
    public static final String POWER_ANT = "POWER_ANT";

    public static final String AUTO_ORDER = "AUTO_ORDER";
    //上次选择模式
    public static final String LAST_SELECT_MODE_TAG = "LAST_SELECT_MODE";

    public static final String WEB_URL = "WEB_URL";

    /**
     * KEY_IMEI, KEY_SERIESNO and KEY_DEVICE_MODEL are not final, unlike most keys here, so any
     * class can reassign them and redirect reads and writes to another stored entry.
     */
    public static String KEY_IMEI = "KEY_IMEI";
    public static final String KEY_ACTIVECODE = "KEY_ACTIVECODE";
    public static String KEY_SERIESNO = "KEY_SERIESNO";
    public static String KEY_DEVICE_MODEL = "KEY_DEVICE_MODEL";
    public static final String LOGIN_NAME = "LOGIN_NAME";

    /**
     * The stored key is RFID_POWER, not the field name, so lookups must use this constant rather
     * than its name as text.
     */
    public static final String RFID_POWER_TAG = "RFID_POWER";
}
