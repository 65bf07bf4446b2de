/*
 * Exercises BillManageActivity, which lists the stored bills of one FunType, filtered by its type
 * and state spinners. It acts on the checked rows: it opens their detail or scan screen, exports
 * them to OrderList.txt, uploads them to an HTTP service, or deletes them. Each test seeds the
 * database through CheckBusi, opens the screen, and drives it by clicks and confirmations. It then
 * checks the toasts, the started intents or the JSON sent out, and the rows left in each state.
 * Stored state is read back with getMainList(orderType, state, funType), where state "0" is
 * pending and "1" is exported or uploaded.
 */
package talrovik.drug.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.request.MRequestUpCheckMain;
import talrovik.drug.entity.request.RequestUpCheckMain;
import talrovik.drug.utility.SysDirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillManageActivityTest extends AppTest {
    private static final String C1 = "86001010000000000001", C2 = "86001020000000000002", C3 = "86001030000000000003";
    /**
     * Opened before each test, so seeding and checks use the same application database as the
     * screen.
     */
    private CheckBusi busi;

    @Before
    public void openDb() {
        busi = new CheckBusi(RuntimeEnvironment.getApplication());
    }

    /** A bill as the scan screens store it: one insert per code, OrderId and billNo alike. */
    private void bill(String no, String type, String funType, String... codes) {
        // A bill given two codes shows as one listed row with Qty 2; with no codes the loop runs
        // zero times and inserts nothing.
        for (String c : codes) {
            CheckMainEntity m = new CheckMainEntity();
            m.billNo = m.OrderId = no;
            m.OrderType = type;
            m.FunType = funType;
            m.UserName = "tester";
            m.InOutDate = "2024-05-06 09:30:00";
            m.CustomerId = "1001";
            m.CustomerName = "康源医药有限公司";
            m.DestroyMan = "李四";
            m.ReturnType = "1";
            m.BillState = "0";
            CheckDetailEntity d = new CheckDetailEntity();
            d.OrderId = no;
            d.drugCode = c;
            busi.insertBill(m, d);
        }
    }

    private static BillManageActivity open(String funType) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BillManageActivity.class).putExtra("FunType", funType);
        return Robolectric.buildActivity(BillManageActivity.class, i).setup().get();
    }

    private static ListView list(BillManageActivity m) {
        return m.findViewById(R.id.listView);
    }

    private static String cell(BillManageActivity m, int row, int id) {
        ListView lv = list(m);
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Spinner positions index the screen's own choices: type 0 covers all types and 1 narrows to
     * the purchase bill here; state 0 shows pending bills and 1 shows exported or uploaded ones,
     * as the tests below show.
     */
    private static void query(BillManageActivity m, int type, int state) {
        ((Spinner) m.findViewById(R.id.sp_bill_type)).setSelection(type);
        ((Spinner) m.findViewById(R.id.sp_bill_state)).setSelection(state);
        m.findViewById(R.id.btnQuery).performClick();
    }

    private static void selectRow(BillManageActivity m, int row) {
        ListView lv = list(m);
        ((CheckBox) lv.getAdapter().getView(row, null, lv).findViewById(R.id.list_select)).setChecked(true);
    }

    private static void selectAll(BillManageActivity m) {
        CheckBox all = m.findViewById(R.id.list_Allselect);
        // Unchecking first makes the final setChecked(true) a real change, so the select-all
        // listener fires even when the box is still checked from an earlier pass.
        all.setChecked(false);
        all.setChecked(true);
    }

    private static void click(BillManageActivity m, int id) {
        m.findViewById(id).performClick();
    }

    /** Clicks and confirms the question it asks. */
    private static void confirm(BillManageActivity m, int id) {
        click(m, id);
        // Presses the positive button of the most recent dialog, so the step fails at once if the
        // click raised no dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Intent next(BillManageActivity m) {
        return shadowOf(m).getNextStartedActivity();
    }

    @Test
    public void managesBillsFromTheMainMenu() throws Exception {
        bill("RK001", "PurchaseWareHouseIn", "1", C1, C2);
        bill("CK001", "SalesWareHouseOut", "1", C3);
        bill("UDI01", "PurchaseWareHouseIn", "2", "UDI-A");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.gvFunctions)).performItemClick(null, 2, 2);
        Intent i = shadowOf(main).getNextStartedActivity();
        // Position 2 of the function grid starts the screen with FunType 1, so only the two drug
        // bills are listed, not UDI01 with FunType 2.
        assertEquals("1", i.getStringExtra("FunType"));
        BillManageActivity m = Robolectric.buildActivity(BillManageActivity.class, i).setup().get();
        assertEquals(2, list(m).getAdapter().getCount());
        // Upload is hidden in the run mode the tests start in.
        assertEquals(View.GONE, m.findViewById(R.id.btn_upload).getVisibility());

        query(m, 1, 0);
        assertEquals(1, list(m).getAdapter().getCount());
        // Qty is the number of codes stored under the bill: RK001 was given C1 and C2, hence 2.
        assertEquals("RK001 2 康源医药有限公司", cell(m, 0, R.id.tv_billNo) + " " + cell(m, 0, R.id.tv_Qty) + " " + cell(m, 0, R.id.tv_customerName));
        selectRow(m, 0);
        click(m, R.id.btn_detail);
        Intent detail = next(m);
        assertEquals(BillDetailActivity.class.getName() + " RK001", detail.getComponent().getClassName() + " " + detail.getStringExtra("BillNo"));
        // The scan intent carries the number twice, as BillNo and OrderNo, which the scan screen
        // uses to reopen the stored bill.
        click(m, R.id.btn_scan);
        Intent scan = next(m);
        assertEquals(InStoreActivity.class.getName() + " RK001 RK001", scan.getComponent().getClassName() + " "
                + scan.getStringExtra("BillNo") + " " + scan.getStringExtra("OrderNo"));

        query(m, 0, 0);
        selectAll(m);
        // Export writes all checked pending bills as one JSON array, in list order, and moves them
        // to state 1, which empties the pending list.
        click(m, R.id.btn_export);
        assertEquals("导出成功！", toast());
        String json = new String(Files.readAllBytes(new File(SysDirs.getInstance().getExportDir(), "OrderList.txt").toPath()), "UTF-8");
        RequestUpCheckMain[] out = new Gson().fromJson(json, RequestUpCheckMain[].class);
        assertEquals(2, out.length);
        assertEquals("RK001 " + C1 + " " + C2, out[0].BillNo + " " + out[0].Codes.get(0).Code + " " + out[0].Codes.get(1).Code);
        assertEquals(0, list(m).getAdapter().getCount());

        query(m, 0, 1);
        assertEquals(2, list(m).getAdapter().getCount());
        selectRow(m, 0);
        click(m, R.id.btn_scan);
        // A bill that has left state 0 is refused by the scan button.
        assertEquals("已经上传的不能再扫描", toast());
        selectAll(m);
        // Delete removes the header and detail rows of the listed bills only; UDI01 belongs to
        // FunType 2 and keeps its code.
        confirm(m, R.id.btn_delete);
        assertEquals("删除成功", toast());
        assertEquals(0, list(m).getAdapter().getCount());
        assertEquals(0, busi.getDetailList("RK001").size());
        assertEquals(1, busi.getDetailList("UDI01").size());
    }

    @Test
    public void uploadsDrugAndUdiBillsAndReportsRefusals() throws Exception {
        startServer(new File("target/upgrade-none"));
        // With runMode 1 the upload goes to the server started above, which records each request
        // body.
        ConfigParams.runMode = 1;
        bill("RK001", "PurchaseWareHouseIn", "1", C1, C2);
        bill("UDI01", "SalesWareHouseOut", "2", "UDI-A");
        BillManageActivity drugs = open("1");
        BillManageActivity udi = open("2");
        // Both screens upload in turn, and each must empty its pending list on success.
        for (BillManageActivity m : new BillManageActivity[]{drugs, udi}) {
            selectAll(m);
            confirm(m, R.id.btn_upload);
            await(() -> "上传成功".equals(dialogMessage()));
            // Clearing the latest dialog keeps the next screen's wait from matching this screen's
            // success message.
            ShadowAlertDialog.reset();
            assertEquals(0, list(m).getAdapter().getCount());
        }
        List<String> got = server.getBills();
        RequestUpCheckMain d = new Gson().fromJson(got.get(0), RequestUpCheckMain.class);
        // A drug bill goes out in the RequestUpCheckMain form, whose OrderId joins the two stored
        // bill numbers with a dash, giving RK001-RK001.
        assertEquals("RK001-RK001 " + C1 + " " + C2, d.OrderId + " " + d.Codes.get(0).Code + " " + d.Codes.get(1).Code);
        MRequestUpCheckMain u = new Gson().fromJson(got.get(1), MRequestUpCheckMain.class);
        // A UDI bill uses the MRequestUpCheckMain form: SalesWareHouseOut becomes OutInType
        // WareHouseOut, customer id 1001 goes into ToCorpID, and the codes are plain strings.
        assertEquals("UDI01-UDI01 WareHouseOut 1001 UDI-A", u.CorpOrderID + " " + u.OutInType + " " + u.ToCorpID + " " + u.Codes[0]);
        // Each FunType now has exactly one bill in state 1.
        assertEquals(1, busi.getMainList("all", "1", "1").size());
        assertEquals(1, busi.getMainList("all", "1", "2").size());

        // the same bills once more: the back office refuses them and says so
        for (BillManageActivity m : new BillManageActivity[]{drugs, udi}) {
            query(m, 0, 1);
            selectAll(m);
            confirm(m, R.id.btn_upload);
            await(() -> String.valueOf(toast()).startsWith("上传失败！原因："));
            assertTrue(toast().contains("上传错误"));
            // Reset so that the next screen's wait cannot be ended by this screen's failure toast.
            ShadowToast.reset();
        }
        // The count stays at the two accepted uploads.
        assertEquals(2, server.getBills().size());
    }

    @Test
    public void exportLeavesBillsWithoutCodesPending() {
        bill("RK001", "PurchaseWareHouseIn", "1", C1);
        bill("RK002", "PurchaseWareHouseIn", "1", C2);
        // RK002 loses its only code, which leaves a header with no details.
        busi.deleteCheckDetail("RK002", C2);
        BillManageActivity m = open("1");
        selectAll(m);
        click(m, R.id.btn_export);
        // Export skips a bill without codes: RK002 stays pending while RK001 moves to state 1.
        assertEquals("RK001", busi.getMainList("all", "1", "1").get(0).billNo);
        assertEquals(1, busi.getMainList("all", "0", "1").size());
    }

    @Test
    public void uploadWithAnEmptyReplyIsAFailure() throws Exception {
        // An ad hoc server on a free loopback port answers every request with a SOAP envelope
        // whose body is empty.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        // Port 0 let the system choose the port, and getAddress reports the one it took.
        ConfigParams.webUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/PDAService";
        ConfigParams.runMode = 1;
        bill("RK001", "PurchaseWareHouseIn", "1", C1);
        BillManageActivity m = open("1");
        selectAll(m);
        confirm(m, R.id.btn_upload);
        try {
            await(() -> String.valueOf(toast()).startsWith("上传失败！原因："));
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            s.stop(0);
        }
        // An empty reply counts as a failure for that bill, which the toast names, and the bill
        // stays pending.
        assertTrue(toast().contains("单据号:RK001上传错误"));
        assertEquals(1, busi.getMainList("all", "0", "1").size());
    }

    @Test
    public void retailUploadSendsStoredFieldsAndReportsBillsWithoutCodes() throws Exception {
        startServer(new File("target/upgrade-none"));
        ConfigParams.runMode = 1;
        // Retail bills use FunType 3 with OrderType 205; CK002 is then left without codes.
        bill("CK001", "205", "3", C1);
        bill("CK002", "205", "3", C2);
        busi.deleteCheckDetail("CK002", C2);
        BillManageActivity m = open("3");
        // Upload with nothing checked only warns; detail with two rows checked asks for exactly
        // one.
        click(m, R.id.btn_upload);
        assertEquals("没有选中任何记录", toast());
        selectAll(m);
        click(m, R.id.btn_detail);
        assertEquals("请勾选一条记录", toast());
        confirm(m, R.id.btn_upload);
        await(() -> String.valueOf(toast()).startsWith("上传失败！原因："));
        // CK001 is still sent although CK002 fails, and the toast names CK002 with a code count of
        // 0.
        assertTrue(toast().contains("单据号:CK002扫描药监码数量为0"));
        RequestUpCheckMain sent = new Gson().fromJson(server.getBills().get(0), RequestUpCheckMain.class);
        // The request carries the stored OrderType, DestroyMan and ReturnType exactly as bill()
        // set them.
        assertEquals("CK001-CK001 205 李四 1 " + C1, String.join(" ", sent.OrderId, sent.OrderType, sent.DestroyMan, sent.ReturnType, sent.Codes.get(0).Code));
        assertEquals("CK001", busi.getMainList("all", "1", "3").get(0).billNo);
        assertEquals("CK002", busi.getMainList("all", "0", "3").get(0).billNo);
    }
}
