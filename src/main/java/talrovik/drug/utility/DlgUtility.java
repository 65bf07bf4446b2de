/*
 * Static factories for the app's dialogs and toasts: a one-button alert, an OK/Cancel alert that
 * takes string resource ids, a horizontal progress dialog, and a toast wrapper. The factories
 * build their dialogs but never show them; the caller shows and dismisses them.
 */
package talrovik.drug.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 对话框及提示工具类
 */
public class DlgUtility {

    /**
     * 功能：只有一个确定按钮的提示框
     */
    public static AlertDialog getAlertDlg(Context ctx, int icon, String title, String msg, String btnOkText,
                                          boolean isCancelable, DialogInterface.OnClickListener okOnClick) {
        // With a null listener the OK button still appears and only closes the dialog.
        return new AlertDialog.Builder(ctx).setIcon(icon).setTitle(title).setMessage(msg)
                .setPositiveButton(btnOkText, okOnClick).setCancelable(isCancelable).create();
    }

    /**
     * 功能：确定/取消提示框
     */
    public static AlertDialog getAlertDlg(Context ctx, int icon, int titleId, int msgId, int btnOkId, int btnNoId,
                                          boolean isCancelable, DialogInterface.OnClickListener okOnClick,
                                          DialogInterface.OnClickListener noOnClick) {
        return new AlertDialog.Builder(ctx).setIcon(icon).setTitle(titleId).setMessage(msgId)
                .setPositiveButton(btnOkId, okOnClick).setNegativeButton(btnNoId, noOnClick)
                .setCancelable(isCancelable).create();
    }

    /**
     * 功能：水平进度框(0-100)，按钮只在给了监听时显示
     */
    public static ProgressDialog ProgressDlg2(Context ctx, int icon, int titleId, int msgId, int btnOkId, int btnNoId,
                                              boolean isCancelable, boolean isOutSideCancel,
                                              DialogInterface.OnClickListener okOnClick,
                                              DialogInterface.OnClickListener noOnClick) {
        // Progress runs from 0 to 100, so callers pass percentages to setProgress.
        ProgressDialog progressDialog = new ProgressDialog(ctx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setIcon(icon);
        progressDialog.setTitle(titleId);
        progressDialog.setMessage(ctx.getString(msgId));
        // A button's text is looked up only when that button gets a listener, so an id for a
        // button with no listener is never resolved and the button does not appear.
        if (okOnClick != null) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(btnOkId), okOnClick);
        }
        if (noOnClick != null) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(btnNoId), noOnClick);
        }
        // Touching outside the dialog and pressing back are controlled separately, by
        // isOutSideCancel and isCancelable.
        progressDialog.setCanceledOnTouchOutside(isOutSideCancel);
        progressDialog.setCancelable(isCancelable);
        return progressDialog;
    }

    /**
     * 功能：显示提示信息
     * @param isLong true显示较长时间
     */
    public static void toastMsg(Context ctx, String msg, boolean isLong) {
        Toast.makeText(ctx, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
