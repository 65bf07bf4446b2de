/*
 * Static entry points for asking the server for the current version and for fetching an upgrade
 * package. Each call builds a new talrovik.drug.utility.UpgradeApk, which is the imported class
 * and not the same-named class in this package, and returns the string it produces. No state is
 * kept here between calls, and the caller's Handler is passed straight through.
 */
package com.selrador.upgrade;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;

import talrovik.drug.utility.UpgradeApk;

public class DataUpgradeApk {

    /**
     * 获取当前系统的版本号
     *
     * @param uri         平台升级地址
     * @param clientCode  终端客户主验码
     * @param packageName 客户包名
     * @param handler     回调句柄
     * @return 返回JSON格式的字符串，分别用属性 status(boolean false获取失败，true获取成功);message(成功或失败信息)；version:版本号，例如：1.0.1
     */
    public static String getServerVersion(String uri, String clientCode, String packageName, Handler handler) throws JSONException {
        // A fresh delegate per call means nothing carries over from an earlier lookup, and a
        // JSONException from the delegate reaches the caller unchanged.
        UpgradeApk ua = new UpgradeApk();
        return ua.getServerVersion(uri, clientCode, packageName, handler);
    }

    /**
     * 获取升级程序
     *
     * @param context             Activity或上下文
     * @param uri                 软件服务器访问地址(URI)
     * @param clientCode          终端旗下客户代码，请验证有效性。
     * @param packageName         客户的包名
     * @param version             更新版本
     * @param fileExt             文件扩展名，用于匹配
     * @param isszip              是否需要压缩再下载？如果是，请保证服务器上有对应的压缩文件
     * @param needInstall         是否需要安装
     * @param savePath            下载文件的保存路径
     * @param handler             异步回调句柄
     * @return 成功或失败JSON串 包含属性：status(下载或安装是否成功)；message(成功或失败信息)；filefullpath(下载文件的全路径)
     */
    public static String getSpeProgram(Context context, String uri, String clientCode,
                                       String packageName, String version, String fileExt,
                                       boolean isszip, boolean needInstall,
                                       String savePath, Handler handler) throws Exception {
        // All ten arguments are forwarded in the same order, so adding or reordering a parameter
        // here must match the delegate's signature exactly.
        UpgradeApk ua = new UpgradeApk();
        return ua.getSpeProgram(context, uri, clientCode, packageName, version, fileExt, isszip, needInstall, savePath, handler);
    }


}
