package talrovik.drug.constants;

public class SysConstants {

    //公司类型
    public static String[] arrcompanytype = {"药品批发", "医疗器械", "门店零售"};
    //证件类型：身份证-0，护照-1，军官证-2，医保卡-3，接种卡-4，学生证-5，其它-6
    // Array order is the numeric code, so indexes 0 to 6 match the numbering in the comment above.
    public static String[] arrpaperworktype = {"身份证", "护照", "军官证", "医保卡", "接种卡","学生证", "其它"};

    //连接方式
    public static String[] arrrunmode = {"USB数据传输", "WIFI数据传输"};

    // 配置文件
    public static final String sysSharedPreferenceName = "sysCheckConfig.ini";

    // 数据库名称
    public static final String dbName = "drugsafely.db";

    // 扫描广播
    public static final String SCN_CUST_ACTION_SCODE = "com.android.server.scannerservice.broadcast";
    /**
     * Both broadcast strings must match what the scanner service sends, or no scan data arrives.
     */
    public static final String SCN_CUST_EX_SCODE = "scannerdata";

    //磁盘存放目录
    public final static String ClientDirName = "drug";

    //数据库目录
    public final static String dBDirName = "database";

    //导入目录
    public final static String importDirName = "importdir";

    //导出目录
    public final static String exportDirName = "exportdir";
}
