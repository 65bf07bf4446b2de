/*
 * Each test opens DownMainActivity in run mode 0 or 1, taps the customer or drug tile, confirms,
 * and waits for the closing prompt or a failure toast. It then reads the tables back through
 * CustomerBusi and DrugInfoBusi. Import files go into the export directory or the USB export
 * directory, either copied from the data folder or written inline. Downloads come from the server
 * started in the test, and one test swaps in a BusinessService subclass that changes what the
 * service calls return.
 */
package talrovik.drug.Activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Random;

import talrovik.drug.AppTest;
import talrovik.drug.R;
import talrovik.drug.business.BusinessService;
import talrovik.drug.business.CustomerBusi;
import talrovik.drug.business.DrugInfoBusi;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.utility.SysDirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Data download: customers and drugs from files (USB mode) or from the PDA service (WIFI mode). */
public class DownMainActivityTest extends AppTest {
    /**
     * Holds the Customers.txt and Drugcode.txt files that tests copy into the import folders.
     */
    private static final File DATA = new File("stubs/server/data");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static DownMainActivity start(int runMode) {
        // Set before the activity is built, because setup() runs its creation.
        ConfigParams.runMode = runMode;
        return Robolectric.buildActivity(DownMainActivity.class).setup().get();
    }

    /** Taps a tile and confirms the question it asks. */
    private static void tap(Activity a, int tile) {
        a.findViewById(tile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps, confirms and waits for the closing prompt, or the toast of a failure. */
    private static String run(Activity a, int tile) throws InterruptedException {
        // Clears toasts first, so one left by an earlier tap cannot end this wait.
        ShadowToast.reset();
        tap(a, tile);
        // Success is recognised by a dialog whose message contains 共, which precedes the record
        // count in every success message checked here.
        await(() -> toast() != null || String.valueOf(dialogMessage()).contains("共"));
        return toast() != null ? toast() : dialogMessage();
    }

    private static void copy(String name, String dir) throws Exception {
        new File(dir).mkdirs();
        // Files.copy without options throws if the target exists, so each name can be copied only
        // once per folder in a test.
        Files.copy(new File(DATA, name).toPath(), new File(dir, name).toPath());
    }

    /** The stand-in's customers and drugs are in t_customer and t_drug. */
    private static void assertStandInData() {
        CustomerBusi customers = new CustomerBusi(RuntimeEnvironment.getApplication());
        assertEquals(4, customers.getCustomerInfo().size());
        assertEquals("KH001", customers.getCustomerInfoByCode("1001").get(0).CompCode);
        assertEquals("东湖社区卫生服务中心", customers.getCustomerInfoByCode("1004").get(0).CompName);
        DrugInfoBusi drugs = new DrugInfoBusi(RuntimeEnvironment.getApplication());
        // "860010" + i + thirteen zeros gives the 20-digit codes 86001010000000000000 to
        // 86001050000000000000, one per imported drug.
        for (int i = 1; i <= 5; i++) assertNotNull(drugs.getDrugInfo("860010" + i + "0000000000000"));
        assertEquals("阿莫西林胶囊", drugs.getDrugInfo("86001010000000000001").ProductName);
    }

    @Test
    public void usbModeImportsTheFilesOfTheExportFolder() throws Exception {
        copy("Customers.txt", SysDirs.getInstance().getExportDir());
        copy("Drugcode.txt", SysDirs.getInstance().getExportDir());
        DownMainActivity a = start(0);
        assertEquals("导入往来单位成功，共导入4条数据.", run(a, R.id.LinearLayout_Down_C));
        assertEquals("导入药品信息成功，共导入5条数据.", run(a, R.id.LinearLayout_Down_D));
        assertStandInData();
    }

    @Test
    public void wifiModeDownloadsFromThePdaService() throws Exception {
        startServer(tmp.newFolder());
        DownMainActivity a = start(1);
        assertEquals("下载往来单位成功，共下载4条数据.", run(a, R.id.LinearLayout_Down_C));
        assertEquals("下载药品信息成功，共下载5条数据.", run(a, R.id.LinearLayout_Down_D));
        assertStandInData();
    }

    @Test
    public void refusedOrFailedDownloadIsReported() throws Exception {
        // The server here has no Customers.txt, and its refusal naming that file is shown as the
        // failure toast.
        startServer(tmp.newFolder(), tmp.newFolder());
        DownMainActivity a = start(1);
        tap(a, R.id.LinearLayout_Down_C);
        await(() -> "下载失败！原因：服务器没有数据文件 Customers.txt".equals(toast()));
        // With the server stopped, the drug download fails on the connection rather than by a
        // refusal.
        server.stop();
        server = null;
        ShadowToast.reset();
        tap(a, R.id.LinearLayout_Down_D);
        await(() -> toast() != null);
        assertTrue(toast(), toast().startsWith("下载失败！原因："));
        assertEquals(0, new CustomerBusi(a).getCustomerInfo().size());
    }

    @Test
    public void downloadOfAFileShorterThanAnnouncedEndsAsAFailure() throws Exception {
        startServer(tmp.newFolder());
        DownMainActivity a = start(1);
        // Replaces the screen's service with a subclass that calls the real methods but changes
        // the file between them.
        a.soapService = new BusinessService() {
            @Override
            public SoapObject GetBasicInfo(String dataType) throws IOException, XmlPullParserException {
                SoapObject soap = super.GetBasicInfo(dataType);
                // the back office rewrites its file, shorter, after it announced the length
                String path = new Gson().fromJson(soap.getProperty(0).toString(), ResponseDownBasic.class).filepath;
                try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
                    f.setLength(f.length() / 2);
                }
                return soap;
            }

            // One instance serves both taps, so the count of chunk requests runs across both
            // downloads.
            int calls;

            @Override
            public SoapObject DownBasicData(String filePath, long position, int bufferLen) throws IOException, XmlPullParserException {
                // an endless chunk loop ends here, before the stand-in is stopped
                if (++calls > 100) throw new IOException("endless download");
                return super.DownBasicData(filePath, position, bufferLen);
            }
        };
        tap(a, R.id.LinearLayout_Down_C);
        // A transfer that comes up short is reported as an empty download, not imported in part.
        await(() -> "下载文件为空".equals(dialogMessage()));
        tap(a, R.id.LinearLayout_Down_D);
        await(() -> "下载文件为空".equals(dialogMessage()));
    }

    @Test
    public void downloadOfManyChunksArrivesWhole() throws Exception {
        File dir = tmp.newFolder();
        StringBuilder s = new StringBuilder();
        // A fixed seed makes the 400 records the same on every run, and the random numbers make
        // each record long enough that the file spans many chunks.
        Random r = new Random(7);
        // The last field, 8700000 + i, is the key the codes below are looked up by: record 0 gives
        // 8700000 and record 399 gives 8700399.
        for (int i = 0; i < 400; i++)
            s.append("化学药品,厂家").append(r.nextLong()).append(",药品").append(i).append(",片剂,")
                    .append(r.nextLong()).append(",盒,准字,盒,").append(8700000 + i).append('\n');
        Files.write(new File(dir, "Drugcode.txt").toPath(), s.toString().getBytes("UTF-8"));
        startServer(dir, dir);
        assertEquals("下载药品信息成功，共下载400条数据.", run(start(1), R.id.LinearLayout_Down_D));
        DrugInfoBusi drugs = new DrugInfoBusi(RuntimeEnvironment.getApplication());
        assertEquals("药品0", drugs.getDrugInfo("87000000000000000001").ProductName);
        assertEquals("药品399", drugs.getDrugInfo("87003990000000000001").ProductName);
    }

    @Test
    public void importReadsGbkAndSkipsShortOrJoinsBrokenLines() throws Exception {
        String dir = SysDirs.getInstance().getExportDir();
        new File(dir).mkdirs();
        // The customer file is GBK-encoded and holds one line without commas, which is skipped, so
        // 2 of its 3 lines are imported.
        Files.write(new File(dir, "Customers.txt").toPath(),
                "康源医药有限公司,KH001,1001\n坏行\n济安大药房,KH002,1002\n".getBytes(Charset.forName("GBK")));
        // The spec 0.3g is split by a newline; the import joins the broken record back together,
        // and the two-field last line is skipped.
        Files.write(new File(dir, "Drugcode.txt").toPath(), ("化学药品,华泰制药,阿莫西林胶囊,胶囊剂,0.25g,24粒/盒,准字,盒,8600101\n"
                + "化学药品,华泰制药,布洛芬缓释胶囊,胶囊剂,0.3\ng,20粒/盒,准字,盒,8600102\n中成药,残行\n").getBytes("UTF-8"));
        DownMainActivity a = start(0);
        assertEquals("导入往来单位成功，共导入2条数据.", run(a, R.id.LinearLayout_Down_C));
        assertEquals("康源医药有限公司", new CustomerBusi(a).getCustomerInfoByCode("1001").get(0).CompName);
        assertEquals("导入药品信息成功，共导入2条数据.", run(a, R.id.LinearLayout_Down_D));
        assertEquals("0.3g", new DrugInfoBusi(a).getDrugInfo("86001020000000000002").Spec);
    }

    @Test
    public void missingImportFileIsReportedThenStorageRootIsReadAndReplacesCustomers() throws Exception {
        DownMainActivity a = start(0);
        tap(a, R.id.LinearLayout_Down_C);
        // With no file in either import folder, the warning appears at once as a toast.
        assertEquals("导入文件不存在", toast());
        // The USB export directory is read when the export directory has no file.
        copy("Customers.txt", SysDirs.getInstance().getExportDirUsb());
        assertEquals("导入往来单位成功，共导入4条数据.", run(a, R.id.LinearLayout_Down_C));
        // Importing the same file again still leaves 4 rows, so an import replaces the table
        // instead of adding to it.
        run(a, R.id.LinearLayout_Down_C);
        assertEquals(4, new CustomerBusi(a).getCustomerInfo().size());
    }
}
