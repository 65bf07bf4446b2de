/*
 * Presents the outbound-stock menu: each tappable entry starts InStoreActivity with a bundle
 * naming the outbound order type, a display title, FunType "1" and an empty BillNo, so one shared
 * screen handles every kind of outbound order. initView loads the saved server URL, scan type and
 * antenna power into the static ConfigParams before wiring the entries to onClick, and
 * GridViewItemOnClick offers the same launches keyed by grid position. The back key and the
 * title-bar back both end in exitSure, which just finishes. It also carries hex conversion helpers
 * and a Handler that turns worker messages into toasts and dialogs.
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

public class OutMainActivity extends BaseActivity {

	private MenuAdapter menuAdapter;
	private GridView mGridView;
	private Dialog dialogPrompt;
	private LinearLayout btnCK_XS,btnCK_TH,btnCK_DB,btnCK_FG,
			btnCK_XH,btnCK_CJ,btnCK_ZD;

	private SysSharedPreference configSys;

	private CheckBusi checkBusi;
	
	public static final String CLEAR_TYPE = "CLEAR_TYPE";

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_menu_out);
		initTitleBar(getResources().getString(R.string.outstore));
		super.setRightSettingBtnVisibility(View.GONE);

		// The preferences wrapper must exist before the three reads below. Each read falls back to
		// the value already in ConfigParams, so a key that was never saved leaves the static
		// default in place.
		configSys = new SysSharedPreference(getApplicationContext());

		// These assignments write process-wide statics, so any later screen that reads
		// ConfigParams.webUrl, scanType or powerAnt sees the saved values once this menu has been
		// opened.
		ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);
		ConfigParams.scanType = configSys.getItemValue(ConfigConstants.SCAN_TYPE, ConfigParams.scanType);
		ConfigParams.powerAnt = configSys.getItemValue(ConfigConstants.POWER_ANT, ConfigParams.powerAnt);

		soapService = new BusinessService();
		checkBusi = new CheckBusi(getApplicationContext());
		
		// Every menu entry is a LinearLayout that shares this activity as its click listener, and
		// onClick tells them apart only by view id.
		btnCK_XS = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_XS);
		btnCK_XS.setOnClickListener(this);
		btnCK_TH = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_TH);
		btnCK_TH.setOnClickListener(this);
		btnCK_DB = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_DB);
		btnCK_DB.setOnClickListener(this);
		btnCK_FG = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_FG);
		btnCK_FG.setOnClickListener(this);
		btnCK_XH = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_XH);
		btnCK_XH.setOnClickListener(this);
		btnCK_CJ = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_CJ);
		btnCK_CJ.setOnClickListener(this);
		btnCK_ZD = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_ZD);
		btnCK_ZD.setOnClickListener(this);
		
		// From here the btnCK_ZD field is reassigned for each further entry just to register the
		// listener. After the last call it refers to the LinearLayout_ChuKu_QT view, while clicks
		// are still routed by id.
		btnCK_ZD = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_ZP);
		btnCK_ZD.setOnClickListener(this);
		btnCK_ZD = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_PK);
		btnCK_ZD.setOnClickListener(this);
		btnCK_ZD = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_SH);
		btnCK_ZD.setOnClickListener(this);

		btnCK_ZD = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_BF);
		btnCK_ZD.setOnClickListener(this);
		btnCK_ZD = (LinearLayout) this.findViewById(R.id.LinearLayout_ChuKu_QT);
		btnCK_ZD.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		// Base handling runs first for every click. Ids that match no case below fall to default
		// and start nothing.
		super.onClick(v);
		// A fresh Intent and Bundle are made per click, so extras from an earlier tap never carry
		// over into the next launch.
		Intent intent = new Intent();
		Bundle bunde = new Bundle();
		switch (v.getId()) {
			// Every case fills the same four keys: OrderType selects the order kind, title is the
			// heading text, FunType is always "1" and BillNo is always empty. It then starts
			// InStoreActivity, and only OrderType and title differ between the cases.
			case R.id.LinearLayout_ChuKu_XS:
				bunde.putString("OrderType", "SalesWareHouseOut");
				bunde.putString("title", "销售出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case	R.id.LinearLayout_ChuKu_BF:
				bunde.putString("OrderType", "ScrapHouseOut");
				bunde.putString("title", "报废出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_QT:
				bunde.putString("OrderType", "OtherHouseOut");
				bunde.putString("title", "其他出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_PK:
				bunde.putString("OrderType", "LossHouseOut");
				bunde.putString("title", "盘亏出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_SH:
				bunde.putString("OrderType", "DamageHouseOut");
				bunde.putString("title", "损坏出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_ZP:
				bunde.putString("OrderType", "GiftHouseOut");
				bunde.putString("title", "赠品出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_TH:
				bunde.putString("OrderType", "ReturnWareHouseOut");
				bunde.putString("title", "退货出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_DB:
				bunde.putString("OrderType", "AllocateWareHouseOut");
				bunde.putString("title", "调拨出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_FG:
				bunde.putString("OrderType", "ReworkWareHouseOut");
				bunde.putString("title", "返工出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_XH:
				bunde.putString("OrderType", "DestoryWareHouseOut");
				bunde.putString("title", "销毁出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_ZD:
				bunde.putString("OrderType", "DirectAllocateWareHouseOut");
				bunde.putString("title", "直调出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
			case R.id.LinearLayout_ChuKu_CJ:
				bunde.putString("OrderType", "CheckWareHouseOut");
				bunde.putString("title", "抽检出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
				break;
		default:
			break;
		}
	}
	
	// 获取当前软件的版本信息
	private String getVersion() {
		// Looks up this app's own package with flags 0 and returns its versionName. A
		// NameNotFoundException is printed and rethrown as an unchecked IllegalArgumentException
		// carrying the same message, so callers need no checked catch.
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			return packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}

	}

	private long existTime1 = 0;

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
		// Only the first down event of the back key finishes the activity, and held-key repeats
		// are ignored. False is returned for every key, back included, and super.onKeyDown is not
		// called.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			exitSure();
		}
		return false;
	}

	private boolean mBSureToExit = false;
	public boolean exitSure() {
		// Finishes at once with no confirmation and always returns true; both the title-bar back
		// and the back key land here.
		finish();
		return true;
	}

	/*************************** 导入单据 ****************************************/
	private void downData() {
		// Asks for confirmation first. The positive button runs downDataMethod, the negative one
		// only lets the dialog close, and the true flag is passed through to DlgUtility.
		DlgUtility.getAlertDlg(
				OutMainActivity.this,
				R.mipmap.ic_launcher,
				R.string.prompt,
				R.string.import_bill_confirm,
				R.string.confirm,
				R.string.cancel,
				true,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						downDataMethod();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						return;
					}
				}).show();
	}

	private void downDataMethod() {

	}

	/******************************* WebService invoke begin ***************************************/
	BusinessService soapService;

	/**
	 * Created as a field with the no-argument Handler constructor, so it binds to the looper of
	 * the thread that constructs the activity, the main thread, and workers post here to reach the
	 * UI. A what of -1 shows a toast prefixed with a download-failure text, and 1 shows a dialog
	 * with one confirm button; both use msg.obj as text, so it must be non-null. Other codes are
	 * ignored.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					DlgUtility.toastMsg(OutMainActivity.this, "下载失败！原因：" + msg.obj.toString(), true);
					break;
				case 1:
					DlgUtility.getAlertDlg(
							OutMainActivity.this,
							R.mipmap.ic_launcher,
							OutMainActivity.this.getString(R.string.prompt),
							msg.obj.toString(),
							OutMainActivity.this.getString(R.string.confirm),
							false,
							null).show();
					break;
			}
		}
	};


	/* ToString 16*/
	public  String strToHexStr(String hex) {

		// Encodes the string's bytes in the platform default charset as two upper-case hex digits
		// per byte, high nibble first, then pads with zeros to a multiple of four characters.
		// Example: "ABC" gives bytes 0x41 0x42 0x43, hence "414243", six characters, padded to
		// "41424300". Empty input yields an empty string.
		String str = "0123456789ABCDEF";
		char[] hexs = str.toCharArray();
		StringBuilder sb = new StringBuilder("");
		byte[] bs = hex.getBytes();
		int bit;
		for (int i = 0; i < bs.length; i++) {
			// Masking with 0xf0 before the shift keeps the index in 0..15 even for negative bytes,
			// because & promotes to int. For example, byte 0xC3 (-61) becomes 0xFFFFFFC3, masks to
			// 0xC0 and shifts to 12, the digit C.
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(hexs[bit]);
			bit = bs[i] & 0x0f;
			sb.append(hexs[bit]);
		}
		return strSup(sb.toString().trim());

	}
	// 末尾补 "0"，使长度为 4 的倍数
	private String strSup(String HexStr )
	{
		// Appends as many "0" characters as needed to reach the next multiple of four. For length
		// 6, 6 % 4 = 2 and supNum = 4 - 2 = 2, so two zeros are added. A length already divisible
		// by four, zero included, is returned unchanged.
		int supNum=0;
		if (HexStr.length()%4 == 0)
		{
			supNum=0;
		}
		else
		{
			supNum=  4-HexStr.length()%4;
		}
		if (supNum > 0)
		{
			while (supNum > 0)
			{
				HexStr += "0";
				supNum--;
			}
		}
		return HexStr;
	}
	/**16 to String */
	public  String hexStrToStr(String hexStr) {
		// Decodes pairs of upper-case hex digits into bytes and builds a String with the platform
		// default charset. Example: "4142" gives 4*16+1 = 65 and 4*16+2 = 66, bytes 0x41 0x42,
		// hence "AB". The byte count is length / 2, so an odd trailing digit is dropped. Zero
		// padding from strToHexStr comes back as NUL characters, so "4100" gives "A" followed by
		// \0.
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			// For valid digits n stays within 0..255, and the cast stores values above 127 as
			// negative bytes with the same bit pattern.
			bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);
	}


	// 要触发的事件
	public class GridViewItemOnClick implements AdapterView.OnItemClickListener {
		/**
		 * Maps grid positions 0 to 6 onto SalesWareHouseOut, ReturnWareHouseOut,
		 * AllocateWareHouseOut, ReworkWareHouseOut, DestoryWareHouseOut, CheckWareHouseOut and
		 * DirectAllocateWareHouseOut, in that order. Each position sends the same extras as the
		 * matching button in onClick, and any other position starts nothing.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (position == 0) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "SalesWareHouseOut");
				bunde.putString("title", "销售出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "ReturnWareHouseOut");
				bunde.putString("title", "退货出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			} else if (position == 2) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "AllocateWareHouseOut");
				bunde.putString("title", "调拨出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			} else if (position == 3) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "ReworkWareHouseOut");
				bunde.putString("title", "返工出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			} else if (position == 4) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "DestoryWareHouseOut");
				bunde.putString("title", "销毁出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			} else if (position == 5) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "CheckWareHouseOut");
				bunde.putString("title", "抽检出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			} else if (position == 6) {
				Intent intent = new Intent();
				Bundle bunde = new Bundle();
				bunde.putString("OrderType", "DirectAllocateWareHouseOut");
				bunde.putString("title", "直调出库");
				bunde.putString("FunType", "1");
				bunde.putString("BillNo", "");
				intent.putExtras(bunde);
				intent.setClass(OutMainActivity.this,InStoreActivity.class);
				startActivity(intent);
			}
		}
	}
}
