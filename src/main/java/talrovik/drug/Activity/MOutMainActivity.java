/*
 * Shows a grid of twelve stock-out entry types, and a tap starts InStoreActivity with extras
 * naming the chosen order type. initView fills the grid from two index-matched resource arrays,
 * copies the saved webUrl, scanType and powerAnt values into the static ConfigParams fields and
 * creates the service objects. The click listener builds the same four extras for every cell,
 * changing only OrderType and title. Back ends the activity without a prompt, and the class also
 * carries hex conversion helpers plus a confirm dialog wired to downDataMethod.
 */
package talrovik.drug.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import talrovik.drug.R;
import talrovik.drug.adapter.MenuAdapter;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SysSharedPreference;

public class MOutMainActivity extends BaseActivity {
    public static final String CLEAR_TYPE  	= "CLEAR_TYPE";
    private SysSharedPreference configSys;			//配置文件操作类
    private long existTime1 = 0;
    private Dialog dialogPrompt;
    private boolean mBSureToExit = false;
    private GridView mGridView;
    private MenuAdapter menuAdapter;
    BusinessService soapService;
    private CheckBusi checkBusi;


    /**
     * This handler has no looper argument, so it runs handleMessage on the thread that built the
     * activity. A message with what -1 shows a failure toast and one with what 1 shows an alert;
     * both print msg.obj.toString(), so obj must not be null, and other codes fall through to
     * default and do nothing.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1://失败
                    DlgUtility.toastMsg(MOutMainActivity.this, "下载失败！原因：" + msg.obj.toString(), true);
                    break;
                case 1://数据下载完成
                    DlgUtility.getAlertDlg(MOutMainActivity.this, R.mipmap.ic_launcher,
                            getString(R.string.prompt),
                            msg.obj.toString(),
                            getString(R.string.confirm), false, null).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_activity_main_mout);
        initTitleBar(getResources().getString(R.string.app_name));
        super.setRightSettingBtnVisibility(View.GONE);
        // Cell i takes its icon from menuImgArray[i] and its label from menuStrArray[i], and
        // onItemClick branches on the same index. Both arrays hold twelve entries; if their
        // lengths or order drift apart, cells show the wrong label or open the wrong order type.
        // Every cell uses the same icon.
        int[] menuImgArray={R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill};
        int[] menuStrArray={R.string.SalesWareHouseOut,R.string.ReturnWareHouseOut,R.string.AllocateWareHouseOut,R.string.ReworkWareHouseOut,R.string.DestoryWareHouseOut,R.string.CheckWareHouseOut,R.string.DirectAllocateWareHouseOut,R.string.GiftHouseOut,R.string.LossHouseOut,R.string.DamageHouseOut,R.string.ScrapHouseOut,R.string.OtherHouseOut};
        mGridView=  (GridView) findViewById(R.id.gvFunctions);
        menuAdapter = new MenuAdapter(this, menuImgArray,menuStrArray);
        mGridView.setAdapter(menuAdapter);
        mGridView.setOnItemClickListener(new GridViewItemOnClick());
        // 初始化系统配置类
        configSys = new SysSharedPreference(getApplicationContext());
        // The current static value is the fallback for each lookup, so a key that was never saved
        // leaves the field unchanged. Since ConfigParams fields are static, whatever is loaded
        // here is what the rest of the app reads afterwards.
        ConfigParams.webUrl=configSys.getItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);
        ConfigParams.scanType=configSys.getItemValue(ConfigConstants.SCAN_TYPE, ConfigParams.scanType);
        ConfigParams.powerAnt=configSys.getItemValue(ConfigConstants.POWER_ANT, ConfigParams.powerAnt);
        soapService = new BusinessService();
        checkBusi=new CheckBusi(getApplicationContext());
    }
    /**
     * 返回版本名称
     */
    private String getVersion() {
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        try {
            // Only versionName is taken from the package info fetched with flags 0; a
            // NameNotFoundException becomes an IllegalArgumentException that carries the original
            // message.
            return packageManager.getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    /**
     * Activity获得焦点时运行
     */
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

        // Writes an error-level log entry tagged Rfid whenever the activity stops.
        Log.e("Rfid", "onStop");
    }
    /**
     * 标题栏--返回按钮监听
     */
    @Override
    protected void onClickTitleBack() {
        exitSure();
    }
    /**
     * 捕获返回键按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeated Back events are skipped by the repeat count test, so holding the key
        // finishes the activity once. Every key, Back included, returns false without reaching the
        // superclass, so nothing is marked as consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitSure();
        }
        return false;
    }
    public boolean exitSure() {
        // Closes the activity immediately, with no confirmation, and always returns true.
        finish();
        return true;
    }
    public class GridViewItemOnClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Position order matches menuStrArray in initView, from 0 to 11; a position past 11
            // falls through every branch and opens nothing. Every branch targets InStoreActivity
            // with FunType "2" and an empty BillNo, so OrderType and title alone tell the screens
            // apart.
            if (position == 0) {
                //销售出库
                Intent intent1 = new Intent();
                Bundle b1 = new Bundle();
                b1.putString("OrderType", "SalesWareHouseOut");
                b1.putString("title", "销售出库");
                b1.putString("FunType", "2");
                b1.putString("BillNo", "");
                intent1.putExtras(b1);
                intent1.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent1);
            } else if (position == 1) {
                //退货出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "ReturnWareHouseOut");
                b2.putString("title", "退货出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }else if (position == 2) {
                //调拨出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "AllocateWareHouseOut");
                b2.putString("title", "调拨出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            } else if (position == 3) {
                //返工出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "ReworkWareHouseOut");
                b2.putString("title", "返工出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 4) {
                //销毁出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "DestoryWareHouseOut");
                b2.putString("title", "销毁出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 5) {
                //抽检出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "CheckWareHouseOut");
                b2.putString("title", "抽检出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 6) {
                //直调出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "DirectAllocateWareHouseOut");
                b2.putString("title", "直调出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 7) {
                //赠品出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "GiftHouseOut");
                b2.putString("title", "赠品出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 8) {
                //盘亏出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "LossHouseOut");
                b2.putString("title", "盘亏出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 9) {
                //损坏出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "DamageHouseOut");
                b2.putString("title", "损坏出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 10) {
                //报废出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "ScrapHouseOut");
                b2.putString("title", "报废出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            } else if (position == 11) {
                //其他出库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "OtherHouseOut");
                b2.putString("title", "其他出库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MOutMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
        }
    }
    private  void  downData(){
        // Only the confirm button does anything, calling downDataMethod; the cancel listener's
        // body is empty.
        DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher,
                R.string.prompt, R.string.import_bill_confirm,
                R.string.confirm, R.string.cancel, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downDataMethod();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * 将字符串转换为十六进制字符串，默认字符集为UTF-8
     */
    public  String strToHexStr(String value){
        final String HexString="0123456789ABCDEF";
        char[] hexchar=HexString.toCharArray();
        StringBuilder sb2= new StringBuilder("");
        // Bytes come from the platform default charset, and each byte becomes two uppercase hex
        // digits, high nibble first. For "AB", bytes 0x41 and 0x42 give "4142", which already has
        // a length divisible by 4 and needs no padding.
        byte[] bs=value.getBytes();
        int bit;
        for(int i=0;i<bs.length;i++){
            // The 0xf0 mask is applied before the shift so a negative byte such as 0xC3 yields 12
            // rather than a sign-extended negative index, keeping lookups within the sixteen
            // digits.
            bit=(bs[i] & 0xf0)>>4;
            sb2.append(hexchar[bit]);
            bit=bs[i] & 0x0f;
            sb2.append(hexchar[bit]);
        }
        // trim removes nothing here, because the builder holds only hex digits; strSup then pads
        // the result to a multiple of 4.
        return strSup(sb2.toString().trim());
    }

    // 末尾补"0"，使长度为4的倍数
    private String strSup(String value){
        // The remainder of length by 4 decides the padding. A length of 2, as for one input byte,
        // leaves remainder 2, so two zeros are added to give 4. An exact multiple of 4, and an
        // empty string, get none.
        int len=value.length() % 4==0 ? 0 : 4-(value.length() % 4);
        if(len>0){
            for(int i=len;i>0;i--){
                value+="0";
            }
        }
        return value;
    }

    /**
     * 将十六进制字符串数据转换为字符串,默认字符集UTF-8
     */
    public  String hexStrToStr(String data){
        char[] chars=data.toCharArray();
        // Integer division by 2 means an odd-length input loses its final character. Padding zeros
        // from strSup are decoded as zero bytes, so "4100" returns "A" plus a NUL character rather
        // than "A".
        int len=data.length()/2;
        byte[] bt=new byte[len];
        for(int i=0;i<len;i++){
            // indexOf matches only uppercase digits; for a lowercase letter or any other character
            // it returns -1, and that value is still used in the byte calculation without an
            // exception.
            int x1="0123456789ABCDEF".indexOf(chars[i*2]);
            int x2="0123456789ABCDEF".indexOf(chars[i*2+1]);
            bt[i]=(byte)((x1*16+x2) & 0x00FF);
        }
        // Uses the platform default charset, mirroring getBytes in strToHexStr so that encoding
        // and decoding match.
        return new String(bt);
    }
    private  void downDataMethod(){
    }

}
