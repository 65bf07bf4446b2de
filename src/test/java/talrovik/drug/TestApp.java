/*
 * Application for the Robolectric runs: it sets the storage state, android_id and media durations
 * before calling MyOwnApplication.onCreate, so the app's own setup already sees them.
 */
package talrovik.drug;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import talrovik.drug.syscontrol.MyOwnApplication;

/**
 * The host's part before the app's own setup: external storage mounted, a device id and sound
 * output for every media file, as on the terminal. Named in robolectric.properties.
 */
public class TestApp extends MyOwnApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the terminal answers a System read of android_id with the Secure value
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a21c9d7e45b60");
        Settings.System.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a21c9d7e45b60");
        // Every media source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        super.onCreate();
    }
}
