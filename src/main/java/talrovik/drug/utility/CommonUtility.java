/*
 * A lazily created singleton that fronts SysSound for the error beep, plus a static dp-to-pixel
 * helper.
 */
package talrovik.drug.utility;

import android.content.Context;

/**
 * 错误提示音及尺寸换算
 */
public class CommonUtility {
	private static CommonUtility _instance = null;

	public static CommonUtility getInstance() {
		if(_instance == null) {
			_instance = new CommonUtility();
		}
		return _instance;
	}

	// 预先加载错误提示音(SysSound)
	public void InitSound(Context ctx) {
		SysSound.getIntance();
	}

	// 播放一次错误提示音
	public void PlayErorr() {
		SysSound.getIntance().playSound(2, 0);
	}

	// dp转换为像素
	public static int dip2px(Context ctx, int dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 gives
		// 16.5 plus 0.5, which is 17.
		return (int) (dpValue * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
