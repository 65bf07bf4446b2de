/*
 * Tests CheckBusi against the fresh database AppTest provides. insert writes a header and one code
 * under bill RK1 and requires state 1 from insertBill; the test then reads back the bill list, the
 * bill's rows and the code checks.
 */
package talrovik.drug.business;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import talrovik.drug.AppTest;
import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.DrugEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CheckBusiTest extends AppTest {
    /**
     * C1 begins with 8600101, the AuthorizedNo of the drug the test registers; C9 matches no
     * registered drug.
     */
    private static final String C1 = "86001010000000000001", C9 = "86009990000000000009";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private CheckBusi busi;

    @Before
    public void openDb() {
        busi = new CheckBusi(ctx);
    }

    private void insert(String type, String customer, String code) {
        CheckMainEntity m = new CheckMainEntity();
        m.billNo = m.OrderId = "RK1";
        m.OrderType = type;
        m.FunType = "1";
        m.CustomerName = customer;
        m.BillState = "0";
        CheckDetailEntity d = new CheckDetailEntity();
        d.OrderId = "RK1";
        d.drugCode = code;
        assertEquals("1", busi.insertBill(m, d).getState());
    }

    @Test
    public void billKeepsFirstHeaderOneRowPerCodeAndNamesItsDrugs() {
        DrugEntity drug = new DrugEntity();
        drug.AuthorizedNo = "8600101";
        drug.ProductName = "阿莫西林胶囊";
        new DrugInfoBusi(ctx).insert(Collections.singletonList(drug));
        // Three inserts go to the same bill number: the first header (purchase, first customer)
        // stays, and C1 given twice makes one row, so Qty is 2.
        insert("PurchaseWareHouseIn", "康源医药有限公司", C1);
        insert("ReturnWareHouseIn", "济安大药房连锁有限公司", C1);
        insert("ReturnWareHouseIn", "济安大药房连锁有限公司", C9);

        List<CheckMainEntity> bills = busi.getMainList("PurchaseWareHouseIn", "0", "1");
        assertEquals("RK1 康源医药有限公司 2", bills.get(0).billNo + " " + bills.get(0).CustomerName + " " + bills.get(0).Qty);
        assertEquals(0, busi.getMainList("ReturnWareHouseIn", "0", "1").size());
        List<CheckDetailEntity> codes = busi.getDetailList("RK1");
        // Rows come in insert order; C1 gets its drug's name, and C9, which has no drug, gets 未知.
        assertEquals("阿莫西林胶囊 未知", codes.get(0).drugEntity.ProductName + " " + codes.get(1).drugEntity.ProductName);
        assertTrue(busi.checkExists(C1, "PurchaseWareHouseIn"));
        // checkExists also compares the order type.
        assertFalse(busi.checkExists(C1, "ReturnWareHouseIn"));
    }
}
