/*
 * Shows a two-item grid of inbound order types and starts LInStoreActivity for the item tapped.
 * initView sets the layout and title, attaches a MenuAdapter built from two icons and two label
 * resources, and registers GridViewItemOnClick. It then loads web URL, scan type and antenna power
 * from SysSharedPreference into the static ConfigParams fields and creates the business helpers.
 * Taps at positions 0 and 1 send OrderType "102" or "103", a title and FunType "3", with no BillNo
 * extra. Back navigation finishes the activity, and the hex helpers match those of InMainActivity.
 */
package talrovik.drug.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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

public class LInMainActivity extends BaseActivity {
	
	public static final String CLEAR_TYPE = "CLEAR_TYPE";
	
	private SysSharedPreference configSys;	

	private long existTime1 = 0;
	private boolean mBSureToExit = false;

	private Dialog dialogPrompt;
	
	private MenuAdapter menuAdapter;

	BusinessService soapService;

	private CheckBusi checkBusi;

	private GridView mGridView;
	
	
	/**
	 * Same message contract as InMainActivity's handler: what -1 toasts a failure reason from
	 * msg.obj, what 1 shows msg.obj in an alert, and other values are ignored.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				DlgUtility.toastMsg(LInMainActivity.this,"下载失败！原因：" + msg.obj.toString(), true);
				break;
			case 1:
				DlgUtility.getAlertDlg(LInMainActivity.this,
						R.mipmap.ic_launcher,
						LInMainActivity.this.getString(R.string.prompt),
						msg.obj.toString(),
						LInMainActivity.this.getString(R.string.confirm),
						false, null).show();
				break;
			}

		}
	};

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.layout_activity_main_in);
		initTitleBar(getResources().getString(R.string.app_name));
		super.setRightSettingBtnVisibility(View.GONE);

		// The icon and label arrays each hold two entries, matching the two positions
		// GridViewItemOnClick handles.
		int[] icon = new int[]{R.mipmap.inbill,R.mipmap.inbill
			};
		mGridView= (GridView)findViewById(R.id.gvFunctions);
		menuAdapter=new MenuAdapter(this,icon,new int[]{R.string.PurchaseWareHouseIn,R.string.ReturnWareHouseIn});
		mGridView.setAdapter(menuAdapter);
		// The listener is an inner-class instance, so its startActivity calls run against this
		// activity.
		mGridView.setOnItemClickListener(new GridViewItemOnClick());
		 
		// 系统配置管理器
		this.configSys = new SysSharedPreference(getApplicationContext());
		// 从配置文件读入配置值
		ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL,ConfigParams.webUrl);
		// Each read falls back to the value ConfigParams already holds when the key is unset.
		ConfigParams.scanType = configSys.getItemValue(ConfigConstants.SCAN_TYPE,ConfigParams.scanType);
		ConfigParams.powerAnt = configSys.getItemValue(ConfigConstants.POWER_ANT,ConfigParams.powerAnt);

		soapService = new BusinessService();
		checkBusi = new CheckBusi(getApplicationContext());

	}

	public class GridViewItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Only positions 0 and 1 start a screen; any other position does nothing.
			if (position == 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "102");
				bundle.putString("title", "采购入库");
				// FunType "3" and the numeric OrderType codes replace the FunType "1" and named
				// order types that InMainActivity sends.
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LInMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "103");
				bundle.putString("title", "退货入库");
				bundle.putString("FunType", "3");
				intent.putExtras(bundle);
				intent.setClass(LInMainActivity.this, LInStoreActivity.class);
				startActivity(intent);
			}
		}

	}
	
	/**
	 * Returns this package's versionName; a missing package is rethrown as
	 * IllegalArgumentException, so "1.0" is never returned.
	 */
	private String getVersion() {
		PackageManager manager = this.getPackageManager();
		String version = "1.0";
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();

			throw new IllegalArgumentException(e.getMessage());
		}
		return version;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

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

	
	/**
	 * A repeat count of 0 limits it to one exit per press. Returning false keeps default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
				&& (event.getAction() == KeyEvent.ACTION_DOWN))
			exitSure();
		return false;
	}

	public boolean exitSure() {
		// Finishes immediately and always returns true; the back key and title-bar back both land
		// here.
		finish();
		return true;
	}

	/**
	 * 提示用户是否下载新的单据
	 */
	private void downData() {
		// Only the confirm button reaches downDataMethod; cancel runs no code.
		DlgUtility.getAlertDlg(LInMainActivity.this, R.mipmap.ic_launcher,
				R.string.prompt, R.string.import_bill_confirm,
				R.string.confirm, R.string.cancel, true,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						downDataMethod();
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void downDataMethod() {}

	/**
	 * Each byte becomes two uppercase hex digits, with the high nibble masked into 0..15 even for
	 * negative bytes; "A" gives "41", padded to "4100".
	 */
	public String strToHexStr(String str) {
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
	 * Needs uppercase hex digit pairs; a trailing odd digit is dropped, and padding zeros decode
	 * to NUL characters.
	 */
	public String hexStrToStr(String bytes) {

		String chars = "0123456789ABCDEF";
		byte[] baKeyword = new byte[bytes.length() / 2];
		char[] aa = bytes.toCharArray();

		for (int i = 0; i < baKeyword.length; i++) {
			int index = i * 2;
			int bit = (chars.indexOf(aa[index]) << 4) + chars.indexOf(aa[index + 1]);
			baKeyword[i] = (byte) (bit & 0xff);
		}

		return new String(baKeyword);
	}

	/**
	 * Pads with '0' up to the next multiple of four: length 5 becomes 8, and length 8 stays 8.
	 */
	private String strSup(String str) {

		int sl = str.length() % 4;
		int sj;

		if (sl == 0) {
			sj = 0;
		} else {
			sj = 4 - (str.length() % 4);
		}
		if (sj > 0) {
			while (sj > 0) {
				str = str + "0";
				sj--;
			}
		}
		return str;
	}
}
