/*
 * Settings screen for the service address, an auto-order flag, antenna power and scan type, plus a
 * self-update check. initView loads stored values into the shared ConfigParams fields and the
 * widgets. Saving writes the widgets back to both ConfigParams and SysSharedPreference, then
 * probes the service on a worker thread. The update check posts a version query, downloads a newer
 * APK, compares its signature with the installed app's and opens the installer. Worker threads
 * never touch views; they send what == 1 messages to myHandler, which shows each text in a dialog
 * on the UI thread.
 */
package talrovik.drug.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

import talrovik.drug.R;
import talrovik.drug.business.BusinessService;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.CommonMethod;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SoundPlayUtil;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.UpgradeApk;

public class SysConfigActivity extends BaseActivity implements View.OnClickListener {

    private SysSharedPreference configSys;
    private EditText mEtUrl;
    private Button btnSave;
    private Button btnUpgraph;
    private CheckBox chAutoOrder;
    private TextView Version;
    Spinner sp_PowerAntPanDian;//功率
    Spinner sp_ScanType;//类型
    /**
     * Antenna power choices from 5 to 30; the saved power is stored as an int and matched back to
     * these strings by their text.
     */
    private String[] powerList = {"5", "6", "7","8", "9","10", "11", "12","13", "14","15", "16", "17","18", "19","20", "21", "22","23", "24","25", "26", "27","28", "29","30" };
    /**
     * The spinner position itself is saved as scanType, so index 0 means label scanning and 1
     * barcode scanning; reordering the entries would change what stored values mean.
     */
    private String[] scanList = {"标签扫描","条码扫描" };
    private int
            iIndex = 1;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_activity_sys_config);
        initTitleBar("参数设置");
        super.setRightSettingBtnVisibility(View.GONE);
        btnSave = (Button) findViewById(R.id.btn_save_param);
        btnUpgraph = (Button) findViewById(R.id.btn_upgraph);
        mEtUrl = (EditText) findViewById(R.id.et_init_url);
        chAutoOrder = findViewById(R.id.ckauto);
        sp_PowerAntPanDian = (Spinner) findViewById(R.id.sp_PowerAntPanDian);
        sp_ScanType = (Spinner) findViewById(R.id.sp_ScanType);
        Version = findViewById(R.id.tv_version);
        Version.setText("版本号："+getVersion());
        btnSave.setOnClickListener(this);
        btnUpgraph.setOnClickListener(this);
        configSys = new SysSharedPreference(SysConfigActivity.this.getApplicationContext());
        // A stored address takes precedence; the current ConfigParams value is only the fallback
        // when nothing has been saved.
        ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);

        //声明一个下拉列表的数组适配器
        ArrayAdapter<String> powAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, powerList);
        powAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_PowerAntPanDian.setAdapter(powAdapter);

        ArrayAdapter<String> scanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, scanList);
        scanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_ScanType.setAdapter(scanAdapter);

        // 去掉 "http://" 前缀和 "/PDAService" 后缀
        String webUrl = ConfigParams.webUrl;
        final int iIndex = webUrl.indexOf("http");
        if (iIndex >= 0) {
            webUrl = webUrl.substring(7);
            webUrl = webUrl.substring(0, webUrl.length() - 11);
        }
        mEtUrl.setText(webUrl);
        chAutoOrder.setChecked(ConfigParams.autoOrder);
        // Finds the position whose text equals the saved power, e.g. 20 sits at index 15; if no
        // entry matches, the spinner keeps its default first item, 5.
        int i=0;
        for (String item:powerList) {
           if( item.equals(String.valueOf(ConfigParams.powerAnt))){
               sp_PowerAntPanDian.setSelection(i);
               break;
           }
           i++;
        }
        // scanType is used directly as a position, so it must be 0 or 1.
        sp_ScanType.setSelection(ConfigParams.scanType);
        // Toggling the box saves the flag immediately, without waiting for the save button.
        chAutoOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigParams.autoOrder = chAutoOrder.isChecked();
                configSys.setItemValue(ConfigConstants.AUTO_ORDER, ConfigParams.autoOrder);
            }
        });

    }

    /**
     * 获取当前应用版本名称
     */
    private String getVersion() {
        // Throws IllegalArgumentException when the package cannot be found, so initView fails
        // instead of showing an empty version.
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // The title bar's back button finishes here and returns before BaseActivity sees the
        // click; every other id, handled or not, is passed on to super.onClick.
        switch (v.getId()) {
            case R.id.btn_save_param:
                try {
                    onSave();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_upgraph:
                new UpgradeAcync().execute();//检测升级
                break;
            case R.id.title_left_btn:
                finish();
                return;
        }
        super.onClick(v);
    }

    private void onSave() throws IOException, XmlPullParserException {
        String urlText = mEtUrl.getText().toString().trim();
        if (urlText == null || urlText.equals("")) {
            SoundPlayUtil.playError(this, "通讯地址不能为空！");
            mEtUrl.requestFocus();
            return;
        }
        // The user edits only host and port; the scheme and service path are added back here,
        // mirroring the stripping done in initView.
        ConfigParams.webUrl = "http://" + urlText + "/PDAService";
        // Each setting is written both to ConfigParams and to preferences, so it takes effect now
        // and also survives a restart.
        configSys.setItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);
        ConfigParams.autoOrder = chAutoOrder.isChecked();
        configSys.setItemValue(ConfigConstants.AUTO_ORDER, ConfigParams.autoOrder);
        ConfigParams.powerAnt = Integer.parseInt(sp_PowerAntPanDian.getSelectedItem().toString());
        configSys.setItemValue(ConfigConstants.POWER_ANT, ConfigParams.powerAnt);
        ConfigParams.scanType = sp_ScanType.getSelectedItemPosition();
        configSys.setItemValue(ConfigConstants.SCAN_TYPE, ConfigParams.scanType);

        // All settings are already saved at this point; the worker thread only reports whether the
        // service answers. The service reply is a JSON string held in the first SOAP property.
        soapService = new BusinessService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SoapObject sopres = soapService.GetBasicInfo("Customer");
                    if (sopres != null) {
                        final String returnResult = sopres.getProperty(0).toString();
                        // Backslashes are doubled before Gson parses the text, so each one reaches
                        // the parsed value literally instead of starting a JSON escape; a single \
                        // in the reply becomes \\ in resultJson.
                        String resultJson = returnResult.replace("\\", "\\\\");
                        Gson gson = new Gson();
                        Type jsonType = new TypeToken<ResponseDownBasic>() {
                        }.getType();
                        ResponseDownBasic result = gson.fromJson(resultJson, jsonType);
                        // Both branches confirm that the network works and differ only in wording;
                        // a null SoapObject produces no message at all.
                        if (result.result.equals("ok")) {
                            Message msg = myHandler.obtainMessage(1);
                            msg.arg1 = 1;
                            msg.obj = "网络正常已保存设置";
                            myHandler.sendMessage(msg);
                        }else {
                            Message msg = myHandler.obtainMessage(1);
                            msg.arg1 = 1;
                            msg.obj = "网络正常了,请从码上放心平台下载数据";
                            myHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {

                    // Any failure, including a parse error or a null result field, is reported;
                    // the exception text replaces a null message so the handler always receives a
                    // non-null obj.
                    Message msg = myHandler.obtainMessage(1);
                    msg.arg1 = 1;
                    msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
                    myHandler.sendMessage(msg);
                }

            }
        }).start();



    }

    /**
     * Only what == 1 is handled. Its obj is shown through toString(), so every such message must
     * carry a non-null obj. Nothing is shown once the screen is finishing or destroyed.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (isFinishing() || isDestroyed())
                return;
            switch (msg.what) {
                case 1:
                    DlgUtility.getAlertDlg(SysConfigActivity.this,
                            R.mipmap.ic_launcher,getString(R.string.prompt), msg.obj.toString(),
                            getString(R.string.confirm), false,null).show();
                    break;
            }
        }
    };

    BusinessService soapService;

    /**
     * One OkHttpClient is kept for the activity and reused by each update check.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    private ProgressDialog progressDialog = null;

    /**
     * Returns 1 as soon as the worker thread starts, before any network work; the request,
     * download and installer launch all run later on that thread, and their outcome reaches the
     * user only through myHandler.
     */
    private int tryUpgrade() {
        final int updata = 1;
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The body names the update function and identifies the app; a JSON error here is
                // only logged, and whatever object was built is still sent.
                final JSONObject obj = new JSONObject();
                try {
                    obj.put("FuncName", "UpdateAPP");
                    obj.put("AppType", "PCDrugCode");
                    obj.put("CompanyCode", "PCDrugCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody body = RequestBody.create(JSON, obj.toString());
                try {

                    Request request = new Request.Builder()
                            .url(ConfigParams.mUpgradeUrl + "PdaApi.aspx")
                            .post(body)
                            .build();
                    Response response = okHttpClient.newCall(request).execute();
                    // The reply must be a JSON object with a DataList array; only the first
                    // entry's Version is used, and that string also names the APK file on the
                    // server.
                    String responseBody = response.body().string();
                    JSONObject resultObj = new JSONObject(responseBody);
                    JSONArray jsonArray = new JSONArray(resultObj.get("DataList").toString());
                    if (jsonArray.length() > 0) {
                        JSONObject versionItem = (JSONObject) jsonArray.get(0);
                        String upVersionFileName = versionItem.get("Version").toString();
                        // Versions are compared number by number, so "1.10" is newer than "1.9".
                        if (UpgradeApk.compareVersion(upVersionFileName, CommonMethod.getVersion(SysConfigActivity.this)) <= 0)
                            postMsg(myHandler, 1, "系统已为最新");
                        else {
                            postMsg(myHandler, 1, "新版本下载中...");
                            // e.g. Version 2.1 gives the path UpLoaded/PCDrugCode/2.1.apk under
                            // mUpgradeUrl.
                            String apkPath = ConfigParams.mUpgradeUrl + "UpLoaded/PCDrugCode/" + upVersionFileName + ".apk"; //下载apk的url
                            File apkfile = downLoadFile(apkPath);
                            // An unparsable or partial download, a package with another name, or
                            // one signed with different certificates is deleted before any
                            // installer is opened.
                            if (!isSignedAsInstalledApp(apkfile)) {
                                apkfile.delete();
                                postMsg(myHandler, 1, "安装包校验失败");
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // From Android 7.0 a plain file Uri cannot be handed to another app,
                            // so the file is shared through a FileProvider whose authority,
                            // talrovik.drug, must match the provider declared for the app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //判断版本大于等于7.0
                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "talrovik.drug", apkfile);
                                // 给目标应用一个临时授予权限
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            } else {
                                intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                            }
                            startActivity(intent);
                        }
                    } else {
                        // An empty DataList means the server has no release to offer.
                        Message msg = myHandler.obtainMessage(1);
                        msg.arg1 = 1;
                        msg.obj = "没有发布新版本";
                        myHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = myHandler.obtainMessage(1);
                    msg.arg1 = 1;
                    msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
                    myHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
        return updata;
    }

    /**
     * Always writes to the same path; an earlier download is deleted first. Network errors are only
     * logged and the file is still returned, so the caller must check its contents.
     */
    protected File downLoadFile(String httpUrl) throws IOException {
        String strLoadPath = "/sdcard/update";
        File dirPath = new File(strLoadPath);
        // mkdir creates only this one directory, not any missing parent.
        if (!dirPath.exists())// 判断目录是否存在
            dirPath.mkdir();//创建目录
        strLoadPath = "/sdcard/update/updata.apk";
        // 接着是文件名称
        File file = new File(strLoadPath);
        file.delete();
        try {
            URL url = new URL(httpUrl);
            try {
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                InputStream is = conn.getInputStream();//输入流
                FileOutputStream fos = new FileOutputStream(file);//输出流
                byte[] buffer = new byte[256];//缓冲数据
                conn.connect();
                int code = conn.getResponseCode();
                // Responses with status 400 or above are not copied, so the file stays empty;
                // otherwise the body is copied in 256-byte chunks until read returns -1.
                if (code < 400) {
                    while (is != null) {
                        int numRead = is.read(buffer);
                        if (numRead <= 0) {
                            break;
                        } else {
                            fos.write(buffer, 0, numRead);
                        }
                    }
                }
                conn.disconnect();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return file;
    }

    private boolean isSignedAsInstalledApp(File apkfile) {
        PackageManager pm = getPackageManager();
        // Reads the signatures embedded in the downloaded archive; the result is null when the
        // file is not a parsable APK, e.g. an empty file left by a failed download.
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the certificate arrays element by element, so both the
            // signers and their order must match the installed app.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Nothing is sent for a null handler or a null or empty text; otherwise flag becomes the
     * message's what, and myHandler displays only what == 1.
     */
    private void postMsg(Handler handler, int flag, String msg) {
        if (handler == null)
            return;
        Message msgs = handler.obtainMessage(flag);
        if (msg == null || msg.equalsIgnoreCase(""))
            return;

        msgs.obj = msg;
        handler.sendMessage(msgs);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a progress dialog, runs tryUpgrade off the UI thread and dismisses the dialog when it
     * returns; tryUpgrade returns right after starting its own thread, so the dialog closes before
     * the version check finishes.
     */
    private class UpgradeAcync extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            progressDialog = DlgUtility.ProgressDlg2(SysConfigActivity.this,
                    R.mipmap.ic_launcher, R.string.prompt, R.string.checkversion_now,
                    R.string.confirm, R.string.cancel, false, false, null, null);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return tryUpgrade();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // -1 marks that tryUpgrade threw; onPostExecute ignores the value and only dismisses
            // the dialog.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }
    }

}
