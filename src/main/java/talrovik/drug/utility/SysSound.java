/*
 * Plays the error tone from a SoundPool owned by one instance built on the application context.
 */
package talrovik.drug.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import talrovik.drug.R;
import talrovik.drug.syscontrol.MyOwnApplication;

public class SysSound {
	private static SysSound _instance = null;
	private SoundPool soundPool;
	private Context mContext;
	
	public static SysSound getIntance() {
		if(_instance == null) {
			_instance = new SysSound(MyOwnApplication.getInstance().getApplicationContext());
		}
		return _instance;
	}
	
	private SysSound(Context ctx) {
		mContext = ctx;
		// Allows up to 10 simultaneous streams on the system audio stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(mContext, R.raw.error01, 1);
	}
	
	// 类型2播放错误提示音（唯一加载的声音，ID为1）
	public void playSound(int i, int loop) {
		if(i == 2) {
			// Loading is asynchronous, so a call made before loading finishes plays nothing; loop
			// 0 plays once, -1 repeats forever.
			soundPool.play(1, 1, 1, 0, loop, 1);
		}
	}
	
}
