/*
 * An OkHttp interceptor that logs the method and URL before the request goes on, and the status,
 * URL and elapsed milliseconds once the response comes back, adding the headers when verbose is
 * on. With logging off, it passes the request straight through. The setters return this, so they
 * chain.
 */
package com.pelnotra.tgsdklib.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 打印请求与应答的日志 (verbose 时带上头部)
 */
public class LogInterceptor implements Interceptor {
    private final String tag;
    private boolean logEnabled;
    private boolean verbose = false;

    public LogInterceptor(String tag, boolean logEnabled) {
        this.tag = tag;
        this.logEnabled = logEnabled;
    }

    public LogInterceptor setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    public LogInterceptor setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!logEnabled) {
            return chain.proceed(request);
        }
        Log.d(tag, "--> " + request.method() + " " + request.url() + (verbose ? "\n" + request.headers() : ""));
        // The time covers everything further down the chain, network included.
        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);
        // response.request() is the request that produced this response, so its URL can differ
        // from the one logged before.
        Log.d(tag, "<-- " + response.code() + " " + response.request().url() + " ("
                + (System.currentTimeMillis() - start) + "ms)" + (verbose ? "\n" + response.headers() : ""));
        return response;
    }
}
