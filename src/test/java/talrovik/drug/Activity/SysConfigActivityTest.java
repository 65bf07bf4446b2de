/*
 * Robolectric tests of the settings screen. Each test starts SysConfigActivity, usually after
 * startServer has pointed the saved WEB_URL at a local BackOfficeServer. It then clicks a button
 * and waits through await, which runs the main looper, for the dialog or toast the screen posts
 * from its background work. pref shares the application's settings with the screen, and upgrades
 * builds the upgrade folder whose downloads server.getServed records.
 */
package talrovik.drug.Activity;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.utility.SysSharedPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Settings: server address and its test, auto bill number, scan type, antenna power, version, upgrade. */
public class SysConfigActivityTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SysSharedPreference pref = new SysSharedPreference(RuntimeEnvironment.getApplication());

    private static SysConfigActivity start() {
        return Robolectric.buildActivity(SysConfigActivity.class).setup().get();
    }

    /**
     * Returns once the success dialog shows. Saving also tests the address, so every caller starts
     * a server first; otherwise await times out after about 10 s.
     */
    private static void save(SysConfigActivity a) throws InterruptedException {
        a.findViewById(R.id.btn_save_param).performClick();
        await(() -> "网络正常已保存设置".equals(dialogMessage()));
    }

    /** An upgrade folder holding the given versions in UpLoaded/PCDrugCode. */
    private File upgrades(String... versions) throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "UpLoaded/PCDrugCode").mkdirs();
        // Each package holds a few text bytes, so the download succeeds but the screen's package
        // check fails and no installer starts, as the upgrade tests expect.
        for (String v : versions) Files.write(new File(dir, "UpLoaded/PCDrugCode/" + v + ".apk").toPath(), "not an apk".getBytes());
        return dir;
    }

    @Test
    public void savesTheServerAddressAndTestsIt() throws Exception {
        String host = startServer(tmp.newFolder()).getUrl().substring("http://".length());
        pref.setItemValue("WEB_URL", "http://127.0.0.1:1/PDAService");
        SysConfigActivity a = start();
        EditText url = a.findViewById(R.id.et_init_url);
        assertEquals("127.0.0.1:1", url.getText().toString());
        assertEquals("版本号：1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        url.setText(host);
        save(a);
        assertEquals("http://" + host + "/PDAService", pref.getItemValue("WEB_URL", ""));
    }

    @Test
    public void emptyAddressIsRefused() {
        pref.setItemValue("WEB_URL", "http://127.0.0.1:1/PDAService");
        SysConfigActivity a = start();
        ((EditText) a.findViewById(R.id.et_init_url)).setText(" ");
        a.findViewById(R.id.btn_save_param).performClick();
        assertEquals("通讯地址不能为空！", toast());
        assertEquals("http://127.0.0.1:1/PDAService", pref.getItemValue("WEB_URL", ""));
    }

    @Test
    public void autoBillNumberScanTypeAndPowerAreKeptAndReadAgain() throws Exception {
        startServer(tmp.newFolder());
        SysConfigActivity a = start();
        ((CheckBox) a.findViewById(R.id.ckauto)).setChecked(false);
        ((Spinner) a.findViewById(R.id.sp_PowerAntPanDian)).setSelection(7);
        ((Spinner) a.findViewById(R.id.sp_ScanType)).setSelection(0);
        save(a);
        // the next start of the app reads them again
        ConfigParams.autoOrder = true;
        ConfigParams.scanType = 1;
        ConfigParams.powerAnt = 30;
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ConfigParams.autoOrder);
        assertEquals(0, ConfigParams.scanType);
        assertEquals(12, ConfigParams.powerAnt);
        SysConfigActivity b = start();
        assertFalse(((CheckBox) b.findViewById(R.id.ckauto)).isChecked());
        assertEquals("12", ((Spinner) b.findViewById(R.id.sp_PowerAntPanDian)).getSelectedItem());
        assertEquals("标签扫描", ((Spinner) b.findViewById(R.id.sp_ScanType)).getSelectedItem());
    }

    @Test
    public void upgradeDownloadsANewerVersionAndChecksThePackage() throws Exception {
        // The built package is version 1.0, so of 1.0 and 2.0 only 2.0 is newer, and only it is
        // fetched.
        startServer(upgrades("1.0", "2.0"));
        SysConfigActivity a = start();
        a.findViewById(R.id.btn_upgraph).performClick();
        await(() -> "安装包校验失败".equals(dialogMessage()));
        assertEquals("[/UpLoaded/PCDrugCode/2.0.apk]", server.getServed().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void upgradeComparesVersionsNumberByNumber() throws Exception {
        // As strings 1.9 sorts after 1.10, but compared part by part 10 beats 9, so 1.10 counts as
        // newer.
        startServer(upgrades("1.9", "1.10"));
        SysConfigActivity a = start();
        // Robolectric's package manager shadow makes the installed version 1.9 for this run.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.9";
        a.findViewById(R.id.btn_upgraph).performClick();
        await(() -> "安装包校验失败".equals(dialogMessage()));
        assertEquals("[/UpLoaded/PCDrugCode/1.10.apk]", server.getServed().toString());
    }

    @Test
    public void noDialogOnceTheScreenIsLeft() throws Exception {
        startServer(tmp.newFolder());
        SysConfigActivity a = start();
        a.findViewById(R.id.btn_save_param).performClick();
        a.findViewById(R.id.title_left_btn).performClick();
        // Waits up to 10 s while the main looper is idle, that is until the background save posts
        // its result, then runs it; the screen has already finished and must show no dialog.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertNull(dialogMessage());
    }

    @Test
    public void upgradeFindsNoNewerVersion() throws Exception {
        File dir = upgrades();
        startServer(dir);
        SysConfigActivity a = start();
        a.findViewById(R.id.btn_upgraph).performClick();
        await(() -> "没有发布新版本".equals(dialogMessage()));
        // After the empty folder, 1.0.apk equals the installed 1.0, so it is listed but is not
        // newer, which gives a different message.
        Files.write(new File(dir, "UpLoaded/PCDrugCode/1.0.apk").toPath(), "not an apk".getBytes());
        a.findViewById(R.id.btn_upgraph).performClick();
        await(() -> "系统已为最新".equals(dialogMessage()));
    }
}
