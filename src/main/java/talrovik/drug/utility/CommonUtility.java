package talrovik.drug.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import talrovik.drug.R;

/**
 * 错误提示音及尺寸换算
 */
public class CommonUtility {
	private static CommonUtility _instance = null;
	private SoundPool soundPool;
	private int soundError;

	public static CommonUtility getInstance() {
		if(_instance == null) {
			_instance = new CommonUtility();
		}
		return _instance;
	}

	// 加载错误提示音
	public void InitSound(Context ctx) {
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundError = soundPool.load(ctx, R.raw.error01, 1);
	}

	// 播放一次错误提示音
	public void PlayErorr() {
		soundPool.play(soundError, 1, 1, 0, 0, 1);
	}

	// dp转换为像素
	public static int dip2px(Context ctx, int dpValue) {
		return (int) (dpValue * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
