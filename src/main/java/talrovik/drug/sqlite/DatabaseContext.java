/*
 * Places the app's databases in the SD-card directory given by SysDirs instead of the app's
 * private storage. Both openOrCreateDatabase overloads get the file from getDatabasePath. It
 * checks for the SD card, creates the directory and an empty file if they are missing, and gives
 * null on any failure, which the overloads turn into a null database.
 */
package talrovik.drug.sqlite;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import talrovik.drug.utility.SysDirs;

/**
 * 目的描述：将数据库文件放到SysDirs指定的SD卡目录下
 */
public class DatabaseContext extends ContextWrapper {

    /**
     * 功能：构造函数
     * @param base 上下文环境
     */
    public DatabaseContext(Context base) {
        super(base);
    }

    /**
     * 功能：获得数据库路径，如果不存在，则创建对象对象
     * @param name 数据库名称
     */
    @Override
    public File getDatabasePath(String name) {
        //判断是否存在sd卡
        boolean sdExist = SysDirs.getInstance().isSdCardAvailable();
        // Without an SD card there is nowhere to put the file, so null is returned and the open
        // methods below return null as well.
        if (!sdExist) {//如果不存在,
            Log.e("SD卡管理：", "SD卡不存在，请加载SD卡");
            return null;
        }
        String dbDir = SysDirs.getInstance().getDatabaseDir();
        File fileDir = new File(dbDir);
        // The directory must exist first, because createNewFile throws an IOException when the
        // parent directory is missing.
        if (!fileDir.exists()) {//如果不存在，那么创建这个目录
            fileDir.mkdirs();
        }
        boolean isFileCreateSuccess = false;
        String dbPath = SysDirs.getInstance().getDatabaseFilePath();
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {//如果不存在，创建一个文件
            try {
                isFileCreateSuccess = dbFile.createNewFile();//创建文件
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // An existing file counts as success, so later opens reuse the same file.
            isFileCreateSuccess = true;
        }
        if (isFileCreateSuccess) {
            return dbFile;
        }
        else {
            return null;
        }
    }

    /**
     * 功能：重载方法
     * @param name 数据库名称
     * @param mode 类型
     * @param factory 数据库光标
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory) {
        try {
            // Any exception here, including one caused by a null path from getDatabasePath, is
            // printed and reported as a null return.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功能：重载方法
     * @param name 数据库名称
     * @param mode 类型
     * @param factory 数据库光标
     * @param errorHandler 错误处理
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        try {
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
