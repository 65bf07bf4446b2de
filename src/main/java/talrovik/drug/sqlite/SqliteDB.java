/*
 * Wraps a single SQLiteOpenHelper that hands schema creation and upgrades to DbSql. It offers raw
 * queries, statement execution and a beginTrans/commitTrans pair. Every call goes through getDB,
 * which opens the database on demand in the mode chosen by the first getInstance call.
 */
package talrovik.drug.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import talrovik.drug.constants.SysConstants;

/**
 * 全局唯一的数据库访问类，数据库文件放在SD卡上(DatabaseContext)。
 * 数据库在第一次执行语句时才打开；语句出错时抛出非受检的SQLException，由调用方的catch处理。
 */
public class SqliteDB extends SQLiteOpenHelper {
    // 版本2：DbSql.UpgradeDB 给旧库补上t_drug表、索引及billNo、upperCorpOrderID字段
    private static final int DB_VERSION = 2;
    private static SqliteDB sqliteDB = null;
    private boolean isWrite;

    private SqliteDB(Context ctx, boolean isWrite) {
        super(new DatabaseContext(ctx), SysConstants.dbName, null, DB_VERSION);
        this.isWrite = isWrite;
    }

    /**
     * 功能：取得数据库实例
     * @param ctx 上下文环境
     * @param isWrite 以可写方式打开(第一次调用时决定)
     */
    public static synchronized SqliteDB getInstance(Context ctx, boolean isWrite) {
        if (sqliteDB == null) {
            // The application context is kept, so the singleton does not hold on to an activity.
            sqliteDB = new SqliteDB(ctx.getApplicationContext(), isWrite);
        }
        return sqliteDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new DbSql(db).CreateDB();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new DbSql(db).UpgradeDB(oldVersion, newVersion);
    }

    private SQLiteDatabase getDB() {
        return isWrite ? getWritableDatabase() : getReadableDatabase();
    }

    /**
     * 功能：执行查询
     * @param sql 查询语句
     * @param args 参数，可为null
     */
    public Cursor exeRawQuery(String sql, String[] args) {
        // The caller owns the returned Cursor and must close it.
        return getDB().rawQuery(sql, args);
    }

    /**
     * 功能：执行带参数的sql语句
     * @param sql sql语句
     * @param args 参数
     * @param isTrans true时本语句单独在一个事务中执行
     */
    public void exeSqlStr(String sql, String[] args, boolean isTrans) {
        SQLiteDatabase db = getDB();
        if (isTrans) {
            beginTrans();
        }
        try {
            db.execSQL(sql, args);
        } catch (RuntimeException e) {
            // 出错时回滚未提交的事务(调用方不会再commitTrans)，异常交给调用方
            if (db.inTransaction()) {
                // Suppose the caller opened the transaction with beginTrans and passed isTrans
                // false. Then this also ends that outer transaction without marking it successful,
                // so its earlier statements are rolled back as well.
                db.endTransaction();
            }
            throw e;
        }
        if (isTrans) {
            commitTrans();
        }
    }

    /**
     * 功能：执行不带参数的sql语句
     */
    public void exeSqlStr(String sql, boolean isTrans) {
        // An empty array, not null, is passed as the bind arguments.
        exeSqlStr(sql, new String[0], isTrans);
    }

    /**
     * 功能：开始事务
     */
    public void beginTrans() {
        getDB().beginTransaction();
    }

    /**
     * 功能：提交事务
     */
    public void commitTrans() {
        // Valid only after a matching beginTrans; each call ends exactly one transaction level.
        SQLiteDatabase db = getDB();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
