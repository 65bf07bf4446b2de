/*
 * Builds a titled list dialog whose items report their index to the caller's listener.
 */
package talrovik.drug.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 列表选择对话框
 */
public class DialogUtil {

    /**
     * 功能：列表选择框，点击时which为所选项的序号
     */
    public static AlertDialog.Builder ShowAlertDlg(Context ctx, int icon, String[] items, String title,
                                                   boolean isCancelable, DialogInterface.OnClickListener listener) {
        // Returns the builder, not a dialog, so the caller must still call create or show.
        return new AlertDialog.Builder(ctx).setIcon(icon).setTitle(title).setItems(items, listener)
                .setCancelable(isCancelable);
    }
}
