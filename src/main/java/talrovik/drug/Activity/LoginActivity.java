/*
 * Signs a user in on this device. It restores the last login name and the device identity from
 * shared preferences and lets the user pick a run mode and company type from list dialogs.
 * MainActivity opens once a non-empty login name is entered. An activation code must already be
 * stored; without one, RegisterDialog opens with request code 2, and onActivityResult retries the
 * login on RESULT_OK. Settings travel through the static ConfigParams fields, and every change is
 * also written back to SysSharedPreference. The back key ends the process only when pressed twice
 * within 1200 ms.
 */
package talrovik.drug.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import talrovik.drug.R;
import talrovik.drug.business.ExpireTimeBusi;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.constants.SysConstants;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.DialogUtil;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SoundPlayUtil;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.SysSound;
import talrovik.drug.utility.TextUtil;
import talrovik.drug.utility.ToastUtil;

public class LoginActivity extends BaseActivity
{
	private Button mBtnLogin, mBtnRegister;
	private EditText mEtLoginName, et_run_mode, et_company_type;
    private SysSharedPreference configSys;
    private ExpireTimeBusi expireTimeBusi;
    private long existTime1 = 0;
    private boolean mBSureToExit = false;
    public static final String CLEAR_TYPE = "CLEAR_TYPE";
    public static final String STOCK_TYPE = "STOCK_TYPE";

	@Override
	public void onStop() {
		super.onStop();
		Log.e("Rfid", "onStop");
	}

