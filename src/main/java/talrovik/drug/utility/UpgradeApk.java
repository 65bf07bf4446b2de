/*
 * Downloads an update package from a server, unpacks it if it is a zip, and can start the Android
 * package installer. getSpeProgram drives the flow. It first deletes older package files in the
 * target folder, then asks the GetDownFileInfor endpoint for a pipe-separated descriptor. Next it
 * downloads through downLoadFromUrl, which resumes a partial file when the stored MD5 matches and
 * verifies the result with checkMd5, and unzips through upZipFile2. Progress text goes to an
 * optional Handler with what code 200. downLoadFromUrl depends on the preferences and last MD5
 * that getSpeProgram loads first, and httpGet and getInputStream share the static
 * httpURLConnection.
 */
package talrovik.drug.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用于apk包的升级操作
 */

public class UpgradeApk {
    /**
     * Loaded by getSpeProgram and written by downLoadFromUrl, so it is null until getSpeProgram
     * has run.
     */
    private SharedPreferences mSharedPreference;
    /**
     * Preference key under which the MD5 of the file being downloaded is stored.
     */
    private String MD5_TAG = "MD5_TAG";
    private String USP_NAME = "supuse28";
    /**
     * MD5 recorded by the last download that began writing data. The download may resume a file
     * already on disk only when this equals the server's MD5.
     */
    private String mLastMd5;
    /**
     * Holds the connection most recently opened by getInputStream. It is static and shared, so
     * httpGet disconnects whatever connection is stored here when it finishes.
     */
    public static HttpURLConnection httpURLConnection = null;

