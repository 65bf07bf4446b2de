package talrovik.drug.utility;

import android.app.Activity;
import android.media.MediaPlayer;

import talrovik.drug.R;

/**
 * <p>Description: 播放错误警告声音类  </p>
 */
public class SoundPlayUtil {
	/**
	 * <p>Title: playRepeatScan  </p>
	 * <p>Description: 播放重复扫描警告  </p>
	 * param act
	 */
	public static void playRepeatScan(Activity act, String msg) {
		/**播放警告铃声扬声器*/
		CommonUtility.getInstance().PlayErorr();
		/**弹出提示*/
		ToastUtil.showMessage(msg);
	}
	
	/**
	 * <p>Title: playError  </p>
	 * <p>Description: 播放错误警告 </p>
	 * param act
	 */
	public static void playError(Activity act, String msg) {
		// Each call creates a new player, so errors in quick succession can overlap their sounds
		// while the message shows.
		MediaPlayer mp = MediaPlayer.create(act, R.raw.error);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		ToastUtil.showMessage(msg);
	}
}