    @Override
	protected void initView(Bundle savedInstanceState)
	{
		this.setContentView(R.layout.layout_activity_login);
		initTitleBar(getResources().getString(R.string.app_name));
        super.setRightSettingBtnVisibility(View.GONE);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnRegister = (Button) findViewById(R.id.btn_register);
		mEtLoginName = (EditText) findViewById(R.id.et_login_name);
		et_run_mode = (EditText) findViewById(R.id.et_run_mode);
		et_company_type = (EditText) findViewById(R.id.company_mode);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		et_run_mode.setOnClickListener(this);
		et_company_type.setOnClickListener(this);
        configSys = new SysSharedPreference(this.getApplicationContext());
        ConfigParams.loginName = configSys.getItemValue(ConfigConstants.LOGIN_NAME, "");
		SysSound.getIntance().playSound(999, 2);
        expireTimeBusi = new ExpireTimeBusi(this.getApplicationContext());
		mEtLoginName.setText(ConfigParams.loginName);
        initDeviceInfor();
        // initDeviceInfor must run before these lines because it loads runMode and companyType
        // from preferences. Both values are used as array indexes, so they must lie within the
        // bounds of SysConstants.arrrunmode and arrcompanytype.
        et_run_mode.setText(SysConstants.arrrunmode[ConfigParams.runMode]);
        et_company_type.setText(SysConstants.arrcompanytype[ConfigParams.companyType]);
        //禁用home键
        HomeProhibit();
	}
    //初始化手机中的序列号及手机的型号
    private void initDeviceInfor() {
        try{
            ConfigParams.SeriesNo = configSys.getItemValue(ConfigConstants.KEY_SERIESNO,ConfigParams.SeriesNo);
            ConfigParams.imei = configSys.getItemValue(ConfigConstants.KEY_IMEI,ConfigParams.imei);
            // Each identifier is read from preferences first and generated only when empty, then
            // stored, so later launches reuse the first value. imei is filled from the ANDROID_ID
            // key before SeriesNo is derived, because the next block depends on it.
            if(TextUtil.isNullOrEmpty(ConfigParams.imei)){
                ConfigParams.imei = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                configSys.setItemValue(ConfigConstants.KEY_IMEI,ConfigParams.imei);
            }
            if(TextUtil.isNullOrEmpty(ConfigParams.SeriesNo)){
                // On API 26 and above SeriesNo is copied from imei; below that, Build.SERIAL is
                // used.
                if (Build.VERSION.SDK_INT >= 26) {
                    ConfigParams.SeriesNo = ConfigParams.imei;
                } else {
                    ConfigParams.SeriesNo = Build.SERIAL;
                }
                configSys.setItemValue(ConfigConstants.KEY_SERIESNO,ConfigParams.SeriesNo);
            }
            ConfigParams.Device_model = configSys.getItemValue(ConfigConstants.KEY_DEVICE_MODEL, ConfigParams.Device_model);
            if(TextUtil.isNullOrEmpty(ConfigParams.Device_model)){
                ConfigParams.Device_model = Build.MODEL;
                configSys.setItemValue(ConfigConstants.KEY_DEVICE_MODEL,ConfigParams.Device_model);
            }
            ConfigParams.activeCode = configSys.getItemValue("KEY_ACTIVECODE", ConfigParams.activeCode);
            ConfigParams.companyType = configSys.getItemValue(ConfigConstants.KEY_COMPANYTYPE, ConfigParams.companyType);
            ConfigParams.runMode = configSys.getItemValue(ConfigConstants.KEY_RUNMODE, ConfigParams.runMode);
            ConfigParams.paperworkType = configSys.getItemValue(ConfigConstants.KEY_PAPERWORKTYPE, ConfigParams.paperworkType);
            ConfigParams.autoOrder = configSys.getItemValue(ConfigConstants.AUTO_ORDER, ConfigParams.autoOrder);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The listener stores the picked index in ConfigParams, in the text field and in preferences,
     * so the choice survives a restart.
     */
    private void setSystemModel() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List items report their index, while dialog buttons report negative constants,
                // so the which >= 0 check ignores button presses.
                if(which >= 0) {
                    ConfigParams.runMode = which;
                    et_run_mode.setText(SysConstants.arrrunmode[which]);
                    configSys.setItemValue(ConfigConstants.KEY_RUNMODE, which);
                }
            }
        };
        DialogUtil.ShowAlertDlg(this, R.mipmap.ic_launcher, SysConstants.arrrunmode, "",
                true, listener).show();
    }

    private void setCompanyType() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same index check as setSystemModel; the index is also the position in
                // SysConstants.arrcompanytype.
                if(which >= 0) {
                    ConfigParams.companyType = which;
                    et_company_type.setText(SysConstants.arrcompanytype[which]);
                    configSys.setItemValue(ConfigConstants.KEY_COMPANYTYPE, which);
                }
            }
        };
        DialogUtil.ShowAlertDlg(this, R.mipmap.ic_launcher, SysConstants.arrcompanytype, "",
                true, listener).show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_login:
                String loginName = mEtLoginName.getText().toString().trim();
                // An empty name plays an error sound, shows a toast and stops before any
                // registration or login step.
                if (TextUtil.isNullOrEmpty(loginName)) {
                    SysSound.getIntance().playSound(2, 3);
                    Toast.makeText(this.getApplicationContext(), "登录名不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without an activation code, the device serial is sent to RegisterDialog as "ID";
                // the login then happens in onActivityResult, not here.
                if (TextUtil.isNullOrEmpty(ConfigParams.activeCode)) {
                    SoundPlayUtil.playError(this, "没有获取注册码，请先获取");
                    Intent intent =new Intent();
                    intent.putExtra("ID", ConfigParams.SeriesNo);
                    intent.setClass(LoginActivity.this, RegisterDialog.class);
                    startActivityForResult(intent,2);
                }else{
                    login(loginName);
                }
                break;

            case R.id.btn_register:
                // Opens the same registration dialog as the login button. A successful result
                // still passes through onActivityResult, which calls login with the current field
                // text and does nothing if that text is empty.
                if (TextUtil.isNullOrEmpty(ConfigParams.activeCode)) {
                    Intent intent =new Intent();
                    intent.putExtra("ID", ConfigParams.SeriesNo);
                    intent.setClass(LoginActivity.this, RegisterDialog.class);
                    startActivityForResult(intent,2);
                } else {
                    ToastUtil.showMessage("该设备已注册");
                }
                break;
            case R.id.company_mode:
                setCompanyType();
                break;
            case R.id.et_run_mode:
                setSystemModel();
                break;
        }
    }
	
	/** 保存登录名并进入主界面 */
	private void login(String loginname) {
        // The empty check is repeated here because onActivityResult passes the raw field text. The
        // name is saved before MainActivity starts, so the next launch pre-fills it.
        if(TextUtil.isNullOrEmpty(loginname)) {
            return;
        }
		ConfigParams.loginName = loginname;
        configSys.setItemValue(ConfigConstants.LOGIN_NAME,ConfigParams.loginName);
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, MainActivity.class);
			startActivity(intent);
	}

    /**
     * Counts whole calendar days by zeroing the time of day on both dates before subtracting
     * milliseconds, so 23:00 on one day to 01:00 the next gives 1, not 0. The result is negative
     * when endDate is earlier.
     */
    public int getGapCount(Date startDate, Date endDate) {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);
        return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }
    /**
     * Formats the current moment in the default time zone with a 24-hour hour field.
     */
    public String getCurTime(){
        Date ca=new Date();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str=sdf.format(ca);
        return str;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onClickTitleBack() {
        exitSure();
    }

    /**
     * Shows msg.obj in a one-button prompt when what is 1 and ignores every other code; msg.obj
     * must not be null.
     */
    Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:
                    DlgUtility.getAlertDlg(LoginActivity.this,
                            R.mipmap.ic_launcher,
                            getString(R.string.prompt),
                            msg.obj.toString(),
                            getString(R.string.confirm),
                            false,null).show();
                    break;
            }
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitSure();
        }
        return false;
    }
    /**
     * The first back press shows a prompt and records its time; a second press within 1200 ms sets
     * mBSureToExit and ends the process with System.exit(0). Example: presses at t and t + 800 ms
     * exit, while presses at t and t + 1500 ms only show the prompt again and restart the window.
     */
    public boolean exitSure()
    {
        // Once the flag is set, further calls return at once without another prompt.
        if (mBSureToExit) {
            return true;
        }
        if (System.currentTimeMillis() - existTime1 > 1200) {
            Toast.makeText(getApplicationContext(),
                    R.string.exit_again_prompt, Toast.LENGTH_SHORT).show();
            existTime1 = System.currentTimeMillis();
        } else {
            mBSureToExit = true;
			System.exit(0);
        }
        return true;
    }

    /**
     * Sends a broadcast with enable set to true, which is left to whatever receiver handles that
     * action; initView sends it each time the screen is created.
     */
    public void HomeProhibit(){
        Intent intent = new Intent("com.geenk.action.HOMEKEY_SWITCH_STATE");
        intent.putExtra("enable",true);
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2, the registration dialog, returning RESULT_OK goes on to login with
        // the name currently in the field.
        if (requestCode==2 && resultCode==RESULT_OK) {
            login(mEtLoginName.getText().toString().trim());
        }
    }
}
