/*
 * Drives the bill detail screens through Robolectric. A drug bill is opened from the in-menu and
 * two codes are scanned. The 明细 button then starts BillDetailActivity, whose list and delete
 * button are checked against the stored detail rows. A UDI bill's ScanDetailActivity is checked
 * for how it labels its rows. Bills, seed data and lookups come from InStoreActivityTest's
 * helpers, so both files must agree on its constants and on the drug row that drugs() stores.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import talrovik.drug.AppTest;
import talrovik.drug.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static talrovik.drug.Activity.InStoreActivityTest.C1;
import static talrovik.drug.Activity.InStoreActivityTest.C2;
import static talrovik.drug.Activity.InStoreActivityTest.U1;
import static talrovik.drug.Activity.InStoreActivityTest.U2;
import static talrovik.drug.Activity.InStoreActivityTest.codes;
import static talrovik.drug.Activity.InStoreActivityTest.text;

public class BillDetailActivityTest extends AppTest {

    /** Row {position} of the screen's list, as the list draws it. */
    private static View row(ListView lv, int position) {
        // Passing null as the recycled view makes the adapter inflate and bind a fresh row on
        // every call, so two calls for one position give two separate views.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses 明细 on a bill screen, which pauses, and opens the detail screen it started. */
    static BillDetailActivity detail(ActivityController<? extends Activity> bill) {
        bill.get().findViewById(R.id.btn_detail).performClick();
        Intent i = shadowOf(bill.get()).getNextStartedActivity();
        // The bill screen is paused before the detail screen is built, as the real lifecycle would
        // do, so that a later resume() on this controller runs the bill screen's resume step.
        bill.pause();
        return Robolectric.buildActivity(BillDetailActivity.class, i).setup().get();
    }

    @Test
    public void billDetailListsAndDeletesSelectedCodes() throws Exception {
        InStoreActivityTest.drugs();
        ActivityController<InStoreActivity> c = InStoreActivityTest.drugBill(R.id.LinearLayout_RuKu_CG);
        InStoreActivity a = c.get();
        String no = text(a, R.id.tv_bill_no);
        scan(C1);
        scan(C2);
        BillDetailActivity d = detail(c);
        ListView lv = d.findViewById(R.id.listView);
        assertEquals(2, lv.getAdapter().getCount());
        View first = row(lv, 0);
        // C1 begins with 8600101, the AuthorizedNo that drugs() stored, so its row shows that
        // drug's name; C2 matches no t_drug row and gets the fallback label.
        assertEquals(C1, cell(first, R.id.tv_drugcode_no));
        assertEquals("阿莫西林胶囊", cell(first, R.id.tv_prodname_no));
        assertEquals("未知", cell(row(lv, 1), R.id.tv_prodname_no));
        // Delete with no row checked only warns and leaves both codes stored.
        d.findViewById(R.id.btn_delete).performClick();
        assertEquals("没有选中任何记录", toast());
        ((CheckBox) first.findViewById(R.id.list_select1)).setChecked(true);
        d.findViewById(R.id.btn_delete).performClick();
        InStoreActivityTest.confirm();
        assertEquals("删除成功", toast());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(List.of(C2), codes(no));
        // back on the bill screen the deleted code no longer counts
        c.resume();
        assertEquals("总数量:1", text(a, R.id.tv_summary));
    }

    @Test
    public void scanDetailListsUdiCodes() throws Exception {
        InStoreActivity a = InStoreActivityTest.udiBill().get();
        scan(U1);
        scan(U2);
        a.findViewById(R.id.btn_detail1).performClick();
        ScanDetailActivity s = Robolectric.buildActivity(ScanDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListAdapter l = ((ListView) s.findViewById(R.id.listView)).getAdapter();
        assertEquals(2, l.getCount());
        View second = row(s.findViewById(R.id.listView), 1);
        assertEquals(U2, cell(second, R.id.tv_drugcode_no));
        // For a UDI bill the code column carries the UDI label and the drug-name section linear1
        // is hidden.
        assertEquals("UDI码", cell(second, R.id.tv_drugcode_id));
        assertEquals(View.GONE, second.findViewById(R.id.linear1).getVisibility());
    }
}
