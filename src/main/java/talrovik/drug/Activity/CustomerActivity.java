/*
 * Lets the user pick one partner unit (往来单位) from the list CustomerBusi returns, narrow the list
 * by typing, and confirm the pick. bindData loads mDataList once as the unfiltered source; each
 * text change builds a filtered copy from it and binds a new adapter. Tapping a row stores that
 * entry in mSelectDetail and highlights it. Confirm copies its id and name into ConfigParams,
 * writes them through SysSharedPreference, sets RESULT_OK and finishes, while cancel, the title
 * back button and the back key finish with no result set, so the caller receives Android's default
 * RESULT_CANCELED.
 */
package talrovik.drug.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import talrovik.drug.R;
import talrovik.drug.adapter.CustomerScanAdapter;
import talrovik.drug.business.CustomerBusi;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.constants.SysConstants;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.CommonUtility;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SysSharedPreference;
import talrovik.drug.utility.SysSound;

public class CustomerActivity extends BaseActivity implements View.OnClickListener {

    private CustomerScanAdapter customerScanAdapter;
    private Button btnCancel, btnComfirm;
    private ListView lvData;
    private TextView tvCustomerCode;  //往来单位筛选
    private CustomerBusi customerBusi;

    /**
     * The full list is loaded once in bindData; queryDataByQty always filters this list, not the
     * last filtered one, so clearing the filter text brings every row back.
     */
    private List<ResponseDownBasic.DataArry> mDataList; //往来单位列表数据
    /**
     * Null until a row is tapped. Confirm does nothing while it is null, and the chosen entry
     * stays set when the filter later replaces the adapter.
     */
    private ResponseDownBasic.DataArry mSelectDetail;   //当前选中对象
    private SysSharedPreference configSys;//系统配置参数

    //监听ui界面的广播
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

    /**
     * On the main looper; for what == 1 it shows msg.obj's text in a prompt dialog, so msg.obj
     * must be non-null, and other codes are ignored.
     */
    private Handler myHandlerUI = new Handler() {
        //子类必须重写此方法,接受数据
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //输出msg.obj.toString()
                    DlgUtility.getAlertDlg(CustomerActivity.this,
                            R.mipmap.ic_launcher,
                            CustomerActivity.this.getString(R.string.prompt),
                            msg.obj.toString(),
                            CustomerActivity.this.getString(R.string.confirm),
                            false,
                            null).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_activity_customer);
        initTitleBar("选择往来单位");
        super.setRightSettingBtnVisibility(View.GONE);
        btnComfirm = (Button) findViewById(R.id.btn_confirm);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        tvCustomerCode = (TextView) findViewById(R.id.tv_customercode);
        lvData = (ListView) findViewById(R.id.listView);

        btnComfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        //设置标题
        setHeaderTitle(R.id.tv_0, "往来单位编号", 120);
        setHeaderTitle(R.id.tv_1, "往来单位名称", 300);

