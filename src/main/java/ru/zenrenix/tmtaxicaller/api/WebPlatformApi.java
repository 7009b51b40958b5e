/*
 * Sends HTTP requests to the push and platform servers: it registers and removes push device info,
 * fetches a service group list and posts option changes such as the UI language. Each public entry
 * point builds an OkHttp client and fills a URL template from string resources or the platform
 * address. It then starts a task whose constructor reads the auth token, the last program key and
 * the app id. The task's background step calls callPost, callGet or callDelete, which reduce the
 * response to a status code or a GetResult, and then passes that result, or a null result, to the
 * caller's listener.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.PlatformProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class WebPlatformApi {

    private static final String UNREGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info/%3$s";
    private static final String REGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info";
    private static final String SET_OPTIONS_URI = "https://%1$s:%2$s/taxi_caller_api/%3$s/options";
    private static final String GET_SERVICE_LIST_URI = "https://%1$s:%2$s/taxi_caller_api/%3$s/get_group";

    /**
     * Header that carries the service list key on the get_group request.
     */
    private static final String SERVICE_LIST_KEY = "X-Group-Key";

    /**
     * Callback for the POST and DELETE tasks. onResult receives any HTTP status code, including
     * error codes such as 404. onError is called only when the task delivers a null result.
     */
    public interface SimpleResultListener {
        void onResult(int resultCode);
        void onError();
    }

    /**
     * Blocks the calling thread until the POST completes. The JSON object is serialized as the
     * body with HttpUtils.JSON as its media type, the response body is discarded, and only the
     * status code is returned. Network failures surface as IOException.
     */
    private static int callPost(String completeUri, JSONObject jsonObject, String authToken, String programKey, String appId, int timeout, OkHttpClient httpClient) throws URISyntaxException, IOException, JSONException {
        Request.Builder builder = new Request.Builder().url(completeUri);
        builder.headers(HttpUtils.standartHeaders(authToken, programKey, appId));
        RequestBody body = RequestBody.create(HttpUtils.JSON, jsonObject.toString());
        builder.post(body);
        Request request = builder.build();
        Response response = httpClient.newCall(request).execute();
        // Closing releases the connection. The status code can still be read afterwards because it
        // is kept on the Response object.
        response.close();
        return response.code();
    }

    /**
     * Blocking GET that sends the standard headers plus every entry of extraHeaders. A 200
     * response is parsed into a JSONObject, and any other status gives a GetResult with null data.
     * A body that is not a JSON object throws JSONException.
     */
    public static GetResult callGet(String completeUri, String authToken, String programKey, String appId, Map<String, String> extraHeaders, int timeout, OkHttpClient client) throws URISyntaxException, IOException, JSONException {
        Request.Builder builder = new Request.Builder().url(completeUri);
        builder.headers(HttpUtils.standartHeaders(authToken, programKey, appId));
        // addHeader appends rather than replaces, so a key that matches a standard header sends
        // both values.
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        Request request = builder.build();
        Response response = client.newCall(request).execute();

        // Only exactly 200 reads the body; a 201 or 204 gives that code with null data.
        if (response.code() == HttpURLConnection.HTTP_OK) {
            return new GetResult(response.code(), new JSONObject(response.body().string()));
        }
        else {
            return new GetResult(response.code(), null);
        }
    }

    /**
     * Blocking DELETE with the standard headers; it returns only the status code and leaves the
     * body unread.
     */
    public static Integer callDelete(String completeUri, String authToken, String programKey, String appId, int timeout, OkHttpClient client) throws URISyntaxException, IOException, JSONException {
        Request.Builder builder = new Request.Builder().url(completeUri);
        builder.headers(HttpUtils.standartHeaders(authToken, programKey, appId));
        builder.delete();
        Request request = builder.build();
        Response response = client.newCall(request).execute();
        return response.code();
    }

    /**
     * Posts the device info JSON to the push server, whose host and port come from string
     * resources, using a client from buildHttpsClient. No progress indicator is shown.
     */
    public static void registerPush(Context context, JSONObject jsonObject, int timeout, SimpleResultListener listener) {

        OkHttpClient httpClient = buildHttpsClient(timeout);
        new PostPlatformApiTask(context, jsonObject, listener, timeout, httpClient)
                .execute(String.format(REGISTER_PUSH_URI,
                        context.getString(R.string.push_address),
                        context.getString(R.string.push_port)));

    }

    /**
     * Sends a DELETE to the push server with deviceId as the final path segment, without a
     * progress indicator.
     */
    public static void unregisterPush(Context context, int timeout, String deviceId, String programKey, SimpleResultListener listener) {
        OkHttpClient httpClient = buildHttpsClient(timeout);
        new DeletePlatformApiTask(context, listener, false, false, timeout, httpClient)
                .execute(String.format(UNREGISTER_PUSH_URI,
                        context.getString(R.string.push_address),
                        context.getString(R.string.push_port),
                        deviceId));
    }

    /**
     * Fetches the service group for serviceListKey from the platform's get_group endpoint, taking
     * the port and API version from resources. It passes the status code and the parsed JSON to
     * resultListener.
     */
    public static void getVirtualServiceList(Context context, String serviceListKey, int timeout, String address, ApiCaller.ResultListener resultListener) {

        // When StringUtils.isEmpty reports the address as empty, the platform address from
        // PlatformProvider is used instead; the shorter overload passes null here.
        String host = StringUtils.isEmpty(address) ?
                PlatformProvider.getPlatformAddress(context) : address;
        Map<String, String> extraHeaders = new HashMap<>();

        extraHeaders.put(SERVICE_LIST_KEY, serviceListKey);

        // Platform calls take their client from HttpUtils, whereas the push calls use
        // buildHttpsClient.
        OkHttpClient httpClient = new HttpUtils(timeout).getOkHttpClient();

        new GetPlatformApiTask(context, extraHeaders, false, false, timeout, httpClient, resultListener)
        .execute(String.format(
                GET_SERVICE_LIST_URI,
                host,
                context.getString(R.string.service_port),
                context.getString(R.string.api_version)));
    }

    public static void getVirtualServiceList(Context context, String serviceListKey, int timeout, ApiCaller.ResultListener resultListener) {
        getVirtualServiceList(context, serviceListKey, timeout, null, resultListener);
    }

    public static void setOptions(Context context, JSONObject jsonObject, int timeout, SimpleResultListener listener) {
        OkHttpClient httpClient = new HttpUtils(timeout).getOkHttpClient();
        new PostPlatformApiTask(context, jsonObject, listener, timeout, httpClient).execute(String.format(
                SET_OPTIONS_URI,
                PlatformProvider.getPlatformAddress(context),
                context.getString(R.string.service_port),
                context.getString(R.string.api_version))
        );
    }

    /**
     * Sends {"options":{"language":locale}}, with the timeout taken from the
     * check_connection_timeout integer resource.
     */
    public static void setLanguage(Context context, String locale, SimpleResultListener listener) {
        JSONObject optionsObject = getJSONObjectWithLocale(locale);
        setOptions(context, optionsObject, context.getResources().getInteger(R.integer.check_connection_timeout), listener);
    }

    private static class OptionsJSONBuilder {

        private final String LANGUAGE_PARAM = "language";
        private final String OPTIONS_PARAM = "options";

        JSONObject mOptions;

        private String mLocale;

        public OptionsJSONBuilder() {
            mOptions = new JSONObject();
        }

        public void setLanguage(String locale) {
            mLocale = locale;
        }

        /**
         * The language is nested under options only when a locale was set. A null locale therefore
         * yields {}, while "ru" yields {"options":{"language":"ru"}}. Every call returns the same
         * mOptions instance.
         */
        public JSONObject build() {
            JSONObject language = new JSONObject();
            if (mLocale != null) {
                try {
                    language.put(LANGUAGE_PARAM, mLocale);
                    mOptions.put(OPTIONS_PARAM, language);
                }
                catch (JSONException e) {
                    // A failed put is only printed, and the object is returned with whatever was
                    // added before the failure.
                    e.printStackTrace();
                }
            }

            return mOptions;
        }
    }

    private static JSONObject getJSONObjectWithLocale(String locale) {
        OptionsJSONBuilder builder = new OptionsJSONBuilder();
        builder.setLanguage(locale);
        return builder.build();
    }

    /**
     * Pairs the HTTP status with the parsed body; data is non-null only for status 200.
     */
    private static class GetResult {

        private int mCode;
        private JSONObject mData;

        public GetResult(int code, JSONObject data) {
            mCode = code;
            mData = data;
        }

        public int getCode() {
            return mCode;
        }

        public JSONObject getData() {
            return mData;
        }
    }

    /**
     * Connect, write and read each get the full timeout in milliseconds. A value of 5000 therefore
     * allows up to five seconds per phase, not five seconds for the whole call.
     */
    private static OkHttpClient buildHttpsClient(int timeout) {
        // request lines only, so auth headers and tokens in bodies stay out of the log
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * Base for the three request tasks. The constructor snapshots the auth token, program key and
     * app id, so a token that changes after the task is created is not used. Subclasses assign
     * mClient after super returns, before execute runs the request.
     */
    private static abstract class PlatformApiTask<ApiData, ApiListener> extends ApiCaller.ApiTask<ApiData, ApiListener> {

        protected String mProgramKey;
        protected String mAppId;
        protected OkHttpClient mClient;

        public void setup(Context context) {
            SettingsProvider taxiSettings = new SettingsProvider(context);
            mAuthToken = taxiSettings.getAuthToken();
            mProgramKey = ServiceListProvider.instance().getLastProgramKey();
            mAppId = AppIdProvider.getAppId(context);
        }

        public PlatformApiTask(Context context, Boolean needProgress, boolean isProgressCancellable, int timeout, ApiListener listener) {
            super(context, listener, needProgress, isProgressCancellable, timeout);

            setup(context);
        }

        public PlatformApiTask(Context context, int timeout, ApiListener listener) {
            super(context, listener, false, false, timeout);

            setup(context);
        }
    }

    private static class PostPlatformApiTask extends PlatformApiTask<Integer, SimpleResultListener> {

        private JSONObject mData;

        public PostPlatformApiTask(Context context, JSONObject data, SimpleResultListener listener, int timeout, OkHttpClient client) {
            super(context, timeout, listener);

            mData = data;
            mClient = client;
        }

        @Override
        protected Integer internalDoInBackground(String completeUri) throws URISyntaxException, IOException, JSONException {
            return callPost(completeUri, mData, mAuthToken, mProgramKey, mAppId, mTimeout, mClient);
        }

        /**
         * A null result goes to onError; every real status, including 401 or 500, goes to
         * onResult.
         */
        @Override
        protected void callResultListener(Integer result) {
            if (result == null) {
                mResultListener.onError();
            } else {
                mResultListener.onResult(result);
            }
        }
    }

    /**
     * Runs callGet with the extra headers and reports the code and data to an
     * ApiCaller.ResultListener.
     */
    private static class GetPlatformApiTask extends PlatformApiTask<GetResult, ApiCaller.ResultListener> {

        private Map<String, String> mExtraHeaders;

        public GetPlatformApiTask(Context context, Map<String, String> extraHeaders, Boolean needProgress, boolean isProgressCancellable, int timeout, OkHttpClient client, ApiCaller.ResultListener listener) {
            super(context, needProgress, isProgressCancellable, timeout, listener);

            mExtraHeaders = extraHeaders;
            mClient = client;
        }

        @Override
        protected GetResult internalDoInBackground(String requestString) throws URISyntaxException, IOException, JSONException {
            return callGet(requestString, mAuthToken, mProgramKey, mAppId, mExtraHeaders, mTimeout, mClient);
        }

        @Override
        protected void callResultListener(GetResult result) {
            // A null result is reported as ApiConst.NETWORK_ERROR with no data, so the listener
            // receives a code in both cases.
            if (result == null) {
                mResultListener.onResult(ApiConst.NETWORK_ERROR, null);
            } else {
                mResultListener.onResult(result.getCode(), result.getData());
            }
        }
    }

    /**
     * DELETE counterpart of PostPlatformApiTask, with the same mapping of a null result to
     * onError.
     */
    private static class DeletePlatformApiTask extends PlatformApiTask<Integer, SimpleResultListener> {

        public DeletePlatformApiTask(Context context, SimpleResultListener listener, Boolean needProgress, boolean isProgressCancellable, int timeout, OkHttpClient client) {
            super(context, needProgress, isProgressCancellable, timeout, listener);

            mClient = client;
        }

        @Override
        protected Integer internalDoInBackground(String requestString) throws URISyntaxException, IOException, JSONException {
            return callDelete(requestString, mAuthToken, mProgramKey, mAppId, mTimeout, mClient);
        }

        @Override
        protected void callResultListener(Integer result) {
            if (result == null) {
                mResultListener.onError();
            } else {
                mResultListener.onResult(result);
            }
        }
    }
}
