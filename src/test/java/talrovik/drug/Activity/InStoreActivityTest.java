/*
 * Drives InStoreActivity, the scan screen of a bill, from the main menu as a user would. Drug
 * bills come through the in-menu tiles of company type 0, and UDI bills through the grid of
 * company type 1. Static helpers build these screens, seed t_drug and t_customer, and read back
 * the stored headers and codes; the other activity tests import them along with the code
 * constants. The tests feed scanned or typed codes to the screen and check its fields, its toasts,
 * the stored rows, and the exported OrderList.txt or the JSON sent to the upload server. They also
 * check the scanner settings and the error-tone player the screen handles.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.scanner.impl.ReaderManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.business.CheckBusi;
import talrovik.drug.business.CustomerBusi;
import talrovik.drug.business.DrugInfoBusi;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.DrugEntity;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysDirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InStoreActivityTest extends AppTest {
    /**
     * Twenty-digit drug codes: C1 begins with 8600101, the AuthorizedNo that drugs() stores, and
     * C2 with a prefix no seeded drug has.
     */
    static final String C1 = "86001010000000000001", C2 = "86001020000000000002";
    /**
     * U1 and U2 differ, so a UDI bill stores both.
     */
    static final String U1 = "(01)06901234567892(17)271231(10)A01", U2 = "(01)06901234567892(21)0002";
    static final String PURCHASE = "PurchaseWareHouseIn";

    /** Main menu (company type) → its in-menu, as the user goes. */
    static Activity inMenu(int companyType) throws Exception {
        // The menu class is read from the started intent, so this helper works for whichever
        // screen the main menu opens for the company type.
        ConfigParams.companyType = companyType;
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.gvFunctions)).performItemClick(null, 0, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    /** The bill screen with the intent the menu started. */
    static ActivityController<InStoreActivity> bill(Activity menu) {
        Intent i = shadowOf(menu).getNextStartedActivity();
        // Fails the test if the tap opened any screen other than the bill screen.
        assertEquals(InStoreActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(InStoreActivity.class, i).setup();
    }

    static ActivityController<InStoreActivity> drugBill(int tile) throws Exception {
        Activity menu = inMenu(0);
        menu.findViewById(tile).performClick();
        return bill(menu);
    }

    static ActivityController<InStoreActivity> udiBill() throws Exception {
        Activity menu = inMenu(1);
        ((GridView) menu.findViewById(R.id.gvFunctions)).performItemClick(null, 0, 0);
        // For company type 1, position 0 of the menu's grid opens the UDI bill.
        return bill(menu);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** t_drug as the drug import fills it: the first line of the stand-in's Drugcode.txt. */
    static void drugs() {
        DrugEntity d = new DrugEntity();
        // AuthorizedNo 8600101 is the prefix of C1, and the tests rely on this to have C1 show
        // this drug's name.
        d.ProdType = "化学药品"; d.CustomerName = "华泰制药有限公司"; d.ProductName = "阿莫西林胶囊";
        d.ProdModel = "胶囊剂"; d.Spec = "0.25g"; d.PackageSpec = "24粒/盒"; d.AuthorizedNo = "8600101";
        List<DrugEntity> l = new ArrayList<>();
        l.add(d);
        new DrugInfoBusi(RuntimeEnvironment.getApplication()).insert(l);
    }

    /** t_customer as the customer import fills it from the stand-in's Customers.txt (name,code,id). */
    static void customers() throws Exception {
        List<ResponseDownBasic.DataArry> l = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/server/data/Customers.txt").toPath())) {
            // Each line needs at least three comma-separated fields, or reading f[2] throws.
            String[] f = line.split(",");
            ResponseDownBasic.DataArry c = new ResponseDownBasic.DataArry();
            c.CompName = f[0]; c.CompCode = f[1]; c.CompId = f[2];
            l.add(c);
        }
        new CustomerBusi(RuntimeEnvironment.getApplication()).insert(l);
    }

    static List<String> codes(String billNo) {
        List<String> l = new ArrayList<>();
        // Codes come back in the order getDetailList returns them, and the tests compare that
        // order with the scan order.
        for (CheckDetailEntity d : new CheckBusi(RuntimeEnvironment.getApplication()).getDetailList(billNo)) l.add(d.drugCode);
        return l;
    }

    /**
     * Returns null when no header of that type, state and FunType has the number, so a caller that
     * reads a field fails with a NullPointerException on a missing bill.
     */
    static CheckMainEntity main(String orderType, String state, String funType, String billNo) {
        for (CheckMainEntity m : new CheckBusi(RuntimeEnvironment.getApplication()).getMainList(orderType, state, funType))
            if (m.OrderId.equals(billNo)) return m;
        return null;
    }

    static void confirm() {
        // Presses the positive button of the latest dialog; a missing dialog makes this throw.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Scanner into the bill number field, then the customer code (focus moves on by itself). */
    private static void header(Activity a, String billNo, String customerId) {
        // Focus is set first so that the number goes into the bill field rather than the code
        // field.
        a.findViewById(R.id.tv_bill_no).requestFocus();
        scan(billNo);
        scan(customerId);
    }

    private void upload(Activity a) {
        a.findViewById(R.id.btn_upload).performClick();
        confirm();
    }

    @Test
    public void drugBillStoresScannedAndTypedCodesAndDeletes() throws Exception {
        drugs();
        InStoreActivity a = drugBill(R.id.LinearLayout_RuKu_CG).get();
        assertEquals("采购入库", text(a, R.id.tvTitle));
        String no = text(a, R.id.tv_bill_no);
        // With automatic numbering the screen proposes RK followed by 18 digits.
        assertTrue(no, no.matches("RK\\d{18}"));
        scan(C1);
        assertEquals("阿莫西林胶囊", text(a, R.id.tv_prodname_no));
        assertEquals("24粒/盒", text(a, R.id.tv_packagespec_no));
        EditText typed = a.findViewById(R.id.tv_drug_no);
        typed.setText(C2);
        // IME_ACTION_DONE stores a typed code just as a scan would.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // C2 matches no seeded drug, so the name field is left empty.
        assertEquals("", text(a, R.id.tv_prodname_no));
        assertEquals("总数量:2", text(a, R.id.tv_summary));
        assertEquals(List.of(C1, C2), codes(no));
        CheckMainEntity m = main(PURCHASE, "0", "1", no);
        assertEquals("tester", m.UserName);
        ((CheckBox) a.findViewById(R.id.ckdel)).setChecked(true);
        // With ckdel checked, a scan removes the code instead of adding it, and the total drops.
        scan(C1);
        assertEquals(List.of(C2), codes(no));
        assertEquals("总数量:1", text(a, R.id.tv_summary));
    }

    @Test
    public void udiBillFromDeviceMenuTakesAnyCode() throws Exception {
        InStoreActivity a = udiBill().get();
        assertEquals("UDI码", text(a, R.id.tv_drug_id));
        assertEquals(View.GONE, a.findViewById(R.id.linear1).getVisibility());
        String no = text(a, R.id.tv_bill_no);
        scan(U1);
        scan(U1);
        // A second scan of the same code is refused and not stored again.
        assertEquals("此药监码已扫描过,不能重复扫描!", toast());
        assertEquals(List.of(U1), codes(no));
        // The stored header carries FunType 2 for a UDI bill.
        assertEquals("2", main(PURCHASE, "0", "2", no).FunType);
    }

    @Test
    public void refusesWrongRepeatedAndUnscannedCodesPerOrderType() throws Exception {
        ActivityController<InStoreActivity> c = drugBill(R.id.LinearLayout_RuKu_CG);
        InStoreActivity a = c.get();
        String no = text(a, R.id.tv_bill_no);
        // A code one digit short, a leading 9 and a trailing letter are each refused as not being
        // a drug code.
        for (String bad : new String[]{"8600101000000000001", "96001010000000000001", "8600101000000000000A"}) {
            scan(bad);
            assertEquals(bad, "扫描的码不是药监码", toast());
        }
        scan(C1);
        // btn_create starts a new bill and clears the total, but the code stored under the old
        // bill still counts as scanned.
        a.findViewById(R.id.btn_create).performClick();
        assertEquals("总数量:0", text(a, R.id.tv_summary));
        scan(C1);
        assertEquals("此药监码已扫描过,不能重复扫描!", toast());
        ((CheckBox) a.findViewById(R.id.ckdel)).setChecked(true);
        scan(C2);
        // Delete mode refuses a code that was never scanned, and C1 stays stored.
        assertEquals("未扫描此药监码,不能删除!", toast());
        assertEquals(List.of(C1), codes(no));
        c.destroy();
        // the repeat check holds within one order type only
        a = drugBill(R.id.LinearLayout_RuKu_TH).get();
        scan(C1);
        assertEquals(List.of(C1), codes(text(a, R.id.tv_bill_no)));
    }

    @Test
    public void customerByScanWhileCustomerFieldHasFocus() throws Exception {
        customers();
        InStoreActivity a = drugBill(R.id.LinearLayout_RuKu_CG).get();
        String no = text(a, R.id.tv_bill_no);
        a.findViewById(R.id.tv_customer_no).requestFocus();
        // With the customer field focused, a scan is looked up as a customer id; 9999 is not in
        // t_customer.
        scan("9999");
        assertEquals("来往单位不存在，请先下载往来单位", toast());
        scan("1001");
        assertEquals("康源医药有限公司", text(a, R.id.tv_customer_no));
        // A customer that is found moves focus to the code field, so the next scan is taken as a
        // code.
        assertTrue(a.findViewById(R.id.tv_drug_no).isFocused());
        scan(C1);
        CheckMainEntity m = main(PURCHASE, "0", "1", no);
        // The customer set on the header is stored with the insert of the first code.
        assertEquals("1001", m.CustomerId);
        assertEquals("康源医药有限公司", m.CustomerName);
    }

    @Test
    public void resumedBillKeepsItsCustomer() throws Exception {
        customers();
        ActivityController<InStoreActivity> c = drugBill(R.id.LinearLayout_RuKu_CG);
        InStoreActivity a = c.get();
        String no = text(a, R.id.tv_bill_no);
        a.findViewById(R.id.tv_customer_no).requestFocus();
        scan("1001");
        scan(C1);
        c.destroy();
        // what bill management's continue-scanning sends
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InStoreActivity.class).putExtra("OrderType", PURCHASE)
                .putExtra("title", "继续采集扫描").putExtra("FunType", "1").putExtra("BillNo", no).putExtra("OrderNo", no);
        // Reopening with BillNo and OrderNo loads the stored bill: its number, customer and count
        // come back, and the customer can no longer be changed.
        a = Robolectric.buildActivity(InStoreActivity.class, i).setup().get();
        assertEquals(no, text(a, R.id.tv_bill_no));
        assertEquals("康源医药有限公司", text(a, R.id.tv_customer_no));
        assertEquals("总数量:1", text(a, R.id.tv_summary));
        assertFalse(a.findViewById(R.id.btnchoice).isEnabled());
        scan(C2);
        a.findViewById(R.id.btn_export).performClick();
        // The export of the resumed bill holds the customer and both codes, the one scanned
        // earlier and C2.
        JsonObject j = JsonParser.parseString(Files.readString(new File(SysDirs.getInstance().getExportDir(), "OrderList.txt").toPath())).getAsJsonObject();
        assertEquals("1001", j.get("CustomerId").getAsString());
        assertEquals(2, j.getAsJsonArray("Codes").size());
    }

    @Test
    public void exportInUsbModeWritesOrderListAndMarksBill() throws Exception {
        InStoreActivity a = drugBill(R.id.LinearLayout_RuKu_CG).get();
        assertEquals(View.GONE, a.findViewById(R.id.btn_upload).getVisibility());
        File out = new File(SysDirs.getInstance().getExportDir(), "OrderList.txt");
        a.findViewById(R.id.btn_export).performClick();
        // Exporting an empty bill only warns and writes no file.
        assertEquals("扫描药监码数量为0", toast());
        assertFalse(out.exists());
        String no = text(a, R.id.tv_bill_no);
        scan(C1);
        scan(C2);
        a.findViewById(R.id.btn_export).performClick();
        assertEquals("导出成功！", toast());
        JsonObject j = JsonParser.parseString(Files.readString(out.toPath())).getAsJsonObject();
        assertEquals(no, j.get("OrderId").getAsString());
        assertEquals(PURCHASE, j.get("OrderType").getAsString());
        assertEquals("tester", j.get("UserName").getAsString());
        // InOutDate is written as yyyy-MM-dd HH:mm:ss.
        assertTrue(j.get("InOutDate").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(C2, j.getAsJsonArray("Codes").get(1).getAsJsonObject().get("Code").getAsString());
        // After export the header moves to state 1 and the screen starts over with a total of 0.
        assertEquals("1", main(PURCHASE, "1", "1", no).BillState);
        assertEquals("总数量:0", text(a, R.id.tv_summary));
    }

    @Test
    public void uploadDrugBillInWifiModeAndRefusedRepeat() throws Exception {
        startServer(new File("target/upgrade-none"));
        customers();
        ConfigParams.runMode = 1;
        // Without automatic numbering the bill number field starts empty, and header() fills it.
        ConfigParams.autoOrder = false;
        InStoreActivity a = drugBill(R.id.LinearLayout_RuKu_CG).get();
        assertEquals(View.GONE, a.findViewById(R.id.btn_export).getVisibility());
        assertEquals("", text(a, R.id.tv_bill_no));
        header(a, "RK0001", "1001");
        scan(C1);
        upload(a);
        // Success is shown as a dialog and failure as a toast, so each wait looks for a different
        // one.
        await(() -> "上传成功".equals(dialogMessage()));
        JsonObject j = JsonParser.parseString(server.getBills().get(0)).getAsJsonObject();
        assertEquals("RK0001", j.get("OrderId").getAsString());
        assertEquals("1001", j.get("CustomerId").getAsString());
        assertEquals(C1, j.getAsJsonArray("Codes").get(0).getAsJsonObject().get("Code").getAsString());
        assertEquals("1", main(PURCHASE, "1", "1", "RK0001").BillState);
        // A successful upload marks the header state 1 and clears the bill number for the next
        // bill.
        assertEquals("", text(a, R.id.tv_bill_no));
        // the same bill number again: the back office refuses, the user is told why
        header(a, "RK0001", "1001");
        scan(C2);
        upload(a);
        await(() -> toast() != null);
        assertEquals("上传失败！原因：单据RK0001已上传, 不能重复上传", toast());
        // The refused upload leaves the server with only the first bill.
        assertEquals(1, server.getBills().size());
    }

    @Test
    public void uploadUdiBillInWifiModeAndRefusedRepeat() throws Exception {
        startServer(new File("target/upgrade-none"));
        customers();
        ConfigParams.runMode = 1;
        InStoreActivity a = udiBill().get();
        String no = text(a, R.id.tv_bill_no);
        a.findViewById(R.id.tv_customer_no).requestFocus();
        // For this purchase bill the customer id 1002 is sent as FromCorpID.
        scan("1002");
        scan(U1);
        scan(U2);
        upload(a);
        await(() -> "上传成功".equals(dialogMessage()));
        JsonObject j = JsonParser.parseString(server.getBills().get(0)).getAsJsonObject();
        assertEquals(no, j.get("CorpOrderID").getAsString());
        assertEquals(PURCHASE, j.get("BillType").getAsString());
        assertEquals("WareHouseIn", j.get("OutInType").getAsString());
        assertEquals("1002", j.get("FromCorpID").getAsString());
        // UDI codes go out as a plain string array, in scan order.
        assertEquals("[\"" + U1 + "\",\"" + U2 + "\"]", j.get("Codes").toString());
        assertEquals("1", main(PURCHASE, "1", "2", no).BillState);
        ((EditText) a.findViewById(R.id.tv_bill_no)).setText(no);
        // The bill field was cleared on success, so the old number is typed back to upload under
        // it again.
        scan("(01)06901234567892(21)0003");
        upload(a);
        await(() -> toast() != null);
        assertTrue(toast(), toast().startsWith("上传失败！原因：") && toast().contains("已上传"));
        assertEquals(1, server.getBills().size());
    }

    @Test
    public void closingPutsTheScannerSettingsBack() throws Exception {
        ReaderManager r = ReaderManager.getInstance();
        // Values set before the screen opens must be back after destroy(), whatever the screen set
        // while it was open.
        r.setOutPutMode(2);
        r.setEndCharMode(3);
        drugBill(R.id.LinearLayout_RuKu_CG).destroy();
        assertEquals(2, r.getOutPutMode());
        assertEquals(3, r.getEndCharMode());
    }

    @Test
    public void errorTonePlayerIsReleasedWhenItEnds() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the screen creates.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        drugBill(R.id.LinearLayout_RuKu_CG);
        scan("96001010000000000001");
        // Runs the main looper one second ahead, so the tone can finish and its completion step
        // can run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, players.size());
        // END is the state after release(), so the player that played the tone has been released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void failedStoreIsReportedAndNotCounted() throws Exception {
        InStoreActivity a = drugBill(R.id.LinearLayout_RuKu_CG).get();
        // Dropping checkDetail makes the next detail insert fail inside the database layer.
        SqliteDB.getInstance(a, true).exeSqlStr("drop table checkDetail", false);
        scan(C1);
        assertTrue(toast(), toast().contains("checkDetail"));
        // The failed code is not counted.
        assertEquals("总数量:0", text(a, R.id.tv_summary));
    }
}
