/*
 * Holds the SQL that builds and upgrades the SQLite schema: five tables (t_customer, t_drug,
 * checkMain, checkDetail and expireTime) and five indexes. The caller passes in an open database.
 * CreateDB builds everything, while UpgradeDB reruns the t_drug and two index statements and then
 * adds two checkMain columns. Every table and index statement uses if not exists, so running it
 * again changes nothing.
 */
package talrovik.drug.sqlite;

import android.database.sqlite.SQLiteDatabase;

import talrovik.drug.utility.SysLog;

/**
 * 数据库sql创建及更新sql管理类
 */
public class DbSql {
    /**
     * Every statement runs on this database, which the constructor supplies. It must be open when
     * CreateDB or UpgradeDB is called.
     */
    SQLiteDatabase mSqlite = null;

    private final String CREATE_TABLE_Customer = "create table if not exists t_customer (idno integer primary key not null, " +
            "customerId varchar(32), " +
            "customerCode varchar(100)," +
            "customerName varchar(200)" +
            ")";
    //商品信息表
    private final String CREATE_TABLE_DurgInfo = "create table if not exists t_drug (idno integer primary key not null, " +
            "ProductName varchar(100), " +
            "ProdType varchar(100)," +
            "Spec varchar(200)," +
            "PackageSpec varchar(200)," +
            "CustomerName varchar(200)," +
            "ProdModel varchar(30)," +
            "AuthorizedNo varchar(20)" +
            ")";
    //单据主表
    private final String CREATE_TABLE_CHECK_MAIN = "create table if not exists checkMain (idno integer primary key not null, " +
            "billNo varchar," +
            "OrderId varchar, " +
            "OrderType varchar," +
            "FunType varchar," +
            "UserName varchar," +
            "InOutDate varchar," +
            "CustomerId varchar," +
            "CustomerName varchar, " +
            "ReturnType varchar, " +
            "ReturnCase varchar, " +
            "DestroyMan varchar," +
            "DestroyNum varchar," +
            "SuperviseMan varchar," +
            "SuperviseNum varchar," +
            "PaperworkType varchar," +
            "PaperworkId varchar," +
            "BillState integer," +
            "upperCorpOrderID varchar" +
            ")";
    private final String CREATE_TABLE_CHECK_DETAIL = "create table if not exists checkDetail (idno integer primary key not null, " +
            "OrderId varchar, " +
            "drugCode varchar" +
            ")";
    private final String CREATE_TABLE_EXPIRETIME = "create table if not exists expireTime (idno integer primary key not null, " +
            "loginTime varchar" +
            ")";

    //index
    private final String CREATE_INDEX_1 = "CREATE INDEX if not exists [index01] ON [checkMain] ([OrderType])";
    private final String CREATE_INDEX_2 = "CREATE INDEX if not exists [index02] ON [checkDetail] ([OrderId])";
    private final String CREATE_INDEX_3 = "CREATE INDEX if not exists [index03] ON [checkMain] ([OrderId])";
    private final String CREATE_INDEX_4 = "CREATE INDEX if not exists [index04] ON [t_drug] ([AuthorizedNo])";
    private final String CREATE_INDEX_5 = "CREATE INDEX if not exists [index05] ON [checkMain] ([FunType])";

    //update table
    private final String Add_Column_1 = "ALTER TABLE checkMain ADD COLUMN billNo varchar";
    /**
     * checkMain as created above already declares both columns. So each ALTER succeeds only on a
     * checkMain table that lacks the column, and UpgradeDB ignores the error otherwise.
     */
    private final String Add_Column_2 = "ALTER TABLE checkMain ADD COLUMN upperCorpOrderID varchar";

    /**
     * 功能：构造函数
     * @param dbs 数据库
     */
    public DbSql (SQLiteDatabase dbs){
        mSqlite = dbs;
    }

    /**
     * 功能：创建数据库
     */
    public void CreateDB(){
        try {
            // The tables and indexes are created inside one transaction, and
            // setTransactionSuccessful comes after the last statement so they commit together.
            mSqlite.beginTransaction();
            mSqlite.execSQL(CREATE_TABLE_Customer);
            mSqlite.execSQL(CREATE_TABLE_DurgInfo);
            mSqlite.execSQL(CREATE_TABLE_CHECK_MAIN);
            mSqlite.execSQL(CREATE_TABLE_CHECK_DETAIL);
            mSqlite.execSQL(CREATE_TABLE_EXPIRETIME);

            //添加索引
            mSqlite.execSQL(CREATE_INDEX_1);
            mSqlite.execSQL(CREATE_INDEX_2);
            mSqlite.execSQL(CREATE_INDEX_3);
            mSqlite.execSQL(CREATE_INDEX_4);
            mSqlite.execSQL(CREATE_INDEX_5);

            mSqlite.setTransactionSuccessful();
            mSqlite.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            SysLog.writeSysLog("SqliteCreate",e.toString());
            // After it is printed and logged, the exception is rethrown so the caller sees that
            // creation failed.
            throw e;
        }
    }

    /**
     * 功能：更新表(顺序：新建表，创建索引，然后添加字段)
     * @param oldVersion 原版本号
     * @param newVersion 新版本号
     */
    public void UpgradeDB(int oldVersion,int newVersion){
        // Every increase runs the same steps. For example, both 1 to 3 and 2 to 3 rerun
        // everything, while equal or lower versions do nothing.
        if (newVersion > oldVersion) {
            //添加表
            try {
                mSqlite.execSQL(CREATE_TABLE_DurgInfo);
                //添加索引
                mSqlite.execSQL(CREATE_INDEX_4);
                // index05 is on checkMain, so this step needs checkMain to exist already.
                mSqlite.execSQL(CREATE_INDEX_5);

            } catch (Exception e) {
                e.printStackTrace();
                SysLog.writeSysLog("UpgradeDB", e.toString());
                // Returning here skips the column additions, so they are tried only after the
                // table and indexes are in place.
                return;
            }

            //添加新字段
            try {
                // Each ALTER has its own try, so a duplicate-column error for billNo does not stop
                // upperCorpOrderID from being added.
                mSqlite.execSQL(Add_Column_1);
            } catch (Exception e) {
                //字段已存在时忽略
            }

            try {
                mSqlite.execSQL(Add_Column_2);
            } catch (Exception e) {
                //字段已存在时忽略
            }
        }
    }
}
