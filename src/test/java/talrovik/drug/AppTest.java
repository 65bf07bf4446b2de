/*
 * Base class of the Robolectric tests. Before every test it clears the SqliteDB singleton and sets
 * the ConfigParams statics back to fixed values; after every test it stops whatever server the
 * test started. startServer writes the server's URLs both into ConfigParams and into the saved
 * WEB_URL, so screens reading either one reach it. The other helpers run the main looper, where
 * the app's broadcasts and background results are delivered.
 */
package talrovik.drug;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backoffice.BackOfficeServer;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.constants.SysConstants;
import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysSharedPreference;

/** Shared setup of the tests: a fresh database and settings each test, scanner and server helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackOfficeServer server;

    @Before
    public void resetApp() throws Exception {
        // The static sqliteDB outlives a single test; closing and clearing it keeps a later test
        // from using the previous test's connection.
        Field f = SqliteDB.class.getDeclaredField("sqliteDB");
        f.setAccessible(true);
        SqliteDB old = (SqliteDB) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        // Statics survive from test to test, so every field a test may change is set back here.
        ConfigParams.runMode = 0;
        ConfigParams.companyType = 0;
        ConfigParams.paperworkType = 0;
        ConfigParams.autoOrder = true;
        ConfigParams.customerId = "";
        ConfigParams.customerName = "";
        ConfigParams.loginName = "tester";
        ConfigParams.activeCode = "";
        ConfigParams.scanType = 1;
        ConfigParams.powerAnt = 30;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the back-office stand-in with its own data folder and points the app's settings at it. */
    protected BackOfficeServer startServer(File upgradeDir) throws Exception {
        return startServer(new File("stubs/server/data"), upgradeDir);
    }

    protected BackOfficeServer startServer(File dataDir, File upgradeDir) throws Exception {
        // Port 0 lets the system pick a free port; getUrl reports the one chosen.
        server = BackOfficeServer.start(0, dataDir, upgradeDir);
        ConfigParams.webUrl = server.getUrl() + "/PDAService";
        new SysSharedPreference(RuntimeEnvironment.getApplication()).setItemValue("WEB_URL", ConfigParams.webUrl);
        ConfigParams.AuthUrl = server.getUrl() + "/PDAAPI.aspx";
        ConfigParams.mUpgradeUrl = server.getUrl() + "/";
        return server;
    }

    /** The terminal's scanner: one code as the scanner service's broadcast. */
    protected static void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SysConstants.SCN_CUST_ACTION_SCODE)
                .putExtra(SysConstants.SCN_CUST_EX_SCODE, code));
        // Delivers the broadcast to the registered receivers before returning.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (work on the app's own threads), 10 s at most. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; each round runs what other threads posted to
        // the main looper, then checks again.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected static String toast() {
        // Runs pending tasks first, so a toast that was just posted is counted.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the newest alert dialog, or null. */
    protected static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }
}
