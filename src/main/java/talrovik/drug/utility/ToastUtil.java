/*
 * Shows a short toast through the application instance, so callers need no Context of their own.
 */
package talrovik.drug.utility;

import android.widget.Toast;

import talrovik.drug.syscontrol.MyOwnApplication;

/**
 * 不需要Context的提示信息
 */
public class ToastUtil {

    public static void showMessage(String msg) {
        Toast.makeText(MyOwnApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
