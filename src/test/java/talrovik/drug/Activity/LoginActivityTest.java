/*
 * Tests LoginActivity: filling its fields from saved preferences, refusing a blank name, pickers
 * that write their choice back, routing to RegisterDialog when no licence is stored, a
 * registration refused by the test server, and the two-press back exit. Every check runs on a
 * fresh activity built by start().
 */
package talrovik.drug.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.utility.SysSharedPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private LoginActivity start() {
        // setup() runs create, start and resume, so preference values written beforehand are
        // already shown.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void showsSavedNameRunModeAndCompanyType() {
        // The integer preferences are stored before start; run mode 1 and company type 2 must
        // appear as their labels, not as numbers.
        SysSharedPreference pref = new SysSharedPreference(RuntimeEnvironment.getApplication());
        pref.setItemValue("LOGIN_NAME", "张三");
        pref.setItemValue("KEY_RUNMODE", 1);
        pref.setItemValue("KEY_COMPANYTYPE", 2);
        LoginActivity a = start();
        assertEquals("张三", ((EditText) a.findViewById(R.id.et_login_name)).getText().toString());
        assertEquals("WIFI数据传输", ((EditText) a.findViewById(R.id.et_run_mode)).getText().toString());
        assertEquals("门店零售", ((EditText) a.findViewById(R.id.company_mode)).getText().toString());
    }

    @Test
    public void emptyNameIsRefused() {
        LoginActivity a = start();
        ((EditText) a.findViewById(R.id.et_login_name)).setText("  ");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("登录名不能为空！", toast());
        // A refused login starts no other screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pickersSaveTheirChoice() {
        LoginActivity a = start();
        a.findViewById(R.id.company_mode).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the company picker and item 1 of the run-mode picker are chosen; both indices
        // are stored as ints.
        shadowOf(d).clickOnItem(1);
        a.findViewById(R.id.et_run_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("医疗器械", ((EditText) a.findViewById(R.id.company_mode)).getText().toString());
        SysSharedPreference pref = new SysSharedPreference(RuntimeEnvironment.getApplication());
        // Default 0 is passed, so reading 1 proves the picker wrote the value.
        assertEquals(1, pref.getItemValue("KEY_COMPANYTYPE", 0));
        assertEquals(1, pref.getItemValue("KEY_RUNMODE", 0));
    }

    @Test
    public void loginWithoutLicenceOpensRegistration() {
        LoginActivity a = start();
        ((EditText) a.findViewById(R.id.et_login_name)).setText("张三");
        // With no active code saved, login starts RegisterDialog instead of logging in.
        a.findViewById(R.id.btn_login).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterDialog.class.getName(), next.getComponent().getClassName());
        // without RESULT_OK from registration no login happens
        shadowOf(a).receiveResult(next, android.app.Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registrationShowsDeviceCodeAndIsRefused() throws Exception {
        // Against this test server the registration request fails, so the dialog reports failure
        // and stays open.
        startServer(new File("target/upgrade-none"));
        LoginActivity a = start();
        a.findViewById(R.id.btn_register).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        RegisterDialog r = Robolectric.buildActivity(RegisterDialog.class, intent).setup().get();
        // Under the test environment the device code shown is this fixed value.
        assertEquals("7E45B60", ((TextView) r.findViewById(R.id.tv_device)).getText().toString());
        r.findViewById(R.id.btn_login).performClick();
        await(() -> "注册码获取失败".equals(dialogMessage()));
        assertFalse(r.isFinishing());
        // A failed registration leaves the active code unset.
        assertEquals("", new SysSharedPreference(r).getItemValue("KEY_ACTIVECODE", ""));
    }

    @Test
    public void backKeyAsksForSecondPress() {
        LoginActivity a = start();
        // A single back press only shows the exit prompt and leaves the activity running.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.exit_again_prompt), toast());
        assertTrue(!a.isFinishing());
    }
}
