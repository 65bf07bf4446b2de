/*
 * Shows a grid menu of seven outbound order types and, when one is tapped, opens the shared bill
 * screen LInStoreActivity. The extras carry that type's order code, its title and a FunType of
 * "3". initView builds the grid first, then copies the web address, scan type and antenna power
 * from shared preferences into the static ConfigParams fields, so later screens see the stored
 * settings. Both the title-bar back action and the hardware back key close the screen through
 * exitSure. The class also holds a confirm dialog, a Handler that shows result messages, and a
 * pair of hex string converters.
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

public class LOutMainActivity extends BaseActivity {
	private GridView mGridView;
	private MenuAdapter menuAdapter;
    private long existTime1 = 0;
    private boolean mBSureToExit = false;
    private SysSharedPreference configSys;
    BusinessService soapService;
    private CheckBusi checkBusi;
    private Dialog dialogPrompt;
    public static final String CLEAR_TYPE = "CLEAR_TYPE";
	@Override
	protected void initView(Bundle savedInstanceState) {
		this.setContentView(R.layout.layout_activity_main_out);
		initTitleBar(getResources().getString(R.string.app_name));
	    super.setRightSettingBtnVisibility(View.GONE);
		// MenuAdapter reads the icon and title arrays in parallel, so both need the same length
		// and order. A title's index is the position GridViewItemOnClick switches on; for example,
		// index 3 (ReturnWareHouseOut) opens order type 202.
		final int icons[] = new int[] { R.mipmap.outbill, R.mipmap.outbill,R.mipmap.outbill,R.mipmap.outbill,
				R.mipmap.outbill,R.mipmap.outbill, R.mipmap.outbill };
		final int title[] = new int[] { R.string.lingshouOut,R.string.yimaoOut,
				R.string.lingyaoOut, R.string.ReturnWareHouseOut, R.string.DestoryWareHouseOut, R.string.CheckWareHouseOut,R.string.gongyingOut};
		mGridView = (GridView) findViewById(R.id.gvFunctions);
		menuAdapter = new MenuAdapter(this, icons, title);
		mGridView.setAdapter(menuAdapter);
		mGridView.setOnItemClickListener(new GridViewItemOnClick());
        configSys = new SysSharedPreference(this.getApplicationContext());
        // When nothing is stored, each setting falls back to its current static value, so the
        // ConfigParams defaults survive a first run.
        ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);
        ConfigParams.scanType = configSys.getItemValue(ConfigConstants.SCAN_TYPE, ConfigParams.scanType);
        ConfigParams.powerAnt = configSys.getItemValue(ConfigConstants.POWER_ANT, ConfigParams.powerAnt);
		soapService = new BusinessService();
        this.checkBusi = new CheckBusi(this.getApplicationContext());
	}

    /**
     * Returns the installed versionName of this package, rethrowing the checked
     * NameNotFoundException as an IllegalArgumentException with the same message.
     */
    private String getVersion() {
        PackageManager pm = getPackageManager();
        try {
            return pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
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
    public void onStop()
    {
        super.onStop();
        Log.e("Rfid", "onStop");
    }
    @Override
    protected void onClickTitleBack() {
        exitSure();
    }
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
     * Closes only this screen with finish(); there is no second-press check here.
     */
    public boolean exitSure()
    {
        finish();
        return true;
    }
    /**
     * Every branch builds the same three extras and differs only in OrderType and title; positions
     * outside 0 to 6 start nothing.
     */
    public class GridViewItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			if (position == 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "321");
				bundle.putString("title", "零售出库");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "322");
				bundle.putString("title", "疫苗接种");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			} else if (position == 2) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "323");
				bundle.putString("title", "领药出库");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			} else if (position == 3) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "202");
				bundle.putString("title", "退货出库");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			} else if (position == 4) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "205");
				bundle.putString("title", "销毁出库");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			} else if (position == 5) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "206");
				bundle.putString("title", "抽检出库");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			}else if (position == 6) {
		        Intent intent = new Intent();
		        Bundle bundle = new Bundle();
		        bundle.putString("OrderType", "209");
		        bundle.putString("title", "供应出库");
		        bundle.putString("FunType", "3");
		        intent.putExtras(bundle);
		        intent.setClass(LOutMainActivity.this, LInStoreActivity.class);
		        startActivity(intent);
			}
		}
		 
	}
	
	/** 确认后执行下载 */
	private void downData() {
		// Only the confirm button leads to downDataMethod; cancel just lets the dialog close.
		Dialog dialog = DlgUtility.getAlertDlg(this, 
				R.mipmap.ic_launcher, 
				R.string.prompt, 
				  R.string.import_bill_confirm,
                R.string.confirm, R.string.cancel, true, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	downDataMethod();
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
  
            }
        });
        dialog.show();
	}
	//转换成十六进制
	public String strToHexStr(String str) {

		// Each byte becomes two uppercase hex digits. The high nibble is masked with 0xF0 and
		// shifted down, and the low nibble is masked with 0x0F, so both index 0 to 15 even for
		// negative bytes. Example: "A" is byte 0x41, giving "41", which strSup pads to "4100".
		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		byte[] bs = str.getBytes();
		int bit;
		
		for (int i = 0; i < bs.length; i++) {
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(chars[bit]);
			bit = bs[i] & 0x0f;
			sb.append(chars[bit]);
		}
		return strSup(sb.toString().trim());
	}
	
	/**
	 * Right-pads with "0" up to the next multiple of four characters, where s is the shortfall;
	 * length 6 gives s = 2 and length 8 gives s = 0.
	 */
	private String strSup(String str) {
		int s = 0;
		if (str.length() % 4 == 0)
			s = 0;
		else
			s = 4 - str.length() % 4;
		if (s > 0) {
			for (int i = s; i > 0; i--) {
				str += "0";
			}
		}
		return str;
	}

	//十六进制转换成字符串
	public String hexStrToStr(String hexStr) {

		// Reads two characters as one byte and finds each digit with indexOf in an uppercase
		// table, so the input must use uppercase digits. An odd trailing character is dropped
		// because the byte count is length / 2. Example: "4100" yields 0x41 and 0x00, so padding
		// added by strToHexStr returns as a NUL after "A".
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] btkey = new byte[hexStr.length() / 2];
		int n;

		for (int i = 0; i < btkey.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			btkey[i] = (byte) (n & 0xff);
		}

		return new String(btkey);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * messages are handled on the UI thread. If what is -1, a failure toast shows msg.obj as the
	 * reason; if what is 1, msg.obj appears in a one-button dialog; other codes are ignored. Both
	 * cases call toString() on msg.obj, so it must be non-null.
	 */
	Handler myHandler = new Handler(){  

        public void handleMessage(Message msg) {   
             switch(msg.what)   
             {   
                case -1:  
                	DlgUtility.toastMsg(LOutMainActivity.this, "下载失败！原因：" + msg.obj.toString(), true);
                	break;
                case 1:  
                	DlgUtility.getAlertDlg(LOutMainActivity.this,
                			R.mipmap.ic_launcher,
                			getString(R.string.prompt),
                			msg.obj.toString(),
                			getString(R.string.confirm),
                			false, null).show();
                	break;   
             }   
        }

    };

	private void downDataMethod() {
		}
}
