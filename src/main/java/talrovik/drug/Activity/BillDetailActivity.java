/*
 * Shows the detail rows of one bill and lets the user tick rows and delete them. initView reads
 * BillNo and FunType from the launching intent's extras and calls bindData, which queries
 * CheckBusi by bill number and sets a fresh BillDetailAdapter on the list. Deleting rebuilds
 * listItemID from the adapter's tick state, asks for confirmation, deletes each ticked row by its
 * order id and drug code, then rebinds so the list matches storage again. The title back button,
 * the cancel button and the hardware back key all end in exitSure, which finishes the activity.
 */
package talrovik.drug.Activity;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import talrovik.drug.R;
import talrovik.drug.adapter.BillDetailAdapter;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.constants.SysConstants;
import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.CommonUtility;
import talrovik.drug.utility.DlgUtility;
import talrovik.drug.utility.SoundPlayUtil;
import talrovik.drug.utility.SysSound;
import talrovik.drug.utility.ToastUtil;

public class BillDetailActivity extends BaseActivity implements View.OnClickListener {

    private BillDetailAdapter billDetailAdapter;
    private Button btndelete;
    private ListView lvData;
    private CheckBusi checkBusi;

    /**
     * Key passed to CheckBusi.getDetailList on every bindData, so every rebind reloads the same
     * bill.
     */
    private String billNo;      //单号
    /**
     * Not used for the query; it is only handed to each new BillDetailAdapter.
     */
    private String funType;     //业务功能类型
    /**
     * Adapter positions of the ticked rows, rebuilt by getCheckItems at the start of each delete;
     * the confirm callback reads it later, so it must still match the adapter that was bound when
     * the dialog opened.
     */
    private List<Integer> listItemID = new ArrayList<>();   //选中项的位置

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
     * Runs on the activity's main looper; a message with what == 1 shows msg.obj's text in a
     * prompt dialog with one confirm button, so msg.obj must be non-null for that code, and every
     * other code is ignored.
     */
    private Handler myHandlerUI = new Handler() {
        //子类必须重写此方法,接受数据
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //输出msg.obj.toString()
                    DlgUtility.getAlertDlg(BillDetailActivity.this,
                            R.mipmap.ic_launcher,
                            BillDetailActivity.this.getString(R.string.prompt),
                            msg.obj.toString(),
                            BillDetailActivity.this.getString(R.string.confirm),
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
        setContentView(R.layout.layout_activity_billdetail);
        initTitleBar("药监码明细");
        super.setRightSettingBtnVisibility(View.GONE);

        lvData = (ListView) findViewById(R.id.listView);
        btndelete = (Button) findViewById(R.id.btn_delete);
        btndelete.setOnClickListener(this);
        checkBusi = new CheckBusi(getApplicationContext());
        // The bundle is used without a null check, so the activity must be started with extras
        // carrying BillNo and FunType.
        Bundle bundle = getIntent().getExtras();
        billNo = bundle.getString("BillNo");
        funType = bundle.getString("FunType");
        // Must run after lvData and checkBusi are assigned above, since bindData uses both.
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
        // A new adapter is built on each call, so any tick state from the previous adapter is
        // discarded after a rebind.
        List<CheckDetailEntity> listData = checkBusi.getDetailList(billNo);
        billDetailAdapter = new BillDetailAdapter(BillDetailActivity.this, listData, funType);
        lvData.setAdapter(billDetailAdapter);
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
     * Formats the current local time in 24-hour form with seconds, giving a 19-character string; a
     * new formatter is created on each call.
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
                // Returning here skips super.onClick for the title back button, while the other
                // cases fall through to it.
                return;

            //删除记录
            case R.id.btn_delete:
                delBill();
                break;


            case R.id.btn_cancel:
                exitSure();
                break;
            default:
                break;
        }
        super.onClick(v);
    }


    /**
     * 获取选中项的ID
     */
    private void getCheckItems() {
        listItemID.clear();
        //list集合对比adapter集合
        for (int i = 0; i < billDetailAdapter.mChecked.size(); i++) {
            if (billDetailAdapter.mChecked.get(i)) {
                listItemID.add(i);
            }
        }

        // The list left for delBill comes from this second pass, which reads each row entity's
        // checks flag; it loops over mChecked's size, so mChecked and listInfo must have the same
        // length.
        listItemID.clear();
        for (int i = 0; i < billDetailAdapter.mChecked.size(); i++) {
            if (billDetailAdapter.listInfo.get(i).checks) {
                listItemID.add(i);
            }
        }
    }


    /**
     * 删除记录
     */
    private void delBill() {
        //检查是否选中了记录
        getCheckItems();
        // With nothing ticked, the user gets an error sound and message and no confirmation dialog
        // is shown.
        if (listItemID.size() == 0) {
            String msg = "没有选中任何记录";
            SoundPlayUtil.playError(this, msg);
            return;
        }

        DlgUtility.getAlertDlg(this,
                R.mipmap.ic_launcher,
                R.string.prompt,
                R.string.delete_confirm,
                R.string.confirm,
                R.string.cancel,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each position is resolved through the adapter still bound, which is why
                        // the rebind waits until every ticked row has been deleted.
                        for (Integer aInteger : listItemID) {
                            //获取选中行的数据
                            CheckDetailEntity entity = (CheckDetailEntity) billDetailAdapter.getItem(aInteger);
                            //获取选中行的单号
                            String orderId = entity.OrderId;
                            //获取选中行的药品编码
                            String drugCode = entity.drugCode;
                            //根据单号和药品编码删除记录
                            checkBusi.deleteCheckDetail(orderId, drugCode);
                        }
                        String msg = "删除成功";
                        ToastUtil.showMessage(msg);
                        // Reloading after the deletes drops the removed rows and resets every
                        // tick, because bindData replaces the adapter.
                        bindData();
                    }
                },
                new DialogInterface.OnClickListener() {
                    // Cancelling changes nothing; listItemID is rebuilt on the next delete attempt
                    // anyway.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        ).show();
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
     * Returns true for every key, so no key-down reaches the base class; only the first,
     * non-repeated back press calls exitSure.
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
     * Finishes without setting a result and always returns true.
     */
    public boolean exitSure() {
        finish();
        return true;
    }

    /**
     * Turns each pair of uppercase hex digits into one byte and decodes the bytes with the
     * platform default charset; for example "4A" gives 4 * 16 + 10 = 74. With an odd length, the
     * last character is left out because of the integer division.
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
