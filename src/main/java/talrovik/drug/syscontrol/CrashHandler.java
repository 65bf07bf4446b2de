/*
 * Catches any exception that no thread handles. For each crash it writes a new log file with a
 * header line (time, app version and thread name) followed by the stack trace. It then passes the
 * exception on to the handler that was installed before init.
 */
package talrovik.drug.syscontrol;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import talrovik.drug.utility.CommonMethod;
import talrovik.drug.utility.SysDirs;

/**
 * 未捕获异常处理：把异常堆栈写到客户端目录下的crash_时间.log，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 功能：注册为默认的未捕获异常处理器
     * @param ctx 上下文环境
     */
    public void init(Context ctx) {
        mContext = ctx;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // 再次调用init时不能把自己当作原来的处理器
        if (handler != this) {
            mDefaultHandler = handler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            File dir = new File(SysDirs.getInstance().getClientDir());
            dir.mkdirs();
            Date now = new Date();
            // File names are precise to the second, so two crashes in the same second write to the
            // same file and the later one replaces it.
            String name = "crash_" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".log";
            PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name)));
            pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " version "
                    + CommonMethod.getVersion(mContext) + " thread " + t.getName());
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When there was no previous handler, the exception stops here once it is logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
