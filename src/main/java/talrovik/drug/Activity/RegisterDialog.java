/*
 * Device-authorisation screen: it shows a seven-character device number and, when the login button
 * is tapped, posts it to ConfigParams.AuthUrl on a background thread to obtain a license. A
 * license returned by the server goes into ConfigParams.activeCode and into shared preferences
 * under KEY_ACTIVECODE, then the activity sets RESULT_OK and finishes. Every outcome of that
 * request is reported through myHandler, which shows a dialog on the main thread. initView must
 * find the views before init fills in the device number that doPost later reads back from
 * tv_deviceId.
 */
package talrovik.drug.Activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import talrovik.drug.R;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.CommonMethod;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.ToastUtil;

public class RegisterDialog extends BaseActivity implements View.OnClickListener {

    Button btnRegister;
    TextView et_pwd;
    TextView tv_deviceId;
    private SysSharedPreference configSys;
    /**
     * One OkHttpClient per activity instance, reused by every doPost call.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    

    }



    // 取设备序列号后 7 位作为设备编号
    private void init() {
        String devicesID;

        // Build.SERIAL is cut to its last seven characters, so "R58M12ABCDE" becomes "12ABCDE".
        // The literal "unknown" is exactly seven characters, so it survives the cut and triggers
        // the fallback to the ID intent extra, which is again trimmed to its last seven.
        devicesID= Build.SERIAL;
        if (devicesID.length()>7){
            devicesID=devicesID.substring(devicesID.length()-7);
        }
        if (devicesID.equals("unknown")){
            devicesID=""+getIntent().getStringExtra("ID");
            devicesID=devicesID.substring(devicesID.length()-7);
        }
        // The upper-cased number is compared with one fixed value, and a match is replaced by a
        // random seven-character value. Since the shown number is always upper-cased, the
        // comparison ignores case.
        if (devicesID.toUpperCase().equals("9ABCDEF")){
          devicesID=getRandomString(7);

        }
        tv_deviceId.setText(devicesID.toUpperCase());
    }
	private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
	private static String getRandomString(int sizeOfRandomString)
	{
		// Draws each character independently and uniformly from the 36-character alphabet of
		// digits and lower-case letters, and init upper-cases the result before showing it. A size
		// of zero returns an empty string.
		Random random=new Random();
		StringBuilder sb=new StringBuilder(sizeOfRandomString);
		for(int i=0;i<sizeOfRandomString;++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}


    @Override
    public void onClick(View v) {
        // The login button sends the request and then still reaches super.onClick, while the
        // title-bar left button finishes and returns without calling super.
        switch (v.getId()) {
            case R.id.btn_login:
                doPost();
                break;
            case R.id.title_left_btn:
                exitSure();
                return;
        }
        super.onClick(v);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_drug_register);
        initTitleBar("设备授权");
        super.setRightSettingBtnVisibility(View.GONE);

        tv_deviceId = (TextView) findViewById(R.id.tv_device);
        et_pwd = (TextView) findViewById(R.id.et_pwd);
        btnRegister = (Button) findViewById(R.id.btn_login);
        btnRegister.setOnClickListener(this);
        
        configSys = new SysSharedPreference(getApplicationContext());
        
        // init runs last because it writes into tv_deviceId, which must already have been found.
        init();
    }

    public boolean exitSure() {

        finish();
        return true;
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
    public void onStop() {
        super.onStop();
        Log.e("Rfid", "onStop");
    }

    @Override
    protected void onClickTitleBack() {
        exitSure();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitSure();
        }
        return false;
    }

    // 向授权服务器请求注册码
    private void doPost() {

    	MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // The call uses OkHttp's blocking execute, so it runs on a new thread rather than the main
        // thread, where Android rejects network calls. Results travel back as messages to
        // myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	JSONObject jsonParam = new JSONObject();
                try {
                    // The number is read back from the TextView filled by init, so PdaNo carries
                    // the upper-cased value shown on screen.
                    String deviceId = tv_deviceId.getText().toString();
                    jsonParam.put("ServiceName", "getLicense");
                    jsonParam.put("CompanyCode", "COMPANY_CODE_PLACEHOLDER");
                    jsonParam.put("PdaNo", deviceId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody body = RequestBody.create(JSON, jsonParam.toString());
                try {
                    Request request = new Request.Builder()
                             .url(ConfigParams.AuthUrl)
                            .post(body)
                            .build();

                    Response response = okHttpClient.newCall(request).execute();

                    String responseStr = response.body().string();
                    JSONObject result = new JSONObject(responseStr);

                    // Only a result equal to "ok" counts as success. The license is then kept both
                    // in the static ConfigParams.activeCode for this process and in preferences so
                    // it persists, and the success message is queued before finish.
                    if (result.get("result").toString().equals("ok")) {
                    	ConfigParams.activeCode = result.get("license").toString();
                    	configSys.setItemValue("KEY_ACTIVECODE", ConfigParams.activeCode);
                    	Message msg = myHandler.obtainMessage(1);
                    	msg.arg1 = 1;
                    	msg.obj = "注册码获取成功";
                    	myHandler.sendMessage(msg);
                    	setResult(RESULT_OK);
                    	finish();
                    } else {
                    	Message msg = myHandler.obtainMessage(1);
                    	msg.arg1 = 1;
                    	msg.obj = "注册码获取失败";
                    	myHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                	Message msg = myHandler.obtainMessage(1);
                	msg.arg1 = 1;
                	msg.obj = "注册码获取失败";
                	myHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts its first argument to ConfigParams.AuthUrl through CommonMethod.doPost with 3000 and
     * an empty string, then parses the reply on the main thread. Code 1 stores the text typed into
     * et_pwd as the active code, sets RESULT_OK and finishes. Any other code shows the server's
     * message, and a parse failure shows the exception message.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = CommonMethod.doPost(ConfigParams.AuthUrl, strings[0], 3000, "");
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject json = new JSONObject(s);
                int result = json.getInt("code");
                if (result == 1) {
                    ToastUtil.showMessage("注册成功");
                    ConfigParams.activeCode = et_pwd.getText().toString().trim();
                    configSys.setItemValue("KEY_ACTIVECODE", ConfigParams.activeCode);
                    setResult(RESULT_OK);
                    finish();
                } else {
                	ToastUtil.showMessage(json.getString("message"));
                }
            } catch (Exception e) {
            	ToastUtil.showMessage(e.getMessage());
            }
        }
    }

	/**
	 * Built on the main thread along with the activity, so doPost's worker can post to it. Only
	 * what 1 is handled, showing msg.obj in a dialog with one confirm button.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					DlgUtility.getAlertDlg(
							RegisterDialog.this,
							R.mipmap.ic_launcher,
							RegisterDialog.this.getString(R.string.prompt),
							msg.obj.toString(),
							RegisterDialog.this.getString(R.string.confirm),
							false,
							null).show();
					break;
			}
		}
	};
}
