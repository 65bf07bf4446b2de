package talrovik.drug.utility;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

import talrovik.drug.entity.BaseItem;

/**
 * Binds a list of BaseItem to any AdapterView through an ArrayAdapter, with each row showing the
 * item's toString text.
 */
public class ControlHelper {
    public static <T extends AdapterView> void BindAdapterView(Context _context,T view, List<BaseItem> list) {
        view.setAdapter(new ArrayAdapter<BaseItem>(_context,android.R.layout.simple_list_item_1,list));
    }

    /**
     * viewId is a layout resource whose root must be a TextView for this ArrayAdapter constructor;
     * a null Integer throws when unboxed.
     */
    public static <T extends AdapterView> void BindAdapterView(Context _context,T view, List<BaseItem> list,Integer viewId) {
        view.setAdapter(new ArrayAdapter<BaseItem>(_context,viewId,list));
    }
}
