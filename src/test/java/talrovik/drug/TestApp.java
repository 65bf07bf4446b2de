package talrovik.drug;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;

import talrovik.drug.syscontrol.MyOwnApplication;

/**
 * The host's part before the app's own setup: external storage mounted and a device id, as on
 * the terminal. Named in robolectric.properties.
 */
public class TestApp extends MyOwnApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a21c9d7e45b60");
        super.onCreate();
    }
}
