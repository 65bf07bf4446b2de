/*
 * Downloads an upgrade package named by the server, optionally unpacks it, and can launch the
 * system installer. getSpeProgram first asks the server for a pipe-separated file description,
 * then calls downLoadFromUrl. That method resumes a partial file when the server's MD5 matches the
 * MD5 saved in SharedPreferences by an earlier attempt. A .zip download is then passed to
 * upZipFile2, which extracts entries inside the target folder only. Progress text goes to an
 * optional Handler as what=200 messages, and every public method reports its outcome as a JSON
 * string.
 */
package com.selrador.upgrade;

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
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeApk {
    private String USP_NAME = "supuse28";
    private String MD5_TAG = "MD5_TAG";
    /**
     * Assigned in getSpeProgram before downLoadFromUrl runs. downLoadFromUrl writes through this
     * field, so calling it on a fresh instance without that setup would throw a
     * NullPointerException.
     */
    private SharedPreferences mSharedPreference;
    /**
     * MD5 of the last download that wrote at least one chunk. It is an empty string when none has
     * been saved, and it decides whether a partial file may be resumed.
     */
    private String mLastMd5;

    /**
     * 获取升级程序
     * @param context Activity或上下文
     * @param uri 软件服务器访问地址(URI)
     * @param clientCode 终端旗下客户代码，请验证有效性。
     * @param packageName 客户的包名
     * @param version 更新版本
     * @param fileExt 文件扩展名，用于匹配
     * @param isszip 是否需要压缩再下载？如果是，请保证服务器上有对应的压缩文件
     * @param needInstall 是否需要安装
     * @param savePath 下载文件的保存路径
     * @param handler 异步回调句柄
     * @return 成功或失败JSON串 包含属性：status(是否成功),message(成功或失败信息),filefullpath(下载文件的全路径或空字符串)
     */
    public String getSpeProgram(Context context, String uri, String clientCode, String packageName, String version,
                                String fileExt, boolean isszip, boolean needInstall, String savePath, Handler handler) throws Exception {
        // These stay at failure values until a download is confirmed, so every early exit below
        // still returns status false.
        String status = "false", message = "", apkFullPath = "";
        try {
            // For example, package "com.a.b" and version "1.0.2" give "com.a.b_1.0.2.apk" and
            // "com.a.b_1.0.2.zip". These names are only used as the reference in the cleanup
            // below.
            String saveName = String.format("%s_%s.apk", packageName, version);
            String savezipname = String.format("%s_%s.zip", packageName, version);
            //外部存储卡路径
            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "supdata" + File.separator;
            //指定了保存路径时使用指定路径，note:需要写入权限，并进行动态申请
            if (savePath != null && savePath.length() > 0) {
                // The given path is used as-is, with or without a trailing separator. Later joins
                // use new File(rootDir, name) or append File.separator.
                rootDir = savePath;
            }

            //清理早于当前版本的安装包和压缩包
            File filePath = new File(rootDir);
            // Only .apk and .zip files are examined, and each is deleted when isOlder, given its
            // lowercased name and this version's target name, returns true. Every other file in
            // the folder is left alone.
            if (!filePath.exists()) {
                //创建
                filePath.mkdirs();
            } else {
                File[] files = filePath.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    String name = files[i].getName().toLowerCase();
                    if (name.endsWith(".apk")) {
                        if (talrovik.drug.utility.UpgradeApk.isOlder(name, saveName))
                            files[i].delete();
                    } else if (name.endsWith(".zip")) {
                        if (talrovik.drug.utility.UpgradeApk.isOlder(name, savezipname))
                            files[i].delete();
                    }
                }
            }
            // Loaded before any network call, because downLoadFromUrl compares the server MD5
            // against this stored value.
            mSharedPreference = context.getSharedPreferences(USP_NAME, Activity.MODE_PRIVATE);
            mLastMd5 = mSharedPreference.getString(MD5_TAG, "");
            // Each failed check overwrites message, so only the last failure is reported. For
            // example, a missing uri together with a missing version yields the version message.
            boolean paramsValid = true;
            if (uri == null || uri.equalsIgnoreCase("")) {
                message = "URI不能为空！";
                paramsValid = false;
            }
            if (clientCode == null || clientCode.equalsIgnoreCase("")) {
                message = "客户代码不能为空！";
                paramsValid = false;
            }
            //未提供包名时以客户代码查询
            String queryName = (packageName == null || packageName.equalsIgnoreCase("")) ? clientCode : packageName;
            if (version == null || version.equalsIgnoreCase("")) {
                message = "版本号不能为空！";
                paramsValid = false;
            }
            // An empty extension defaults to ".apk". That default also decides which extracted
            // file is picked and whether unzip progress is shown as a percentage.
            if (fileExt == null || fileExt.equalsIgnoreCase(""))
                fileExt = ".apk";
            if (paramsValid) {
                // The parameters are appended as-is, without URL encoding.
                String infoUrl = uri + "/api/File/GetDownFileInfor?packageName=" + queryName +
                        "&clientCode=" + clientCode + "&version=" + version + "&fileExt=" + fileExt + "&isziped=" + String.valueOf(isszip);
                /*
                cnt格式: OK|文件大小|...|文件相对路径|MD5|解压总长度
                */
                Log.i("downUrl", infoUrl);
                // This is a synchronous request on the caller's thread. A non-JSON body makes the
                // JSONObject constructor throw a JSONException, which is rethrown to the caller
                // rather than folded into the result.
                okhttp3.Response okHttpResponse = OKClientUtil.getInstance().doGet(infoUrl);
                JSONObject jsonObject = new JSONObject(okHttpResponse.body().string());
                if (jsonObject.getString("status").equalsIgnoreCase("true")) {
                    // The pipe is escaped because split takes a regex, and a bare "|" would split
                    // between every character. For example,
                    // "OK|1048576|x|files/app_1.0.2.zip|<md5>|2097152" gives size 1048576,
                    // relative path files/app_1.0.2.zip and unzipped size 2097152.
                    String[] fields = jsonObject.getString("cnt").split("\\|");
                    if (fields != null && fields.length >= 6) {
                        // When the first field is anything other than OK, the second field carries
                        // the server's reason and becomes the message.
                        if (fields[0].equalsIgnoreCase("Ok")) {
                            //下载
                            if (!uri.endsWith("/"))
                                uri += "/";
                            String downUrl = uri + fields[3];
                            // A non-numeric size throws a NumberFormatException, which the general
                            // catch turns into status false with that exception's message.
                            long fileSize = Long.parseLong(fields[1]);
                            long unzippedSize = Long.parseLong(fields[5]);
                            //获取下载文件
                            String fileName = downUrl.substring(downUrl.lastIndexOf('/') + 1);
                            //下载升级文件
                            postMsg(handler, 200, "正在下载文件...");
                            List<String> unzipped = new ArrayList<String>();
                            String md5 = fields[4];
                            // The return value 1 is treated as a successful download whose MD5
                            // checked out. Any other value leaves message set to the
                            // download-failed text.
                            if (downLoadFromUrl(downUrl, fileName, rootDir, md5, fileSize, handler) == 1) {
                                postMsg(handler, 200, "下载完成，请稍候...");
                                //判断是否下载好
                                apkFullPath = new File(rootDir, fileName).getPath();
                                File savedFile = new File(apkFullPath);
                                if (savedFile.exists()) {
                                    status = "true";
                                    message = "升级文件下载成功";
                                    // Extraction goes into rootDir plus a separator. The first
                                    // extracted file is taken as a fallback, and then the first
                                    // file ending in fileExt wins. For example, entries readme.txt
                                    // and app.apk with ".apk" select app.apk.
                                    if (fileName.toLowerCase().endsWith(".zip")) {
                                        postMsg(handler, 200, "正在解压文件，请稍候...");
                                        unzipped = upZipFile2(savedFile, rootDir + File.separator, unzippedSize, fileExt, isszip, handler);
                                        if (unzipped != null && unzipped.size() > 0) {
                                            apkFullPath = unzipped.get(0);
                                        }
                                        for (int i = 0; unzipped != null && i < unzipped.size(); i++) {
                                            if (unzipped.get(i).toLowerCase().endsWith(fileExt.toLowerCase())) {
                                                apkFullPath = unzipped.get(i);
                                                break;
                                            }
                                        }
                                        if (apkFullPath == null || apkFullPath.equalsIgnoreCase("")) {
                                            status = "false";
                                            message = "解压文件时有错误发生！";
                                        }
                                    } else
                                        unzipped.add(apkFullPath);
                                } else {
                                    message = "下载异常，无法找到源文件！";
                                }
                                // Installation happens only when the chosen file ends in .apk, so
                                // a zip without an apk inside is downloaded and unpacked but never
                                // installed.
                                if (needInstall && apkFullPath.toLowerCase().endsWith(".apk")) {
                                    File file = new File(apkFullPath);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//在7.0以上必须以这种方式去打开
                                        Uri apkUri = FileProvider.getUriForFile(context, packageName, file);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    } else {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                    }
                                    // The installer is started before the current activity is
                                    // finished, and the result JSON is still built and returned
                                    // afterwards.
                                    context.startActivity(intent);
                                    // A Context that is not an Activity throws a
                                    // ClassCastException here. It is only logged, so install
                                    // starting still counts as success.
                                    try {
                                        //退出应用
                                        ((Activity) context).finish();
                                    } catch (Exception e) {
                                        Log.i("finish", e.toString());
                                    }
                                }
                            } else {
                                message = "升级文件下载失败";
                            }
                        } else {
                            message = fields[1];
                        }
                    } else {
                        if (fields != null && fields.length >= 2)
                            message = fields[1];
                    }
                } else {
                    message = jsonObject.getString("message");
                }
            }
        } catch (JSONException ex) {
            // JSON errors are rethrown, and every other exception becomes status false. The caller
            // therefore sees either a result string or a JSONException.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            status = "false";
            message = ex.getMessage();
        }
        JSONObject json = new JSONObject();
        // The string status is converted to a real boolean in the returned JSON.
        json.put("status", status.equalsIgnoreCase("true"));
        json.put("message", message);
        json.put("filefullpath", apkFullPath);
        return json.toString();
    }

    /**
     * The message is sent only when it is non-empty, and a null handler makes this a no-op. state
     * becomes Message.what, and every caller here passes 200.
     */
    private void postMsg(Handler handler, int state, String message) {
        if (handler != null) {
            Message msg = handler.obtainMessage(state);
            if (message != null && !message.equalsIgnoreCase("")) {
                msg.obj = message;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 下载文件
     * @param urlStr        需要下载的URL
     * @param fileName      文件名
     * @param savePath      存放路径
     * @param md5           文件MD5，相同时断点续传
     * @param totalSize     文件总大小
     * @param handler       下载进行句柄，非必写
     * @return              1，代表下载成功
     */
    private int downLoadFromUrl(String urlStr, String fileName, String savePath, String md5, long totalSize, Handler handler) throws IOException {
        // Writes to savePath/fileName, appending when a resume is possible, and returns the result
        // of checkMd5 on the finished file. A failed connection or write throws an IOException
        // back to getSpeProgram's catch.
        long beginCount = 0;
        URL url = new URL(urlStr);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is 80 s, and no read timeout is set, so a stalled transfer waits on
        // the platform default.
        httpURLConnection.setConnectTimeout(80000);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        File fileParent = new File(savePath);
        if (!fileParent.exists()) {
            fileParent.mkdir();
        }
        File file = new File(fileParent + File.separator + fileName);
        boolean resume = false;
        if (file.exists()) {
            beginCount = file.length();
        } else
            beginCount = 0;
        // A resume needs both an unchanged server MD5 and a non-empty local file. For example, a 4
        // MB package cut off at 1572864 bytes with the same MD5 sends "Range: bytes=1572864-". A
        // different MD5 resets the offset so the old bytes are overwritten.
        if (md5.equalsIgnoreCase(mLastMd5)) {
            if (beginCount > 0) {
                resume = true;
                //断点续传，设置开始下载的数据位置
                httpURLConnection.setRequestProperty("Range", "bytes=" + beginCount + "-");
            }
        } else {
            beginCount = 0;
        }
        // When the local file already has the full size, no data is requested and only the MD5
        // check runs.
        if (resume && totalSize == beginCount)
            return talrovik.drug.utility.UpgradeApk.checkMd5(file, md5);
        //服务器未按断点续传返回时，从头写入
        if (resume && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            resume = false;
            beginCount = 0;
        }
        FileOutputStream fileOutputStream;
        if (resume)
            fileOutputStream = new FileOutputStream(file, true);
        else
            fileOutputStream = new FileOutputStream(file, false);
        int chunks = 0;
        boolean md5Saved = false;
        // The count starts at the resumed offset, so progress covers the whole file. For example,
        // 819200 bytes of 4194304 shows "800K/4096K".
        long fileSize = beginCount;//download file size
        InputStream inputStream = httpURLConnection.getInputStream();
        byte[] buffer = new byte[1024 * 8];
        int length;
        //设置进度条
        while ((length = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, length);
            chunks++;
            fileSize += length;
            // A report goes out every 20 reads of up to 8 KB each, about one message per 160 KB.
            if (chunks % 20 == 0) {
                String progress = String.format("正在下载升级文件，已下载%dK/%dK", fileSize / 1024, totalSize / 1024);
                postMsg(handler, 200, progress);
            }
            // The MD5 is stored once the first data is written, so an interrupted download of this
            // same file can be resumed next time.
            if (!md5Saved && length > 0) {
                mSharedPreference.edit().putString(MD5_TAG, md5).commit();
                md5Saved = true;
            }
        }
        String progress = String.format("正在下载升级文件，正在完成下载...");
        postMsg(handler, 200, progress);
        //关闭资源
        fileOutputStream.close();
        if (inputStream != null) {
            inputStream.close();
        }
        // Verification always runs against the whole file on disk, including any resumed part.
        return talrovik.drug.utility.UpgradeApk.checkMd5(file, md5);
    }

    /**
     * 解压缩zip文件压缩包
     * @param zipFile  //需要解压的文件路径
     * @param folderPath //存放解压文件的路径
     * @param totalSize //长度
     * @param fileExt //主文件扩展名
     * @param isszip //是否为压缩文件
     * @param handler //显示的句柄
     */
    private List<String> upZipFile2(File zipFile, String folderPath, long totalSize, String fileExt, boolean isszip, Handler handler) throws Exception {
        // Returns absolute paths of the extracted files in archive order, with directories left
        // out. Any failure is rethrown after the stack trace is printed, and the caller turns it
        // into status false.
        List<String> unzipped = new ArrayList<String>();
        try {
            File folder = new File(folderPath);
            if (!folder.exists())
                folder.mkdirs();
            // The canonical form resolves "..", symlinks and duplicate separators, so the
            // containment check below compares real locations.
            String basePath = folder.getCanonicalPath();
            ZipFile zf = new ZipFile(zipFile);
            Enumeration<?> entries = zf.entries();
            int buffersz = 8192;
            byte[] buffer = new byte[buffersz];
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                // The caller passes folderPath with a trailing separator, so plain concatenation
                // yields a path inside the folder.
                String entryPath = folderPath + zipEntry.getName();
                // The path's characters are mapped back to bytes through ISO-8859-1 and re-read as
                // GB2312. Pure ASCII names come out unchanged.
                String decodedPath = new String(entryPath.getBytes("8859_1"), "GB2312");
                File file = new File(decodedPath);
                String destPath = file.getCanonicalPath();
                // Each entry must resolve to the folder itself or somewhere below it. For example,
                // "../evil.apk" resolves outside, so the archive is closed and the whole
                // extraction aborts, leaving already-written entries in place.
                if (!destPath.equals(basePath) && !destPath.startsWith(basePath + File.separator)) {
                    zf.close();
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                // Directory entries are only created and are not added to the returned list.
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                if (!file.exists()) {
                    File fileParent = file.getParentFile();
                    if (!fileParent.exists()) {
                        fileParent.mkdirs();
                    }
                    file.createNewFile();
                }
                // An existing file with the same name is truncated and overwritten.
                OutputStream os = new FileOutputStream(file);
                InputStream is = new BufferedInputStream(zf.getInputStream(zipEntry));
                String progress = String.format("正在解压压缩文件，请稍候...");
                postMsg(handler, 200, progress);
                int chunks = 0;
                int readLen;
                long haveRead = 0;
                double percent = 0;
                while ((readLen = is.read(buffer, 0, buffersz)) > 0) {
                    chunks++;
                    os.write(buffer, 0, readLen);
                    haveRead += readLen;
                    // Percentages are shown only when the server sent a zip of a non-zip target,
                    // every 20 reads. The value is this entry's bytes over the expected total, so
                    // 1048576 of 2097152 shows "50.00%". A total of 0 gives Infinity or NaN rather
                    // than an exception.
                    if ((isszip && !fileExt.toLowerCase().endsWith("zip") && (chunks % 20 == 0))) {
                        percent = (haveRead * 1.0) / totalSize * 100;
                        progress = String.format("正在解压,已完成%3.2f%%,请稍候...", percent);
                        postMsg(handler, 200, progress);
                    }

                }
                if ((isszip && !fileExt.toLowerCase().endsWith("zip"))) {
                    percent = (haveRead * 1.0) / totalSize * 100;
                    progress = String.format("正在解压,已完成%3.2f%%,请稍候...", percent);
                } else
                    progress = "解压完成.";
                postMsg(handler, 200, progress);
                is.close();
                os.close();
                // The path is recorded only after the entry is fully written and both streams are
                // closed.
                unzipped.add(file.getAbsolutePath());
            }
            zf.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return unzipped;
    }

    private ProgressDialog progressDlg(Context context, String title, String message, String btnOkText, String btnNoText, boolean isCancelable, boolean isOutSideCancel,
                                       DialogInterface.OnClickListener okOnClick,
                                       DialogInterface.OnClickListener noOnClick) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        if (okOnClick != null)
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOkText, okOnClick);
        if (noOnClick != null)
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnNoText, noOnClick);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(isOutSideCancel);
        progressDialog.setCancelable(isCancelable);
        return progressDialog;
    }

    /**
     * 获取当前系统的版本号
     * @param uri 平台升级地址
     * @param clientCode 客户代码
     * @param packageName 客户包名
     * @param handler 回调句柄
     * @return 返回JSON格式的字符串，分别用属性 status(boolean false获取失败，true获取成功);message(成功或失败信息)；version:版本号，例如：1.0.1
     */
    public String getServerVersion(String uri, String clientCode, String packageName, Handler handler) throws JSONException {
        // Unlike getSpeProgram, every exception is caught here, including a malformed body, and
        // its message is returned with status false.
        String status = "false", message = "", version = "";
        try {
            // The parameters are appended without URL encoding, and this also runs synchronously
            // on the caller's thread.
            String url = uri + "/api/Params/GetParams?packageName=" + packageName + "&clientCode=" + clientCode;
            Log.e("getServerVersion", url);
            okhttp3.Response okHttpResponse = OKClientUtil.getInstance().doGet(url);
            String content = okHttpResponse.body().string();
            //解析数据 {"status":"true","message":"","list":[{"paramItem":"version","paramVal":"1.0.6"}],"pageSize":0,"pageCount":0,"pageIndex":1,"model":null}
            Log.e("getServerVersion", content);
            JSONObject jsonObject = new JSONObject(content);
            // Matching here is case-sensitive, whereas getSpeProgram accepts "true" in any case.
            if (jsonObject.getString("status").equals("true")) {
                JSONArray list = jsonObject.getJSONArray("list");
                // The first item whose paramItem equals "version", ignoring case, wins. A
                // non-empty list without such an item leaves status false with an empty message.
                if (list != null && list.length() >= 1) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String paramItem = "", paramVal = "";
                        if (item.has("paramItem")) {
                            paramItem = item.getString("paramItem");
                        }
                        if (item.has("paramVal")) {
                            paramVal = item.getString("paramVal");
                        }
                        if (paramItem.equalsIgnoreCase("version")) {
                            version = paramVal;
                            status = "true";
                            message = "获取版本号成功。";
                            break;
                        }
                    }
                } else
                    message = "系统已是最新版本.";
            } else
                message = jsonObject.getString("message");
        } catch (Exception ex) {
            message = ex.getMessage();
        }
        JSONObject json = new JSONObject();
        json.put("status", status.equalsIgnoreCase("true"));
        json.put("message", message);
        json.put("version", version);
        return json.toString();
    }

}
