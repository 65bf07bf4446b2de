/*
 * Walks the customer chooser opened from a drug bill. It lists the customers that customers()
 * loads, filters them by a typed code, refuses to close without a choice, and returns RESULT_OK
 * once a row is picked. The bill screen then shows the chosen name and stores its id with the next
 * scanned code.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import talrovik.drug.AppTest;
import talrovik.drug.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talrovik.drug.Activity.InStoreActivityTest.C1;
import static talrovik.drug.Activity.InStoreActivityTest.text;

public class CustomerActivityTest extends AppTest {

    private static String name(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv_customer_name)).getText().toString();
    }

    @Test
    public void chooserListsFiltersAndReturnsTheCustomer() throws Exception {
        InStoreActivityTest.customers();
        InStoreActivity a = InStoreActivityTest.drugBill(R.id.LinearLayout_RuKu_CG).get();
        String no = text(a, R.id.tv_bill_no);
        a.findViewById(R.id.btnchoice).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The chooser is built from the intent the bill screen started for a result, so
        // receiveResult with that same intent reaches the matching request.
        CustomerActivity c = Robolectric.buildActivity(CustomerActivity.class, r.intent).setup().get();
        ListView lv = c.findViewById(R.id.listView);
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("康源医药有限公司", name(lv, 0));
        c.findViewById(R.id.btn_confirm).performClick();
        assertFalse(c.isFinishing());
        ((EditText) c.findViewById(R.id.tv_customercode)).setText("kh003");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("长青医药批发有限公司", name(lv, 0));
        lv.performItemClick(null, 0, 0);
        c.findViewById(R.id.btn_confirm).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The result arrives with null data, so the bill screen has to find the chosen customer
        // without reading extras from the result.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals("长青医药批发有限公司", text(a, R.id.tv_customer_no));
        scan(C1);
        // 1003 is the id of the one row the filter left, which the click chose.
        assertEquals("1003", InStoreActivityTest.main(InStoreActivityTest.PURCHASE, "0", "1", no).CustomerId);
    }
}
