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
    private SharedPreferences mSharedPreference;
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
        String status = "false", message = "", sapkpath = "";
        try {
            long allln = 0;
            String postslcMd5 = "", tfileName = "";
            String saveName = String.format("%s_%s.apk", packageName, version);
            String savezipname = String.format("%s_%s.zip", packageName, version);
            //外部存储卡路径
            String pathrootstr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "supdata" + File.separator;
            //指定了保存路径时使用指定路径，note:需要写入权限，并进行动态申请
            if (savePath != null && savePath.length() > 0) {
                pathrootstr = savePath;
            }

            //清理早于当前版本的安装包和压缩包
            File filePath = new File(pathrootstr);
            if (!filePath.exists()) {
                //创建
                filePath.mkdirs();
            } else {
                File[] files = filePath.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    String pathnm = files[i].getName();
                    pathnm = pathnm.toLowerCase();
                    if (pathnm.endsWith(".apk")) {
                        if (talrovik.drug.utility.UpgradeApk.isOlder(pathnm, saveName))
                            files[i].delete();
                    } else if (pathnm.endsWith(".zip")) {
                        if (talrovik.drug.utility.UpgradeApk.isOlder(pathnm, savezipname))
                            files[i].delete();
                    }
                }
            }
            mSharedPreference = context.getSharedPreferences(USP_NAME, Activity.MODE_PRIVATE);
            mLastMd5 = mSharedPreference.getString(MD5_TAG, "");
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
            if (fileExt == null || fileExt.equalsIgnoreCase(""))
                fileExt = ".apk";
            if (paramsValid) {
                String downfilepart = uri + "/api/File/GetDownFileInfor?packageName=" + queryName +
                        "&clientCode=" + clientCode + "&version=" + version + "&fileExt=" + fileExt + "&isziped=" + String.valueOf(isszip);
                /*
                cnt格式: OK|文件大小|...|文件相对路径|MD5|解压总长度
                */
                Log.i("downUrl", downfilepart);
                okhttp3.Response okHttpResponse = OKClientUtil.getInstance().doGet(downfilepart);
                JSONObject jsonObject = new JSONObject(okHttpResponse.body().string());
                if (jsonObject.getString("status").equalsIgnoreCase("true")) {
                    String[] datareg = jsonObject.getString("cnt").split("\\|");
                    if (datareg != null && datareg.length >= 6) {
                        if (datareg[0].equalsIgnoreCase("Ok")) {
                            //下载
                            if (!uri.endsWith("/"))
                                uri += "/";
                            String downurl = uri + datareg[3];
                            long fileCnt = Long.parseLong(datareg[1]);
                            allln = Long.parseLong(datareg[5]);
                            //获取下载文件
                            int indeex = downurl.lastIndexOf('/');
                            String fileName = downurl.substring(indeex + 1);
                            //下载升级文件
                            postMsg(handler, 200, "正在下载文件...");
                            List<String> rstk = new ArrayList<String>();
                            postslcMd5 = datareg[4];
                            tfileName = fileName;
                            int rst = downLoadFromUrl(downurl, fileName, pathrootstr, postslcMd5, fileCnt, handler);
                            if (rst == 1) {
                                postMsg(handler, 200, "下载完成，请稍候...");
                                //判断是否下载好
                                sapkpath = new File(pathrootstr, tfileName).getPath();
                                File apkpath = new File(sapkpath);
                                if (apkpath.exists()) {
                                    status = "true";
                                    message = "升级文件下载成功";
                                    if (tfileName.toLowerCase().endsWith(".zip")) {
                                        postMsg(handler, 200, "正在解压文件，请稍候...");
                                        rstk = upZipFile2(apkpath, pathrootstr + File.separator, allln, fileExt, isszip, handler);
                                        if (rstk != null && rstk.size() > 0) {
                                            sapkpath = rstk.get(0);
                                        }
                                        for (int i = 0; rstk != null && i < rstk.size(); i++) {
                                            if (rstk.get(i).toLowerCase().endsWith(fileExt.toLowerCase())) {
                                                sapkpath = rstk.get(i);
                                                break;
                                            }
                                        }
                                        if (sapkpath == null || sapkpath.equalsIgnoreCase("")) {
                                            status = "false";
                                            message = "解压文件时有错误发生！";
                                        }
                                    } else
                                        rstk.add(sapkpath);
                                } else {
                                    message = "下载异常，无法找到源文件！";
                                }
                                if (needInstall && sapkpath.toLowerCase().endsWith(".apk")) {
                                    File file = new File(sapkpath);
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
                                    context.startActivity(intent);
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
                            message = datareg[1];
                        }
                    } else {
                        if (datareg != null && datareg.length >= 2)
                            message = datareg[1];
                    }
                } else {
                    message = jsonObject.getString("message");
                }
            }
        } catch (JSONException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            status = "false";
            message = ex.getMessage();
        }
        JSONObject jr = new JSONObject();
        jr.put("status", status.equalsIgnoreCase("true"));
        jr.put("message", message);
        jr.put("filefullpath", sapkpath);
        return jr.toString();
    }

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
     * @param postslcMd5    文件MD5，相同时断点续传
     * @param sumcnt        文件总大小
     * @param handler       下载进行句柄，非必写
     * @return              1，代表下载成功
     */
    private int downLoadFromUrl(String urlStr, String fileName, String savePath, String postslcMd5, long sumcnt, Handler handler) throws IOException {
        long beginCount = 0;
        URL url = new URL(urlStr);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(80000);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        File fileParent = new File(savePath);
        if (!fileParent.exists()) {
            fileParent.mkdir();
        }
        File file = new File(fileParent + File.separator + fileName);
        boolean goadwit = false;
        if (file.exists()) {
            beginCount = file.length();
        } else
            beginCount = 0;
        if (postslcMd5.equalsIgnoreCase(mLastMd5)) {
            if (beginCount > 0) {
                goadwit = true;
                //断点续传，设置开始下载的数据位置
                httpURLConnection.setRequestProperty("Range", "bytes=" + beginCount + "-");
            }
        } else {
            beginCount = 0;
        }
        if (goadwit && sumcnt == beginCount)
            return talrovik.drug.utility.UpgradeApk.checkMd5(file, postslcMd5);
        //服务器未按断点续传返回时，从头写入
        if (goadwit && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            goadwit = false;
            beginCount = 0;
        }
        FileOutputStream fileOutputStream;
        if (goadwit)
            fileOutputStream = new FileOutputStream(file, true);
        else
            fileOutputStream = new FileOutputStream(file, false);
        int setpi = 0;
        boolean cpmd5 = false;
        long fileSize = beginCount + 0;//download file size
        InputStream inputStream = httpURLConnection.getInputStream();
        byte[] buffer = new byte[1024 * 8];
        int length;
        //设置进度条
        while ((length = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, length);
            setpi++;
            fileSize += length;
            if (setpi % 20 == 0) {
                String inf = String.format("正在下载升级文件，已下载%dK/%dK", fileSize / 1024, sumcnt / 1024);
                postMsg(handler, 200, inf);
            }
            if (!cpmd5 && length > 0) {
                mSharedPreference.edit().putString(MD5_TAG, postslcMd5).commit();
                cpmd5 = true;
            }
        }
        String inf = String.format("正在下载升级文件，正在完成下载...");
        postMsg(handler, 200, inf);
        //关闭资源
        fileOutputStream.close();
        if (inputStream != null) {
            inputStream.close();
        }
        return talrovik.drug.utility.UpgradeApk.checkMd5(file, postslcMd5);
    }

    /**
     * 解压缩zip文件压缩包
     * @param filepth  //需要解压的文件路径
     * @param sapkpath //存放解压文件的路径
     * @param allln //长度
     * @param fileExt //主文件扩展名
     * @param isszip //是否为压缩文件
     * @param hanlder //显示的句柄
     */
    private List<String> upZipFile2(File filepth, String sapkpath, long allln, String fileExt, boolean isszip, Handler hanlder) throws Exception {
        List<String> readKstr = new ArrayList<String>();
        try {
            File filexist = new File(sapkpath);
            if (!filexist.exists())
                filexist.mkdirs();
            String basePath = filexist.getCanonicalPath();
            ZipFile zipfile = new ZipFile(filepth);
            Enumeration<?> entries = zipfile.entries();
            int buffersz = 8192;
            byte[] buffer = new byte[buffersz];
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String pathsate = sapkpath + zipEntry.getName();
                String srcEncoding = "8859_1";
                String destEncoding = "GB2312";
                String utf8 = new String(pathsate.getBytes(srcEncoding), destEncoding);
                File fileurl = new File(utf8);
                String destPath = fileurl.getCanonicalPath();
                if (!destPath.equals(basePath) && !destPath.startsWith(basePath + File.separator)) {
                    zipfile.close();
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    fileurl.mkdirs();
                    continue;
                }
                if (!fileurl.exists()) {
                    File fileParent = fileurl.getParentFile();
                    if (!fileParent.exists()) {
                        fileParent.mkdirs();
                    }
                    fileurl.createNewFile();
                }
                OutputStream ous = new FileOutputStream(fileurl);
                InputStream ins = new BufferedInputStream(zipfile.getInputStream(zipEntry));
                String errnnm = String.format("正在解压压缩文件，请稍候...");
                postMsg(hanlder, 200, errnnm);
                int chatc = 0;
                int rxv;
                long crx = 0;
                double allst = 0;
                while ((rxv = ins.read(buffer, 0, buffersz)) > 0) {
                    chatc++;
                    ous.write(buffer, 0, rxv);
                    crx += rxv;
                    if ((isszip && !fileExt.toLowerCase().endsWith("zip") && (chatc % 20 == 0))) {
                        allst = (crx * 1.0) / allln * 100;
                        errnnm = String.format("正在解压,已完成%3.2f%%,请稍候...", allst);
                        postMsg(hanlder, 200, errnnm);
                    }

                }
                if ((isszip && !fileExt.toLowerCase().endsWith("zip"))) {
                    allst = (crx * 1.0) / allln * 100;
                    errnnm = String.format("正在解压,已完成%3.2f%%,请稍候...", allst);
                } else
                    errnnm = "解压完成.";
                postMsg(hanlder, 200, errnnm);
                ins.close();
                ous.close();
                readKstr.add(fileurl.getAbsolutePath());
            }
            zipfile.close();
        } catch (Exception ese) {
            ese.printStackTrace();
            throw ese;
        }
        return readKstr;
    }

    private ProgressDialog progressDlg(Context acti, String t, String m, String btn1, String btn2, boolean cn, boolean cl,
                                       DialogInterface.OnClickListener listen1,
                                       DialogInterface.OnClickListener listen2) {
        ProgressDialog p = new ProgressDialog(acti);
        p.setTitle(t);
        p.setMessage(m);
        if (listen1 != null)
            p.setButton(DialogInterface.BUTTON_POSITIVE, btn1, listen1);
        if (listen2 != null)
            p.setButton(DialogInterface.BUTTON_NEGATIVE, btn2, listen2);
        p.setIndeterminate(true);
        p.setCanceledOnTouchOutside(cl);
        p.setCancelable(cn);
        return p;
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
        String status = "false", message = "", version = "";
        try {
            String weburi = uri + "/api/Params/GetParams?packageName=" + packageName + "&clientCode=" + clientCode;
            Log.e("getServerVersion", weburi);
            okhttp3.Response okHttpResponse = OKClientUtil.getInstance().doGet(weburi);
            String readval = okHttpResponse.body().string();
            //readStr 解析数据 {"status":"true","message":"","list":[{"paramItem":"version","paramVal":"1.0.6"}],"pageSize":0,"pageCount":0,"pageIndex":1,"model":null}
            Log.e("getServerVersion", readval);
            JSONObject jsonObject = new JSONObject(readval);
            if (jsonObject.getString("status").equals("true")) {
                JSONArray listobj = jsonObject.getJSONArray("list");
                if (listobj != null && listobj.length() >= 1) {
                    for (int i = 0; i < listobj.length(); i++) {
                        JSONObject getitem = listobj.getJSONObject(i);
                        String paramItem = "", paramVal = "";
                        if (getitem.has("paramItem")) {
                            paramItem = getitem.getString("paramItem");
                        }
                        if (getitem.has("paramVal")) {
                            paramVal = getitem.getString("paramVal");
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
        JSONObject jr = new JSONObject();
        jr.put("status", status.equalsIgnoreCase("true"));
        jr.put("message", message);
        jr.put("version", version);
        return jr.toString();
    }

}
