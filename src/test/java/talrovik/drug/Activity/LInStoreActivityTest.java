/*
 * Drives the retail bill screen under Robolectric the way a user reaches it: a tile of a retail in
 * or out menu starts it, and the captured intent builds it. Each test types header fields and
 * feeds codes through the inherited scan helper or the code box. It then checks the summary, the
 * bills stored through CheckBusi, the exported JSON file parsed with Gson, or the request the test
 * server received. Stored bills and detail rows outlive the screen within a test, which is why
 * BillManageActivity, BillDetailActivity and CheckBusi see what the bill screen saved.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.request.RequestUpCheckMain;
import talrovik.drug.utility.SysDirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LInStoreActivityTest extends AppTest {
    /**
     * Two distinct 20-digit codes that the tests treat as valid; several assertions depend on C1
     * being scanned before C2.
     */
    private static final String C1 = "86001010000000000001", C2 = "86001020000000000002";

    /** Opens tile n of a retail menu and the bill screen it starts. */
    private static ActivityController<LInStoreActivity> bill(Class<? extends Activity> menu, int n) {
        // setup() runs the menu through its lifecycle so the grid and its adapter exist; the click
        // passes a null view with position and id both n.
        Activity m = Robolectric.buildActivity(menu).setup().get();
        GridView gv = m.findViewById(R.id.gvFunctions);
        gv.performItemClick(null, n, n);
        // The menu's intent is only recorded by the shadow, not launched, so building
        // LInStoreActivity with it carries the tile's extras such as title and OrderType.
        Intent next = shadowOf(m).getNextStartedActivity();
        return Robolectric.buildActivity(LInStoreActivity.class, next).setup();
    }

    private static LInStoreActivity open(Class<? extends Activity> menu, int n) {
        // Callers that never drive the lifecycle again only need the activity, not the controller.
        return bill(menu, n).get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<CheckMainEntity> bills(Activity a, String state) {
        // The tests pass state "0" for a bill only saved while scanning and "1" once export or
        // upload has succeeded.
        return new CheckBusi(a).getMainList("all", state, "3");
    }

    @Test
    public void retailBillKeepsHeaderFieldsAndTypedNumberWithItsCodes() {
        // Tile 4 of the retail out menu; MenuTest lists that menu's order types as 321 322 323 202
        // 205 206 209, so index 4 gives the 205 asserted at the end.
        LInStoreActivity a = open(LOutMainActivity.class, 4);
        assertEquals("销毁出库", text(a, R.id.tvTitle));
        assertEquals(View.GONE, a.findViewById(R.id.linear11).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linear13).getVisibility());
        type(a, R.id.tv_bill_no, "XH-0001");
        type(a, R.id.tv_ReturnCase_no, "过期");
        type(a, R.id.tv_DestroyMan_no, "李四");
        type(a, R.id.tv_DestroyNum_no, "D123");
        type(a, R.id.tv_SuperviseMan_no, "王五");
        type(a, R.id.tv_SuperviseNum_no, "S456");
        // The first code comes from the scan helper and the second is typed and submitted with the
        // IME done action; both paths add to the bill, giving a total of 2.
        scan(C1);
        EditText code = a.findViewById(R.id.tv_drug_no);
        code.setText(C2);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("总数量:2", text(a, R.id.tv_summary));
        // Once codes are on the bill its number can no longer be edited.
        assertFalse(a.findViewById(R.id.tv_bill_no).isEnabled());
        // The detail button hands the bill number to the next screen as the BillNo extra.
        a.findViewById(R.id.btn_detail).performClick();
        assertEquals("XH-0001", shadowOf(a).getNextStartedActivity().getStringExtra("BillNo"));

        // bill management of the retail type lists the typed bill with both codes
        Intent i = new Intent(a, BillManageActivity.class).putExtra("FunType", "3");
        BillManageActivity m = Robolectric.buildActivity(BillManageActivity.class, i).setup().get();
        ListView lv = m.findViewById(R.id.listView);
        // Building row 0 straight from the adapter avoids needing a laid-out ListView.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("XH-0001", ((TextView) row.findViewById(R.id.tv_billNo)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_Qty)).getText().toString());
        CheckMainEntity b = bills(a, "0").get(0);
        // One joined string checks eight header fields at once; PaperworkType and ReturnType were
        // never typed, so those two come from the screen's defaults.
        assertEquals("205 过期 李四 D123 王五 S456 身份证 1",
                String.join(" ", b.OrderType, b.ReturnCase, b.DestroyMan, b.DestroyNum, b.SuperviseMan, b.SuperviseNum,
                        b.PaperworkType, b.ReturnType));
    }

    @Test
    public void exportsRetailBillAndStartsANewOne() throws Exception {
        // Tile 0 of the retail in menu, whose order type is 102.
        LInStoreActivity a = open(LInMainActivity.class, 0);
        // Without setting ConfigParams.runMode, the upload button is hidden and export is offered;
        // the upload test sets runMode 1 and sees the reverse.
        assertEquals(View.GONE, a.findViewById(R.id.btn_upload).getVisibility());
        String no = text(a, R.id.tv_bill_no);
        type(a, R.id.tv_outbill_no, "SJ-778");
        scan(C1);
        a.findViewById(R.id.btn_export).performClick();
        assertEquals("导出成功！", toast());
        File f = new File(SysDirs.getInstance().getExportDir(), "OrderList.txt");
        // The export is read back as UTF-8 JSON of a RequestUpCheckMain, the same type the server
        // receives on upload.
        RequestUpCheckMain sent = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), "UTF-8"), RequestUpCheckMain.class);
        assertEquals(no + " 102 SJ-778 " + C1, String.join(" ", sent.OrderId, sent.OrderType, sent.upperCorpOrderID, sent.Codes.get(0).Code));
        // After export the bill is stored with state "1", and the screen starts over with a new
        // number, an empty outbill field and a zero total.
        assertEquals(no, bills(a, "1").get(0).billNo);
        assertNotEquals(no, text(a, R.id.tv_bill_no));
        assertEquals("", text(a, R.id.tv_outbill_no));
        assertEquals("总数量:0", text(a, R.id.tv_summary));
    }

    @Test
    public void uploadsRetailBillAndReportsARefusal() throws Exception {
        // runMode is static and set before the screen opens so the upload layout is used.
        startServer(new File("target/upgrade-none"));
        ConfigParams.runMode = 1;
        LInStoreActivity a = open(LInMainActivity.class, 1);
        assertEquals(View.GONE, a.findViewById(R.id.btn_export).getVisibility());
        a.findViewById(R.id.tv_PaperworkType_no).performClick();
        // The paperwork-type field opens a list dialog; item 1 is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("护照", text(a, R.id.tv_PaperworkType_no));
        type(a, R.id.tv_PaperworkId_no, "E1234567");
        type(a, R.id.tv_ReturnCase_no, "破损");
        String no = text(a, R.id.tv_bill_no);
        scan(C1);
        upload(a);
        // Upload completes asynchronously, so the test polls until the success dialog appears.
        await(() -> "上传成功".equals(dialogMessage()));
        RequestUpCheckMain sent = new Gson().fromJson(server.getBills().get(0), RequestUpCheckMain.class);
        assertEquals(no + " 103 护照 E1234567 破损 " + C1, String.join(" ", sent.OrderId, sent.OrderType, sent.PaperworkType,
                sent.PaperworkId, sent.ReturnCase, sent.Codes.get(0).Code));
        // After upload the chosen paperwork type stays on screen for the next bill while the
        // paperwork id is cleared.
        assertEquals("护照 E1234567", bills(a, "1").get(0).PaperworkType + " " + bills(a, "1").get(0).PaperworkId);
        assertEquals("护照", text(a, R.id.tv_PaperworkType_no));
        assertEquals("", text(a, R.id.tv_PaperworkId_no));

        // the same bill number once more: the back office refuses it and the bill stays on screen
        type(a, R.id.tv_bill_no, no);
        scan(C2);
        upload(a);
        // String.valueOf keeps the wait from failing while no toast exists yet.
        await(() -> String.valueOf(toast()).startsWith("上传失败！原因："));
        assertTrue(toast().contains("已上传, 不能重复上传"));
        // The refused upload adds nothing to the server's list.
        assertEquals(1, server.getBills().size());
        assertEquals(no, text(a, R.id.tv_bill_no));
    }

    @Test
    public void codesDeletedInDetailLeaveTheRetailBill() throws Exception {
        // The controller is kept so the bill screen can be resumed after the detail screen changes
        // its rows.
        ActivityController<LInStoreActivity> c = bill(LOutMainActivity.class, 0);
        LInStoreActivity a = c.get();
        scan(C1);
        scan(C2);
        BillDetailActivity d = BillDetailActivityTest.detail(c);
        ListView lv = d.findViewById(R.id.listView);
        ((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_select1)).setChecked(true);
        d.findViewById(R.id.btn_delete).performClick();
        InStoreActivityTest.confirm();
        assertEquals("删除成功", toast());
        // Resuming makes the bill screen reread its rows, so the total drops from 2 to 1.
        c.resume();
        assertEquals("总数量:1", text(a, R.id.tv_summary));
        scan(C1);
        // The deleted C1 is no longer on the bill, so scanning it again is not rejected as a
        // repeat.
        assertNotEquals("此药监码已扫描,不能重复扫描!", toast());
        assertEquals("总数量:2", text(a, R.id.tv_summary));
        a.findViewById(R.id.btn_export).performClick();
        File f = new File(SysDirs.getInstance().getExportDir(), "OrderList.txt");
        RequestUpCheckMain sent = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), "UTF-8"), RequestUpCheckMain.class);
        // Export order follows the current rows: the surviving C2 first, then the rescanned C1.
        assertEquals(List.of(C2, C1), sent.Codes.stream().map(x -> x.Code).collect(Collectors.toList()));
    }

    /**
     * Upload asks for confirmation first; the positive button of the latest dialog confirms it.
     */
    private static void upload(Activity a) {
        a.findViewById(R.id.btn_upload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void refusesWrongRepeatedAndUnscannedCodes() {
        LInStoreActivity a = open(LOutMainActivity.class, 0);
        // Exporting an empty bill is refused with the zero-count toast.
        a.findViewById(R.id.btn_export).performClick();
        assertEquals("扫描药监码数量为0", toast());
        // A 19-digit input, one digit shorter than C1, is rejected as not being a valid code.
        scan("8600101000000000000");
        assertEquals("扫描的码不是药监码", toast());
        scan(C1);
        scan(C1);
        assertEquals("此药监码已扫描,不能重复扫描!", toast());
        ((CheckBox) a.findViewById(R.id.ckdel)).setChecked(true);
        scan(C2);
        assertEquals("未扫描此药监码,不能删除!", toast());
        scan(C1);
        assertEquals("总数量:0", text(a, R.id.tv_summary));
        assertEquals(0, new CheckBusi(a).getDetailList(text(a, R.id.tv_bill_no)).size());
    }
}
