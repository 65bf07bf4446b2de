/*
 * Runs a scanning screen that gathers 20-digit drug codes into one bill, stores each code through
 * CheckBusi as it is scanned, then sends the bill to a SOAP service or writes it to a file. Codes
 * arrive from the scanner broadcast or from the Enter/Done action of the code field, and both go
 * through scan, which keeps durgArry in step with the stored bill details. The bill header is read
 * from the form fields and from the static ConfigParams customer fields whenever a code is stored,
 * uploaded or exported. Upload runs on a worker thread and reports back through myHandler, which
 * on success marks the bill's state and calls createNewBill to reset the screen.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.scanner.impl.ReaderManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.ksoap2.serialization.SoapObject;

import talrovik.drug.R;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.business.DrugInfoBusi;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.constants.SysConstants;
import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.DrugEntity;
import talrovik.drug.entity.request.MRequestUpCheckMain;
import talrovik.drug.entity.request.RequestUpCheckDetail;
import talrovik.drug.entity.request.RequestUpCheckMain;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.entity.response.ResponseUpResult;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.DialogUtil;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.FileUtility;
import talrovik.drug.utility.SoundPlayUtil;
import talrovik.drug.utility.SysDirs;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.SysSound;
import talrovik.drug.utility.TextUtil;
import talrovik.drug.utility.ToastUtil;

public class LInStoreActivity extends BaseActivity implements View.OnClickListener {

	private Button btnCreate, btnchoice;
	private Button btnUpload;
	private Button btnExport;

	private Button btnDetail;

	private EditText tvbillNo;
	private TextView tvcustomer;
	private TextView tv_customer_id;
	private TextView tv_drug_id;

	private TextView tv_returncase_id;// 销毁原因
	private EditText etoutbillno;// 出库单号
	private EditText etreturncaseno;// 销毁原因
	private EditText etdestorymanno;// 销毁人
	private EditText etdestorynumno;// 销毁人证件号
	private EditText etsupervisemanno;// 监销人
	private EditText etsupervisenumno;// 监销人证件号
	private EditText etpaperworktypeno;// 证件类型
	private EditText etpaperworkidno;// 证件号
	private EditText etdrug;

	private TextView tvSummary;

	String orderType = "";
	private String funType;

	private TextView tvprodname;
	private TextView tvspec;
	private TextView tvpackagespec;
	private TextView tvprodtype;
	private TextView tvprodmodel;
	private TextView tvproduct;

	private CheckBox ckdel;

	private String billno;
	private String pr_billno;
	private String billdate;

	private DrugInfoBusi drugInfoBusi;

	/**
	 * Codes of the current bill held in memory. Its size is the count in the summary, and it gates
	 * upload and export. scan, createNewBill and onResume must keep it matching the stored details
	 * of billno.
	 */
	private List<String> durgArry = new ArrayList<String>();
	private CheckBusi checkBusi;
	private BusinessService soapService;
	private ReaderManager readerManager;
	/**
	 * Receives scans from the scanner set up in initScanner. The scanned text is shown in the code
	 * field and handed to scan. Any exception is only logged, so a bad scan does not end the
	 * activity.
	 */
	private BroadcastReceiver scanDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SysConstants.SCN_CUST_ACTION_SCODE)) {
				try {
					String scanData = intent.getStringExtra(SysConstants.SCN_CUST_EX_SCODE);
					etdrug.setText(scanData);
					scan(scanData);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("in", e.toString());
				}
			}
		}
	};

	private ProgressDialog progressDialog = null;
	/**
	 * Gets the worker thread's upload result on the main thread. what -1 shows the failure reason
	 * in a toast. what 1 shows the success text, marks the bill state of the current billno and
	 * starts a fresh bill.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				DlgUtility.toastMsg(LInStoreActivity.this, "上传失败！原因：" + msg.obj.toString(), true);
				break;
			case 1:
				DlgUtility.getAlertDlg(LInStoreActivity.this, R.mipmap.ic_launcher, getString(R.string.prompt), msg.obj.toString(),
						getString(R.string.confirm), false, null).show();
				checkBusi.updateBillState(billno);
				createNewBill();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Main-thread handler that shows a message dialog for what 1. soundNull also uses it to delay
	 * a sound.
	 */
	private Handler myHandlerUI = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DlgUtility.getAlertDlg(LInStoreActivity.this, R.mipmap.ic_launcher, getString(R.string.prompt), msg.obj.toString(),
						getString(R.string.confirm), false, null).show();
				break;
			default:
				break;
			}
		};
	};
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private LinearLayout linear4;
	private LinearLayout linear11;
	private LinearLayout linear12;
	private LinearLayout linear13;
	private LinearLayout linear14;
	private LinearLayout linear15;
	private LinearLayout linear16;
	private LinearLayout linear17;
	private LinearLayout linear18;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.layout_activity_linstore);
		Intent mIntent = getIntent();
		Bundle extras = mIntent.getExtras();
		String title = extras.getString("title");
		this.orderType = extras.getString("OrderType");
		this.funType = extras.getString("FunType");
		initTitleBar(title);
		super.setRightSettingBtnVisibility(View.GONE);
		btnCreate = (Button) findViewById(R.id.btn_create);
		btnchoice = (Button) findViewById(R.id.btnchoice);
		btnUpload = (Button) findViewById(R.id.btn_upload);
		btnExport = (Button) findViewById(R.id.btn_export);
		btnDetail = (Button) findViewById(R.id.btn_detail);
		tvbillNo = (EditText) findViewById(R.id.tv_bill_no);
		tvcustomer = (TextView) findViewById(R.id.tv_customer_no);
		tv_customer_id = (TextView) findViewById(R.id.tv_customer_id);
		tv_drug_id = (TextView) findViewById(R.id.tv_drug_id);
		tv_returncase_id = (TextView) findViewById(R.id.tv_ReturnCase_id);
		etoutbillno = (EditText) findViewById(R.id.tv_outbill_no);
		etreturncaseno = (EditText) findViewById(R.id.tv_ReturnCase_no);
		etdestorymanno = (EditText) findViewById(R.id.tv_DestroyMan_no);
		etdestorynumno = (EditText) findViewById(R.id.tv_DestroyNum_no);
		etsupervisemanno = (EditText) findViewById(R.id.tv_SuperviseMan_no);
		etsupervisenumno = (EditText) findViewById(R.id.tv_SuperviseNum_no);
		etpaperworktypeno = (EditText) findViewById(R.id.tv_PaperworkType_no);
		etpaperworkidno = (EditText) findViewById(R.id.tv_PaperworkId_no);

		etdrug = (EditText) findViewById(R.id.tv_drug_no);
		tvSummary = (TextView) findViewById(R.id.tv_summary);

		ckdel = (CheckBox) findViewById(R.id.ckdel);

		tvprodname = (TextView) findViewById(R.id.tv_prodname_no);
		tvspec = (TextView) findViewById(R.id.tv_spec_no);
		tvpackagespec = (TextView) findViewById(R.id.tv_packagespec_no);
		tvprodtype = (TextView) findViewById(R.id.tv_prodtype_no);
		tvprodmodel = (TextView) findViewById(R.id.tv_prodmodel_no);
		tvproduct = (TextView) findViewById(R.id.tv_product_no);

		linear1 = (LinearLayout) findViewById(R.id.linear1);
		linear2 = (LinearLayout) findViewById(R.id.linear2);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		linear4 = (LinearLayout) findViewById(R.id.linear4);

		linear11 = (LinearLayout) findViewById(R.id.linear11);
		linear12 = (LinearLayout) findViewById(R.id.linear12);
		linear13 = (LinearLayout) findViewById(R.id.linear13);
		linear14 = (LinearLayout) findViewById(R.id.linear14);
		linear15 = (LinearLayout) findViewById(R.id.linear15);
		linear16 = (LinearLayout) findViewById(R.id.linear16);
		linear17 = (LinearLayout) findViewById(R.id.linear17);
		linear18 = (LinearLayout) findViewById(R.id.linear18);

		btnCreate.setOnClickListener(this);
		btnchoice.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		btnExport.setOnClickListener(this);
		btnDetail.setOnClickListener(this);

		etpaperworktypeno.setOnClickListener(this);

		// A title containing the outbound word gives the prefix "CK" and the shipper label. Any
		// other title gives "RK" and the supplier label.
		if (title.contains("出库")) {
			this.tv_customer_id.setText("出货单位");
			pr_billno = "CK";
		} else {
			this.tv_customer_id.setText("供货单位");
			pr_billno = "RK";
		}
		// runMode 0 leaves only Export for sending a bill. Any other mode leaves only Upload.
		if (ConfigParams.runMode == 0) {
			btnUpload.setVisibility(View.GONE);

		} else {
			btnExport.setVisibility(View.GONE);

		}
		// FunType "2" switches the code field to UDI labels and hides rows linear1 to linear4.
		if (this.funType.equals("2")) {
			tv_drug_id.setText("UDI码");
			etdrug.setHint(R.string.input_udi_higit);
			linear1.setVisibility(View.GONE);
			linear2.setVisibility(View.GONE);
			linear3.setVisibility(View.GONE);
			linear4.setVisibility(View.GONE);

		}

		// 按单据类型隐藏不需要的输入行
		switch (this.orderType) {
		case "102":
			linear12.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			linear17.setVisibility(View.GONE);
			linear18.setVisibility(View.GONE);
			break;
		case "103":
			linear11.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			break;
		case "321":
			linear11.setVisibility(View.GONE);
			linear12.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			break;
		case "322":
			linear11.setVisibility(View.GONE);
			linear12.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			break;
		case "323":
			linear11.setVisibility(View.GONE);
			linear12.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			break;
		case "202":
			linear11.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			linear17.setVisibility(View.GONE);
			linear18.setVisibility(View.GONE);
			break;
		case "205":
			etreturncaseno.setHint(R.string.input_returncase_higit);
			this.tv_returncase_id.setText("销毁原因:");
			linear11.setVisibility(View.GONE);
			linear17.setVisibility(View.GONE);
			linear18.setVisibility(View.GONE);
			break;
		case "206":
			linear11.setVisibility(View.GONE);
			linear12.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			linear17.setVisibility(View.GONE);
			linear18.setVisibility(View.GONE);
			break;
		case "209":
			linear11.setVisibility(View.GONE);
			linear12.setVisibility(View.GONE);
			linear13.setVisibility(View.GONE);
			linear14.setVisibility(View.GONE);
			linear15.setVisibility(View.GONE);
			linear16.setVisibility(View.GONE);
			linear17.setVisibility(View.GONE);
			linear18.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		billno = newBillno();
		tvbillNo.setText(billno);
		// The paperwork type shown is the index kept in ConfigParams.paperworkType, which
		// setPaperworkType saves to preferences.
		etpaperworktypeno.setText(SysConstants.arrpaperworktype[ConfigParams.paperworkType]);
		tvbillNo.clearFocus();
		etdrug.requestFocus();

		etdrug.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles the soft keyboard's Done action or a hardware Enter key-down. Empty text
				// is ignored. Returning false either way leaves the normal editor handling in
				// place.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (TextUtils.isEmpty(etdrug.getText().toString())) {
						return false;
					}
					scan(etdrug.getText().toString());
				}

				return false;
			}
		});

		configSys = new SysSharedPreference(this.getApplicationContext());
		// The customer lives in static ConfigParams fields and is cleared here, so a new screen
		// starts with no customer. onActivityResult reads the name back from these fields after
		// the chooser returns.
		ConfigParams.customerName = "";
		ConfigParams.customerId = "";
		tvcustomer.setText(ConfigParams.customerName);

		checkBusi = new CheckBusi(this.getApplicationContext());
		drugInfoBusi = new DrugInfoBusi(this.getApplicationContext());
		this.soapService = new BusinessService();
		readerManager = ReaderManager.getInstance();
		initScanner();
	}
	/**
	 * Preference store that setPaperworkType writes the chosen paperwork type into.
	 */
	private SysSharedPreference configSys;

	// 初始化扫描设置
	private boolean isActive;
	private boolean enableScankey;
	private int outPutMode;
	private int endCharMode;

	/**
	 * Saves each reader setting, then forces the reader active, the scan key enabled, output mode
	 * 2 and end-char mode 3. Failures in these calls are swallowed. The broadcast receiver is
	 * still registered afterwards, so onDestroy can always unregister it.
	 */
	private void initScanner() {
		try {
			isActive = readerManager.GetActive();
			if (isActive != true) {
				readerManager.SetActive(true);
			}
			enableScankey = readerManager.isEnableScankey();
			if (enableScankey != true) {
				readerManager.setEnableScankey(true);
			}
			outPutMode = readerManager.getOutPutMode();
			if (outPutMode != 2) {
				readerManager.setOutPutMode(2);
			}
			endCharMode = readerManager.getEndCharMode();
			if (endCharMode != 3) {
				readerManager.setEndCharMode(3);
			}
		} catch (Exception e) {
		}

		IntentFilter filter = new IntentFilter(SysConstants.SCN_CUST_ACTION_SCODE);
		this.registerReceiver(scanDataReceiver, filter);
	}

	/**
	 * Adds or, with the delete box checked, removes one code in the current bill. Codes that are
	 * not exactly 20 digits are refused with an error sound. Adding a code already in durgArry
	 * plays the repeat sound. Deleting a code not in it plays an error, so the stored details and
	 * the list stay equal.
	 */
	private void scan(String drugCode) {
		// As in InStoreActivity, a bill number typed by hand replaces the generated one.
		billno = tvbillNo.getText().toString();
		if (checkDrugCode(drugCode) == false) {
			SoundPlayUtil.playError(LInStoreActivity.this, "扫描的码不是药监码");
		} else {
			if (ckdel.isChecked()) {
				if (durgArry.contains(drugCode)) {
					checkBusi.delBillDetail(billno, drugCode);
					durgArry.remove(drugCode);
					refreshSumm();
					showcontrol(drugCode);
				} else {
					SoundPlayUtil.playError(LInStoreActivity.this, "未扫描此药监码,不能删除!");
				}
			} else {
				if (durgArry.contains(drugCode)) {
					SoundPlayUtil.playRepeatScan(LInStoreActivity.this, "此药监码已扫描,不能重复扫描!");
				} else {
					// The header is rebuilt from the form on every insert, so header edits made
					// between scans reach the store with the next code.
					CheckMainEntity checkmain = new CheckMainEntity();

					checkmain.OrderId = billno;
					checkmain.billNo = this.tvbillNo.getText().toString();
					checkmain.OrderType = this.orderType;
					checkmain.FunType = this.funType;
					checkmain.UserName = ConfigParams.loginName;
					
					// The first stored code fixes billdate. Later codes of the same bill reuse it,
					// until createNewBill clears it.
					if (TextUtil.isNullOrEmpty(this.billdate)) {
						checkmain.InOutDate = getCurTime();
						this.billdate = checkmain.InOutDate;
					} else {
						checkmain.InOutDate = this.billdate;
					}
					checkmain.CustomerId = ConfigParams.customerId;
					checkmain.CustomerName = ConfigParams.customerName;
					checkmain.upperCorpOrderID = etoutbillno.getText().toString();
					checkmain.ReturnCase = etreturncaseno.getText().toString();
					// ReturnType is always "1" here, and also in upBill and exportBill.
					checkmain.ReturnType = "1";
					checkmain.DestroyMan = etdestorymanno.getText().toString();
					checkmain.DestroyNum = etdestorynumno.getText().toString();
					checkmain.PaperworkId = etpaperworkidno.getText().toString();
					checkmain.PaperworkType = etpaperworktypeno.getText().toString();
					checkmain.SuperviseMan = etsupervisemanno.getText().toString();

					checkmain.SuperviseNum = etsupervisenumno.getText().toString();

					checkmain.BillState = "0";

					CheckDetailEntity checkdetail = new CheckDetailEntity();
					checkdetail.OrderId = billno;
					checkdetail.drugCode = drugCode;

					ResponseUpResult result = checkBusi.insertBill(checkmain, checkdetail);

					// A state of "0" from insertBill means the code was not stored. Its message is
					// played and the code is not added to the list.
					if (result.getState().equals("0")) {
						SoundPlayUtil.playError(LInStoreActivity.this, result.getMessage());
					} else {
						durgArry.add(drugCode);
						// After the first code is stored, the customer chooser and the bill number
						// field are locked. This keeps every later code under the same bill number
						// and customer.
						if (durgArry.size() == 1) {
							btnchoice.setEnabled(false);
							tvbillNo.setEnabled(false);
						}
						refreshSumm();
						showcontrol(drugCode);
					}
				}
			}

		}

	}

	/**
	 * Shows the product data looked up for the code. With no match the panel is cleared, so data
	 * from the previous code does not stay on screen.
	 */
	private void showcontrol(String drugcode) {
		DrugEntity drugInfo = drugInfoBusi.getDrugInfo(drugcode);
		if (drugInfo != null) {
			tvprodname.setText(drugInfo.ProductName);
			tvspec.setText(drugInfo.Spec);
			tvpackagespec.setText(drugInfo.PackageSpec);
			tvprodtype.setText(drugInfo.ProdType);
			tvprodmodel.setText(drugInfo.ProdModel);
			tvproduct.setText(drugInfo.CustomerName);
		} else {
			clearcontrol();
		}
	}

	private void clearcontrol() {
		tvprodname.setText("");
		tvspec.setText("");
		tvpackagespec.setText("");
		tvprodtype.setText("");
		tvprodmodel.setText("");
		tvproduct.setText("");
	}

	// 检查扫描码是否为20位数字
	private boolean checkDrugCode(String barcode) {
		// For example, "12345678901234567890" passes. Nineteen digits, twenty-one digits or any
		// letter fail, because the whole string must match.
		return barcode.matches("^([0-9]{20})$");
	}

	private void refreshSumm() {
		this.tvSummary.setText("总数量:" + durgArry.size());
	}

	/**
	 * Timestamp stored as the bill date, 19 characters long with dashes, colons and a space.
	 */
	public String getCurTime() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(currentTime);
	}

	/**
	 * Fourteen digits without separators, used inside bill numbers.
	 */
	public String getCurShortTime() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(currentTime);
	}

	/**
	 * Builds the two-letter prefix, the 14-digit time and four random digits. nextInt(9) yields 0
	 * to 8, so each added digit is never 9. The result is 2 + 14 + 4 = 20 characters.
	 */
	private String newBillno() {
		Random random = new Random();
		String newbillno = pr_billno + getCurShortTime();

		for (int i = 1; i <= 4; i++) {
			newbillno += random.nextInt(9);
		}
		return newbillno;
	}

	@Override
	public void onClick(View v) {
		// The title back button returns before super.onClick. Every other id also reaches the base
		// class handler.
		switch (v.getId()) {
		case R.id.title_left_btn:
			this.exitSure();
			return;

		case R.id.btn_create:

			createNewBill();

			break;
		case R.id.btn_upload:
			DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_confirm, R.string.confirm, R.string.cancel,
					true, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// FunType "3" uploads the full header through upBill. Every other type
							// uses the shorter mupBill format.
							if (funType.equals("3")) {
								upBill();
							} else {
								mupBill();
							}

						}
					}, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

			break;
		case R.id.btn_export:

			exportBill();

			break;
		case R.id.btn_detail:

			// The detail screen gets the current billno. Deletions made there are picked up again
			// in onResume.
			Intent intent_detail = new Intent();
			Bundle b2 = new Bundle();
			b2.putString("BillNo", billno);
			b2.putString("FunType", this.funType);
			intent_detail.putExtras(b2);
			intent_detail.setClass(this, BillDetailActivity.class);
			startActivity(intent_detail);

			break;
		case R.id.btnchoice:
			Intent intent_choice = new Intent();
			intent_choice.setClass(this, CustomerActivity.class);
			// Request code 2 is matched in onActivityResult.
			startActivityForResult(intent_choice, 2);

			break;
		case R.id.tv_PaperworkType_no:
			this.setPaperworkType();
			break;

		default:
			break;
		}

		super.onClick(v);
	}

	/**
	 * Opens a list of paperwork types. A chosen index becomes the global default, is saved to
	 * preferences and is shown in the field. Focus then moves to the ID number field, since that
	 * usually follows.
	 */
	private void setPaperworkType() {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which >= 0) {

					ConfigParams.paperworkType = which;

					etpaperworktypeno.setText(SysConstants.arrpaperworktype[which]);
					configSys.setItemValue(ConfigConstants.KEY_PAPERWORKTYPE, which);
					etpaperworkidno.requestFocus();

				}
			}
		};

		DialogUtil.ShowAlertDlg(LInStoreActivity.this, R.mipmap.ic_launcher, SysConstants.arrpaperworktype, "", true, listener).show();
	}

	/**
	 * Resets the screen for a new bill: a fresh number, cleared header fields, an empty code list,
	 * unlocked customer and number fields, and a cleared customer. Only the paperwork type is
	 * kept, taken from ConfigParams. billdate becomes empty, so the next stored code stamps a new
	 * date.
	 */
	private void createNewBill() {
		billno = newBillno();
		tvbillNo.setText(billno);
		etpaperworktypeno.setText(SysConstants.arrpaperworktype[ConfigParams.paperworkType]);

		etoutbillno.setText("");
		etreturncaseno.setText("");
		etdestorymanno.setText("");
		etdestorynumno.setText("");
		etsupervisemanno.setText("");
		etsupervisenumno.setText("");
		etpaperworkidno.setText("");

		durgArry.clear();

		btnchoice.setEnabled(true);
		tvbillNo.setEnabled(true);

		ConfigParams.customerName = "";
		ConfigParams.customerId = "";

		tvcustomer.setText("");
		billdate = "";

		etdrug.setText("");
		etdrug.requestFocus();

		clearcontrol();
		refreshSumm();

	}

	/**
	 * Sends the bill in the full header format on a worker thread. The progress dialog is closed
	 * in finally whatever the outcome.
	 */
	private void upBill() {

		// An empty bill is refused before any dialog or thread starts.
		if (durgArry.size() == 0) {
			SoundPlayUtil.playError(this, "扫描药监码数量为0");
			return;
		}
		this.progressDialog = DlgUtility.ProgressDlg2(this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_bill_now, R.string.confirm, R.string.cancel,
				false, false, null, null);
		this.progressDialog.show();
		// The worker iterates this copy, so scans or resets on the main thread cannot change the
		// list during serialization.
		final List<String> codes = new ArrayList<String>(durgArry);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					RequestUpCheckMain requestmain = new RequestUpCheckMain();
					requestmain.OrderId = tvbillNo.getText().toString();
					requestmain.OrderType = orderType;
					requestmain.UserName = ConfigParams.loginName;
					requestmain.InOutDate = billdate;
					requestmain.CustomerId = ConfigParams.customerId;
					requestmain.upperCorpOrderID = etoutbillno.getText().toString();
					requestmain.ReturnCase = etreturncaseno.getText().toString();
					requestmain.ReturnType = "1";
					requestmain.DestroyMan = etdestorymanno.getText().toString();
					requestmain.DestroyNum = etdestorynumno.getText().toString();
					requestmain.PaperworkId = etpaperworkidno.getText().toString();
					requestmain.PaperworkType = etpaperworktypeno.getText().toString();
					requestmain.SuperviseMan = etsupervisemanno.getText().toString();
					requestmain.SuperviseNum = etsupervisenumno.getText().toString();
					List<RequestUpCheckDetail> list = new ArrayList<RequestUpCheckDetail>();
					// Each detail carries only the code. All product fields are sent as empty
					// strings.
					for (String item : codes) {
						RequestUpCheckDetail requestDetail = new RequestUpCheckDetail();
						requestDetail.Code = item;
						requestDetail.AuthorizedNo = "";
						requestDetail.CustomerName = "";
						requestDetail.PackageSpec = "";
						requestDetail.ProdType = "";
						requestDetail.ProductCode = "";
						requestDetail.ProductName = "";
						requestDetail.Quantity = "";
						requestDetail.Spec = "";

						list.add(requestDetail);
					}
					requestmain.Codes = list;
					Gson gson = new Gson();
					String data = gson.toJson(requestmain);

					SoapObject result = soapService.UpLoadBillData(data);
					// A reply whose first property is exactly "ok" counts as success. Any other
					// text is passed on as the failure reason. A null reply sends no message, so
					// only the progress dialog closes.
					if (result != null) {
						String reslut_data = result.getProperty(0).toString();
						if (reslut_data.equals("ok")) {
							Message msg = myHandler.obtainMessage(1);
							msg.arg1 = 1;
							msg.obj = "上传成功";
							myHandler.sendMessage(msg);
						} else {
							Message msg = myHandler.obtainMessage(-1);
							msg.arg1 = -1;
							msg.obj = reslut_data;
							myHandler.sendMessage(msg);
						}
					}
				} catch (Exception ex) {
					Message msg = myHandler.obtainMessage(-1);
					msg.arg1 = -1;
					msg.obj = ex.getMessage() != null ? ex.getMessage() : ex.toString();
					myHandler.sendMessage(msg);
				} finally {
					progressDialog.dismiss();
				}
			}
		}).start();

	}

	/**
	 * Runs on the main thread and writes the same JSON that upBill would send into OrderList.txt
	 * under the export folder. After a successful write it marks the bill's state and starts a new
	 * bill. Any exception leaves the bill as it is and shows a failure toast.
	 */
	private void exportBill() {
		if (durgArry.size() == 0) {
			SoundPlayUtil.playError(this, "扫描药监码数量为0");
			return;
		}
		try {
			RequestUpCheckMain requestmain = new RequestUpCheckMain();
			requestmain.OrderId = tvbillNo.getText().toString();
			requestmain.OrderType = this.orderType;
			requestmain.UserName = ConfigParams.loginName;
			requestmain.InOutDate = this.billdate;
			requestmain.CustomerId = ConfigParams.customerId;
			requestmain.upperCorpOrderID = etoutbillno.getText().toString();
			requestmain.ReturnCase = etreturncaseno.getText().toString();
			requestmain.ReturnType = "1";
			requestmain.DestroyMan = etdestorymanno.getText().toString();
			requestmain.DestroyNum = etdestorynumno.getText().toString();
			requestmain.PaperworkId = etpaperworkidno.getText().toString();
			requestmain.PaperworkType = etpaperworktypeno.getText().toString();
			requestmain.SuperviseMan = etsupervisemanno.getText().toString();
			requestmain.SuperviseNum = etsupervisenumno.getText().toString();
			List<RequestUpCheckDetail> list = new ArrayList<RequestUpCheckDetail>();
			for (String item : durgArry) {
				RequestUpCheckDetail requestDetail = new RequestUpCheckDetail();
				requestDetail.Code = item;
				requestDetail.AuthorizedNo = "";
				requestDetail.CustomerName = "";
				requestDetail.PackageSpec = "";
				requestDetail.ProdType = "";
				requestDetail.ProductCode = "";
				requestDetail.ProductName = "";
				requestDetail.Quantity = "";
				requestDetail.Spec = "";
				list.add(requestDetail);
			}
			requestmain.Codes = list;

			Gson gson = new Gson();
			String content = gson.toJson(requestmain);

			FileUtility.WriteFile(SysDirs.getInstance().getExportDir() + File.separator, "OrderList.txt", content);

			checkBusi.updateBillState(requestmain.OrderId);

			createNewBill();
			ToastUtil.showMessage("导出成功！");
		} catch (Exception ex) {
			ToastUtil.showMessage("导出失败！" + ex.getMessage());

		}
	}

	/**
	 * Sends the bill in the short format: bill number, type, direction, customer, user, date and a
	 * plain array of codes. The reply is parsed as JSON and its result field decides success.
	 */
	private void mupBill() {

		if (durgArry.size() == 0) {
			SoundPlayUtil.playError(this, "扫描药监码数量为0");
			return;
		}
		this.progressDialog = DlgUtility.ProgressDlg2(this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_bill_now, R.string.confirm, R.string.cancel,
				false, false, null, null);
		this.progressDialog.show();
		final List<String> codes = new ArrayList<String>(durgArry);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MRequestUpCheckMain requestmain = new MRequestUpCheckMain();
					requestmain.CorpOrderID = tvbillNo.getText().toString();
					requestmain.BillType = orderType;

					// An order type containing "In" is sent as inbound with the customer as the
					// source. Any other type is outbound with the customer as the destination.
					if (requestmain.BillType.contains("In")) {
						requestmain.OutInType = "WareHouseIn";

						requestmain.FromCorpID = ConfigParams.customerId;
						requestmain.ToCorpID = "";
					} else {
						requestmain.OutInType = "WareHouseOut";
						requestmain.FromCorpID = "";
						requestmain.ToCorpID = ConfigParams.customerId;
					}
					requestmain.Actor = ConfigParams.loginName;
					requestmain.ActDate = billdate;

					String[] arydrug = new String[codes.size()];
					for (int i = 0; i < codes.size(); i++) {
						arydrug[i] = codes.get(i);
					}
					requestmain.Codes = arydrug;
					Gson gson = new Gson();
					String data = gson.toJson(requestmain);

					SoapObject result = soapService.UpLoadQXBillData(data);
					if (result != null) {
						String reslut_data = result.getProperty(0).toString();
						ResponseDownBasic downBasic = gson.fromJson(reslut_data, new TypeToken<ResponseDownBasic>() {
						}.getType());
						if (downBasic.result.equals("ok")) {
							Message msg = myHandler.obtainMessage(1);
							msg.arg1 = 1;
							msg.obj = "上传成功";
							myHandler.sendMessage(msg);
						} else {
							Message msg = myHandler.obtainMessage(-1);
							msg.arg1 = -1;
							msg.obj = reslut_data;
							// On failure the whole raw reply text becomes the reason shown in the
							// toast.
							myHandler.sendMessage(msg);
						}
					}
				} catch (Exception ex) {
					Message msg = myHandler.obtainMessage(-1);
					msg.arg1 = -1;
					msg.obj = ex.getMessage() != null ? ex.getMessage() : ex.toString();
					myHandler.sendMessage(msg);
				} finally {
					progressDialog.dismiss();
				}
			}
		}).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 2:
			// Only a RESULT_OK return refreshes the label, and the name comes from ConfigParams,
			// not from the result Intent.
			if (resultCode == Activity.RESULT_OK) {
				tvcustomer.setText(ConfigParams.customerName);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The detail screen may have deleted codes of this bill: the list is read back from it.
		durgArry.clear();
		// Codes are read back by the current billno and the list is rebuilt in the stored order.
		for (CheckDetailEntity ent : checkBusi.getDetailList1(billno)) {
			durgArry.add(ent.drugCode);
		}
		refreshSumm();
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.e("Rfid", "onStop");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both branches unregister the receiver. Only a non-zero scanType also restores the four
		// reader settings saved by initScanner.
		if (ConfigParams.scanType == 0) {
			this.unregisterReceiver(scanDataReceiver);
		} else {
			this.unregisterReceiver(scanDataReceiver);
			readerManager.setOutPutMode(this.outPutMode);
			readerManager.setEndCharMode(this.endCharMode);
			readerManager.setEnableScankey(this.enableScankey);
			readerManager.SetActive(this.isActive);
		}
	}

	/**
	 * 延时10毫秒播放999号音效
	 */
	private void soundNull() {
		// Plays the sound through the UI handler so it runs 10 ms later on the main thread.
		myHandlerUI.postDelayed(new Runnable() {
			@Override
			public void run() {
				SysSound.getIntance().playSound(999, 0);
			}
		}, 10);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of Back opens the exit confirmation, so a held key does not
		// stack dialogs. Returning true consumes every key, so the default Back action never
		// finishes the screen by itself.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitSure();
		}
		Log.e("", event.getScanCode() + "");
		
		return true;

	}

	/**
	 * Asks before closing. Only the confirm button finishes the activity. The return value is
	 * always true.
	 */
	public boolean exitSure() {
		DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.exit_confirm, R.string.confirm, R.string.cancel, true,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LInStoreActivity.this.finish();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
		return true;
	}

	/**
	 * Turns each pair of hex characters into one byte, then builds a String with the platform
	 * charset. For example, "4142" gives the bytes 0x41 and 0x42, read as "AB". Only 0-9 and
	 * uppercase A-F are looked up. With an odd length the last character is dropped, because the
	 * byte count is length / 2.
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
