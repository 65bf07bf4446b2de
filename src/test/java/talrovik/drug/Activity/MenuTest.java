/*
 * Checks the main menu, the in and out menus and closing of every screen by treating each menu's
 * tiles as a label-to-click map. tiles() reads a GridView's items when the screen has one and
 * otherwise collects clickable LinearLayout rows from the view tree. Each test clicks every tile,
 * reads the intent the shadow recorded and opens that screen from the intent to check its extras
 * and title. ConfigParams.companyType is a static that must be set before MainActivity is built.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.constants.ConfigParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main menu, the in/out menus and closing the screens. */
public class MenuTest extends AppTest {

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // A null intent lets Robolectric supply a default one for the class.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Activity open(Intent started) throws ClassNotFoundException {
        // Opens whatever screen a captured intent names, loading the class from its component
        // name.
        return open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
    }

    private static String label(View v) {
        // Depth-first search that returns the first TextView's text under v, or null when there is
        // none.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = label(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** A menu's tiles by label: the items of its grid, or its clickable tile rows. */
    private static Map<String, Runnable> tiles(Activity a) {
        // A LinkedHashMap keeps tiles in screen order so they line up with the expected arrays;
        // two tiles sharing a label would collapse into one entry.
        Map<String, Runnable> m = new LinkedHashMap<>();
        GridView g = a.findViewById(R.id.gvFunctions);
        for (int i = 0; g != null && i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            // The lambda needs an effectively final copy of the loop index.
            int p = i;
            m.put(label(v), () -> g.performItemClick(v, p, p));
        }
        // Grid menus and row menus are handled by the same map, so only one source fills it.
        if (g == null) rows(a.getWindow().getDecorView(), m);
        return m;
    }

    private static void rows(View v, Map<String, Runnable> m) {
        // A clickable LinearLayout counts as a tile, and the walk still descends into it, so
        // nested clickable rows are added too.
        if (v instanceof LinearLayout && v.hasOnClickListeners()) m.put(label(v), v::performClick);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            rows(((ViewGroup) v).getChildAt(i), m);
    }

    @Test
    public void mainMenuOpensTheScreensOfTheCompanyType() throws Exception {
        // Row index equals the company type: 0 for the base menus, 1 for the M menus, 2 for the
        // retail L menus.
        Class<?>[][] menus = {{InMainActivity.class, OutMainActivity.class},
                {MInMainActivity.class, MOutMainActivity.class}, {LInMainActivity.class, LOutMainActivity.class}};
        for (int type = 0; type < 3; type++) {
            // Set before MainActivity is built so its tiles lead to that type's menus.
            ConfigParams.companyType = type;
            Activity a = open(MainActivity.class, null);
            Class<?>[] expect = {menus[type][0], menus[type][1], BillManageActivity.class,
                    DownMainActivity.class, SysConfigActivity.class};
            Map<String, Runnable> tiles = tiles(a);
            assertEquals("[入库, 出库, 单据管理, 数据下载, 参数设置]", tiles.keySet().toString());
            int i = 0;
            for (Runnable tile : tiles.values()) {
                tile.run();
                Intent next = shadowOf(a).getNextStartedActivity();
                assertEquals(expect[i++].getName(), next.getComponent().getClassName());
                // The third tile, bill management, gets FunType type + 1; type 2, for example,
                // sends "3", the retail value LInStoreActivityTest also uses.
                if (i == 3) assertEquals(String.valueOf(type + 1), next.getStringExtra("FunType"));
                // Opening each started screen checks that it can be built from the menu's own
                // intent.
                assertTrue(open(next).getWindow().getDecorView().isShown());
            }
        }
    }

    @Test
    public void everyTileOpensTheBillScreenWithItsOrderTypeAndTitle() throws Exception {
        // The third element is either the tile count (Integer) or the space-separated retail order
        // types, whose count is the tile count.
        Object[][] menus = {{InMainActivity.class, "1", 8}, {OutMainActivity.class, "1", 12},
                {MInMainActivity.class, "2", 8}, {MOutMainActivity.class, "2", 12},
                {LInMainActivity.class, "3", "102 103"}, {LOutMainActivity.class, "3", "321 322 323 202 205 206 209"}};
        for (Object[] menu : menus) {
            Activity a = open(((Class<?>) menu[0]).asSubclass(Activity.class), null);
            // the retail menus send numeric order types; the others name the label's string
            String[] codes = menu[2] instanceof String ? ((String) menu[2]).split(" ") : null;
            Map<String, Runnable> tiles = tiles(a);
            assertEquals(codes == null ? menu[2] : codes.length, tiles.size());
            int i = 0;
            for (Map.Entry<String, Runnable> tile : tiles.entrySet()) {
                tile.getValue().run();
                Intent next = shadowOf(a).getNextStartedActivity();
                String type = next.getStringExtra("OrderType");
                assertEquals(tile.getKey(), next.getStringExtra("title"));
                assertEquals(menu[1], next.getStringExtra("FunType"));
                if (codes != null) assertEquals(codes[i++], type);
                else assertEquals(tile.getKey(), a.getString(a.getResources().getIdentifier(type, "string", a.getPackageName())));
                assertEquals((codes == null ? InStoreActivity.class : LInStoreActivity.class).getName(),
                        next.getComponent().getClassName());
                // The bill screen's title must equal the label of the tile that opened it.
                assertEquals(tile.getKey(), ((TextView) open(next).findViewById(R.id.tvTitle)).getText().toString());
            }
        }
    }

    @Test
    public void backKeyAndTitleArrowCloseTheScreens() {
        Class<?>[] screens = {MainActivity.class, InMainActivity.class, OutMainActivity.class, MInMainActivity.class,
                MOutMainActivity.class, LInMainActivity.class, LOutMainActivity.class, BillManageActivity.class,
                DownMainActivity.class, SysConfigActivity.class};
        // One shared intent with FunType "1" serves every screen, since BillManageActivity reads
        // that extra.
        Intent intent = new Intent().putExtra("FunType", "1");
        for (Class<?> screen : screens) {
            intent.setClass(RuntimeEnvironment.getApplication(), screen);
            Activity a = open(screen.asSubclass(Activity.class), intent);
            // Both down and up events are dispatched so the screen sees a full back press.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), a.isFinishing());
            // A new instance is needed because the first one is already finishing.
            a = open(screen.asSubclass(Activity.class), intent);
            a.findViewById(R.id.title_left_btn).performClick();
            assertTrue(screen.getSimpleName() + " arrow", a.isFinishing());
        }
    }
}