    /**
     * 下载相关资源文件
     *
     * @param mContext 上下文
     * @param uri      服务地址，如：http://192.168.0.66：50023
     * @param clientcode    客户代码
     * @param packagename 包名
     * @param version     版本号
     * @param fileext     文件扩展名,为空时默认为.apk
     * @param isziped     是否需要解压
     * @param needInstall 下载完成后是否启动安装
     * @param folder      主义路径，如E:\\aaa\\，为空时默认取根路径/supdata/
     * @return Json
     * @throws Exception
     */
    public String getSpeProgram(Context mContext, String uri, String clientcode, String packagename, String version,
                                String fileext, boolean isziped, boolean needInstall, String folder, Handler msgHandler) throws Exception {
        // Values reported in the returned JSON. They start empty so that an early failure still
        // yields a well-formed reply.
        boolean isFlag = false;
        String msg = "", filename = "", apkfullpath = "";
        try {
            msg = "";
            isFlag = false;
            filename = "";

            // Builds the names of the current package as package_version.apk and .zip; isOlder
            // compares other files against these. An empty packagename gives names like _2.0.apk.
            String apkfile = String.format("%s_%s.apk", packagename, version);
            String zipfile = String.format("%s_%s.zip", packagename, version);
            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "supdata"+File.separator;
            // A non-empty folder replaces the default supdata root exactly as given.
            if (folder != null && folder.length() > 0) {
                rootDir = folder;
            }
            File dirfile = new File(rootDir);
            if (!dirfile.exists()) {
                dirfile.mkdirs();
            }else{
                // Cleanup pass: any .apk or .zip with the same package prefix and a lower version
                // is deleted. Names are lowercased first because isOlder lowercases only its
                // second argument. With apkfile app_1.10.apk, app_1.9.apk is removed while
                // app_1.10.apk and app_2.0.apk stay.
                File[] files=dirfile.listFiles();
                int inc=0;
                while (files!=null && inc<files.length){
                    String fname=files[inc].getName().toLowerCase();
                    if (fname.endsWith(".apk")){
                        if (isOlder(fname, apkfile)){
                            files[inc].delete();
                        }
                    }else if (fname.endsWith(".zip")){
                        if (isOlder(fname, zipfile)){
                            files[inc].delete();
                        }
                    }
                    inc++;
                }
            }
            // Must run before downLoadFromUrl, which reads mLastMd5 and writes through
            // mSharedPreference.
            mSharedPreference = mContext.getSharedPreferences(USP_NAME, Context.MODE_PRIVATE);
            mLastMd5 = mSharedPreference.getString(MD5_TAG, "");

            // Each failed check overwrites msg, so when several inputs are empty only the last
            // failure is reported. isFlag stays false and no request is sent.
            isFlag=true;msg="";
            if (uri == null || uri.equalsIgnoreCase("")) {
                isFlag=false;
                msg="URI不能为空！";
            }
            if (clientcode == null || clientcode.equalsIgnoreCase("")) {
                isFlag=false;
                msg="客户代码不能为空！";
            }
            // 包名为空时，请求中使用客户代码
            String pkgname = packagename;
            if (packagename == null || packagename.equalsIgnoreCase("")) {
                pkgname = clientcode;
            }
            if (version == null || version.equalsIgnoreCase("")) {
                isFlag=false;
                msg="版本号不能为空！";
            }
            // Default extension. It is also the suffix used below to choose the installable file
            // among the unpacked entries.
            if (fileext == null || fileext.equalsIgnoreCase("")) {
                fileext = ".apk";
            }

            if (isFlag) {
                // Parameters are appended without URL encoding, so values are sent exactly as
                // passed.
                String url = uri + "/api/File/GetDownFileInfor?"
                        + "packageName="+pkgname//packagename
                        +"&clientCode="+clientcode//clientcode
                        +"&version="+version//version
                        +"&fileExt="+fileext//fileext
                        +"&isziped="+isziped;

                Log.i("downUrl", url);

                // A failed request surfaces as an exception from httpGet or as a reply that is not
                // valid JSON. A JSONException is rethrown to the caller, while other exceptions
                // become a false status.
                String content = httpGet(url, 60 * 1000, null, "");
                JSONObject json = new JSONObject(content);
                if (json.getString("status").equalsIgnoreCase("true")) {
                    String receive = json.getString("cnt");
                    // Fields by position: 0 is the status word, 1 the download size, 3 the path
                    // relative to uri, 4 the expected MD5, and 5 the total that upZipFile2 uses
                    // for percentages. Field 2 is not read.
                    String[] recinfo = receive.split("\\|");
                    if (recinfo.length >= 6) {//"OK|32181493|Quality.apk|aaa/Quality.apk|3B764DFDC910373C9746DDF9BB330E2B|32181493"
                        // 说明：第0位，是否正确，不正确时，则第1位为错误信息
                        if (recinfo[0].equalsIgnoreCase("OK")) {
                            if (!uri.endsWith("/"))
                                uri += "/";
                            String fullurl = uri + recinfo[3];
                            long filesize = Long.parseLong(recinfo[1]);
                            long filesize2 = Long.parseLong(recinfo[5]);

                            filename = fullurl.substring(fullurl
                                    .lastIndexOf("/") + 1);

                            postMsg(msgHandler, 200, "正在下载文件...");
                            ArrayList<String> zipfilelist = new ArrayList<String>();
                            String md5 = recinfo[4];
                            // downLoadFromUrl returns 1 only when the saved file's MD5 matches
                            // recinfo[4]. On a mismatch it has already deleted the file.
                            isFlag = (downLoadFromUrl(fullurl, filename, rootDir,
                                    md5, filesize, msgHandler) == 1);
                            if (isFlag) {
                                postMsg(msgHandler, 200, "下载完成，请稍候...");
                                apkfullpath = new File(rootDir, filename).getPath();
                                File fl = new File(apkfullpath);
                                isFlag = fl.exists();
                                if (isFlag) {
                                    isFlag = true;msg="升级文件下载成功";

                                    // For a zip, the reported path is the first unpacked entry
                                    // ending in fileext, or the first entry if none matches. An
                                    // empty entry list leaves the zip path in place, so isFlag
                                    // stays true.
                                    if (filename.toLowerCase().endsWith(".zip")) {
                                        postMsg(msgHandler, 200, "正在解压文件，请稍候...");
                                        List<String> ls = upZipFile2(fl, rootDir+File.separator,
                                                filesize2, fileext, isziped,
                                                msgHandler);
                                        if (ls != null && ls.size() > 0)
                                            apkfullpath = ls.get(0);
                                        for (int i = 0; ls != null && i < ls.size(); i++) {
                                            if (ls.get(i).toLowerCase().endsWith(fileext.toLowerCase())) {
                                                apkfullpath = ls.get(i);
                                                break;
                                            }
                                        }
                                        isFlag = !(apkfullpath == null || apkfullpath
                                                .equalsIgnoreCase(""));
                                        if (!isFlag) {
                                            msg ="解压文件时有错误发生！";
                                        }
                                    } else {
                                        zipfilelist.add(apkfullpath);
                                    }
                                } else {
                                    msg ="下载异常，无法找到源文件！";
                                }
                            } else {
                                msg ="升级文件下载失败";
                            }

                            // Installation needs an .apk path and needInstall. After a failed
                            // download apkfullpath is empty, so this test fails and nothing is
                            // launched.
                            if (apkfullpath.toLowerCase().endsWith(".apk")) {
                                if (needInstall) {
                                    final File apkFile = new File(apkfullpath);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //api>=24时,需要使用FileProvider
                                        // From API 24 a file URI passed to another app is
                                        // rejected, so the file is shared through a FileProvider.
                                        // Its authority is packagename, so a provider must be
                                        // declared with that authority and must cover rootDir.
                                        Uri contentUri = FileProvider.getUriForFile(mContext, packagename, apkFile);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                    } else {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                    }
                                    mContext.startActivity(intent);
                                    // Closes the calling screen once the installer has started.
                                    // The cast fails for a non-Activity context, and that is only
                                    // logged.
                                    try {
                                        ((Activity) mContext).finish();
                                    } catch (Exception ex2) {
                                        Log.i("finish", ex2.toString());
                                    }
                                }
                            }
                        } else {
                            // When the status word is not OK, field 1 carries the server's error
                            // text.
                            isFlag = false;
                            msg = recinfo[1];
                        }
                    } else {
                        isFlag = false;
                        if (recinfo.length >= 2) {
                            msg = recinfo[1];
                        }
                    }
                } else {
                    isFlag = false;
                    msg = json.getString("message");
                }
            }
        } catch (JSONException ex) {
            // JSON解析异常直接抛出
            throw ex;
        } catch (Exception ex) {
            // Other failures, such as I/O errors or a non-numeric size in Long.parseLong, are not
            // propagated. They become status false with the exception message.
            ex.printStackTrace();
            isFlag=false;
            msg = ex.getMessage();
        }

