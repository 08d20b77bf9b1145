package com.syrinex.commonlib.core.net;

import okhttp3.OkHttpClient;

/**
 * The app's settings for ApiRequest, handed in once with init().
 */
public abstract class ApiHelperProvider {

    private static ApiHelperProvider sInstance;

    public static void init(ApiHelperProvider provider) {
        sInstance = provider;
    }

    public static ApiHelperProvider get() {
        return sInstance;
    }

    /** The app's Retrofit service interface. */
    public abstract Class<?> createApiRetrofitServiceInterface();

    public abstract String createApiUserAgentHeader();

    /** true: answers reach the callback as sent; false: {"header":{}, "body":{}} is merged into one object. */
    public abstract boolean isDefaultResponseInterceptor();

    private final Extension extension = new Extension();

    public Extension extension() {
        return extension;
    }

    public static class Extension {

        public boolean useReleaseMode() {
            return true;
        }

        public void handleNetworkRequest(OkHttpClient.Builder builder, int callbackId, String baseUrl, String readableRequestBody) {
        }
    }
}
