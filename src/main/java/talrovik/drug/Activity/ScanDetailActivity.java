/*
 * Shows the scan records of one bill in a list. The launching intent supplies a bill number and a
 * function type as extras. initView sets up five column headers, creates the CheckBusi helper and
 * reads those extras. It then calls bindData, which fetches the bill's scan details and hands
 * them, with the function type, to the list adapter.
 */
package talrovik.drug.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import talrovik.drug.R;
import talrovik.drug.adapter.ScanDetailAdapter;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.entity.ScanDetailEntity;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.CommonUtility;

public class ScanDetailActivity  extends BaseActivity implements View.OnClickListener {
    private ScanDetailAdapter billDetailAdapter;
    private CheckBusi checkBusi;
    private ListView lvData;

    //记录类型
    private String billNo;
    private String funType;
    private List<Integer> listItemID = new ArrayList<>();


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_activity_scandetail);
        initTitleBar("扫描数据分析");
        setHeaderTitle(R.id.tv_0, "选择", 50);
        setHeaderTitle(R.id.tv_1, "单据号", 200);
        setHeaderTitle(R.id.tv_2, "编号", 200);
        setHeaderTitle(R.id.tv_3, "单据时间", 200);
        setHeaderTitle(R.id.tv_4, "往来单位", 200);

        super.setRightSettingBtnVisibility(View.GONE);
        lvData = findViewById(R.id.listView);
        // CheckBusi must exist before bindData runs, since bindData queries it for the rows.
        this.checkBusi=new CheckBusi(this.getApplicationContext());


        // The intent must carry extras: getExtras returns null when there are none, and the
        // getString calls below would then throw.
        Bundle bundle= this.getIntent().getExtras();
        billNo=bundle.getString("BillNo");
        funType=bundle.getString("FunType");
        bindData();
    }

    /**
     * Width is given in dp and converted to pixels for the screen density, e.g. 200 dp becomes 400
     * px at a density factor of 2; the view is forced visible whatever the layout declared.
     */
    public  void setHeaderTitle(int TextViewId, String text, int width) {
        TextView text0 = (TextView) findViewById(TextViewId);
        text0.setWidth(CommonUtility.getInstance().dip2px(this, width));
        text0.setText(text);
        text0.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定数据
     */
    private void bindData() {

        // The list is read synchronously on the UI thread before the adapter is attached.
        List<ScanDetailEntity> alldetail = checkBusi.getScanDetailList(billNo);
        billDetailAdapter = new ScanDetailAdapter(ScanDetailActivity.this, alldetail,funType);
        lvData.setAdapter(billDetailAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
