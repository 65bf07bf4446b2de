/*
 * Runs once at process start. It installs the crash handler, then publishes this instance through
 * getInstance. It then creates the client, import and export directories on external storage and
 * starts sound setup, in that order.
 */
package talrovik.drug.syscontrol;

import android.app.Application;

import java.io.File;

import talrovik.drug.utility.CommonUtility;
import talrovik.drug.utility.SysDirs;

public class MyOwnApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler handler = CrashHandler.getInstance();
        handler.init(getApplicationContext());

        // getInstance returns null until this assignment has run.
        singleton = this;

        SysInit();
        CommonUtility.getInstance().InitSound(this);
    }

    private static MyOwnApplication singleton;

    public static MyOwnApplication getInstance() {
        return singleton;
    }

    public void SysInit() {
        // Without an available SD card no directories are created, so code using these paths must
        // cope with them being absent.
        if (!SysDirs.getInstance().isSdCardAvailable()) {
            return;
        }

        String sysDirs = SysDirs.getInstance().getClientDir();
        File dirs_sys = new File(sysDirs);
        if (!dirs_sys.exists()) {
            // mkdirs also creates missing parent directories; its boolean result is ignored.
            dirs_sys.mkdirs();
        }

        sysDirs = SysDirs.getInstance().getImportDir();
        File dirs_import = new File(sysDirs);
        if (!dirs_import.exists()) {
            dirs_import.mkdirs();
        }

        sysDirs = SysDirs.getInstance().getExportDir();
        File dirs_export = new File(sysDirs);
        if (!dirs_export.exists()) {
            dirs_export.mkdirs();
        }
    }

}
