/*
 * Manual run of the app: it starts BackOfficeServer on a free port and writes its addresses into
 * the saved WEB_URL and ConfigParams. It then starts the package's launcher activity through
 * Robolectric, draws its window into a 480×800 bitmap and saves that as a PNG. The server is
 * stopped in the finally block even when launching or drawing fails.
 */
package talrovik.drug;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import backoffice.BackOfficeServer;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.utility.SysSharedPreference;

/**
 * The README's start command: the host's part. Starts the back-office stand-in, points the app's
 * settings at it, runs the manifest's launcher activity and writes target/start.png.
 * Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The folder must exist; while it holds no packages the server offers no upgrade.
        File upgrade = new File("target/upgrade");
        upgrade.mkdirs();
        BackOfficeServer server = BackOfficeServer.start(0, new File("stubs/server/data"), upgrade);
        try {
            android.content.Context app = RuntimeEnvironment.getApplication();
            new SysSharedPreference(app).setItemValue("WEB_URL", server.getUrl() + "/PDAService");
            ConfigParams.AuthUrl = server.getUrl() + "/PDAAPI.aspx";
            ConfigParams.mUpgradeUrl = server.getUrl() + "/";
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher's class is loaded by name; asSubclass throws ClassCastException if it
            // is not an Activity.
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // Without a display nothing sizes the window, so it is measured and laid out to
            // exactly the bitmap's 480×800 before drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Started " + cls.getName() + " against " + server.getUrl() + "; screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
