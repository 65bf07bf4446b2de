/*
 * Holds the current settings as public static fields with built-in defaults, readable and writable
 * by any class. Every field except EPC_LENGTH and the two inventory status labels is mutable, so a
 * value set anywhere is seen everywhere.
 */
package talrovik.drug.constants;

/**
 * @Description: 配置文件数据
 */

public class ConfigParams {
    public static int runMode = 0;

    public static int companyType = 0;
    /**
     * paperworkType 0 matches the first entry of SysConstants.arrpaperworktype, 身份证.
     */
    //默认为身份证件
    public static int paperworkType = 0;


    public static String customerId = "15";
    public static String customerName="";
    public static String lastCheckID = "20180822001";

    public static boolean autoOrder = true;

    public static String webUrl = "192.168.0.1:80";

    public static int scanType = 1;

    public static String SeriesNo = "";
    public static String Device_model = "";
    public static String imei = "";
    public static String activeCode = "";
    public static String AuthUrl = "http://203.0.113.10:8091/PDAAPI.aspx";
    public static String mUpgradeUrl = "http://api.vendor.example/";
    public static String loginName = "";

    //天线功率
    public static int powerAnt = 30;

    public static boolean singleBarcode = false;
    public static boolean verifyBarcode = false;

    /**
     * EPC_LENGTH is a compile-time constant, so classes that read it inline the value 24 and see a
     * change only after they are recompiled.
     */
    public static final int EPC_LENGTH = 24;
    public static final String INVENTORIED = "已盘点";
    public static final String NOT_INVENTORIED = "未盘";
}
