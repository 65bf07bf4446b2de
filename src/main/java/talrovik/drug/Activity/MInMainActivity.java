/*
 * Shows a grid of eight stock-in entry types and opens InStoreActivity with the matching order
 * type when one is tapped. initView builds the grid from two parallel resource arrays. It then
 * loads the saved webUrl, scanType and powerAnt settings into the static ConfigParams fields and
 * creates the business service objects. The grid listener turns the tapped position into a bundle
 * of OrderType, title, FunType and BillNo extras. Back, from the title bar or the hardware key,
 * finishes the activity at once; the class also holds hex string helpers and a confirm dialog
 * whose accept button calls downDataMethod.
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

public class MInMainActivity  extends BaseActivity {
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
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the activity. Both handled codes call toString on msg.obj, so a sender must
     * attach a non-null object; any what value other than -1 and 1 is ignored.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1://失败
                    DlgUtility.toastMsg(MInMainActivity.this, "下载失败！原因：" + msg.obj.toString(), true);
                    break;
                case 1://数据下载完成
                    DlgUtility.getAlertDlg(MInMainActivity.this, R.mipmap.ic_launcher,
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
        setContentView(R.layout.layout_activity_main_min);
        initTitleBar(getResources().getString(R.string.app_name));
        super.setRightSettingBtnVisibility(View.GONE);
        // The two arrays are parallel: index i gives the icon and label of grid cell i, and
        // onItemClick relies on the same index order. Adding or reordering an entry therefore
        // means changing both arrays and the matching branch together. All eight cells use the
        // same icon.
        int[] menuImgArray={R.mipmap.inbill,R.mipmap.inbill,R.mipmap.inbill,R.mipmap.inbill,R.mipmap.inbill,R.mipmap.inbill,R.mipmap.inbill,R.mipmap.inbill};
        int[] menuStrArray={R.string.PurchaseWareHouseIn,R.string.ReturnWareHouseIn,R.string.ProduceWareHouseIn,R.string.AllocateWareHouseIn,R.string.GiftHouseIn,R.string.IncomeHouseIn,R.string.ScrapHouseIn,R.string.OtherHouseIn};
        mGridView=  (GridView) findViewById(R.id.gvFunctions);
        menuAdapter = new MenuAdapter(this, menuImgArray,menuStrArray);
        mGridView.setAdapter(menuAdapter);
        mGridView.setOnItemClickListener(new GridViewItemOnClick());
        // 初始化系统配置类
        configSys = new SysSharedPreference(getApplicationContext());
        // Each stored value overwrites the static field, and the field's current value is passed
        // as the default, so a setting that was never saved keeps whatever ConfigParams already
        // held. Because the fields are static, later screens read the values loaded here.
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
            // Flag 0 asks for no extra package details, and only versionName is read; a
            // NameNotFoundException is rethrown as an unchecked IllegalArgumentException with the
            // same message.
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

        // Logs at error level under the tag Rfid each time the activity stops.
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
        // Only the first press of Back runs exitSure, not auto-repeats. The method returns false
        // in every case, including Back, and never calls the superclass, so no key is reported as
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitSure();
        }
        return false;
    }
    public boolean exitSure() {
        // Finishes at once with no confirmation step and always returns true.
        finish();
        return true;
    }
    public class GridViewItemOnClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Positions follow the menuStrArray order from initView, 0 to 7, and any other
            // position starts nothing. The branches differ only in OrderType and title: FunType is
            // always "2" and BillNo is empty, so the target screen receives no bill number.
            if (position == 0) {
                //采购入库
                Intent intent1 = new Intent();
                Bundle b1 = new Bundle();
                b1.putString("OrderType", "PurchaseWareHouseIn");
                b1.putString("title", "采购入库");
                b1.putString("FunType", "2");
                b1.putString("BillNo", "");
                intent1.putExtras(b1);
                intent1.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent1);
            } else if (position == 1) {
                //退货入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "ReturnWareHouseIn");
                b2.putString("title", "退货入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }else if (position == 2) {
                //生产入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "ProduceWareHouseIn");
                b2.putString("title", "生产入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            } else if (position == 3) {
                //调拨入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "AllocateWareHouseIn");
                b2.putString("title", "调拨入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 4) {
                //赠品入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "GiftHouseIn");
                b2.putString("title", "赠品入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 5) {
                //盘盈入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "IncomeHouseIn");
                b2.putString("title", "盘盈入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
            else if (position == 6) {
                //报废入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "ScrapHouseIn");
                b2.putString("title", "报废入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            } else if (position == 7) {
                //其他入库
                Intent intent2 = new Intent();
                Bundle b2 = new Bundle();
                b2.putString("OrderType", "OtherHouseIn");
                b2.putString("title", "其他入库");
                b2.putString("FunType", "2");
                b2.putString("BillNo", "");
                intent2.putExtras(b2);
                intent2.setClass(MInMainActivity.this, InStoreActivity.class);
                startActivity(intent2);
            }
        }
    }
    private  void  downData(){
        // Only the confirm listener acts, by calling downDataMethod; the cancel listener has an
        // empty body.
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
        // getBytes with no charset uses the platform default. Example: "A" gives byte 0x41, which
        // is written as "4" then "1" to make "41", and strSup pads that to "4100".
        byte[] bs=value.getBytes();
        int bit;
        for(int i=0;i<bs.length;i++){
            // Masking with 0xf0 before the shift stops a negative byte from sign-extending, so bit
            // stays within 0..15 and inside hexchar's bounds; byte 0xE4 gives 14 and then 4,
            // written as "E4".
            bit=(bs[i] & 0xf0)>>4;
            sb2.append(hexchar[bit]);
            bit=bs[i] & 0x0f;
            sb2.append(hexchar[bit]);
        }
        return strSup(sb2.toString().trim());
    }

    // 末尾补"0"，使长度为4的倍数
    private String strSup(String value){
        // len counts the zeros needed to reach the next multiple of 4. A length of 6 gives 6 % 4 =
        // 2 and len 2, so the result has 8 characters. A length already divisible by 4, including
        // 0 for an empty string, is returned unchanged.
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
        // Characters are read in pairs, so an odd trailing character is dropped. "4100" becomes
        // bytes 0x41 and 0x00, decoded as "A" followed by a NUL character, because this method
        // does not strip the padding added by strSup.
        int len=data.length()/2;
        byte[] bt=new byte[len];
        for(int i=0;i<len;i++){
            // Only uppercase hex digits are found. A lowercase or other character makes indexOf
            // return -1, which still goes into the byte arithmetic and raises no error.
            int x1="0123456789ABCDEF".indexOf(chars[i*2]);
            int x2="0123456789ABCDEF".indexOf(chars[i*2+1]);
            bt[i]=(byte)((x1*16+x2) & 0x00FF);
        }
        // Decodes with the platform default charset, the same one strToHexStr encodes with.
        return new String(bt);
    }
    private  void downDataMethod(){
    }

}
