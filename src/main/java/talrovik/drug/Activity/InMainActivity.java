/*
 * Presents the warehouse-in menu and starts InStoreActivity for the chosen inbound order type.
 * initView reads the web URL, scan type and antenna power settings from SysSharedPreference into
 * the static ConfigParams fields, creates the business helpers, and registers this activity as
 * click listener on eight menu layouts. onClick maps the clicked view id to an OrderType, a title,
 * FunType "1" and an empty BillNo, packs them into the Intent extras and starts the next screen.
 * The title-bar back button and the hardware back key both end in exitSure, which finishes the
 * activity. strToHexStr and hexStrToStr convert strings to and from uppercase hex, with strSup
 * padding the hex to a multiple of four characters.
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
import android.widget.LinearLayout;

import talrovik.drug.R;
import talrovik.drug.adapter.MenuAdapter;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SysSharedPreference;

public class InMainActivity extends BaseActivity {
	
	public static final String CLEAR_TYPE = "CLEAR_TYPE";
	
	private SysSharedPreference configSys;	

	private long existTime1 = 0;
	private boolean mBSureToExit = false;

	private Dialog dialogPrompt;
	
	private MenuAdapter menuAdapter;

	BusinessService soapService;

	private CheckBusi checkBusi;

	private GridView mGridView;
	
	private LinearLayout btnRK_CG;
	private LinearLayout btnRK_TH;
	private LinearLayout btnRK_SC;
	private LinearLayout btnRK_DB;
	
	
	/**
	 * The Handler is bound to the Looper of the thread that constructs the activity, so the
	 * dialogs and toasts in handleMessage run on that thread; only what values -1 and 1 are acted
	 * on, and any other value is ignored.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure case: msg.obj must be non-null, since its toString() is appended to the
			// fixed failure prefix and shown as a toast.
			case -1:
				DlgUtility.toastMsg(InMainActivity.this,"下载失败！原因：" + msg.obj.toString(), true);
				break;
			case 1:
				// Success case: the text of msg.obj becomes the alert body, with one confirm
				// button, a false flag and no click listener passed to DlgUtility.
				DlgUtility.getAlertDlg(InMainActivity.this,
						R.mipmap.ic_launcher,
						InMainActivity.this.getString(R.string.prompt),
						msg.obj.toString(),
						InMainActivity.this.getString(R.string.confirm),
						false, null).show();
				break;
			}

		}
	};

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_menu_in);
		initTitleBar(getResources().getString(R.string.instore));
		super.setRightSettingBtnVisibility(View.GONE);
		
		// 系统配置管理器
		this.configSys = new SysSharedPreference(getApplicationContext());
		// 从配置文件读入配置值
		ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL,ConfigParams.webUrl);
		// As with webUrl above, each read passes the current static value as its default, so a key
		// that was never saved leaves the value ConfigParams already held.
		ConfigParams.scanType = configSys.getItemValue(ConfigConstants.SCAN_TYPE,ConfigParams.scanType);
		ConfigParams.powerAnt = configSys.getItemValue(ConfigConstants.POWER_ANT,ConfigParams.powerAnt);

		// Both helpers are created on each initView call and kept in fields; CheckBusi gets the
		// application context rather than the activity.
		soapService = new BusinessService();
		checkBusi = new CheckBusi(getApplicationContext());
		 
		// Each menu layout sends its clicks to onClick below, which tells them apart by view id.
		btnRK_CG= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_CG);
		btnRK_CG.setOnClickListener(this);
		btnRK_TH= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_TH);
		btnRK_TH.setOnClickListener(this);
		btnRK_SC= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_SC);
		btnRK_SC.setOnClickListener(this);
		btnRK_DB= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_DB);
		btnRK_DB.setOnClickListener(this);
		// The ZP, PY, BF and QT layouts are looked up and registered through the same variable, so
		// after initView it refers to the QT layout; their clicks still arrive in onClick by id.
		btnRK_DB= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_ZP);
		btnRK_DB.setOnClickListener(this);
		btnRK_DB= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_PY);
		btnRK_DB.setOnClickListener(this);
		btnRK_DB= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_BF);
		btnRK_DB.setOnClickListener(this);
		btnRK_DB= (LinearLayout)findViewById(R.id.LinearLayout_RuKu_QT);
		btnRK_DB.setOnClickListener(this);
	}
	
	/**
	 * Maps a clicked layout's id to one of eight OrderType values and starts InStoreActivity with
	 * it; an id that matches no case starts nothing.
	 */
	public void onClick(View v) {
		// Passes the click to BaseActivity before the id switch.
		super.onClick(v);
		
		// A fresh Intent and Bundle are built per click, so extras from an earlier click never
		// carry over.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.LinearLayout_RuKu_CG:
				bundle.putString("OrderType", "PurchaseWareHouseIn");
				bundle.putString("title", "采购入库");
				bundle.putString("FunType", "1");
				// Every case sends FunType "1" and an empty BillNo; only OrderType and title
				// differ between cases.
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
			case R.id.LinearLayout_RuKu_TH:
				bundle.putString("OrderType", "ReturnWareHouseIn");
				bundle.putString("title", "退货入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
			case R.id.LinearLayout_RuKu_SC:
				bundle.putString("OrderType", "ProduceWareHouseIn");
				bundle.putString("title", "生产入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
			case R.id.LinearLayout_RuKu_DB:
				bundle.putString("OrderType", "AllocateWareHouseIn");
				bundle.putString("title", "调拨入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
			case R.id.LinearLayout_RuKu_ZP:
				bundle.putString("OrderType", "GiftHouseIn");
				bundle.putString("title", "赠品入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
		    break;
			case R.id.LinearLayout_RuKu_PY:
				bundle.putString("OrderType", "IncomeHouseIn");
				bundle.putString("title", "盘盈入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
			case R.id.LinearLayout_RuKu_BF:
				bundle.putString("OrderType", "ScrapHouseIn");
				bundle.putString("title", "报废入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
			case R.id.LinearLayout_RuKu_QT:
				bundle.putString("OrderType", "OtherHouseIn");
				bundle.putString("title", "其他入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			break;
		}
	
	}

	/**
	 * Grid item listener that starts InStoreActivity with extras chosen by the item's position,
	 * using the same keys as onClick.
	 */
	public class GridViewItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Positions 0 to 3 send PurchaseWareHouseIn, ReturnWareHouseIn, ProduceWareHouseIn and
			// AllocateWareHouseIn; a position above 7 matches no branch and does nothing.
			if (position == 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "PurchaseWareHouseIn");
				bundle.putString("title", "采购入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "ReturnWareHouseIn");
				bundle.putString("title", "退货入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 2) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "ProduceWareHouseIn");
				bundle.putString("title", "生产入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 3) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				bundle.putString("OrderType", "AllocateWareHouseIn");
				bundle.putString("title", "调拨入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 4) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "AllocateWareHouseIn");
				bundle.putString("title", "调拨入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 5) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "AllocateWareHouseIn");
				bundle.putString("title", "调拨入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 6) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "AllocateWareHouseIn");
				bundle.putString("title", "调拨入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
			} else if (position == 7) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderType", "AllocateWareHouseIn");
				bundle.putString("title", "调拨入库");
				bundle.putString("FunType", "1");
				bundle.putString("BillNo", "");
				intent.putExtras(bundle);
				intent.setClass(InMainActivity.this, InStoreActivity.class);
				startActivity(intent);
				
				
				
			}
		}

	}
	
	/**
	 * Returns the versionName from this package's PackageInfo; the "1.0" initial value is
	 * overwritten on success and is never returned on failure, because the lookup exception is
	 * rethrown as IllegalArgumentException.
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
		// Logs at error level under tag "Rfid" each time the activity stops; nothing else is
		// released here.
		Log.e("Rfid", "onStop");
	}

	@Override
	protected void onClickTitleBack() {
		// Title-bar back shares the exit path with the hardware back key in onKeyDown.
		exitSure();

	}

	
	/**
	 * Requiring repeat count 0 means holding the key calls exitSure only once. Returning false
	 * leaves the event to default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
				&& (event.getAction() == KeyEvent.ACTION_DOWN))
			exitSure();
		return false;
	}

	/**
	 * Finishes the activity at once, with no confirmation step, and always returns true; its
	 * callers here ignore the result.
	 */
	public boolean exitSure() {
		finish();
		return true;
	}

	/**
	 * 提示用户是否下载新的单据
	 */
	private void downData() {
		// Shows a confirm dialog built from string resources; only the confirm button leads to
		// downDataMethod.
		DlgUtility.getAlertDlg(InMainActivity.this, R.mipmap.ic_launcher,
				R.string.prompt, R.string.import_bill_confirm,
				R.string.confirm, R.string.cancel, true,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						downDataMethod();
					}
				}, new DialogInterface.OnClickListener() {

					// Cancel runs no code of its own.
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void downDataMethod() {}

	/**
	 * Turns each byte of str.getBytes(), in the platform default charset, into two uppercase hex
	 * digits, high nibble first, then pads the result via strSup. Example: "AB" gives bytes 0x41
	 * 0x42 and hex "4142", already four long and returned unchanged; "A" gives "41", padded to
	 * "4100".
	 */
	public String strToHexStr(String str) {
		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		byte[] bs = str.getBytes();
		int bit;

		for (int i = 0; i < bs.length; i++) {
			// Masking with 0xF0 before shifting drops the sign bits Java adds to negative bytes,
			// so the index stays in 0..15; byte 0xC3 (-61) gives 0xC, not a negative index.
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(chars[bit]);
			bit = bs[i] & 0x0f;
			sb.append(chars[bit]);
		}

		// Empty input yields an empty string, since strSup adds nothing to a length of 0.
		return strSup(sb.toString().trim());
	}

	/**
	 * Reverses strToHexStr: each pair of hex digits becomes one byte, and the bytes are decoded
	 * with the platform default charset. Padding zeros come back as NUL characters, so "4100"
	 * returns "A" followed by one NUL character.
	 */
	public String hexStrToStr(String bytes) {

		String chars = "0123456789ABCDEF";
		// Integer division drops a trailing odd digit, so "414" yields one byte.
		byte[] baKeyword = new byte[bytes.length() / 2];
		char[] aa = bytes.toCharArray();

		for (int i = 0; i < baKeyword.length; i++) {
			int index = i * 2;
			// Digits must be uppercase 0-9 or A-F, the only characters in the lookup string; for
			// "4A", 4 shifted left by 4 is 64, and adding 10 gives 74.
			int bit = (chars.indexOf(aa[index]) << 4) + chars.indexOf(aa[index + 1]);
			baKeyword[i] = (byte) (bit & 0xff);
		}

		return new String(baKeyword);
	}

	/**
	 * Right-pads str with '0' until its length is a multiple of 4; a length already divisible by
	 * 4, including 0, is returned as is.
	 */
	private String strSup(String str) {

		int sl = str.length() % 4;
		int sj;

		if (sl == 0) {
			sj = 0;
		} else {
			// Example: length 6 leaves remainder 2, so sj is 2 and two zeros bring the length to
			// 8.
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
