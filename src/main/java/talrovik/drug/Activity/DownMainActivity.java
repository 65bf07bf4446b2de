/*
 * Lets the user load customer and drug reference data into local storage, either from a server or
 * from text files on the device, depending on the run mode read at startup. A tile click or grid
 * selection shows a confirmation dialog. Confirming starts a background thread. In online mode
 * that thread asks the SOAP service for file metadata, downloads a zip in 2048-byte Base64 chunks,
 * unzips it and parses the text inside; in offline mode it parses a text file from the export
 * folders. Parsed rows go to CustomerBusi or DrugInfoBusi, and the worker reports the outcome to
 * the UI thread through myHandler, whose message code picks a toast or an alert.
 */
package talrovik.drug.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import talrovik.drug.R;
import talrovik.drug.adapter.MenuAdapter;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CustomerBusi;
import talrovik.drug.business.DrugInfoBusi;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.entity.DrugEntity;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.FileUtility;
import talrovik.drug.utility.SysDirs;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.ToastUtil;
import talrovik.drug.utility.ZipCompressUtility;

/**
 * Inherits click routing and title-bar handling from BaseActivity: initView builds the screen,
 * onClick dispatches the two tiles, and onClickTitleBack and onKeyDown both close the screen
 * through exitSure.
 */
public class DownMainActivity extends BaseActivity {

    public static final String CLEAR_TYPE = "CLEAR_TYPE";

    private GridView mGridView;
    private MenuAdapter menuAdapter;

    private SysSharedPreference configSys;
    /**
     * Copied from ConfigParams.runMode once in initView. Value 0 selects local file import and 1
     * selects server download. With any other value the tiles start the download path and the grid
     * listener does nothing.
     */
    private int runmode;
    private LinearLayout btnDown_C;
    private LinearLayout btnDown_D;
    /**
     * Shared by both download threads: GetBasicInfo returns the metadata of a server-side file,
     * and DownBasicData returns one Base64 chunk of it.
     */
    BusinessService soapService;
    private CustomerBusi customerBusi;
    private DrugInfoBusi   drugInfoBusi;

    private long existTime1 = 0;


