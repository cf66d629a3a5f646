package com.pelnotra.tgsdklib.request;

/**
 * Factory for RequestSender implementations.
 * Uses okhttp when it is on the classpath, otherwise the fallback implementation.
 */
public class RequesterFactory {

    private static volatile RequestSender instance;

    static RequestSender getInstance() {
        if (instance == null) {
            synchronized (RequesterFactory.class) {
                if (instance == null) {
                    try {
                        Class.forName("okhttp3.Request");
                        instance = new OkHttpRequester();
                    } catch (ClassNotFoundException ignored) {
                        instance = new FallbackRequester();
                        ignored.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

}
