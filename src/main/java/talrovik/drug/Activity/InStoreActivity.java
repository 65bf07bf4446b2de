/*
 * Android screen that records one stock-in or stock-out bill: the bill number is generated or
 * typed, the counterpart company is scanned or picked, and each scanned code is stored locally
 * through CheckBusi and kept in the in-memory list durgArry, whose size is the count shown. Scans
 * arrive as broadcasts or from the keyboard and are routed by which field has focus. The finished
 * bill is either uploaded over SOAP on a background thread, with the result posted back through
 * myHandler, or written to an export file; which of the two is offered depends on
 * ConfigParams.runMode. After either succeeds, the bill's state is updated and a fresh bill is
 * started. The counterpart lives in the static ConfigParams.customerId/customerName, and onResume
 * reloads the code list from storage.
 */
package talrovik.drug.Activity;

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
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.ksoap2.serialization.SoapObject;

import talrovik.drug.R;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.business.CustomerBusi;
import talrovik.drug.business.DrugInfoBusi;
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
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.FileUtility;
import talrovik.drug.utility.SoundPlayUtil;
import talrovik.drug.utility.SysDirs;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.SysSound;
import talrovik.drug.utility.TextUtil;
import talrovik.drug.utility.ToastUtil;

/// <summary>
/// 入库
/// </summary>
public class InStoreActivity extends BaseActivity  implements View.OnClickListener {
	private Button btnCreate;
	private Button btnchoice;
	private Button btnUpload;
	private Button btnExport;
	private Button btnDetail;
	private Button btnDetail1;
	private TextView tvSummary;
	private EditText tvbillNo,etdrug;
	private EditText tvcustomer;
	private TextView tv_customer_id,tv_drug_id;
	private TextView tvprodname,tvspec,tvpackagespec,tvprodtype,tvprodmodel,tvproduct;
	private LinearLayout linear1,linear2,linear3,linear4;
	/**
	 * Order type from the "OrderType" extra, replaced by the first stored row when an existing
	 * bill is resumed; the non-drug upload and export treat it as inbound when it contains "In".
	 */
	String orderType="";
	private String pr_billno;//流水号前缀 RK/CK
	private ReaderManager readerManager;
	private CustomerBusi customerBusi;
	private CheckBusi checkBusi;
	private DrugInfoBusi drugInfoBusi;
	/**
	 * Codes of the current bill in scan order; the delete mode removes from it, upload and export
	 * send it, and its size is the summary count.
	 */
	private List<String> durgArry = new ArrayList<String>();
	private BusinessService soapService;
	/**
	 * Key for local detail lookups; scan() overwrites it with the bill-number field, so rows are
	 * stored under whatever number the field shows.
	 */
	private String billno;
	/**
	 * Set by the first accepted scan and reused for later scans, so all rows of a bill share one
	 * date; createNewBill clears it.
	 */
	private String billdate;
	/**
	 * 非药品为2,药品为1
	 */
	private String funType;//非药品为2,药品为1

	private CheckBox ckdel;
	private SysSharedPreference configSys ;

