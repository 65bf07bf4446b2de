/*
 * Static helpers that read the app version and system properties and send HTTP requests. doPost
 * returns either the response body or a JSON object with code 0 and a message, so callers parse
 * one shape. getInputStream opens a connection and leaves it in the static httpURLConnection
 * field. httpGet reads that connection's stream and then disconnects it, so the two share state
 * through the field.
 */
package talrovik.drug.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class CommonMethod {

    /**
     * System property keys meant to be passed as the item argument of getProperty.
     */
    public static String PROPERTY_MANUFACTURER = "ro.product.manufacturer";
    public static String PROPERTY_MODEL = "ro.product.model";
    public static String PROPERTY_SERIALNO = "ro.serialno";
    public static String PROPERTY_PRODUCT_BRAND = "ro.product.brand";

    /**
     * 获取应用版本
     *
     * @param context
     * @return
     */
    public static String getVersion(Context context) {
        try {
            // Flags 0 asks only for basic package info; any failure yields an empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SystemProperties is not part of the public SDK, so it is reached through reflection;
     * defaultValue is returned only when the lookup or the call throws.
     */
    public static String getProperty(String item, String defaultValue) {
        String value = defaultValue;
        try {
            try {
                Class<?> spClass = Class.forName("android.os.SystemProperties");
                Method method = spClass.getMethod("get", new Class<?>[] { String.class,
                        String.class });
                // get is static, so the receiver passed to invoke is ignored.
                value = (String) method.invoke(spClass, item, "unknown");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }
        return value;
    }

    /**
     * 发起POST请求
     *
     * @param path 请求服务器URL
     * @param params 请求参数 json格式
     * @param timeout 超时时间
     * @param token
     * @return 响应内容返回String字符
     */
    public static String doPost(String path, String params, int timeout, String token) {
        // The timeout is in milliseconds and applies separately to connecting and to each read,
        // e.g. 5000 allows 5 s for each.
        HttpURLConnection conn;
        try {
            URL url = new URL(path);
            //打开一个和这个资源的连接
            conn = (HttpURLConnection) url.openConnection();
            // 设置连接超时时间
            conn.setConnectTimeout(timeout);
            //设置读取服务器返回连接超时时间
            conn.setReadTimeout(timeout);
            //发起请求
            conn.setRequestMethod("POST");
            // 维持长连接
            conn.setRequestProperty("Connection", "Keep-Alive");
            // 设置允许跨域
            conn.setRequestProperty("Access-Control-Allow-Origin", "*");
            // 设置 token
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("token", token);
            }
            // 设置content-type编码方式
            // 以application/json;charset=utf-8传送json数据
            conn.setRequestProperty("Content-type", "application/json;charset=utf-8");
            // 输入和输出
            conn.setDoInput(true);
            // setDoOutput(true) is needed before getOutputStream can be used to send the body.
            conn.setDoOutput(true);
            //关闭缓存
            conn.setUseCaches(false);
            // 建立连接
            conn.connect();

            //发送文字数据
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            // Encodes with the platform default charset; a null params throws here and ends in the
            // catch block's error JSON.
            output.write(params.getBytes());
            output.flush();
            //关闭出口流
            output.close();

            //获取响应码
            int response = conn.getResponseCode();
            // Only 200 counts as success; other 2xx codes such as 201 take the error branch.
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads in 1024-byte chunks until read returns -1, so the whole body is held in
                // memory.
                byte[] resultByte = new byte[1024];
                int length;
                while ((length = inputStream.read(resultByte)) != -1) {
                    byteArrayOutputStream.write(resultByte, 0, length);
                }
                inputStream.close();
                byteArrayOutputStream.close();

                // Bytes are decoded with the platform default charset.
                return new String(byteArrayOutputStream.toByteArray());
            } else {
                // For a 500 response the result is code 0 with a message made of a fixed prefix
                // followed by 500.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    jsonObject.put("message", "调用接口出错,错误码:" + response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return jsonObject.toString();
            }
        } catch (Exception e) {
            // Covers bad URLs, timeouts and I/O errors; if getMessage() is null, org.json's put
            // with a null value leaves the message key out.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", 0);
                jsonObject.put("message", e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * 发起Get请求
     *
     * @param serviceUrl 请求服务器URL
     * @param timeout 超时时间
     * @param headerList
     * @param token
     * @return 响应内容返回String字符
     */
    public static synchronized String httpGet(String serviceUrl, int timeout, Map<String, String> headerList, String token) {
        // getInputStream stores its connection in the static field, which this method disconnects
        // on every path.
        InputStream inputStream = getInputStream(serviceUrl, timeout, headerList, token);
        // 请求失败时没有响应流
        if (inputStream == null) {
            // A null stream means a non-200 status, an I/O error or a bad URL; any connection that
            // was opened is released here.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            return "";
        }
        BufferedReader br = null;
        String line;
        StringBuilder backData = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            try {
                // readLine drops line terminators, so a multi-line body comes back joined without
                // newlines.
                while ((line = br.readLine()) != null) { // 循环从流中读取
                    backData.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return backData.toString();
    }

    /**
     * Holds the connection from the latest getInputStream call and is overwritten by each new
     * call; httpGet is synchronized on the class, so concurrent httpGet calls take turns with it.
     */
    public static HttpURLConnection httpURLConnection;

    /**
     * Returns null unless the status is 200, and the caller must close the stream and disconnect.
     */
    public static InputStream getInputStream(String serviceUrl, int timeout, Map<String, String> headerList, String token) {
        InputStream inputStream = null;
        URL url;
        try {
            url = new URL(serviceUrl);
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // 设置连接超时时间
                httpURLConnection.setConnectTimeout(timeout);
                //设置读取超时时间
                httpURLConnection.setReadTimeout(timeout);
                //设置请求方式
                httpURLConnection.setRequestMethod("GET");
                // 设置token
                if (!TextUtils.isEmpty(token)) {
                    httpURLConnection.setRequestProperty("token", token);
                }
                // 设置content-type编码方式
                // 以application/json传送数据
                httpURLConnection.setRequestProperty("Content-type", "application/json");
                // 设置自定义请求头
                if (headerList != null && headerList.size() > 0) {
                    // Custom headers are set after token and Content-type, so a key with the same
                    // name replaces them.
                    for (String key : headerList.keySet()) {
                        String value = headerList.get(key);
                        httpURLConnection.setRequestProperty(key, value);
                    }
                }
                //获取服务器端响应码
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = httpURLConnection.getInputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

}
