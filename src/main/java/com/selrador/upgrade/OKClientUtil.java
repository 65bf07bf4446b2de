/*
 * Keeps one process-wide OkHttpClient behind a lazily created singleton and runs synchronous GET
 * requests with it for the upgrade code. The client is built on the first request, with a 5 s
 * connect timeout, 30 s read and write timeouts, and a logging interceptor whose logger discards
 * every line. The client then lives as long as the singleton does.
 */
package com.selrador.upgrade;

import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * OK 请求
 */
public class OKClientUtil {
    private OkHttpClient mOkHttpClient = null;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance, so another thread never sees a partly built object.
     */
    private static volatile OKClientUtil okClientUtil = null;
    private static  Handler mHandler;


    private OKClientUtil() {
    }

    public static OKClientUtil getInstance() {
        if (okClientUtil == null) {
            synchronized (OKClientUtil.class) {
                if (okClientUtil == null) {
                    okClientUtil = new OKClientUtil();
                }
            }
        }
        return okClientUtil;
    }

    /**
     * new Handler() binds to the Looper of whichever thread makes the first call, and that Handler
     * is then cached for every later caller.
     */
    public static synchronized  Handler getHandler() {
        if (mHandler == null) {
            mHandler=new Handler();
        }
        return mHandler;
    }

    /**
     * Synchronized so that two threads issuing their first request together still build only one
     * client. The interceptor is set to BODY level, but its empty log method means nothing is ever
     * printed.
     */
    private synchronized OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            //定制OkHttp
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                }
            });
            //Log信息拦截器
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            //设置 Debug Log 模式
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return mOkHttpClient;
    }

    /**
     * execute() blocks the calling thread until the response headers arrive or a timeout fires, so
     * on Android this must run off the main thread. The Response is returned open, and callers
     * read it with body().string().
     */
    Response doGet(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        return getOkHttpClient().newCall(request).execute();
    }
}