        customerBusi = new CustomerBusi(getApplicationContext());
        // Must exist before the confirm button can be used, because confirm writes the selection
        // through it.
        configSys = new SysSharedPreference(getApplicationContext());
        bindData();
    }

    /**
     * 设置头列合并后的表头
     *
     * @param tvId   --控件ID值
     * @param sTitle --标题
     * @param tvLen  --宽度
     */
    public void setHeaderTitle(int tvId, String sTitle, int tvLen) {
        TextView headTitle = (TextView) findViewById(tvId);
        headTitle.setWidth(CommonUtility.getInstance().dip2px(this, tvLen));
        headTitle.setText(sTitle);
        headTitle.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        mDataList = customerBusi.getCustomerInfo();
        customerScanAdapter = new CustomerScanAdapter(CustomerActivity.this, mDataList);
        lvData.setAdapter(customerScanAdapter);

        lvData.setOnItemClickListener((parent, view, position, id) -> {
            // The item comes from the adapter currently bound, so a tap on a filtered list picks
            // the right entry from that filtered list.
            mSelectDetail = (ResponseDownBasic.DataArry) parent.getItemAtPosition(position);
            customerScanAdapter.setIsSelected(position);
            customerScanAdapter.notifyDataSetChanged();
        });

        tvCustomerCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fires on every edit. Empty text matches every row, since contains("") is true,
                // so deleting the last character shows the full list again.
                if (tvCustomerCode.getText() != null) {
                    String qty = tvCustomerCode.getText().toString();
                    List<ResponseDownBasic.DataArry> listData = queryDataByQty(qty);
                    // A new adapter is created for each keystroke, and the previous adapter's
                    // highlight state goes with the old one.
                    customerScanAdapter = new CustomerScanAdapter(CustomerActivity.this, listData);
                    lvData.setAdapter(customerScanAdapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 根据输入项返回查询结果
     *
     * @param qty 筛选内容
     * @return 匹配的往来单位
     */
    private List<ResponseDownBasic.DataArry> queryDataByQty(String qty) {
        // CompCode is matched case-insensitively, but CompId and CompName are matched as typed;
        // for example "ab" matches CompCode "XAB1" but not CompName "AB". Results keep mDataList's
        // order.
        List<ResponseDownBasic.DataArry> dataMapList = new ArrayList<>();
        for (int i = 0; i < mDataList.size(); i++) {
            ResponseDownBasic.DataArry customer = mDataList.get(i);
            if (customer.CompCode.toUpperCase().contains(qty.toUpperCase())
                    || customer.CompId.contains(qty)
                    || customer.CompName.contains(qty)
                    ) {
                dataMapList.add(customer);
            }
        }
        return dataMapList;
    }


    /**
     * 注册广播,扫描数据
     */
    private void initScanner() {
        // 注册广播,扫描二维码
        IntentFilter scanDataIntentFilter = new IntentFilter(SysConstants.SCN_CUST_ACTION_SCODE);
        registerReceiver(scanDataReceiver, scanDataIntentFilter);
    }

    /**
     * Current local time as year-month-day and 24-hour time with seconds; a new formatter is made
     * per call.
     */
    public static String getCurTime() {
        Date date = new Date();//获取当前时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回上层
            case R.id.title_left_btn:
                exitSure();
                // Returning skips super.onClick for the title back button; the other cases
                // continue to it.
                return;
            //确认选中的往来单位
            case R.id.btn_confirm:
                // Without a selection the confirm button just falls through, with no message, and
                // the screen stays open.
                if (mSelectDetail != null) {
                    //记录最近一次采集的往来单位
                    ConfigParams.customerId = String.valueOf(mSelectDetail.CompId);
                    ConfigParams.customerName = mSelectDetail.CompName;

                    //同时保存往来单位记录,进行保存
                    configSys.setItemValue(ConfigConstants.CUSTOMER_ID, ConfigParams.customerId);
                    configSys.setItemValue(ConfigConstants.CUSTOMER_NAME, ConfigParams.customerName);

                    //设置返回页面
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case R.id.btn_cancel:
                exitSure();
                break;
            default:
                break;
        }
        // Still reached after finish() on confirm or cancel, so the base class also sees those
        // clicks.
        super.onClick(v);
    }


    @Override
    // 重写onResume
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.e("Rfid", "onStop");
    }


    /**
     * activity 执行onDestroy操作
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void soundNull() {
        myHandlerUI.postDelayed(new Runnable() {
            @Override
            public void run() {
                SysSound.getIntance().playSound(999, 0);// 默认提示音
            }
        }, 10);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every key press is consumed by returning true; only the first, non-repeated back press
     * finishes the screen, and that exit leaves the result unset.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 重写物理按键事件(方法)
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // action=0按下，1释放
            exitSure();
        }
        Log.e("", "" + event.getScanCode());

        return true;
    }

    /**
     * Finishes without setResult and always returns true.
     */
    public boolean exitSure() {
        finish();
        return true;
    }

    /**
     * Each pair of uppercase hex digits becomes one byte, e.g. "4A" gives 4 * 16 + 10 = 74; the
     * bytes are decoded with the platform default charset, and with an odd length the last
     * character is dropped.
     */
    public String hexStrToStr(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];

        int n;
        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16 + str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }

        return new String(bytes);
    }

}