    /**
     * Reader settings captured in initScanner and written back in onDestroy.
     */
    private int outPutMode;
    private int endCharMode;
    private boolean enableScankey;
    private boolean isActive;
	
	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	/**
	 * Requires the extras "title", "OrderType", "FunType" and "BillNo"; BillNo is an empty string
	 * for a new bill and a stored bill key for a resumed one, and a missing BillNo would fail at
	 * billno.length().
	 */
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.layout_activity_instore);
		Bundle extras =  getIntent().getExtras();
		String title = extras.getString("title");
		orderType=extras.getString("OrderType");
		funType = extras.getString("FunType");
		billno = extras.getString("BillNo");
		initTitleBar(title);
		
		super.setRightSettingBtnVisibility(View.GONE);	
		
		btnCreate = (Button) findViewById(R.id.btn_create);
		btnchoice = (Button) findViewById(R.id.btnchoice);
		btnUpload = (Button) findViewById(R.id.btn_upload);
		btnExport = (Button) findViewById(R.id.btn_export);
		btnDetail= (Button) findViewById(R.id.btn_detail);	
		btnDetail1= (Button) findViewById(R.id.btn_detail1);			
		tvbillNo= (EditText) findViewById(R.id.tv_bill_no);		
		tvcustomer= (EditText) findViewById(R.id.tv_customer_no);		
		tv_customer_id= (TextView) findViewById(R.id.tv_customer_id);
		tv_drug_id= (TextView) findViewById(R.id.tv_drug_id);
		etdrug= (EditText) findViewById(R.id.tv_drug_no);	
		tvSummary= (TextView) findViewById(R.id.tv_summary);	
		ckdel=(CheckBox)findViewById(R.id.ckdel);
		
		tvprodname= (TextView) findViewById(R.id.tv_prodname_no);			
		tvspec= (TextView) findViewById(R.id.tv_spec_no);	
		tvpackagespec= (TextView) findViewById(R.id.tv_packagespec_no);	
		tvprodtype= (TextView) findViewById(R.id.tv_prodtype_no);			
		tvprodmodel= (TextView) findViewById(R.id.tv_prodmodel_no);			
		tvproduct= (TextView) findViewById(R.id.tv_product_no);	
		
		linear1= (LinearLayout) findViewById(R.id.linear1);	
		linear2= (LinearLayout) findViewById(R.id.linear2);
		linear3= (LinearLayout) findViewById(R.id.linear3);
		linear4= (LinearLayout) findViewById(R.id.linear4);
		
		btnCreate.setOnClickListener(this);
		btnExport.setOnClickListener(this);
		btnchoice.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		btnDetail.setOnClickListener(this); 
		btnDetail1.setOnClickListener(this);
		

		// Must run before newBillno below, because the CK/RK prefix chosen here starts every
		// generated bill number.
		if(title.contains("出库")){
			tv_customer_id.setText("出货单位:");
			pr_billno="CK";
		}else{
			tv_customer_id.setText("供货单位:");
			pr_billno="RK";
		}
		// Only one way of sending a bill is offered: runMode 0 keeps export and hides upload, any
		// other value keeps upload and hides export.
		if(ConfigParams.runMode==0){//当机模式
			btnUpload.setVisibility(View.GONE);
		}else{
			btnExport.setVisibility(View.GONE);
		}
		// Non-drug bills scan UDI codes and hide the four product-detail rows, which show drug
		// data only.
		if (funType.equals("2")) {//非药品
			tv_drug_id.setText("UDI码");
			etdrug.setHint(R.string.input_udi_higit);
			linear1.setVisibility(View.GONE);
			linear2.setVisibility(View.GONE);
			linear3.setVisibility(View.GONE);
			linear4.setVisibility(View.GONE);
		}
		// Created here, before the resume branch, which reads stored rows through it.
		checkBusi=new CheckBusi( getApplicationContext());
		// These globals are cleared here, so a resumed bill below sets them from its first row.
		ConfigParams.customerName="";
		ConfigParams.customerId="";
		// A new bill always gets a generated number in billno; the field shows it only with
		// autoOrder, otherwise the user types or scans one, and scan() then adopts that text.
		if(billno.length()==0){
			billno=newBillno();
			if(ConfigParams.autoOrder){//启用自动单号
				tvbillNo.setText(billno);
			}			
		}else{			
			// Resuming: the first stored row supplies order type, function type and counterpart,
			// and the number and picker are locked as after a first scan; every row's code refills
			// durgArry.
			String orderno=extras.getString("OrderNo");
			tvbillNo.setText(orderno);
			List<CheckDetailEntity> detailList=checkBusi.getDetailList1(billno);
			int i=0;
			for(CheckDetailEntity ent:detailList){
				if(i==0)
				{
					orderType=ent.OrderType;
					funType=ent.FunType;
					
					ConfigParams.customerId=ent.CustomerId;
					ConfigParams.customerName=ent.CustomerName;
					
					tvcustomer.setText(ent.CustomerName);	
					
					tvbillNo.setEnabled(false);
					btnchoice.setEnabled(false);
				}
				durgArry.add(ent.drugCode);				
				i+=1;
			}			
			refreshSumm();
		}
		
		// Done on the soft keyboard or an Enter key-down with non-empty text submits the field to
		// scan(); returning false leaves the event unconsumed in all cases.
		etdrug.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                	if (TextUtils.isEmpty(etdrug.getText().toString())) {
            			return false;	
					}
                	else
                	{
                		scan(etdrug.getText().toString());	
                	}

                    return false;
                }
                return false;
            }
        });
		
		configSys = new SysSharedPreference( getApplicationContext());
		
		drugInfoBusi=new DrugInfoBusi(getApplicationContext());	
		
		soapService=new BusinessService();
		
        // The scanner reader is a singleton shared with other screens, which is why its settings
        // are saved and restored.
        readerManager = ReaderManager.getInstance();
        initScanner();
        
        //基础数据
        customerBusi=new CustomerBusi(getApplicationContext());

	    etdrug.requestFocus();
	}
	
	
	/**
	 * Registers the scan receiver; onDestroy unregisters it, so every path through this method
	 * must reach the registration.
	 */
	private void initScanner() {
		
	    	try {
                 // The reader's original active and scan-key flags and its output and end-char
                 // modes are kept so onDestroy can put them back. Failures are ignored so the
                 // receiver below is still registered.
                 isActive = readerManager.GetActive();
                 if(!isActive) {
                	 readerManager.SetActive(true);
                 }
                 
                 enableScankey = readerManager.isEnableScankey();
                 if (!enableScankey) {
                	 readerManager.setEnableScankey(true);
                 }
                 outPutMode = readerManager.getOutPutMode();
                 endCharMode = readerManager.getEndCharMode();
			} catch (Exception e) {
			}

	    
	    IntentFilter filter = new IntentFilter(SysConstants.SCN_CUST_ACTION_SCODE);
	    registerReceiver(scanDataReceiver, filter); 
		
	}

	/**
	 * 扫描数据接收器
	 * */
	private BroadcastReceiver scanDataReceiver = new BroadcastReceiver() {//广播接收器注册
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SysConstants.SCN_CUST_ACTION_SCODE)){//实现扫描广播
				try {
					String data=intent.getStringExtra(SysConstants.SCN_CUST_EX_SCODE);

					if (tvbillNo.isFocused()) {
						tvbillNo.setText(data);
						tvcustomer.setFocusable(true);
						tvcustomer.requestFocus();
					}else if(tvcustomer.isFocused()){
						scanCustomer(data);						
						
					}
					else{
						etdrug.setText(data);
						scan(data);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e("in",ex.toString());
				}
			}
		}
	};
	
	/**
	 * 返回客户信息
	 * **/
	private void scanCustomer(String prodsn) {
			try {
				List<ResponseDownBasic.DataArry> listArry= customerBusi.getCustomerInfoByCode(prodsn);
				if (listArry.size()==0) {
					SoundPlayUtil.playError(this, "来往单位不存在，请先下载往来单位");
					
				} else {					
					tvcustomer.setText(listArry.get(0).CompName);
					ConfigParams.customerId=prodsn;	
					ConfigParams.customerName=listArry.get(0).CompName;
					etdrug.setFocusable(true);
					etdrug.requestFocus();
				}
			} catch (Exception ex) {
			}
		}
	
	/**
	 * 根据扫码情况，返回信息
	 * @param code
	 */
	private void scan(String code) {
		
		// Taken from the field on each scan, so a typed number replaces the generated one as the
		// storage key.
		billno=tvbillNo.getText().toString();
	
		try {
			// Trims, then removes any remaining CR-LF pairs and the literal text "&#xA;" that
			// scanners can append.
			String prodsn = code.trim().replace("\r\n", "").replace("&#xA;", "");
			String customer = tvcustomer.getText().toString();			
			if(TextUtil.isNullOrEmpty(tvbillNo.getText().toString())){
				SoundPlayUtil.playError(this, "单据号不能为空");
				tvbillNo.requestFocus();
				etdrug.setText("");
				return;
			}
			// The 20-digit format check applies to drug bills only; UDI codes are accepted in any
			// form.
			if(funType.equals("1") && !checkDrugCode(prodsn)){
				SoundPlayUtil.playError(this, "扫描的码不是药监码");
				etdrug.setText("");
				return;
			}
			// Deletion works only for codes in this bill's in-memory list; the row is removed from
			// storage and from the list, and the product fields show the deleted item.
			if (ckdel.isChecked()) {
				if(durgArry.contains(prodsn))
				{					
					checkBusi.delBillDetail(billno, prodsn);
					durgArry.remove(prodsn);
					refreshSumm();
					showcontrol(prodsn);
				}
				else{
					SoundPlayUtil.playError(this, "未扫描此药监码,不能删除!");
					etdrug.setText("");
                	return;
				}
				
			}else{
					// A code already recorded for this order type, as reported by CheckBusi, is
					// refused before anything is built.
					if (checkBusi.checkExists(prodsn,orderType)) {
						SoundPlayUtil.playRepeatScan(this, "此药监码已扫描过,不能重复扫描!");
						etdrug.setText("");
						return;
					}
					// A full main record goes with every detail to insertBill; the unused main
					// fields are set to empty strings, and BillState "0" is the state later
					// changed by updateBillState.
					CheckMainEntity main=new CheckMainEntity();
					main.OrderId=tvbillNo.getText().toString();
					main.billNo=billno;
					main.OrderType=orderType;
					main.FunType=funType;
					main.UserName=ConfigParams.loginName;
					if(TextUtil.isNullOrEmpty(billdate)){
						main.InOutDate=getCurTime();
						billdate=main.InOutDate;
					}else{
						main.InOutDate=billdate;
					}					
					main.CustomerId=ConfigParams.customerId;
					main.CustomerName=ConfigParams.customerName;
					main.ReturnCase="";
					main.ReturnType="";
					main.DestroyMan="";
					main.DestroyNum="";
					main.PaperworkId="";
					main.PaperworkType="";
					main.SuperviseMan="";
					main.SuperviseNum="";		
					main.BillState="0";
					
					CheckDetailEntity detail=new CheckDetailEntity();
		        	detail.OrderId=billno;
		        	detail.drugCode=prodsn;
					// showcontrol fills the product fields, or clears them when the code has no
					// product record, before the insert.
					if(showcontrol(prodsn))
					{
						ResponseUpResult result= checkBusi.insertBill(main,detail);
						// State "0" is a refused insert carrying a message; any other state adds
						// the code to the list.
						if (result.getState().equals("0")) {
							SoundPlayUtil.playError(this, result.getMessage());
						} else {
							durgArry.add(prodsn);
							// The first stored code locks the bill number and counterpart picker
							// so later rows stay on the same bill.
							if (durgArry.size()==1) {
								btnchoice.setEnabled(false);
								tvbillNo.setEnabled(false);							
							}
							refreshSumm();
						}
					}
					else
					{
						SoundPlayUtil.playError(this, "药品信息不存在");
					}
					etdrug.setText("");
			}
			
		} catch (Exception ex) {
			SoundPlayUtil.playError(this, ex.getMessage());
		}
	}
	/**
	 * Fetches product data by code and copies six fields into the view; a null result clears them.
	 */
	private boolean showcontrol(String prodsn)
	{
		DrugEntity drugEntity=drugInfoBusi.getDrugInfo(prodsn);
		if (drugEntity!=null) {
			tvprodname.setText(drugEntity.ProductName);//产品名称
			tvspec.setText(drugEntity.Spec);
			tvpackagespec.setText(drugEntity.PackageSpec);
			tvprodtype.setText(drugEntity.ProdType);
			tvprodmodel.setText(drugEntity.ProdModel);
			tvproduct.setText(drugEntity.CustomerName);
			
			
			
		} else {
			clearcontrol();
		}
		return true;
	}
	private void clearcontrol(){
		tvprodname.setText("");
		tvspec.setText("");
		tvpackagespec.setText("");
		tvprodtype.setText("");
		tvprodmodel.setText("");
		tvproduct.setText("");
	}
	
	/**
	 * 判断条码是否为国家药监码
	 * **/
	private boolean checkDrugCode(String code) {
		String barcode=code.replace("\n", "");
		return barcode.matches("^([0-9]{20})$") && barcode.substring(0, 1).equals("8");		
	}	
	
	private void refreshSumm() {
		tvSummary.setText("总数量:" + durgArry.size());
	}
	
	/**
	 * This "yyyy-MM-dd HH:mm:ss" text is stored as the bill's InOutDate and sent as its date.
	 */
	public String getCurTime() {
		Date d=new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(d);
	}
	/**
	 * Compact 14-digit timestamp used inside generated bill numbers.
	 */
	public  String getCurShortTime(){
		Date d=new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(d);
	}
	/**
	 * Prefix (2 letters) + 14-digit timestamp + 4 random digits gives 20 characters. nextInt(9)
	 * yields only 0–8, so two bills in the same second differ by one of 9^4 = 6561 suffixes.
	 */
	private String newBillno(){		
		//生成4位随机数
		Random rand = new Random();
		String str = pr_billno+getCurShortTime();
		
		for ( int j = 1; j <= 4; j++) {
	        int num = rand.nextInt(9);//0-8
	        str+=num;
		}

		return str;
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_create:
			createNewBill();
			break;
		case R.id.btn_detail:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("BillNo", billno);
			bundle.putString("FunType", funType);
			intent.putExtras(bundle);
			intent.setClass(this, BillDetailActivity.class);
			startActivity(intent);			
			break;
		case R.id.btn_detail1:
			Intent intent1 = new Intent();
			Bundle bundle1 = new Bundle();
			bundle1.putString("BillNo", billno);
			bundle1.putString("FunType", funType);
			intent1.putExtras(bundle1);
			intent1.setClass(this, ScanDetailActivity.class);
			startActivity(intent1);			
			break;
		case R.id.btn_export:
			if (funType.equals("1"))//药品
				exportBill();
			else
				mexportBill();
			break;
		case R.id.btn_upload:
			DlgUtility.getAlertDlg(this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_confirm,
					R.string.confirm, R.string.cancel, true,
							// 对话框"确定"按钮监听器
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (funType.equals("1"))//药品
										upBill();
									else
										mupBill();									
									
								}
							},
							// 对话框"取消"按钮监听器
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}
					).show();
			
				break;
		case R.id.btnchoice:
			Intent intent2 = new Intent();
			intent2.setClass(this, CustomerActivity.class);
			// Request code 2 is matched in onActivityResult.
			startActivityForResult(intent2, 2);
			break;
		case R.id.title_left_btn://退出
			exitSure();
			return;
		}
		
		super.onClick(v);
		
	}
	
	/**
	 * Resets all per-bill state to start a new bill (number, list, locks, counterpart globals,
	 * date, product fields, count); rows already stored are left as they are.
	 */
	private void createNewBill() {
		billno = newBillno();
		if(ConfigParams.autoOrder){//启用自动单号
			tvbillNo.setText(billno);
		}else{
			tvbillNo.setText("");
		}
		durgArry.clear();
		
		btnchoice.setEnabled(true);
		tvbillNo.setEnabled(true);
		ConfigParams.customerName="";
		ConfigParams.customerId="";
		tvcustomer.setText("");
		billdate="";
		etdrug.setText("");
		etdrug.requestFocus();
		clearcontrol();
		refreshSumm();
	}
	
	/**
	 * Shared by both upload methods; created on the UI thread and dismissed in each worker's
	 * finally block.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Drug-bill upload: after a confirm and a non-empty check, the request is built and sent off
	 * the UI thread. A reply of exactly "ok" posts what 1, another reply posts what -1 with the
	 * text, and an exception posts what -1 with its message.
	 */
	private void upBill() {
		
		if(durgArry.size()==0){			
			SoundPlayUtil.playError(this, "扫描药监码数量为0");
			return;
		}
		progressDialog= DlgUtility.ProgressDlg2(InStoreActivity.this,R.mipmap.ic_launcher, R.string.prompt, 
				R.string.upload_bill_now, R.string.confirm, R.string.cancel, false, 
				false, null, null);
		progressDialog.show();
	
		// A snapshot of the codes, so the worker does not iterate the list that scans on the UI
		// thread can change.
		final List<String> codes = new ArrayList<String>(durgArry);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					RequestUpCheckMain m=new RequestUpCheckMain();
					m.OrderId=tvbillNo.getText().toString();
					m.OrderType=orderType;
					m.UserName=ConfigParams.loginName;
					m.InOutDate=billdate;
					m.CustomerId=ConfigParams.customerId;
					m.ReturnCase="";
					m.ReturnType="";
					m.DestroyMan="";
					m.DestroyNum="";
					m.PaperworkId="";
					m.PaperworkType="";
					m.SuperviseMan="";
					m.SuperviseNum="";
					
					List<RequestUpCheckDetail> list=new ArrayList<RequestUpCheckDetail>();
					for(String d:codes){
						RequestUpCheckDetail detail=new RequestUpCheckDetail();
						detail.Code=d;
						detail.AuthorizedNo="";
						detail.CustomerName="";
						detail.PackageSpec="";
						detail.ProdType="";
						detail.ProductCode="";
						detail.ProductName="";
						detail.Quantity="";
						detail.Spec="";
						
						list.add(detail);
					}
					m.Codes=list;
					Gson gson=new Gson(); 
					String jsonStr=gson.toJson(m);
					
					// The first property of the SOAP reply is read as text; a null reply posts no
					// message, and only the dialog is dismissed.
					SoapObject res= soapService.UpLoadBillData(jsonStr);
					if (res!=null) {
						String response=res.getProperty(0).toString();
						if(response.equals("ok"))
						{							
							// Stores the uploaded number so myHandler's updateBillState(billno)
							// marks that same bill.
							billno=m.OrderId;
							String msg="上传成功";
							Message message = myHandler.obtainMessage(1);
							message.arg1 = 1;
							message.obj = msg;
							myHandler.sendMessage(message);
						}
						else
						{
							String msg=response;
							Message message = myHandler.obtainMessage(-1);
							message.arg1 = -1;
							message.obj = msg;
							myHandler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					Message message = myHandler.obtainMessage(-1);
					message.arg1 = -1;
					message.obj = e.getMessage() != null ? e.getMessage() : e.toString();
					myHandler.sendMessage(message);

				}finally {
					progressDialog.dismiss();
				}
			}
		}).start();
	
	}
	/**
	 * 非药品上传
	 */
	private void mupBill() {
		
		if(durgArry.size()==0){			
			SoundPlayUtil.playError(this, "扫描UDI码数量为0");
			return;
		}
		progressDialog= DlgUtility.ProgressDlg2(InStoreActivity.this,R.mipmap.ic_launcher, R.string.prompt, 
				R.string.upload_bill_now, R.string.confirm, R.string.cancel, false, 
				false, null, null);
		progressDialog.show();
	
		final List<String> codes = new ArrayList<String>(durgArry);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MRequestUpCheckMain m=new MRequestUpCheckMain();
					m.CorpOrderID=tvbillNo.getText().toString();
					m.BillType=orderType;
					if (m.BillType.contains("In")) {
						m.OutInType="WareHouseIn";
						m.FromCorpID=ConfigParams.customerId;
						m.ToCorpID="";						
					} else {
						m.OutInType="WareHouseOut";
						m.FromCorpID="";
						m.ToCorpID=ConfigParams.customerId;
					}
					m.Actor=ConfigParams.loginName;
					m.ActDate=billdate;
					
					// Gson serializes the codes as a plain string array here, unlike the detail
					// objects of the drug request.
					String[] list=new String[codes.size()];
					for(Integer i=0;i<codes.size();i++){
						list[i]=codes.get(i);
					}
					m.Codes=list;
					Gson gson=new Gson(); 
					String jsonStr=gson.toJson(m);
					
					SoapObject res= soapService.UpLoadQXBillData(jsonStr);
					if (res!=null) {
						String response=res.getProperty(0).toString();
						Type lst_Type=new TypeToken<ResponseDownBasic>() {  
			            }.getType();
						ResponseDownBasic json=gson.fromJson(response, lst_Type);
						if(json.result.equals("ok"))
						{
							String msg="上传成功";
							Message message = myHandler.obtainMessage(1);
							message.arg1 = 1;
							message.obj = msg;
							myHandler.sendMessage(message);
						}
						else
						{
							String msg=response;
							Message message = myHandler.obtainMessage(-1);
							message.arg1 = -1;
							message.obj = msg;
							myHandler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					Message message = myHandler.obtainMessage(-1);
					message.arg1 = -1;
					message.obj = e.getMessage() != null ? e.getMessage() : e.toString();
					myHandler.sendMessage(message);

				}	finally {
						progressDialog.dismiss();
					}
				}
			}).start();
	
	}

	/**
	 * Synchronous drug export: the JSON is the same as upBill's, written to OrderList.txt in the
	 * export directory, then the bill is marked by its field number and a new bill is started. An
	 * exception in any step shows a failure toast, and nothing after the failing step runs.
	 */
	private void exportBill() {		
		if(durgArry.size()==0){			
			SoundPlayUtil.playError(this, "扫描药监码数量为0");
			return;
		}
		try{
			RequestUpCheckMain m=new RequestUpCheckMain();
			m.OrderId=tvbillNo.getText().toString();
			m.OrderType=orderType;
			m.UserName=ConfigParams.loginName;
			m.InOutDate=billdate;
			m.CustomerId=ConfigParams.customerId;
			m.ReturnCase="";
			m.ReturnType="";
			m.DestroyMan="";
			m.DestroyNum="";
			m.PaperworkId="";
			m.PaperworkType="";
			m.SuperviseMan="";
			m.SuperviseNum="";
			
			List<RequestUpCheckDetail> list=new ArrayList<RequestUpCheckDetail>();
			for(String d:durgArry){
				RequestUpCheckDetail detail=new RequestUpCheckDetail();
				detail.Code=d;
				detail.AuthorizedNo="";
				detail.CustomerName="";
				detail.PackageSpec="";
				detail.ProdType="";
				detail.ProductCode="";
				detail.ProductName="";
				detail.Quantity="";
				detail.Spec="";
				
				list.add(detail);
			}
			m.Codes=list;
			Gson gson=new Gson(); 
			String jsonStr=gson.toJson(m);
			
			FileUtility.WriteFile(SysDirs.getInstance().getExportDir()+File.separator, "OrderList.txt", jsonStr);
			
			checkBusi.updateBillState(m.OrderId);
			createNewBill();
			ToastUtil.showMessage("导出成功！");
		
		}catch (Exception e) {
			ToastUtil.showMessage("导出失败！"+e.getMessage());
		}
		
	}
	/**
	 * 非药品导出
	 */
	private void mexportBill() {		
		if(durgArry.size()==0){			
			SoundPlayUtil.playError(this, "扫描UDI码数量为0");
			return;
		}
		try{
			MRequestUpCheckMain m=new MRequestUpCheckMain();
			m.CorpOrderID=tvbillNo.getText().toString();
			m.BillType=orderType;
			if (m.BillType.contains("In")) {
				m.OutInType="WareHouseIn";
				m.FromCorpID=ConfigParams.customerId;
				m.ToCorpID="";						
			} else {
				m.OutInType="WareHouseOut";
				m.FromCorpID="";
				m.ToCorpID=ConfigParams.customerId;
			}
			m.Actor=ConfigParams.loginName;
			m.ActDate=billdate;
			
			String[] list=new String[durgArry.size()];
			for(Integer i=0;i<durgArry.size();i++){
				list[i]=durgArry.get(i);
			}
			m.Codes=list;
			Gson gson=new Gson(); 
			String jsonStr=gson.toJson(m);
			FileUtility.WriteFile(SysDirs.getInstance().getExportDir()+File.separator, "OrderList.txt", jsonStr);
			
			checkBusi.updateBillState(billno);
			createNewBill();
			ToastUtil.showMessage("导出成功！");
		
		}catch (Exception e) {
			ToastUtil.showMessage("导出失败！"+e.getMessage());
		}
		
	}
	/**
	 * 返回数据获取
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if(resultCode==RESULT_OK){           	 
	           	tvcustomer.setText(ConfigParams.customerName);
            } 
			break;
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
    	// The detail screen may have deleted codes of this bill: the list is read back from it.
		durgArry.clear();
		// Keyed by billno, so after createNewBill the new number has no rows and the count resets
		// to 0.
		for(CheckDetailEntity ent:checkBusi.getDetailList1(billno)){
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

		 if(ConfigParams.scanType==0)
		 {
			unregisterReceiver(scanDataReceiver); 
		 }
		 else
		 {
			 unregisterReceiver(scanDataReceiver); 
		 
	        readerManager.setOutPutMode(outPutMode);
	        readerManager.setEndCharMode(endCharMode);
	        readerManager.setEnableScankey(enableScankey);
	        readerManager.SetActive(isActive);
		 }  
		
	}	
	
	/**
	 * Plays a sound 10 ms later through myHandlerUI.
	 */
	private void soundNull() {
        myHandlerUI.postDelayed(new Runnable() {
            @Override
            public void run() {
                SysSound.getIntance().playSound(999, 0);
            }
        }, 10);
	}
	
	
	
	        /**
	         * Created during construction on the main thread, so worker messages are handled
	         * there, where dialogs may be shown. what -1 shows the failure reason; what 1
	         * confirms, marks the bill and starts a new one.
	         */
	        Handler myHandler = new Handler() {
	            @Override
	            public void handleMessage(android.os.Message msg) {

	                switch (msg.what) {
	                    case -1:
	                    	DlgUtility.toastMsg(InStoreActivity.this, "上传失败！原因："+msg.obj.toString(), true);	
		                     break;
	                    case 1:
							DlgUtility.getAlertDlg(InStoreActivity.this, R
									.mipmap.ic_launcher, getString(R.string.prompt),
									msg.obj.toString(), getString(R.string.confirm), false, null).show();
							
							checkBusi.updateBillState(billno);
							
							createNewBill();
		                     break;
	                }
	            }
	        };

	/**
	 * Shows a prompt dialog for what 1; soundNull only posts a runnable to it.
	 */
	private Handler myHandlerUI = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					DlgUtility.getAlertDlg(InStoreActivity.this, R
									.mipmap.ic_launcher, getString(R.string.prompt),
							msg.obj.toString(), getString(R.string.confirm), false, null).show();

					break;
			}
		}
	};
	
	


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// A repeat count of 0 keeps a held back key from opening several dialogs. Returning true
		// consumes every key, so the default back action never finishes the screen directly.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0&&event.getAction()==KeyEvent.ACTION_DOWN) 
		{ 
			exitSure();
		} 

	    Log.e("", ""+event.getScanCode());

	    return true;
	}
	
	 /**
	  * Finishes the activity only when the dialog is confirmed; it always returns true at once,
	  * before the user answers.
	  */
	 public boolean exitSure() {
	    	
	    	   DlgUtility.getAlertDlg(InStoreActivity.this, R.mipmap.ic_launcher, R.string.prompt, R.string.exit_confirm,
						R.string.confirm, R.string.cancel, true,
						// 对话框"确定"按钮监听器
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								InStoreActivity.this.finish();
							}
						},
						// 对话框"取消"按钮监听器
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}
				).show();	    	
	    	
	    	  
	    	return true;    	
	    }
	 /**
	  * Each pair of characters becomes one byte: "4F" gives 4*16 + 15 = 79. Only the upper-case
	  * digits in the lookup string are found, and an odd last character is ignored because the
	  * byte count is length/2.
	  */
	 public String hexStrToStr(String hexStr)         {  
         String str = "0123456789ABCDEF";  
         char[] hexs = hexStr.toCharArray();  
         byte[] bytes = new byte[hexStr.length() / 2];  
         int n;  
         for (int i = 0; i < bytes.length; i++)  
         {  
             n = str.indexOf(hexs[2 * i]) * 16;  
             n += str.indexOf(hexs[2 * i + 1]);  
             bytes[i] = (byte)(n & 0xff);  
         }  
         return new String(bytes);  
     }  
}