        //输出json
        JSONObject json = new JSONObject();
        // Reply keys are status, message and filefullpath. filefullpath is empty when no file was
        // obtained.
        json.put("status", isFlag);
        json.put("message", msg);
        json.put("filefullpath", apkfullpath);

        return json.toString();
    }

    /**
     * Starts the installer for an absolute path and returns silently if the file is absent. From
     * API 26 it uses a FileProvider with authority talrovik.drug; below that it uses a file URI.
     */
    private void installAPK(Context mContext, String downloadApkPath) { // 安装apk文件
        File file = new File(downloadApkPath);
        if (!file.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri contentUri = FileProvider.getUriForFile(mContext, "talrovik.drug", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(contentUri,"application/vnd.android.package-archive");
        }else{
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String type = "application/vnd.android.package-archive";
            intent.setDataAndType(Uri.parse("file://" + file.toString()), type);
        }
        mContext.startActivity(intent);
    }

    /**
     * 启动apk安装对话框
     *
     * @param apkPath
     *         安装包文件名，位于/supdata/目录下
     */
    public void installApk(Context mContext,String apkPath) {
        try {
            // Always resolves under the fixed supdata root, whatever folder getSpeProgram was
            // given. The provider authority here is talrovik.drug.fileprovider.
            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/supdata/";

            File apkfile = new File(rootDir+apkPath);

            Intent install = new Intent();
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setAction(Intent.ACTION_VIEW);
            Uri apkuri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                apkuri =  FileProvider
                        .getUriForFile(mContext, "talrovik.drug.fileprovider", apkfile);
            } else {
                apkuri = Uri.fromFile(apkfile);
            }
            install.setDataAndType(apkuri, "application/vnd.android.package-archive");

            mContext.startActivity(install);
        } catch (Exception ex) {
            // Failures, such as a missing provider declaration, are printed and not reported to
            // the caller.
            ex.printStackTrace();
        }
    }

    /**
     * Sends nothing when the handler is null or the text is empty. Otherwise the code goes in what
     * and the text in obj.
     */
    private void postMsg(Handler msghandler, int msgno, String msginfo) {
        if (msghandler != null) {
            Message msg = msghandler.obtainMessage(msgno);
            if (msginfo != null && !msginfo.equalsIgnoreCase("")) {
                msg.obj = msginfo;
                msghandler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns checkMd5's result of 1 or 0. A file already on disk is resumed with a Range header
     * only if the server MD5 equals mLastMd5 and the file is non-empty; otherwise it is rewritten
     * from byte 0. For example, 1000000 bytes on disk with a matching MD5 sends Range:
     * bytes=1000000- and appends to the file.
     */
    private int downLoadFromUrl(String downloadUrl, String filename,
                                String saveDir, String md5, long FileSize, Handler msghandler)
            throws IOException {
        Boolean isFlag = false;
        long filesize = 0;
        int byteread = 0;

        URL url = new URL(downloadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(80000);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent",
                "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

        File path = new File(saveDir);
        if (!path.exists()) {
            // mkdir creates only the last path level; getSpeProgram has already created rootDir
            // with mkdirs.
            path.mkdir();
        }
        File saveFile = new File(path + File.separator + filename);
        if (saveFile.exists()) {
            filesize = saveFile.length();
        }
        if (md5.equalsIgnoreCase(mLastMd5)) {
            if (filesize > 0) {
                isFlag = true;
                conn.setRequestProperty("Range", "bytes=" + filesize + "-");
            }
        } else {
            filesize = 0;
        }
        //文件完成下载，校验后返回
        if (isFlag && FileSize == filesize) return checkMd5(saveFile, md5);
        //服务器未按断点续传返回时，从头写入
        if (isFlag && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            // Reading the response code sends the request. A 200 instead of 206 means the server
            // ignored Range and is sending the whole file, so writing starts over.
            isFlag = false;
            filesize = 0;
        }

        FileOutputStream outputStream;
        // Append mode is used only for an accepted resume; otherwise the existing file is
        // truncated.
        if (isFlag) {
            outputStream = new FileOutputStream(saveFile, true);
        } else {
            outputStream = new FileOutputStream(saveFile, false);
        }
        byte[] buffer = new byte[1024 * 8];
        int total = 0;
        // haveread counts bytes on disk, including the resumed part, for the progress text. total
        // counts reads, so progress is posted every 20 reads, at most about 160 KB with the 8 KB
        // buffer.
        long haveread = filesize;
        InputStream in = conn.getInputStream();

        long readcount = 0;
        boolean md5Saved = false;
        while ((byteread = in.read(buffer)) != -1) {
            outputStream.write(buffer, 0, byteread);
            total = total + 1;
            readcount = readcount + byteread;
            haveread = readcount + filesize;
            if (total % 20 == 0) {
                postMsg(msghandler, 200, String.format("正在下载升级文件，已下载%dK/%dK", haveread / 1024, FileSize / 1024));
            }
            //首次读到数据时记录当前文件的md5值
            if (!md5Saved && byteread > 0) {
                // Storing the MD5 as soon as data arrives lets a later call resume this file if
                // this one is cut off. commit writes synchronously.
                mSharedPreference.edit().putString(MD5_TAG, md5).commit();
                md5Saved = true;
            }
        }
        postMsg(msghandler, 200, String.format("正在下载升级文件，正在完成下载..."));
        outputStream.close();
        if (in != null) {
            in.close();
        }

        // Verifies the whole file, including any resumed part.
        return checkMd5(saveFile, md5);
    }

    //校验下载文件的md5值，不一致时删除文件，下次重新下载
    public static int checkMd5(File file, String md5) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 8];
            int byteread;
            while ((byteread = in.read(buffer)) != -1) {
                digest.update(buffer, 0, byteread);
            }
        }
        // The digest is printed as 32 lowercase hex digits with leading zeros kept, then compared
        // ignoring case. An uppercase MD5 from the server therefore still matches.
        if (String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5)) return 1;
        file.delete();
        return 0;
    }

    /**
     * 按数字逐段比较版本号，如1.10高于1.9；非数字的段按字符串比较
     */
    public static int compareVersion(String v1, String v2) {
        // Missing segments count as 0, so 1.2 equals 1.2.0. Numeric segments compare as
        // BigInteger, so long numbers cannot overflow. Otherwise plain string order decides, so
        // 1.a versus 1.b is negative. The result is the first nonzero difference, not just -1, 0
        // or 1.
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < a.length || i < b.length; i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    //是否为同一包名下版本较低的文件，current如：包名_版本号.apk
    public static boolean isOlder(String fname, String current) {
        // The prefix is current up to and including its last underscore. Both names lose their
        // last four characters, which is the extension. For current app_1.10.apk and fname
        // app_1.9.apk, the prefix app_ matches and 1.9 compares below 1.10, so the result is true.
        current = current.toLowerCase();
        int at = current.lastIndexOf('_') + 1;
        return fname.startsWith(current.substring(0, at))
                && compareVersion(fname.substring(at, fname.length() - 4), current.substring(at, current.length() - 4)) < 0;
    }

    //获取平台中最新的版本号
    public String getServerVersion(String uri,String clientcode,String packagename,
                                   Handler msgHandler)
            throws JSONException {
        String version = "";
        boolean isFlag = false;
        String msg = "";

        try {
            isFlag=true;msg="";

            // Parameters are appended unencoded, as in the download request.
            String url = uri + "/api/Params/GetParams?"
                    + "packageName="+packagename//packagename
                    +"&clientCode="+clientcode//clientcode
                    ;
            Log.e("getServerVersion", url);
            // A failure from httpGet or an unparsable reply is caught below and reported as status
            // false with the exception message.
            String content = httpGet(url, 60 * 1000, null, "");
            Log.e("getServerVersion", content);
            JSONArray array = null;
            JSONObject jsonobj = null;
            JSONObject json = new JSONObject(content);
            if (json.getString("status").equals("true")) {
                array = json.getJSONArray("list");
                // Takes the first list item whose paramItem equals version, ignoring case; missing
                // keys read as empty strings. If no such item exists, status is false with an
                // empty message. An empty list is reported as already up to date.
                if (array != null && array.length() >= 1) {
                    boolean findPam = false;
                    for (int i = 0; i < array.length(); i++) {
                        jsonobj = array.getJSONObject(i);
                        String paramItem = jsonobj.has("paramItem") ? jsonobj
                                .getString("paramItem") : "";

                        String paramVal = jsonobj.has("paramVal") ? jsonobj
                                .getString("paramVal") : "";
                        if (paramItem.equalsIgnoreCase("version")) {
                            version = paramVal;
                            findPam = true;
                            break;
                        }
                    }
                    if (findPam) {
                        msg = "获取版本号成功。";
                        isFlag=true;
                    } else {
                        isFlag = false;
                    }
                } else {
                    isFlag = false;
                    msg = "系统已是最新版本.";
                }
            } else {
                isFlag = false;
                msg = json.getString("message");
            }
        } catch (Exception ex) {
            isFlag = false;
            msg=ex.getMessage();
        }

        //输出json
        JSONObject json = new JSONObject();
        // Reply keys are status, message and version. version is empty unless a version item was
        // found.
        json.put("status", isFlag);
        json.put("message", msg);
        json.put("version", version);

        return json.toString();
    }

    //对zip文件进行解压，每次解压byteBuf大小;totalsize是文件的总大小
    private List<String> upZipFile2(File zipFile, String folderPath,
                                    long totalsize, String filetype, boolean isziped, Handler msgHandler)
            throws Exception {
        // Extracts every entry under folderPath and returns the absolute paths of the files in zip
        // order; directory entries are created but not listed. totalsize serves only as the
        // denominator of the percentage. Percentages are posted only when isziped is true and
        // filetype does not end in zip.
        List<String> flist = new ArrayList<String>();
        try {
            File desDir = new File(folderPath);
            if (!desDir.exists()) {
                desDir.mkdirs();
            }
            ZipFile zf = new ZipFile(zipFile);
            Enumeration<?> zipEnum = zf.entries();

            byte[] byteBuf = new byte[1024 * 8];

            while (zipEnum.hasMoreElements()) {
                ZipEntry item = (ZipEntry) zipEnum.nextElement();
                String zipEntryPath=folderPath + item.getName();
                // Encodes the path as ISO-8859-1 and decodes those bytes as GB2312. Any character
                // outside Latin-1 becomes a question mark in the first step.
                zipEntryPath=new String(zipEntryPath.getBytes("8859_1"), "GB2312");
                File fl = new File(zipEntryPath);
                // Checked after the name conversion, so the path validated is the path written. An
                // entry such as ../x that resolves outside folderPath aborts the whole extraction
                // with IOException.
                if (!isInsideDir(desDir, fl)) {
                    throw new IOException("Zip entry outside target folder: " + item.getName());
                }
                if (item.isDirectory()) {
                    fl.mkdirs();
                    continue;
                }
                // Creates parent folders for entries whose directory entry is absent or appears
                // later in the archive.
                if (!fl.exists()) {
                    File pfl = fl.getParentFile();
                    if (!pfl.exists()) {
                        pfl.mkdirs();
                    }
                    fl.createNewFile();
                }

                // An existing file at this path is overwritten from the start.
                OutputStream os = new FileOutputStream(fl);
                InputStream is = new BufferedInputStream(zf.getInputStream(item));
                int readLen = 0;
                int nStep = 0;
                long haveRead = 0;
                postMsg(msgHandler, 200, String.format("正在解压压缩文件，请稍候..."));
                while ((readLen = is.read(byteBuf, 0, 1024 * 8)) > 0) {
                    nStep++;
                    os.write(byteBuf, 0, readLen);
                    haveRead += readLen;
                    if (isziped && !filetype.toLowerCase().endsWith("zip")) {
                        if (nStep % 20 == 0) {
                            postMsg(msgHandler, 200, String.format("正在解压,已完成%3.2f%%,请稍候...",
                                    (haveRead * 1.0 / totalsize) * 100));
                        }
                    }
                }
                // The final post reports the percentage for this entry, or a completion notice
                // when percentages are not shown.
                if (isziped && !filetype.toLowerCase().endsWith("zip")) {
                    postMsg(msgHandler, 200, String.format("正在解压,已完成%3.2f%%,请稍候...",
                            (haveRead * 1.0 / totalsize) * 100));
                } else {
                    postMsg(msgHandler, 200, String.format("解压完成."));
                }

                is.close();
                os.close();
                flist.add(fl.getAbsolutePath());
            }
            zf.close();
        } catch (Exception ex) {
            // Printed and rethrown, so getSpeProgram's generic catch reports the failure as a
            // false status.
            ex.printStackTrace();
            throw ex;
        }
        return flist;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve .. segments and symbolic links. Adding the separator to the base
        // stops a sibling like /data/sup2 from counting as inside /data/sup. The directory itself
        // counts as inside.
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private ProgressDialog progressDlg(Context mContext, String title,
                                       String message, String btnOkText, String btnNoText,
                                       boolean isCancelable, boolean isOutSideCancel,
                                       DialogInterface.OnClickListener okOnClick,
                                       DialogInterface.OnClickListener noOnClick) {

        // Builds the dialog but does not show it. Each button is added only when its listener is
        // non-null; otherwise its text is ignored.
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        if (okOnClick != null) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOkText,
                    okOnClick);
        }
        if (noOnClick != null) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnNoText,
                    noOnClick);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(isOutSideCancel);
        progressDialog.setCancelable(isCancelable);
        return progressDialog;
    }

    public static String httpGet(String url, int t, Map<String, String> headMap,
                                 String token) {
        // Reads the body as UTF-8 and joins lines with no separator, so line breaks are dropped.
        // The finally block disconnects the shared static connection and closes the stream.
        String data = "";
        InputStream in = getInputStream(url, t, headMap, token);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                    "utf-8"));
            try {

                String line = "";
                while ((line = reader.readLine()) != null) {
                    data = data + line;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return data;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public static InputStream getInputStream(String url, int t,
                                             Map<String, String> headMap, String token) {
        // Opens a GET with the given connect timeout, an optional token header and a JSON
        // Content-type. Extra headers are set afterwards, so a same-named entry replaces an
        // earlier value. Only an HTTP 200 returns the body stream; any other status, I/O or URL
        // error returns null after printing the error. The connection stays in the static field
        // for httpGet to disconnect.
        InputStream stream = null;
        URL url1 = null;

        try {
            url1 = new URL(url);
            try {
                httpURLConnection = (HttpURLConnection) url1.openConnection();
                httpURLConnection.setConnectTimeout(t);
                httpURLConnection.setRequestMethod("GET");

                if (!TextUtils.isEmpty(token))
                    httpURLConnection.setRequestProperty("token", token);

                //首先取代表的是Content-Type MIME的种类为application/json
                httpURLConnection.setRequestProperty("Content-type", "application/json");
                if (headMap != null) {
                    for (String key : headMap.keySet()) {
                        httpURLConnection.setRequestProperty(key,
                                headMap.get(key)); // 设置httpheader.
                    }
                }
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpURLConnection.getInputStream();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return stream;
    }
}