    //弹出提示框
    private Dialog dialogPrompt;
    private boolean mBSureToExit = false;
    /**
     * Replaced by each load; the worker threads update and dismiss whichever instance the field
     * holds when they reach those calls.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Receives results from the worker threads on the thread that created the activity, where the
     * toast and dialog are shown. A what of -1 shows a toast with the failure text and msg.obj as
     * the reason. A what of 1 shows an alert with msg.obj as its text; it carries both the success
     * counts and the empty-chunk message. Senders set arg1, but this method never reads it.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    DlgUtility.toastMsg(DownMainActivity.this, "下载失败！原因：" + msg.obj, true);
                    break;
                case 1:
                    Dialog dlg = DlgUtility.getAlertDlg(DownMainActivity.this, R.mipmap.ic_launcher, getString(R.string.prompt), msg.obj.toString(), getString(R.string.confirm), false, null);
                    dlg.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main_menu_down);
        initTitleBar("数据下载");
        //数据下载不显示右上角图标
        super.setRightSettingBtnVisibility(View.GONE);
        //设置程序运行模式, 离线模式0,上线模式1
        runmode = ConfigParams.runMode;
        // Reloads the global ConfigParams settings from shared preferences, passing each current
        // value as the second argument, before the service and business objects below are built.
        configSys = new SysSharedPreference(getApplicationContext());
        ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);
        ConfigParams.scanType = configSys.getItemValue(ConfigConstants.SCAN_TYPE, ConfigParams.scanType);
        ConfigParams.powerAnt = configSys.getItemValue(ConfigConstants.POWER_ANT, ConfigParams.powerAnt);

        soapService = new BusinessService();
        customerBusi=new CustomerBusi(this.getApplication());
        drugInfoBusi=new DrugInfoBusi(this.getApplicationContext());

        //Button
        btnDown_C = (LinearLayout) this.findViewById(R.id.LinearLayout_Down_C);
        // Both tiles register this activity as listener, so their clicks arrive in onClick below.
        btnDown_C.setOnClickListener(this);
        btnDown_D = (LinearLayout) this.findViewById(R.id.LinearLayout_Down_D);
        btnDown_D.setOnClickListener(this);
    }
    

    //监听点击事件
    @Override
    public void onClick(View v) {
        // BaseActivity sees the click first; the switch then acts only on the two download tiles.
        super.onClick(v);
        switch (v.getId()) {
            // Customer tile. In offline mode it confirms and then imports from a file; every other
            // mode goes to downData, which asks for its own confirmation before downloading.
            case R.id.LinearLayout_Down_C: {
                //离线模式, 
                if(runmode==0)
                {
                    // Confirming runs importData1 on a local Customers.txt; cancelling does
                    // nothing. The return leaves onClick at once, so the download call below is
                    // skipped.
                    dialogPrompt = DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.import1_bill_confirm, R.string.confirm,
                            R.string.cancel, true,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    importData1();
                                }
                            },new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    dialogPrompt.show();
                    return;
                }
                //-----------下载往来单位---------
                downData();
                break;
            }
            // Drug tile, with the same split: offline mode confirms and then runs importData on
            // Drugcode.txt, and other modes go through downDrugData.
            case R.id.LinearLayout_Down_D: {
                //离线模式
                if(runmode==0)
                {
                    dialogPrompt = DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.import1_drug_confirm, R.string.confirm,
                            R.string.cancel, true,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    importData();
                                }
                            },new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    dialogPrompt.show();
                    return;
                }
                //----------下载药品信息----------
                downDrugData();
                break;
            }
            default:
                break;
        }

       
    }  

    /**
     * Reads the versionName of this app's own package. A NameNotFoundException is printed and
     * rethrown as IllegalArgumentException carrying its message.
     */
    private String getVersion() {
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * First step of the online customer path: it only shows the confirmation. The download itself
     * starts from the confirm button, in downDataMethod.
     */
    private void downData(){
        dialogPrompt = DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.import_bill_confirm, R.string.confirm,
                R.string.cancel, true,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downDataMethod();
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        dialogPrompt.show();
    }

    /**
     * Shows the progress dialog and runs the whole download on a new thread, keeping network and
     * file work off the UI thread. Progress reaches 20 after the metadata reply, 40 after the
     * chunks, 50 after unzipping, 70 after parsing and 90 after the insert. The finally block then
     * sets 100 and dismisses, and it also runs on the early return for an empty chunk.
     */
    private void downDataMethod(){
        progressDialog = DlgUtility.ProgressDlg2(DownMainActivity.this, R.mipmap.ic_launcher, R.string.prompt,
                R.string.import_bill_now, R.string.confirm, R.string.cancel, false, false, null, null);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first property of the reply is a JSON string describing the server file;
                    // result, msg, filepath and filelength are read below. A null reply sends no
                    // message, so the dialog simply closes with no toast or alert.
                    final SoapObject soap = soapService.GetBasicInfo("Customer");
                    if (soap != null) {
                        // Doubles every backslash before parsing, so a backslash in the payload
                        // reaches the field as a literal character and is not taken as a JSON
                        // escape. Example: the text a\b would otherwise read as a backspace
                        // escape; doubled, it parses back to a\b.
                        String resultJson= soap.getProperty(0).toString().replace("\\","\\\\");

                        // 将json字符串转换成实体类
                        ResponseDownBasic downCompany = new Gson().fromJson(resultJson,
                                new TypeToken<ResponseDownBasic>() {
                                }.getType());
                        progressDialog.setProgress(20);
                        // Any result other than ok sends what -1 with the server's msg as the
                        // reason. filelength must be a decimal number; otherwise parseLong throws,
                        // and the catch block reports its message.
                        if(downCompany.result.equals("ok")){
                            long filelength=Long.parseLong(downCompany.filelength);
                            long filelength1 = filelength;
                            long num = 0;
                            // Any earlier customer.zip at this path is removed first. Each chunk
                            // is then passed to FileUtility.writeFile with the same File object.
                            String zipFile =SysDirs.getInstance().getImportDir()+"/customer.zip";
                            FileUtility.Delete(zipFile);
                            File file = new File(zipFile);
                            // 分块下载压缩文件, 每次2048字节
                            while (filelength1 > 0){
                                // Asks for 2048 bytes at offset num and subtracts the number of
                                // bytes that actually arrived. Example: filelength 5000 requests
                                // offsets 0, 2048 and 4096, and the last reply of 904 bytes brings
                                // the remainder to 0, ending the loop. A reply larger than the
                                // remainder pushes it below zero, which also ends the loop.
                                SoapObject soap_data = soapService.DownBasicData(downCompany.filepath, num,2048);
                                if (soap_data != null){
                                    byte[] b=Base64.decode(soap_data.getProperty(0).toString(),Base64.DEFAULT);
                                    // An empty chunk would leave the remainder unchanged and
                                    // repeat the same request, so it stops the download. Its
                                    // message goes out as what 1, so the handler shows it in the
                                    // alert dialog rather than the failure toast.
                                    if (b.length==0){
                                        Message msg = myHandler.obtainMessage(1);
                                        msg.arg1 = -1;
                                        msg.obj = "下载文件为空";
                                        myHandler.sendMessage(msg) ;
                                        return;
                                    }
                                    FileUtility.writeFile(file, b, 0, b.length);
                                    num += b.length;
                                    filelength1 -= b.length;
                                } else {
                                    // A null chunk reply aborts through the catch block, which
                                    // reports this text as the failure reason.
                                    throw new IOException("服务器未返回数据");
                                }
                            }

                            // The archive is expanded into the import folder, and the parser then
                            // expects a text file named Customers.txt there, not a name derived
                            // from customer.zip.
                            progressDialog.setProgress(40);
                            //解压文件
                            ZipCompressUtility.UnZipFile(zipFile, SysDirs.getInstance().getImportDir());
                            //读取txt文件
                            progressDialog.setProgress(50);
                            File file1 = new File(SysDirs.getInstance().getImportDir()+"/Customers.txt");
                            // Rows are parsed into memory first and inserted in one call. The
                            // count reported is the number of rows parsed.
                            List<ResponseDownBasic.DataArry> list = getFileContent(file1);
                            progressDialog.setProgress(70);
                            //添加到数据库
                            customerBusi.insert(list);
                            progressDialog.setProgress(90);
                            Message msg = myHandler.obtainMessage(1);
                            msg.arg1 = 1;
                            msg.obj = String.format("下载往来单位成功，共下载%d条数据.",list.size());
                            myHandler.sendMessage(msg) ;
                        } else {
                            Message msg = myHandler.obtainMessage(-1);
                            msg.arg1 = -1;
                            msg.obj = downCompany.msg;
                            myHandler.sendMessage(msg) ;
                        }
                    }
                } catch (Exception e){
                    // Every exception (JSON, number format, IO, unzip or insert) becomes what -1
                    // with the exception message, which can be null and then appears as the text
                    // null in the toast.
                    Message msg = myHandler.obtainMessage(-1);
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    myHandler.sendMessage(msg) ;
                } finally {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Same two-step pattern as downData, for drug data: confirmation first, then the download in
     * downDrguDataMethod.
     */
    private void downDrugData(){
        dialogPrompt = DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.import_drug_confirm, R.string.confirm,
                R.string.cancel, true,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downDrguDataMethod();
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        dialogPrompt.show();
    }

    /**
     * Differs from the customer download in four ways. It requests Drugcode, it unzips with
     * upZipFile on the File, it deletes the old Drugcode.txt before unzipping, and it clears the
     * drug table before getFileContent_New streams rows in batches instead of returning a list.
     */
    private void downDrguDataMethod() {
        progressDialog = DlgUtility.ProgressDlg2(DownMainActivity.this, R.mipmap.ic_launcher, R.string.prompt,
                R.string.import_drug_now, R.string.confirm, R.string.cancel, false, false, null, null);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same reply shape as the customer request; the backslash doubling below has
                    // the same purpose.
                    final SoapObject soap = soapService.GetBasicInfo("Drugcode");
                    if (soap != null) {

                        String resultJson= soap.getProperty(0).toString().replace("\\","\\\\");

                        // 将json字符串转换成实体类
                        ResponseDownBasic downDrug = new Gson().fromJson(resultJson,
                                new TypeToken<ResponseDownBasic>() {
                                }.getType());
                        progressDialog.setProgress(20);
                        if(downDrug.result.equals("ok")){
                            long filelength=Long.parseLong(downDrug.filelength);
                            long filelength1 = filelength;
                            long num = 0;
                            String zipFile = SysDirs.getInstance().getImportDir()+"/Drugcode.zip";
                            FileUtility.Delete(zipFile);
                            File file = new File(zipFile);
                            // 分块下载压缩文件, 每次2048字节
                            while (filelength1 > 0){
                                SoapObject soap_data = soapService.DownBasicData(downDrug.filepath, num,2048);
                                if (soap_data != null){
                                    byte[] b= Base64.decode(soap_data.getProperty(0).toString(),Base64.DEFAULT);
                                    if(b.length==0){
                                        Message msg = myHandler.obtainMessage(1);
                                        msg.arg1 = -1;
                                        msg.obj = "下载文件为空";
                                        myHandler.sendMessage(msg) ;
                                        return;
                                    }
                                    FileUtility.writeFile(file, b, 0, b.length);
                                    num += b.length;
                                    filelength1 -= b.length;
                                } else {
                                    throw new IOException("服务器未返回数据");
                                }
                            }
                            progressDialog.setProgress(40);
                            //解压文件
                            String filetxt=SysDirs.getInstance().getImportDir()+"/Drugcode.txt";
                            // With the old text file removed, an archive lacking Drugcode.txt
                            // makes the later open fail with FileNotFoundException, which is
                            // reported as an error, so a previous download is never reread.
                            FileUtility.Delete(filetxt);
                            ZipCompressUtility.upZipFile(file, SysDirs.getInstance().getImportDir());
                            //读取txt文件
                            File file1 = new File(filetxt);
                            progressDialog.setProgress(50);
                            //清空旧数据后添加到数据库
                            drugInfoBusi.delete();
                            // The old rows are already gone at this point, so a failure during
                            // parsing leaves only the batches inserted before it.
                            int size=getFileContent_New(file1);

                            // Parsing and inserting both happen inside getFileContent_New, so 70
                            // and 90 are set together after it returns.
                            progressDialog.setProgress(70);
                            progressDialog.setProgress(90);

                            Message msg = myHandler.obtainMessage(1);
                            msg.arg1 = 1;
                            msg.obj = String.format("下载药品信息成功，共下载%d条数据.",size);
                            myHandler.sendMessage(msg) ;
                        } else {
                            Message msg = myHandler.obtainMessage(-1);
                            msg.arg1 = -1;
                            msg.obj = downDrug.msg;
                            myHandler.sendMessage(msg) ;
                        }
                    }
                }catch (Exception e){
                    Message msg = myHandler.obtainMessage(-1);
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    myHandler.sendMessage(msg) ;
                } finally {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
            }
        }).start();
    }


    /**
     * Offline drug import. It looks for Drugcode.txt in the export folder, then in the USB export
     * folder. If neither exists, it shows a toast and dismisses the dialog without starting a
     * worker. Unlike the download path, it does not call drugInfoBusi.delete first.
     */
    private void importData() {
        progressDialog = DlgUtility.ProgressDlg2(DownMainActivity.this, R.mipmap.ic_launcher, R.string.prompt,
                R.string.import1_drug_now, R.string.confirm, R.string.cancel, false, false, null, null);
        progressDialog.show();

        File file = new File(SysDirs.getInstance().getExportDir() + "/Drugcode.txt");
        if (!file.exists()) {
            file = new File(SysDirs.getInstance().getExportDirUsb() + "/Drugcode.txt");
            if (!file.exists()) {
                ToastUtil.showMessage("导入文件不存在");
                progressDialog.dismiss();
                return;
            }
        }

        // The variable file is reassigned above, so it is copied into a final local that the
        // anonymous Runnable can capture.
        final File finalFile = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setProgress(20);
                    // Parsing and the batch inserts both run here; the return value is the count
                    // of accepted rows.
                    int size=getFileContent_New( finalFile);
                    progressDialog.setProgress(50);
                    progressDialog.setProgress(90);

                    Message msg = myHandler.obtainMessage(1);
                    msg.arg1 = 1;
                    msg.obj = String.format("导入药品信息成功，共导入%d条数据.",size);
                    myHandler.sendMessage(msg) ;
                }catch (Exception e){
                    Message msg = myHandler.obtainMessage(-1);
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    myHandler.sendMessage(msg) ;
                } finally {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Offline customer import. It uses the same lookup order as importData, for Customers.txt,
     * inserts the parsed list in one call and reports its size.
     */
    private void importData1() {
        progressDialog = DlgUtility.ProgressDlg2(DownMainActivity.this, R.mipmap.ic_launcher, R.string.prompt,
                R.string.import1_bill_now, R.string.confirm, R.string.cancel, false, false, null, null);
        progressDialog.show();

        File file = new File(SysDirs.getInstance().getExportDir() + "/Customers.txt");
        if (!file.exists()) {
            file = new File(SysDirs.getInstance().getExportDirUsb() + "/Customers.txt");
            if (!file.exists()) {
                ToastUtil.showMessage("导入文件不存在");
                progressDialog.dismiss();
                return;
            }
        }

        final File finalFile = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setProgress(20);
                    List<ResponseDownBasic.DataArry> dataArryList =  getFileContent(finalFile);
                    progressDialog.setProgress(50);
                    customerBusi.insert(dataArryList);
                    progressDialog.setProgress(90);

                    Message msg = myHandler.obtainMessage(1);
                    msg.arg1 = 1;
                    msg.obj = String.format("导入往来单位成功，共导入%d条数据.",dataArryList.size());
                    myHandler.sendMessage(msg) ;
                }catch (Exception e){
                    Message msg = myHandler.obtainMessage(-1);
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    myHandler.sendMessage(msg) ;
                } finally {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Parses a comma-separated customer file into entries. A directory, or a name not ending in
     * txt, yields an empty list without opening anything. Field 0 becomes CompName, 1 CompCode and
     * 2 CompId, and extra fields are ignored. Example: NameA,C001,17 gives name NameA, code C001
     * and id 17.
     */
    public List<ResponseDownBasic.DataArry> getFileContent(File filePath) throws IOException {
        List<ResponseDownBasic.DataArry> list = new ArrayList<ResponseDownBasic.DataArry>();

        // 跳过目录, 只读取txt文件
        if (filePath.isDirectory()) {
        } else {
            if (filePath.getName().endsWith("txt")) {
                InputStream instream = null;
                try {
                    instream = new FileInputStream(filePath);
                    InputStream inputStream = new BufferedInputStream(instream);
                    BufferedReader buffreader = null;
                    // getCharset opens the file separately and only inspects its bytes. This
                    // stream still starts at byte 0, so any byte-order mark reaches the reader and
                    // decodes as a leading U+FEFF character on the first line.
                    String charset = getCharset(filePath); // 判断文件编码格式

                    if (null != instream) {

                        // Anything not identified as UTF-8 or UTF-16 is read as GBK, which is also
                        // the default of getCharset.
                        if (charset.equals("UTF-8")) {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "utf-8"));
                        } else if (charset.equals("UTF-16BE")) {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "utf-16be"));
                        } else if (charset.equals("UTF-16LE")) {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "utf-16le"));
                        } else {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "GBK"));
                        }
                        String line;
                        while ((line = buffreader.readLine()) != null) {
                            try {
                                ResponseDownBasic.DataArry dataArry = new ResponseDownBasic.DataArry();
                                // A line with fewer than three fields throws
                                // ArrayIndexOutOfBoundsException, which is caught and printed, so
                                // that line is skipped and reading continues. split drops trailing
                                // empty strings, so NameA,C001, counts as two fields and is
                                // skipped as well.
                                String[] lines = line.split(",");
                                dataArry.CompCode = lines[1];
                                dataArry.CompName = lines[0];
                                dataArry.CompId = lines[2];
                                list.add(dataArry);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        instream.close();

                    }
                } catch (FileNotFoundException e) {
                    // Open and read errors are printed and rethrown, and the caller's catch block
                    // reports them.
                    e.printStackTrace();
                    throw e;
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (instream != null)
                        instream.close();
                }
            }
        }
        return list;
    }

    /**
     * Streams a comma-separated drug file into DrugInfoBusi in batches and returns how many rows
     * were accepted. Each record needs at least nine fields: 0 ProdType, 1 CustomerName, 2
     * ProductName, 3 ProdModel, 4 Spec, 5 PackageSpec and 8 AuthorizedNo. Fields 6 and 7, and any
     * past 8, are not stored.
     */
    public int getFileContent_New(File filePath) throws IOException {
        List<DrugEntity> list = new ArrayList<DrugEntity>();
        int sizeSum=0;
        // 跳过目录, 只读取txt文件
        if (filePath.isDirectory()) {
        } else {
            if (filePath.getName().endsWith("txt")) {
                InputStream instream = null;
                try {
                    instream = new FileInputStream(filePath);
                    InputStream inputStream = new BufferedInputStream(instream);
                    BufferedReader buffreader = null;
                    String charset = getCharset(filePath); // 判断文件编码格式

                    if (null != instream) {

                        if (charset.equals("UTF-8")) {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "utf-8"));
                        } else if (charset.equals("UTF-16BE")) {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "utf-16be"));
                        } else if (charset.equals("UTF-16LE")) {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "utf-16le"));
                        } else {
                            buffreader = new BufferedReader(
                                    new InputStreamReader(inputStream, "GBK"));
                        }
                        String line;
                        int size=0;
                        // The loop ends only when readLine returns null, after the rest of the
                        // current batch is flushed. A file of 120000 valid rows is therefore
                        // inserted as 50000, 50000 and then 20000.
                        while (true) {
                            line=buffreader.readLine();
                            if(line==null)
                            {
                                if(list.size()>0)
                                 drugInfoBusi.insert(list);
                                break;
                            }
                            DrugEntity drugEntity = new DrugEntity();
                            String[] lines = line.split(",");
                            // 字段不足时与下一行拼接
                            if(lines.length<=8)
                            {
                                // A record with eight or fewer fields is taken as split across two
                                // lines. The next line is appended with no separator and the
                                // result is split again. Example: a,b,c,d followed by e,f,g,h,i,j
                                // joins to a,b,c,de,f,g,h,i,j, which has nine fields.
                                String linenext=buffreader.readLine();
                                lines=(line+linenext).split(",");
                            }
                            // If the joined text still has eight or fewer fields, both lines are
                            // dropped and not counted.
                            if(lines.length<=8)
                            {
                                continue;
                            }
                            // size counts the rows in the current batch and resets after each
                            // flush. sizeSum counts every accepted row and is the return value.
                            size++;
                            sizeSum++;
                            drugEntity.ProductName = lines[2];
                            drugEntity.ProdType = lines[0];
                            drugEntity.Spec = lines[4];
                            drugEntity.PackageSpec = lines[5];
                            drugEntity.CustomerName =  lines[1];
                            drugEntity.ProdModel = lines[3];
                            drugEntity.AuthorizedNo = lines[8];
                            if(drugEntity.AuthorizedNo=="8142144")
                            {
                                String ff=drugEntity.AuthorizedNo;
                            }
                            list.add(drugEntity);
                            // 每50000条批量写入一次
                            if(size>=50000) {
                                // Flushing at 50000 keeps at most that many entities in memory.
                                // After each insert, the list passed to insert is replaced by a
                                // new one rather than cleared.
                                drugInfoBusi.insert(list);
                                list=new ArrayList<DrugEntity>();
                                size=0;
                            }
                        }
                        instream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (instream != null)
                        instream.close();
                }
            }
        }
        // Returns 0 for a directory or a name not ending in "txt". A file that cannot be opened or
        // read throws IOException; rows already inserted before it stay in the table.
        return sizeSum;
    }

    /**
     * Guesses a file's encoding, defaulting to GBK. It first checks the standard byte-order marks:
     * FF FE for UTF-16LE, FE FF for UTF-16BE and EF BB BF for UTF-8. Without a mark, it scans the
     * bytes from the start and stops at the first decisive sign either way. Any exception is
     * printed, and the charset found so far is returned.
     */
    public static String getCharset(File file) {
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];
        try {
            boolean checked = false;
            BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(file));
            bis.mark(0);
            int read = bis.read(first3Bytes, 0, 3);
            // An empty file returns GBK at once.
            if (read == -1) {
                bis.close();
                return charset;
            }
            if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
                charset = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE
                    && first3Bytes[1] == (byte) 0xFF) {
                charset = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF
                    && first3Bytes[1] == (byte) 0xBB
                    && first3Bytes[2] == (byte) 0xBF) {
                charset = "UTF-8";
                checked = true;
            }
            // Rewinds to the mark, so the scan below starts again from byte 0 rather than after
            // the three bytes just read.
            bis.reset();
            if (!checked) {
                int loc = 0;

                // Bytes below 0x80 pass through, so a file that is pure ASCII reaches end of file
                // and stays GBK.
                while ((read = bis.read()) != -1) {
                    loc++;
                    // The scan ends with GBK kept on any of three signs: a byte of 0xF0 or more, a
                    // lone continuation byte in 0x80 to 0xBF, or a two-byte lead followed by a
                    // non-continuation byte.
                    if (read >= 0xF0) {
                        break;
                    }
                    if (0x80 <= read && read <= 0xBF) // 单独出现BF以下的，也算是GBK
                        break;
                    // A lead in 0xC0 to 0xDF followed by a continuation byte fits both UTF-8 and
                    // GBK, so the scan continues without deciding.
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF) // 双字节 (0xC0 - 0xDF)
                            // (0x80 - 0xBF),也可能在GB编码内
                            continue;
                        else
                            break;
                    } else if (0xE0 <= read && read <= 0xEF) {// 也有可能出错，但是几率较小
                        // Only a lead in 0xE0 to 0xEF followed by two continuation bytes sets
                        // UTF-8. For example, E4 B8 AD does, while E4 41 keeps GBK.
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = bis.read();
                            if (0x80 <= read && read <= 0xBF) {
                                charset = "UTF-8";
                                break;
                            } else
                                break;
                        } else
                            break;
                    }
                }
                // Prints how many bytes were scanned and the last byte read in hex; a read that
                // hit end of file prints as ffffffff.
                System.out.println(loc + " " + Integer.toHexString(read));
            }
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charset;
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


    /**
     * Title-bar back and the hardware back key both end in exitSure.
     */
    @Override
    protected void onClickTitleBack() {
        //返回按钮
        exitSure();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press calls exitSure; repeats are ignored. Returning
        // false for every key, back included, leaves the event unconsumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN
                ) {
            exitSure();
        }
        return false;
    }

    /**
     * 确认退出, 直接关闭当前界面.
     *
     * @return boolean
     */
    public boolean exitSure() {
    	// Both branches finish the activity and return true, so the run mode makes no difference
    	// here.
    	if(runmode==0)
    	{
    		finish();
    		return true;
    	}
        finish();
        return true;
    }

    /**
     * Item listener for a grid with two entries: position 0 is customers and 1 is drugs. Offline
     * mode confirms and then imports from a file. Mode 1 goes straight to downData or
     * downDrugData, which confirm themselves. Other modes and positions do nothing.
     */
    public class GridViewItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

            //离线模式
            if (runmode == 0) {
                if (position == 0) {
                    dialogPrompt = DlgUtility.getAlertDlg(DownMainActivity.this, R.mipmap.ic_launcher, R.string.prompt, R.string.import1_bill_confirm, R.string.confirm,
                            R.string.cancel, true,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    importData1();
                                }
                            },new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    dialogPrompt.show();
                } else if (position == 1) {
                    dialogPrompt = DlgUtility.getAlertDlg(DownMainActivity.this, R.mipmap.ic_launcher, R.string.prompt, R.string.import1_drug_confirm, R.string.confirm,
                            R.string.cancel, true,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    importData();
                                }
                            },new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    dialogPrompt.show();
                }
            } else if (runmode == 1) {
                if (position == 0) {
                    downData();
                } else if (position == 1) {
                    downDrugData();
                }
            }
        }
    }

    /**
     * Encodes the bytes of the string in the platform default charset as uppercase hex, two digits
     * per byte with the high nibble first. It then pads with zeros to a multiple of four
     * characters. Example: A is byte 0x41, giving 41, padded to 4100.
     */
    public String strToHexStr(String str) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            // Masking with 0xF0 before the shift keeps negative bytes in range: 0xC3 gives 12, the
            // digit C, rather than a negative index.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return strSup(sb.toString().trim());
    }

    // 末尾补0使长度为4的倍数
    private String strSup(String s) {
        // Number of zeros needed to reach the next multiple of four: length 6 needs 2, and length
        // 8 needs 0.
        int aa = s.length() % 4 == 0 ? 0 : 4 - s.length() % 4;
        if (aa > 0) {
            while (aa > 0) {
                s += "0";
                aa--;
            }
        }
        return s;
    }

    /**
     * Reverses the hex form pair by pair, high nibble then low, and builds a String from the bytes
     * with the default charset. Only uppercase digits are found in the table; any other character
     * gives index -1, which still yields a byte. An odd final character is ignored. Example: 4100
     * gives bytes 41 and 00, the text A followed by a NUL character.
     */
    public String hexStrToStr(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;

        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }


}
