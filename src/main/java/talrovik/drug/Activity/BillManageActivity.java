/*
 * Shows locally stored inventory bills in a list filtered by bill type and upload state, and lets
 * the user select rows to delete, view, keep scanning, export to a file or upload. The funType
 * extra picks one of three bill-type lists, one of three request formats for upload and export,
 * and the screen each selection leads to, while ConfigParams.runMode hides either the upload or
 * the export button. Selection always flows the same way: getCheckItems turns the adapter's
 * checked rows into positions in listItemID, and each action resolves those positions against the
 * current billMainAdapter. Uploads run on a worker thread that sends one SOAP call per bill, marks
 * bills whose call succeeds through CheckBusi.updateBillState, and reports a summary through
 * myHandler on the main thread.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import talrovik.drug.R;
import talrovik.drug.adapter.BillMainAdapter;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.constants.SysConstants;
import talrovik.drug.entity.BaseItem;
import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.request.MRequestUpCheckMain;
import talrovik.drug.entity.request.RequestUpCheckDetail;
import talrovik.drug.entity.request.RequestUpCheckMain;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.CommonUtility;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.FileUtility;
import talrovik.drug.utility.SoundPlayUtil;
import talrovik.drug.utility.SysDirs;
import talrovik.drug.utility.SysSound;
import talrovik.drug.utility.ToastUtil;

/**
 * Holds the list, the two filter spinners and the selection state that every button handler reads;
 * billMainAdapter and listItemID are replaced or refilled on each query, so they describe only the
 * rows currently shown.
 */
