/*
 * Exercises DataUpgradeApk's version query and program download against a served folder of program
 * files. It checks the JSON answers, the saved files and the progress messages sent to a Handler.
 * Each call runs on a worker thread while the test waits. The main looper is then drained, so the
 * handler's messages reach the messages list before any assertion reads it.
 */
package com.selrador.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import talrovik.drug.AppTest;
import talrovik.drug.constants.ConfigParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataUpgradeApkTest extends AppTest {
    private static final String PKG = "talrovik.drug";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each message is recorded as its what code, a space and its text, for example "200"
            // followed by the progress text.
            messages.add(msg.what + " " + msg.obj);
        }
    };
    private String save;

    /** Upgrade folder with two versions of the program; the second as an apk and as a zip. */
    private void serve() throws Exception {
        // The program files live under upgrade/Download, and the upgrade folder itself is what
        // startServer receives.
        File download = tmp.newFolder("upgrade", "Download");
        write(new File(download, PKG + "_1.0.1.apk"), "old");
        write(new File(download, PKG + "_1.0.2.apk"), "程序 1.0.2");
        // The zip holds the 1.0.2 apk under its own name but with different text, so a test can
        // tell an extracted file from a direct download.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(download, PKG + "_1.0.2.zip")))) {
            z.putNextEntry(new ZipEntry(PKG + "_1.0.2.apk"));
            z.write("压缩的 1.0.2".getBytes(StandardCharsets.UTF_8));
        }
        startServer(download.getParentFile());
        // The save path ends with a separator; saveFolderWithoutSeparator removes it.
        save = tmp.newFolder("save").getPath() + File.separator;
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs a blocking call off the main thread, as the app would, delivering its messages. */
    private static JSONObject off(Callable<String> call) throws Exception {
        FutureTask<String> f = new FutureTask<>(call);
        new Thread(f).start();
        // The test waits for the worker before idling the main looper, so messages posted during
        // the call are delivered before f.get is parsed.
        await(f::isDone);
        ShadowLooper.idleMainLooper();
        return new JSONObject(f.get());
    }

    private JSONObject fetch(String version, boolean zip) throws Exception {
        return off(() -> DataUpgradeApk.getSpeProgram(app, ConfigParams.mUpgradeUrl, "KH001", PKG, version,
                ".apk", zip, false, save, handler));
    }

    @Test
    public void serverVersionThenDownload() throws Exception {
        serve();
        // The server reports the highest version of this package, 1.0.2, not 1.0.1.
        JSONObject v = off(() -> DataUpgradeApk.getServerVersion(ConfigParams.mUpgradeUrl, "KH001", PKG, handler));
        assertTrue(v.getBoolean("status"));
        assertEquals("1.0.2", v.getString("version"));
        JSONObject r = fetch(v.getString("version"), false);
        assertTrue(r.getString("message"), r.getBoolean("status"));
        assertEquals(save + PKG + "_1.0.2.apk", r.getString("filefullpath"));
        assertEquals("程序 1.0.2", read(r.getString("filefullpath")));
        assertTrue(messages.contains("200 正在下载文件..."));
        assertTrue(messages.contains("200 下载完成，请稍候..."));
    }

    @Test
    public void zipIsUnpackedAndOlderFilesCleared() throws Exception {
        serve();
        // The save folder is seeded with an older version in both forms, a newer 1.0.10 and
        // another package's file. Only this package's older files are expected to go, so 1.0.10
        // must compare above 1.0.2 numerically, not as text.
        write(new File(save + PKG + "_1.0.1.apk"), "old");
        write(new File(save + PKG + "_1.0.1.zip"), "old");
        write(new File(save + PKG + "_1.0.10.apk"), "newer");
        write(new File(save + "other.app_1.0.1.apk"), "other");
        JSONObject r = fetch("1.0.2", true);
        assertTrue(r.getString("message"), r.getBoolean("status"));
        // filefullpath points at the apk taken out of the zip, while the zip itself stays in the
        // save folder.
        assertEquals("压缩的 1.0.2", read(r.getString("filefullpath")));
        assertTrue(new File(save + PKG + "_1.0.2.zip").isFile());
        assertFalse(new File(save + PKG + "_1.0.1.apk").exists());
        assertFalse(new File(save + PKG + "_1.0.1.zip").exists());
        assertTrue(new File(save + PKG + "_1.0.10.apk").exists());
        assertTrue(new File(save + "other.app_1.0.1.apk").exists());
    }

    @Test
    public void saveFolderWithoutSeparator() throws Exception {
        serve();
        save = save.substring(0, save.length() - 1);
        JSONObject r = fetch("1.0.2", false);
        assertTrue(r.getString("message"), r.getBoolean("status"));
        assertEquals("程序 1.0.2", read(r.getString("filefullpath")));
    }

    @Test
    public void interruptedDownloadResumes() throws Exception {
        serve();
        assertTrue(fetch("1.0.2", false).getBoolean("status"));
        String part = save + PKG + "_1.0.2.apk";
        byte[] whole = Files.readAllBytes(new File(part).toPath());
        // Cutting to 4 bytes ends in the middle of a character, since the first Chinese character
        // takes 3 bytes in UTF-8. The second fetch must complete the file from there.
        Files.write(new File(part).toPath(), Arrays.copyOf(whole, 4));
        assertTrue(fetch("1.0.2", false).getBoolean("status"));
        assertEquals("程序 1.0.2", read(part));
    }

    @Test
    public void partOfOtherContentIsRefusedByItsMd5AndFetchedAgain() throws Exception {
        serve();
        assertTrue(fetch("1.0.2", false).getBoolean("status"));
        String part = save + PKG + "_1.0.2.apk";
        // "old!" is also 4 bytes, so only a content check can tell it from a valid partial file.
        // The fetch fails and removes the file, and a retry downloads it whole.
        write(new File(part), "old!");
        JSONObject r = fetch("1.0.2", false);
        assertFalse(r.getBoolean("status"));
        assertEquals("升级文件下载失败", r.getString("message"));
        assertFalse(new File(part).exists());
        assertTrue(fetch("1.0.2", false).getBoolean("status"));
        assertEquals("程序 1.0.2", read(part));
    }

    @Test
    public void errorsAnswerStatusFalse() throws Exception {
        serve();
        // A missing version names the expected file in the message and leaves nothing in the save
        // folder.
        JSONObject r = fetch("9.9.9", false);
        assertFalse(r.getBoolean("status"));
        assertEquals("没有找到升级文件 " + PKG + "_9.9.9.apk", r.getString("message"));
        assertFalse(new File(save + PKG + "_9.9.9.apk").exists());
        // An empty version is refused with its own message.
        r = fetch("", false);
        assertFalse(r.getBoolean("status"));
        assertEquals("版本号不能为空！", r.getString("message"));
        // An unknown package gets status false, an empty version and the up-to-date message.
        JSONObject v = off(() -> DataUpgradeApk.getServerVersion(ConfigParams.mUpgradeUrl, "KH001", "other.app", handler));
        assertFalse(v.getBoolean("status"));
        assertEquals("", v.getString("version"));
        assertEquals("系统已是最新版本.", v.getString("message"));
    }
}