public class BillManageActivity extends BaseActivity implements
        View.OnClickListener {
    private Button btndelete, btndetail, btnexport, btnupload, btnscan, btnQuery;
    private Spinner spbilltype;
    private Spinner spbillstate;
    private CheckBox cbxSelect;
    /**
     * Adapter positions of the checked rows, rebuilt by getCheckItems before each action that
     * needs a selection; positions are only meaningful for the adapter that was current when they
     * were collected.
     */
    private List<Integer> listItemID = new ArrayList<>();
    private ListView lvData;
    /**
     * Recreated on every bindData call, so any check marks the user set are dropped whenever the
     * list is reloaded.
     */
    private BillMainAdapter billMainAdapter;
    private CheckBusi checkBusi;
    private BusinessService soapService;
    /**
     * Read once from the launching intent in initView; "1", "2" and any other value choose the
     * type list, the upload method and the export method.
     */
    private String funType;
    /**
     * Shared by the three upload methods; each call creates a new dialog and overwrites this field
     * before the worker thread that dismisses it starts.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and upload threads can post results here for dialogs and list updates.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Failure summary from an upload thread: msg.obj holds one line per failed bill,
                // and only a toast is shown, with no list reload.
                case -1:
                    DlgUtility.toastMsg(BillManageActivity.this, "上传失败！原因：" + msg.obj.toString(), true);
                    break;
                // Success from an upload thread: a blocking alert shows msg.obj.
                case 1:
                    DlgUtility.getAlertDlg(BillManageActivity.this, R.mipmap.ic_launcher, getString(R.string.prompt), msg.obj.toString(), getString(R.string.confirm), false, null).show();
                    // Reloads the list so it shows the upload states that updateBillState has just
                    // written.
                    bindData();
                    break;
            }
        }
    };

    private BroadcastReceiver scanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SysConstants.SCN_CUST_ACTION_SCODE)) {
                try {
                    String scanData = intent.getStringExtra(SysConstants.SCN_CUST_EX_SCODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("in", e.toString());
                }
            }
        }
    };

    private Handler myHandlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                DlgUtility.getAlertDlg(BillManageActivity.this, R.mipmap.ic_launcher, getString(R.string.prompt), msg.obj.toString(), getString(R.string.confirm), false, null).show();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.layout_activity_billmanage);
        initTitleBar("单据管理");
        super.setRightSettingBtnVisibility(View.GONE);
        btndelete = (Button) findViewById(R.id.btn_delete);
        btndetail = (Button) findViewById(R.id.btn_detail);
        btnexport = (Button) findViewById(R.id.btn_export);
        btnupload = (Button) findViewById(R.id.btn_upload);
        btnscan = (Button) findViewById(R.id.btn_scan);
        btnQuery = (Button) findViewById(R.id.btnQuery);
        spbilltype = (Spinner) findViewById(R.id.sp_bill_type);
        spbillstate = (Spinner) findViewById(R.id.sp_bill_state);
        cbxSelect = (CheckBox) findViewById(R.id.list_Allselect);
        lvData = (ListView) findViewById(R.id.listView);
        btndelete.setOnClickListener(this);
        btndetail.setOnClickListener(this);
        btnexport.setOnClickListener(this);
        btnupload.setOnClickListener(this);
        btnQuery.setOnClickListener(this);
        btnscan.setOnClickListener(this);
        setHeaderTitle(R.id.tv_0, "选择", 50);
        setHeaderTitle(R.id.tv_1, "单据号", 200);
        setHeaderTitle(R.id.tv_2, "编号", 200);
        setHeaderTitle(R.id.tv_3, "单据时间", 200);
        setHeaderTitle(R.id.tv_4, "往来单位", 200);
        setHeaderTitle(R.id.tv_5, "码数量", 100);
        checkBusi = new CheckBusi(getApplicationContext());
        soapService = new BusinessService();
        // runMode 0 keeps export and hides upload; any other value keeps upload and hides export,
        // so only one of the two paths can be reached from this screen.
        if (ConfigParams.runMode == 0) {
            btnupload.setVisibility(View.GONE);
        } else {
            btnexport.setVisibility(View.GONE);
        }

        // The launching intent must carry extras with a "FunType" string; otherwise getExtras or
        // equals below throws a NullPointerException.
        Bundle bundle = this.getIntent().getExtras();
        funType = bundle.getString("FunType");
        // Each type list starts with key "all" at index 0, which is also the initial selection;
        // the key, not the label, is what bindData passes to CheckBusi.
        List<BaseItem> baseClasses = new ArrayList<>();
        // funType "1" lists twelve entries whose keys are type names ending in WareHouseIn or
        // WareHouseOut.
        if (funType.equals("1")) {
            baseClasses.add(new BaseItem(0, "all", "全部出入库"));
            baseClasses.add(new BaseItem(1, "PurchaseWareHouseIn", "采购入库"));
            baseClasses.add(new BaseItem(2, "ReturnWareHouseIn", "退货入库"));
            baseClasses.add(new BaseItem(3, "ProduceWareHouseIn", "生产入库"));
            baseClasses.add(new BaseItem(4, "AllocateWareHouseIn", "调拨入库"));
            baseClasses.add(new BaseItem(5, "SalesWareHouseOut", "销售出库"));
            baseClasses.add(new BaseItem(6, "ReturnWareHouseOut", "退货出库"));
            baseClasses.add(new BaseItem(7, "AllocateWareHouseOut", "调拨出库"));
            baseClasses.add(new BaseItem(8, "ReworkWareHouseOut", "返工出库"));
            baseClasses.add(new BaseItem(9, "DestoryWareHouseOut", "销毁出库"));
            baseClasses.add(new BaseItem(10, "CheckWareHouseOut", "抽检出库"));
            baseClasses.add(new BaseItem(11, "DirectAllocateWareHouseOut", "直调出库"));
        } else if (funType.equals("2")) {
            baseClasses.add(new BaseItem(0, "all", "全部出入库"));
            baseClasses.add(new BaseItem(1, "PurchaseWareHouseIn", "采购入库"));
            baseClasses.add(new BaseItem(2, "ReturnWareHouseIn", "退货入库"));
            baseClasses.add(new BaseItem(3, "ProduceWareHouseIn", "生产入库"));
            baseClasses.add(new BaseItem(4, "AllocateWareHouseIn", "调拨入库"));
            baseClasses.add(new BaseItem(5, "GiftHouseIn", "赠品入库"));
            baseClasses.add(new BaseItem(6, "IncomeHouseIn", "盘盈入库"));
            baseClasses.add(new BaseItem(7, "ScrapHouseIn", "报废入库"));
            baseClasses.add(new BaseItem(8, "OtherHouseIn", "其他入库"));
            baseClasses.add(new BaseItem(9, "SalesWareHouseOut", "销售出库"));
            baseClasses.add(new BaseItem(10, "ReturnWareHouseOut", "退货出库"));
            baseClasses.add(new BaseItem(11, "AllocateWareHouseOut", "调拨出库"));
            baseClasses.add(new BaseItem(12, "ReworkWareHouseOut", "返工出库"));
            baseClasses.add(new BaseItem(13, "DestoryWareHouseOut", "销毁出库"));
            baseClasses.add(new BaseItem(14, "CheckWareHouseOut", "抽检出库"));
            baseClasses.add(new BaseItem(15, "DirectAllocateWareHouseOut", "直调出库"));
            baseClasses.add(new BaseItem(16, "GiftHouseOut", "赠品出库"));
            baseClasses.add(new BaseItem(17, "LossHouseOut", "盘亏出库"));
            baseClasses.add(new BaseItem(18, "DamageHouseOut", "损坏出库"));
            baseClasses.add(new BaseItem(19, "ScrapHouseOut", "报废出库"));
            baseClasses.add(new BaseItem(20, "OtherHouseOut", "其他出库"));
        } else {
            baseClasses.add(new BaseItem(0, "all", "全部出入库"));
            baseClasses.add(new BaseItem(1, "102", "采购入库"));
            baseClasses.add(new BaseItem(2, "103", "退货入库"));
            baseClasses.add(new BaseItem(3, "321", "零售出库"));
            baseClasses.add(new BaseItem(4, "322", "疫苗接种"));
            baseClasses.add(new BaseItem(5, "323", "领药出库"));
            baseClasses.add(new BaseItem(6, "202", "退货出库"));
            baseClasses.add(new BaseItem(7, "205", "销毁出库"));
            baseClasses.add(new BaseItem(8, "206", "抽检出库"));
            baseClasses.add(new BaseItem(9, "209", "供应出库"));
        }
        // The spinner holds BaseItem objects themselves, which is why bindData and the scan
        // handler can cast getSelectedItem back to BaseItem and read getKey.
        ArrayAdapter<BaseItem> typeItem = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, baseClasses);
        typeItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spbilltype.setAdapter(typeItem);
        spbilltype.setSelection(0);
        // Upload state keys are "0" for not uploaded and "1" for uploaded; the scan button refuses
        // to run while the filter key is "1".
        List<BaseItem> statusitems = new ArrayList<>();
        statusitems.add(new BaseItem(1, "0", "未上传"));
        statusitems.add(new BaseItem(2, "1", "已上传"));
        ArrayAdapter<BaseItem> statusItem = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusitems);
        statusItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spbillstate.setAdapter(statusItem);
        spbillstate.setSelection(0);
        // Must run after both spinner adapters are set and selected, because bindData casts their
        // selected items and would get null before that.
        bindData();
        // Select-all copies the box's state into every row's checks flag and redraws; it does not
        // touch listItemID, which getCheckItems rebuilds later from these flags.
        cbxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The loop bound comes from mChecked while the flag is written to listInfo, so
                // both adapter lists must have the same length.
                for (int i = 0; i < billMainAdapter.mChecked.size(); i++) {
                    billMainAdapter.listInfo.get(i).checks = isChecked;
                }
                billMainAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Configures one header cell: width is given in dp and converted to pixels by
     * CommonUtility.dip2px, and the cell is made visible.
     */
    public void setHeaderTitle(int resid, String title, int width) {
        TextView textView = (TextView) findViewById(resid);
        textView.setWidth(CommonUtility.dip2px(this, width));
        textView.setText(title);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Queries CheckBusi with the keys of both spinner selections plus funType, then swaps in a
     * fresh adapter so the list and its positions match the new result.
     */
    private void bindData() {
        String orderType = ((BaseItem) spbilltype.getSelectedItem()).getKey();
        String upState = ((BaseItem) spbillstate.getSelectedItem()).getKey();
        List<CheckMainEntity> listData = checkBusi.getMainList(orderType, upState, funType);
        billMainAdapter = new BillMainAdapter(this, listData);
        lvData.setAdapter(billMainAdapter);
    }

    /**
     * Collects the positions of rows whose checks flag is true; for example, with rows 0 to 3 and
     * rows 1 and 3 checked, listItemID becomes [1, 3].
     */
    private void getCheckItems() {
        listItemID.clear();
        for (int i = 0; i < billMainAdapter.mChecked.size(); i++) {
            if (billMainAdapter.listInfo.get(i).checks)
                listItemID.add(i);
        }
    }

    /**
     * Deletes every checked bill after confirmation; with no selection an error sound and message
     * are played and no dialog is shown.
     */
    private void delBill() {
        getCheckItems();
        if (listItemID.size() == 0) {
            SoundPlayUtil.playError(this, "没有选中任何记录");
            return;
        }
        android.app.AlertDialog dialog = DlgUtility
                .getAlertDlg(BillManageActivity.this,
                        R.mipmap.ic_launcher,
                        R.string.prompt, R.string.delete_confirm,
                        R.string.confirm, R.string.cancel, true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Runs on the confirm click, resolving each saved position against
                                // billMainAdapter and deleting by the bill's OrderId.
                                for (Integer itemID : listItemID) {
                                    String orderID = ((CheckMainEntity) billMainAdapter.getItem(itemID)).OrderId;
                                    checkBusi.deleteCheckMain(orderID);
                                }
                                ToastUtil.showMessage("删除成功");
                                // Reloads the list so deleted bills disappear and stale positions
                                // are replaced.
                                bindData();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        }
                );
        dialog.show();
    }

    /**
     * Uploads each given bill with a RequestUpCheckMain body in which the optional return,
     * destruction, paperwork and supervision fields are always blank.
     */
    private void upBill(final List<CheckMainEntity> checkMainEntities) {
        progressDialog = DlgUtility.ProgressDlg2(BillManageActivity.this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_bill_now,
                R.string.confirm, R.string.cancel,
                false, false, null,
                null);
        progressDialog.show();
        // The SOAP calls run off the main thread; results reach the UI only through myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects one line of text per failed bill; an empty string at the end means
                // every bill succeeded.
                String failed = "";
                for (CheckMainEntity checkMainEntity : checkMainEntities) {
                    try {
                        // Detail rows are fetched by billNo, and a bill with no scanned codes is
                        // reported and skipped without any network call.
                        List<CheckDetailEntity> detailEntities = checkBusi.getDetailList(checkMainEntity.billNo);
                        if (detailEntities.size() == 0) {
                            failed += String.format("单据号:%s扫描药监码数量为0", checkMainEntity.billNo) + "\r\n";
                            continue;
                        }
                        RequestUpCheckMain requestUpCheckMain = new RequestUpCheckMain();
                        // Upload ids join billNo and OrderId with a dash; billNo "B01" with
                        // OrderId "7" is sent as "B01-7" in both OrderId and BillNo, while export
                        // sends the two values unjoined.
                        requestUpCheckMain.OrderId = checkMainEntity.billNo + "-" + checkMainEntity.OrderId;
                        requestUpCheckMain.BillNo = checkMainEntity.billNo + "-" + checkMainEntity.OrderId;
                        requestUpCheckMain.OrderType = checkMainEntity.OrderType;
                        requestUpCheckMain.UserName = checkMainEntity.UserName;
                        requestUpCheckMain.InOutDate = checkMainEntity.InOutDate;
                        requestUpCheckMain.CustomerId = checkMainEntity.CustomerId;
                        requestUpCheckMain.ReturnCase = "";
                        requestUpCheckMain.ReturnType = "";
                        requestUpCheckMain.DestroyMan = "";
                        requestUpCheckMain.DestroyNum = "";
                        requestUpCheckMain.PaperworkId = "";
                        requestUpCheckMain.PaperworkType = "";
                        requestUpCheckMain.SuperviseMan = "";
                        requestUpCheckMain.SuperviseNum = "";
                        // One detail object per scanned code; only Code carries data and every
                        // other detail field is blank.
                        List<RequestUpCheckDetail> requestUpCheckDetails = new ArrayList<>();
                        for (CheckDetailEntity checkDetailEntity : detailEntities) {
                            RequestUpCheckDetail requestUpCheckDetail = new RequestUpCheckDetail();
                            requestUpCheckDetail.Code = checkDetailEntity.drugCode;
                            requestUpCheckDetail.AuthorizedNo = "";
                            requestUpCheckDetail.CustomerName = "";
                            requestUpCheckDetail.PackageSpec = "";
                            requestUpCheckDetail.ProdType = "";
                            requestUpCheckDetail.ProductCode = "";
                            requestUpCheckDetail.ProductName = "";
                            requestUpCheckDetail.Quantity = "";
                            requestUpCheckDetail.Spec = "";
                            requestUpCheckDetails.add(requestUpCheckDetail);
                        }
                        requestUpCheckMain.Codes = requestUpCheckDetails;
                        Gson gson = new Gson();
                        String json = gson.toJson(requestUpCheckMain);
                        // One SOAP call per bill; a bill counts as uploaded only after
                        // updateBillState runs for it, so failed bills stay in the not-uploaded
                        // state.
                        SoapObject result = soapService.UpLoadBillData(json);
                        if (result != null) {
                            String json1 = result.getProperty(0).toString();
                            // This service reports success only as the exact string "ok" in the
                            // first result property; any other text counts as a failed bill. When
                            // the call returns null, the bill is not marked uploaded and counts as
                            // failed too.
                            if (json1.equals("ok")) {
                                checkBusi.updateBillState(checkMainEntity.OrderId);
                            } else {
                                failed += String.format("单据号:%s上传错误", checkMainEntity.billNo) + "\r\n";
                            }
                        } else {
                            failed += String.format("单据号:%s上传错误", checkMainEntity.billNo) + "\r\n";
                        }
                    } catch (Exception ex) {
                        // An exception for one bill adds its message and moves on to the next
                        // bill, so a single failure does not stop the loop.
                        failed += String.format("错误：%s", ex.getMessage()) + "\r\n";
                    }
                }
                // Message what 1 shows the success alert and reloads; what -1 shows the collected
                // failure lines.
                if (failed.equals("")) {
                    Message message = myHandler.obtainMessage(1);
                    message.arg1 = 1;
                    message.obj = "上传成功";
                    myHandler.sendMessage(message);
                } else {
                    Message message = myHandler.obtainMessage(-1);
                    message.arg1 = -1;
                    message.obj = failed;
                    myHandler.sendMessage(message);
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Uploads each bill in the MRequestUpCheckMain format used when funType is "2", sending the
     * codes as a plain string array and reading a JSON reply.
     */
    private void mupBill(final List<CheckMainEntity> checkMainEntities) {
        progressDialog = DlgUtility.ProgressDlg2(BillManageActivity.this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_bill_now,
                R.string.confirm, R.string.cancel,
                false, false, null,
                null);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failed = "";
                for (CheckMainEntity checkMainEntity : checkMainEntities) {
                    try {
                        List<CheckDetailEntity> detailEntities = checkBusi.getDetailList(checkMainEntity.billNo);
                        if (detailEntities.size() == 0) {
                            failed += String.format("单据号:%s扫描药监码数量为0", checkMainEntity.billNo) + "\r\n";
                            continue;
                        }
                        MRequestUpCheckMain mRequestUpCheckMain = new MRequestUpCheckMain();
                        // Same dash-joined id as the other upload methods, here stored in
                        // CorpOrderID and BillNo.
                        mRequestUpCheckMain.CorpOrderID = checkMainEntity.billNo + "-" + checkMainEntity.OrderId;
                        mRequestUpCheckMain.BillNo = checkMainEntity.billNo + "-" + checkMainEntity.OrderId;
                        mRequestUpCheckMain.BillType = checkMainEntity.OrderType;
                        // Direction is inferred from the type key: a case-sensitive "In" anywhere
                        // makes it inbound with the customer as source, otherwise outbound with
                        // the customer as target; "IncomeHouseIn" is inbound, "LossHouseOut"
                        // outbound.
                        if (mRequestUpCheckMain.BillType.contains("In")) {
                            mRequestUpCheckMain.OutInType = "WareHouseIn";
                            mRequestUpCheckMain.FromCorpID = checkMainEntity.CustomerId;
                            mRequestUpCheckMain.ToCorpID = "";
                        } else {
                            mRequestUpCheckMain.OutInType = "WareHouseOut";
                            mRequestUpCheckMain.FromCorpID = "";
                            mRequestUpCheckMain.ToCorpID = checkMainEntity.CustomerId;
                        }
                        mRequestUpCheckMain.Actor = checkMainEntity.UserName;
                        mRequestUpCheckMain.ActDate = checkMainEntity.InOutDate;
                        // Codes keep the order of the detail rows returned by getDetailList.
                        String[] Codes = new String[detailEntities.size()];
                        for (int i = 0; i < detailEntities.size(); i++) {
                            Codes[i] = detailEntities.get(i).drugCode;
                        }
                        mRequestUpCheckMain.Codes = Codes;
                        Gson gson = new Gson();
                        String json = gson.toJson(mRequestUpCheckMain);
                        // Uses UpLoadQXBillData rather than the UpLoadBillData call used by upBill
                        // and lupBill.
                        SoapObject result = soapService.UpLoadQXBillData(json);
                        if (result != null) {
                            String json1 = result.getProperty(0).toString();
                            // The first result property is parsed as JSON, and success requires
                            // its result field to equal "ok"; a reply that is not valid JSON
                            // throws and is reported through the catch block with the exception
                            // message.
                            ResponseDownBasic responseDownBasic = gson.fromJson(json1, new TypeToken<ResponseDownBasic>() {
                            }.getType());
                            if (responseDownBasic.result.equals("ok")) {
                                checkBusi.updateBillState(checkMainEntity.OrderId);
                            } else {
                                failed += String.format("单据号:%s上传错误", checkMainEntity.billNo) + "\r\n";
                            }
                        } else {
                            failed += String.format("单据号:%s上传错误", checkMainEntity.billNo) + "\r\n";
                        }
                    } catch (Exception ex) {
                        failed += String.format("错误：%s", ex.getMessage()) + "\r\n";
                    }
                }
                if (failed.equals("")) {
                    Message message = myHandler.obtainMessage(1);
                    message.arg1 = 1;
                    message.obj = "上传成功";
                    myHandler.sendMessage(message);
                } else {
                    Message message = myHandler.obtainMessage(-1);
                    message.arg1 = -1;
                    message.obj = failed;
                    myHandler.sendMessage(message);
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Used for funType values other than "1" and "2"; the request shape and endpoint match upBill,
     * but the optional header fields are copied from the stored bill instead of being blank.
     */
    private void lupBill(final List<CheckMainEntity> checkMainEntities) {
        progressDialog = DlgUtility.ProgressDlg2(BillManageActivity.this, R.mipmap.ic_launcher, R.string.prompt, R.string.upload_bill_now,
                R.string.confirm, R.string.cancel,
                false, false, null,
                null);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failed = "";
                for (CheckMainEntity checkMainEntity : checkMainEntities) {
                    try {
                        List<CheckDetailEntity> detailEntities = checkBusi.getDetailList(checkMainEntity.billNo);
                        if (detailEntities.size() == 0) {
                            failed += String.format("单据号:%s扫描药监码数量为0", checkMainEntity.billNo) + "\r\n";
                            continue;
                        }
                        RequestUpCheckMain requestUpCheckMain = new RequestUpCheckMain();
                        requestUpCheckMain.OrderId = checkMainEntity.billNo + "-" + checkMainEntity.OrderId;
                        requestUpCheckMain.BillNo = checkMainEntity.billNo + "-" + checkMainEntity.OrderId;
                        requestUpCheckMain.OrderType = checkMainEntity.OrderType;
                        requestUpCheckMain.UserName = checkMainEntity.UserName;
                        requestUpCheckMain.InOutDate = checkMainEntity.InOutDate;
                        requestUpCheckMain.CustomerId = checkMainEntity.CustomerId;
                        // Carries the stored upperCorpOrderID, a field that upBill leaves unset.
                        requestUpCheckMain.upperCorpOrderID = checkMainEntity.upperCorpOrderID;
                        requestUpCheckMain.ReturnCase = checkMainEntity.ReturnCase;
                        requestUpCheckMain.ReturnType = checkMainEntity.ReturnType;
                        requestUpCheckMain.DestroyMan = checkMainEntity.DestroyMan;
                        requestUpCheckMain.DestroyNum = checkMainEntity.DestroyNum;
                        requestUpCheckMain.PaperworkId = checkMainEntity.PaperworkId;
                        requestUpCheckMain.PaperworkType = checkMainEntity.PaperworkType;
                        requestUpCheckMain.SuperviseMan = checkMainEntity.SuperviseMan;
                        requestUpCheckMain.SuperviseNum = checkMainEntity.SuperviseNum;
                        List<RequestUpCheckDetail> requestUpCheckDetails = new ArrayList<>();
                        for (CheckDetailEntity checkDetailEntity : detailEntities) {
                            RequestUpCheckDetail requestUpCheckDetail = new RequestUpCheckDetail();
                            requestUpCheckDetail.Code = checkDetailEntity.drugCode;
                            requestUpCheckDetail.AuthorizedNo = "";
                            requestUpCheckDetail.CustomerName = "";
                            requestUpCheckDetail.PackageSpec = "";
                            requestUpCheckDetail.ProdType = "";
                            requestUpCheckDetail.ProductCode = "";
                            requestUpCheckDetail.ProductName = "";
                            requestUpCheckDetail.Quantity = "";
                            requestUpCheckDetail.Spec = "";
                            requestUpCheckDetails.add(requestUpCheckDetail);
                        }
                        requestUpCheckMain.Codes = requestUpCheckDetails;
                        Gson gson = new Gson();
                        String json = gson.toJson(requestUpCheckMain);
                        // Same endpoint and same plain "ok" reply check as upBill.
                        SoapObject result = soapService.UpLoadBillData(json);
                        if (result != null) {
                            String json1 = result.getProperty(0).toString();
                            if (json1.equals("ok")) {
                                checkBusi.updateBillState(checkMainEntity.OrderId);
                            } else {
                                failed += String.format("单据号:%s上传错误", checkMainEntity.billNo) + "\r\n";
                            }
                        } else {
                            failed += String.format("单据号:%s上传错误", checkMainEntity.billNo) + "\r\n";
                        }
                    } catch (Exception ex) {
                        failed += String.format("错误：%s", ex.getMessage()) + "\r\n";
                    }
                }
                if (failed.equals("")) {
                    Message message = myHandler.obtainMessage(1);
                    message.arg1 = 1;
                    message.obj = "上传成功";
                    myHandler.sendMessage(message);
                } else {
                    Message message = myHandler.obtainMessage(-1);
                    message.arg1 = -1;
                    message.obj = failed;
                    myHandler.sendMessage(message);
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    private void initScanner() {
        IntentFilter filter = new IntentFilter(SysConstants.SCN_CUST_ACTION_SCODE);
        registerReceiver(scanDataReceiver, filter);
    }

    /**
     * Formats the current local time as, for example, "2020-01-31 08:05:09"; a new
     * SimpleDateFormat is built per call, so no formatter instance is shared between threads.
     */
    public static String getCurTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * The intent and bundle are filled only by the detail and scan cases; every handled case that
     * breaks falls through to super.onClick, while validation failures and the title back button
     * return before it.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btnQuery:
                bindData();
                break;
            case R.id.btn_delete:
                delBill();
                break;
            case R.id.btn_detail:
                // Detail view needs exactly one checked row; zero and several rows each play an
                // error and stop.
                getCheckItems();
                if (listItemID.size() == 0) {
                    SoundPlayUtil.playError(this, "没有选中任何记录");
                    return;
                }
                if (listItemID.size() > 1) {
                    SoundPlayUtil.playError(this, "请勾选一条记录");
                    return;
                }
                // The single position is resolved against the current adapter to get the bill
                // passed on by its billNo together with this screen's funType.
                CheckMainEntity entity = (CheckMainEntity) billMainAdapter.getItem(listItemID.get(0));
                bundle.putString("BillNo", entity.billNo);
                bundle.putString("FunType", funType);
                intent.putExtras(bundle);
                intent.setClass(this, BillDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_export:
                getCheckItems();
                if (listItemID.size() == 0) {
                    SoundPlayUtil.playError(this, "没有选中任何记录");
                    return;
                }
                // Gathers the checked bills in position order before building the export text.
                List<CheckMainEntity> alCheckMain = new ArrayList<>();
                for (Integer ID : listItemID) {
                    alCheckMain.add((CheckMainEntity) billMainAdapter.getItem(ID));
                }

                // Picks the same format family as upload for this funType: exportJson for "1",
                // mexportJson for "2", lexportJson otherwise.
                String strValue = "";
                if (funType.equals("1")) {
                    strValue = exportJson(alCheckMain);
                } else if (funType.equals("2")) {
                    strValue = mexportJson(alCheckMain);
                } else {
                    strValue = lexportJson(alCheckMain);

                }
                // Writes the whole JSON array to OrderList.txt in the export directory; bills
                // without codes are absent from the file.
                FileUtility.WriteFile(SysDirs.getInstance().getExportDir() + File.separator, "OrderList.txt", strValue);
                // Every selected bill is marked with updateBillState after export, except bills the
                // export left out for having no codes.
                for (CheckMainEntity checkMainEntity : alCheckMain) {
                    if (checkBusi.getDetailList(checkMainEntity.billNo).size() > 0) {
                        checkBusi.updateBillState(checkMainEntity.OrderId);
                    }
                }
                // Reload after marking so exported bills show under their new state.
                ToastUtil.showMessage("导出成功！");
                bindData();
                break;
            case R.id.btn_scan:
                // Two guards stop rescanning: the state filter key "1" here, and the chosen bill's
                // BillState below.
                String upState = ((BaseItem) spbillstate.getSelectedItem()).getKey();
                // Uploaded bills cannot be reopened for scanning. This check reads the state
                // filter; the selected bill's own state is checked below.
                if (upState.equals("1")) {
                    SoundPlayUtil.playError(this, "已经上传的不能再扫描");
                    return;
                }
                getCheckItems();
                if (listItemID.size() == 0) {
                    SoundPlayUtil.playError(this, "没有选中任何记录");
                    return;
                }
                if (listItemID.size() > 1) {
                    SoundPlayUtil.playError(this, "请勾选一条记录");
                    return;
                }
                // Exactly one unuploaded row must be selected before the scan screen opens.
                CheckMainEntity entity1 = (CheckMainEntity) billMainAdapter.getItem(listItemID.get(0));
                if ("1".equals(entity1.BillState)) {
                    SoundPlayUtil.playError(this, "已经上传的不能再扫描");
                    return;
                }
                bundle.putString("OrderType", entity1.OrderType);
                bundle.putString("title", "继续采集扫描");
                // FunType is always "1" for the scan screen, whatever funType this screen was
                // opened with.
                bundle.putString("FunType", "1");
                bundle.putString("BillNo", entity1.billNo);
                // OrderNo carries the bill's OrderId, and BillNo its billNo, so the scan screen
                // appends codes to this bill instead of starting a new one.
                bundle.putString("OrderNo", entity1.OrderId);
                intent.putExtras(bundle);
                intent.setClass(this, InStoreActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_upload:
                // Upload needs at least one checked row and a confirmation; the upload variant is
                // chosen from funType.
                getCheckItems();
                if (listItemID.size() == 0) {
                    SoundPlayUtil.playError(this, "没有选中任何记录");
                    return;
                }
                android.app.AlertDialog dialog = DlgUtility
                        .getAlertDlg(BillManageActivity.this,
                                R.mipmap.ic_launcher,
                                R.string.prompt, R.string.upload_confirm,
                                R.string.confirm, R.string.cancel, true,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // The bill list is built when confirm is pressed, from the
                                        // positions saved by getCheckItems just before the dialog
                                        // was shown.
                                        List<CheckMainEntity> alCheckMain = new ArrayList<>();
                                        for (Integer ID : listItemID) {
                                            alCheckMain.add((CheckMainEntity) billMainAdapter.getItem(ID));
                                        }
                                        if (funType.equals("1")) {
                                            upBill(alCheckMain);
                                        } else if (funType.equals("2")) {
                                            mupBill(alCheckMain);
                                        } else {
                                            lupBill(alCheckMain);
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                }
                        );
                dialog.show();
                break;
            // The title bar's left button closes the screen and returns before super.onClick.
            case R.id.title_left_btn:
                exitSure();
                return;
        }
        super.onClick(v);

    }

    /**
     * Builds the funType "1" export as one JSON array of RequestUpCheckMain objects, skipping
     * bills with no scanned codes and blanking every optional header and detail field.
     */
    private String exportJson(List<CheckMainEntity> checkMainEntities) {
        List<RequestUpCheckMain> billListEntities = new ArrayList<>();
        for (CheckMainEntity checkMainEntity : checkMainEntities) {
            List<CheckDetailEntity> detailEntities = checkBusi.getDetailList(checkMainEntity.billNo);
            if (detailEntities.size() == 0) {
                continue;
            }
            RequestUpCheckMain requestUpCheckMain = new RequestUpCheckMain();
            // Export keeps OrderId and billNo as separate raw values, unlike the dash-joined ids
            // sent by upload.
            requestUpCheckMain.OrderId = checkMainEntity.OrderId;
            requestUpCheckMain.BillNo = checkMainEntity.billNo;
            requestUpCheckMain.OrderType = checkMainEntity.OrderType;
            requestUpCheckMain.UserName = checkMainEntity.UserName;
            requestUpCheckMain.InOutDate = checkMainEntity.InOutDate;
            requestUpCheckMain.CustomerId = checkMainEntity.CustomerId;
            requestUpCheckMain.upperCorpOrderID = "";
            requestUpCheckMain.ReturnCase = "";
            requestUpCheckMain.ReturnType = "";
            requestUpCheckMain.DestroyMan = "";
            requestUpCheckMain.DestroyNum = "";
            requestUpCheckMain.PaperworkId = "";
            requestUpCheckMain.PaperworkType = "";
            requestUpCheckMain.SuperviseMan = "";
            requestUpCheckMain.SuperviseNum = "";
            List<RequestUpCheckDetail> requestUpCheckDetails = new ArrayList<>();
            for (CheckDetailEntity checkDetailEntity : detailEntities) {
                RequestUpCheckDetail requestUpCheckDetail = new RequestUpCheckDetail();
                requestUpCheckDetail.Code = checkDetailEntity.drugCode;
                requestUpCheckDetail.AuthorizedNo = "";
                requestUpCheckDetail.CustomerName = "";
                requestUpCheckDetail.PackageSpec = "";
                requestUpCheckDetail.ProdType = "";
                requestUpCheckDetail.ProductCode = "";
                requestUpCheckDetail.ProductName = "";
                requestUpCheckDetail.Quantity = "";
                requestUpCheckDetail.Spec = "";
                requestUpCheckDetails.add(requestUpCheckDetail);
            }
            requestUpCheckMain.Codes = requestUpCheckDetails;
            billListEntities.add(requestUpCheckMain);
        }
        // Returns "[]" when no bill has codes, since the list is then empty.
        Gson gson = new Gson();
        return gson.toJson(billListEntities);
    }

    /**
     * Builds the funType "2" export in the MRequestUpCheckMain format, with the same direction
     * rule as mupBill and codes as a string array.
     */
    private String mexportJson(List<CheckMainEntity> checkMainEntities) {
        List<MRequestUpCheckMain> billListEntities = new ArrayList<>();
        for (CheckMainEntity checkMainEntity : checkMainEntities) {
            List<CheckDetailEntity> detailEntities = checkBusi.getDetailList(checkMainEntity.billNo);
            if (detailEntities.size() == 0) {
                continue;
            }
            MRequestUpCheckMain mRequestUpCheckMain = new MRequestUpCheckMain();
            mRequestUpCheckMain.CorpOrderID = checkMainEntity.OrderId;
            mRequestUpCheckMain.BillNo = checkMainEntity.billNo;
            mRequestUpCheckMain.BillType = checkMainEntity.OrderType;
            // Same case-sensitive "In" test as mupBill decides inbound or outbound and which of
            // FromCorpID and ToCorpID gets the customer.
            if (mRequestUpCheckMain.BillType.contains("In")) {
                mRequestUpCheckMain.OutInType = "WareHouseIn";
                mRequestUpCheckMain.FromCorpID = checkMainEntity.CustomerId;
                mRequestUpCheckMain.ToCorpID = "";
            } else {
                mRequestUpCheckMain.OutInType = "WareHouseOut";
                mRequestUpCheckMain.FromCorpID = "";
                mRequestUpCheckMain.ToCorpID = checkMainEntity.CustomerId;
            }
            mRequestUpCheckMain.Actor = checkMainEntity.UserName;
            mRequestUpCheckMain.ActDate = checkMainEntity.InOutDate;
            String[] Codes = new String[detailEntities.size()];
            for (int i = 0; i < detailEntities.size(); i++) {
                Codes[i] = detailEntities.get(i).drugCode;
            }
            mRequestUpCheckMain.Codes = Codes;
            billListEntities.add(mRequestUpCheckMain);
        }
        Gson gson = new Gson();
        return gson.toJson(billListEntities);
    }

    /**
     * Builds the export for other funType values; it matches exportJson except that optional
     * header fields are copied from the stored bill.
     */
    private String lexportJson(List<CheckMainEntity> checkMainEntities) {
        List<RequestUpCheckMain> billListEntities = new ArrayList<>();
        for (CheckMainEntity checkMainEntity : checkMainEntities) {
            List<CheckDetailEntity> detailEntities = checkBusi.getDetailList(checkMainEntity.billNo);
            if (detailEntities.size() == 0) {
                continue;
            }
            RequestUpCheckMain requestUpCheckMain = new RequestUpCheckMain();
            requestUpCheckMain.OrderId = checkMainEntity.OrderId;
            requestUpCheckMain.BillNo = checkMainEntity.billNo;
            requestUpCheckMain.OrderType = checkMainEntity.OrderType;
            requestUpCheckMain.UserName = checkMainEntity.UserName;
            requestUpCheckMain.InOutDate = checkMainEntity.InOutDate;
            requestUpCheckMain.CustomerId = checkMainEntity.CustomerId;
            requestUpCheckMain.upperCorpOrderID = checkMainEntity.upperCorpOrderID;
            requestUpCheckMain.ReturnCase = checkMainEntity.ReturnCase;
            requestUpCheckMain.ReturnType = checkMainEntity.ReturnType;
            requestUpCheckMain.DestroyMan = checkMainEntity.DestroyMan;
            requestUpCheckMain.DestroyNum = checkMainEntity.DestroyNum;
            requestUpCheckMain.PaperworkId = checkMainEntity.PaperworkId;
            requestUpCheckMain.PaperworkType = checkMainEntity.PaperworkType;
            requestUpCheckMain.SuperviseMan = checkMainEntity.SuperviseMan;
            requestUpCheckMain.SuperviseNum = checkMainEntity.SuperviseNum;
            List<RequestUpCheckDetail> requestUpCheckDetails = new ArrayList<>();
            for (CheckDetailEntity checkDetailEntity : detailEntities) {
                RequestUpCheckDetail requestUpCheckDetail = new RequestUpCheckDetail();
                requestUpCheckDetail.Code = checkDetailEntity.drugCode;
                requestUpCheckDetail.AuthorizedNo = "";
                requestUpCheckDetail.CustomerName = "";
                requestUpCheckDetail.PackageSpec = "";
                requestUpCheckDetail.ProdType = "";
                requestUpCheckDetail.ProductCode = "";
                requestUpCheckDetail.ProductName = "";
                requestUpCheckDetail.Quantity = "";
                requestUpCheckDetail.Spec = "";
                requestUpCheckDetails.add(requestUpCheckDetail);
            }
            requestUpCheckMain.Codes = requestUpCheckDetails;
            billListEntities.add(requestUpCheckMain);
        }
        Gson gson = new Gson();
        return gson.toJson(billListEntities);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only logs the stop; no receivers or threads are released here.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e("Rfid", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void soundNull() {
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

    /**
     * Consumes every key event, so default key handling never runs; only a first, non-repeated
     * back press closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN
        ) {
            exitSure();

        }
        // Logs the hardware scan code of every key with an empty tag.
        Log.e("", event.getScanCode() + "");

        // Returning true for all keys means volume and other keys are not passed on to the system.
        return true;
    }

    /**
     * Always finishes the activity and reports true.
     */
    public boolean exitSure() {
        finish();
        return true;
    }

    /**
     * Converts a string of hex digit pairs into bytes and decodes them with the platform default
     * charset; for example "4A" gives 4 * 16 + 10 = 74.
     */
    public String hexStrToStr(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        // Length is halved with integer division, so an odd final character is never read.
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Only uppercase 0-9 and A-F are found in the lookup string; the high digit of each
            // pair is weighted by 16 and the low digit added below.
            int n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        // new String(byte[]) uses the platform default charset, so the same bytes can decode
        // differently on devices with other defaults.
        return new String(bytes);
    }

}
