package pt.rocket.framework.requests;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.github.simonpercic.oklog3.OkLogInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.util.NetworkFailure;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.responses.Metadata;
import pt.rocket.framework.responses.adapters.FilterAdapter;
import pt.rocket.framework.responses.adapters.FormAdapter;
import pt.rocket.framework.responses.adapters.MessagesAdapter;
import pt.rocket.framework.utils.ErrorMonitoring;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.forms.Form;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.Errors;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.utils.Chronograph;
import pt.rocket.view.utils.RetrofitExecutor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This class will serve as a generic foundation for any upcoming web service request that needs to
 * be executed on a different thread.
 */
@SuppressWarnings("unused")
public abstract class BaseRequest<T extends BaseResponse, ResponseDataType> {

    /**
     * The simple name of the concrete subclass.
     */
    protected final String TAG = getClass().getSimpleName();
    protected static HashMap<String, String> mMapRequests = new HashMap<>();
    protected String mUrlPath;
    protected boolean mUseFullPath;
    //BaseResponse and GenericResponse together
    protected ResponseDataType mResponseObject;
    /**
     * Rebuilt on every executeRequest with the host chosen there.
     */
    public Retrofit mRetrofit;
    /**
     * Callback to our retrofit request
     */
    public final Callback<T> mCallback = new Callback<T>() {

        /**
         * This cycle of initializing the http download is done.
         */
        @Override
        public void onResponse(Call<T> call, retrofit2.Response<T> response) {
            if (response != null) {
                Log.d(TAG, "RETROFIT -> success: " + response.isSuccessful());
                if (response != null && response.isSuccessful() && response.body() != null) {
                    // A successful body without metadata counts as success only when it carries
                    // success messages. Otherwise it goes to processError with containsMessage
                    // true, which ends with ErrorCode.NO_ERROR but still sets errorocurred.
                    if (response.body().isSuccess() && response.body().getMetadata() == null) {
                        if (null != response.body().getMessages() && null != response.body().getMessages().getSuccess()) {
                            processSuccess(response.body(), response.raw());
                        } else {
                            processError(response.body(), true, response.raw());
                        }
                    } else if (response.body().isSuccess()) {
                        processSuccess(response.body(), response.raw());
                    } else {
                        processError(response.body(), false, response.raw());
                    }
                } else {
                    // For non-2xx or empty responses body() is null, so parseErrorResponse and
                    // the message checks receive null.
                    processError(response.body(), false, response.raw());
                }
            } else {
                processError(response.body(), false, response.raw());
            }
        }

        /**
         * Handles network connectivity issues and any other failure of the call.
         */
        @Override
        public void onFailure(Call<T> call, Throwable t) {
            setupErrorStructure(call, t);
        }

        /**
         * Prepares the information for the calling activity in case of error.
         * @param t The error object used for error handling/ interpretation.
         */
        private void setupErrorStructure(Call<T> call, Throwable t) {
            //Log/track any issues with the error message

            if (t instanceof IOException) {
                //basic check for no connectivity
                mErrorCode = ErrorCode.NO_NETWORK;
            } else {//ugly hack to get error code from message
                // Retrofit reports connectivity problems as IOException, mapped to NO_NETWORK
                // above. Any other failure has its error code parsed from the message.
                Log.d(TAG, "RETROFIT -> failure: " + t.getMessage() + "  response " + call);
                mErrorCode = ErrorCode.retriveCodeFromMessage(t.getMessage());
            }

            //Fill the response bundle information
            if (null == mResponseBundle) mResponseBundle = new Bundle(mParameters);

            // The bundle is built from a copy of the parameters only if processError or
            // processSuccess has not already made one.
            mResponseBundle.putSerializable("error", mErrorCode);
            mResponseBundle.putBoolean("errorocurred", true);
            mResponseBundle.putSerializable("eventtype", getEventType());
            mResponseBundle.putInt("request_error_priority", mRequestErrorPriority);

            //Finish our timer for newrelic analytics
            Chronograph.Item chronoItem = Chronograph.stop(getMD5());

            //Correctly notify the requestManager: 3 when canceled, 2 on error
            int eventRequestErrorCode = mCancelRequest ? 3 : 2;

            // Sent with the exception report: the country code, with ";" and the screen name
            // appended when logged in. With no country set it is just ";<screen name>".
            String countryCode = "";
            if (null != CustomApplication.INSTANCE.getCountry()) {
                countryCode = CustomApplication.INSTANCE.getCountry()
                        .getCountryCode();
            }
            if (CustomApplication.INSTANCE.isLoggedIn()) {
                countryCode = countryCode + ";" + CustomApplication.CUSTOMER.getScreenName();
            }

            //Notify the failure to the activity (if a callback has been established)
            if (null != mRequestNotifier) {
                // The exception report and the network failure are sent only when a notifier was
                // set in build().
                mRequestNotifier.notifyState(getMD5(), eventRequestErrorCode);
                ErrorMonitoring.sendException((Exception) t, call.request().url().toString(), mErrorCode, countryCode, "", false, "CONNECTION_ERROR");
                NewRelic.noticeNetworkFailure(call.request().url().toString(), chronoItem.start, chronoItem.end, NetworkFailure.BadServerResponse);
            }
            //Set the final state later
            mIsExecuting = false;
        }
    };
    private RequestManager.IRequestNotifier mRequestNotifier;
    protected Bundle mParameters;
    protected Object mTag;
    protected int mRequestErrorPriority;
    protected ErrorCode mErrorCode;
    protected boolean mCancelRequest;
    /** True while the request is executing. */
    protected boolean mIsExecuting;
    /**
     * When true, executeRequest skips the network and reports success at once.
     */
    protected boolean mVirtualRequest;
    /** MD5 to uniquely identify each behavior on a request */
    private String mMd5Hash;
    private boolean mFromBuilder;
    /**
     * MD5 of the request that must run before this one, or null.
     */
    protected String mMD5DependentRequest;
    private IResponseCallback mResponseCallback;
    /** Final request bundle that will be sent to the calling activity. */
    private Bundle mResponseBundle;
    protected ContentValues mFormData;

    /*Retrofit fields*/
    private T mResponse;

    /**
     * Used only in functional-test mode.
     */
    private static RetrofitExecutor mRetrofitExecutor;
    private static OkHttpClient sOkClient;
    private final BaseRequest mInstance;
    /**
     * Base url used in functional-test mode.
     */
    private static String mMockUrl = "";

    /**
     * OkHttp calls this only after a 401. The retry replaces any Authorization header with the
     * shared credentials as they are at that moment.
     */
    private static final Authenticator OKHTTP_AUTHENTICATOR = new Authenticator() {
        @Override
        public
        @Nullable
        Request authenticate(Route route, Response response) throws IOException {
            //This will only trigger when receiving an "HTTP/1.1 401 Unauthorized" from server
            if (sRequestCredentials.equals(response.request().header("Authorization"))) {
                return null;
            }
            return response.request().newBuilder()
                    .header("Authorization", sRequestCredentials)
                    .build();
        }
    };
    private static String sDeviceModel;
    private static String sGpsValue = "";
    private static String sRequestCredentials;

    /** Encoded data of the request credentials. */
    private static final byte[] CREDENTIALS_DATA = {92, 48, 39, 26, -3, 26, 2, 3, 24, 18, -46, 7, 45, -22, -7, 31,
            10, 35, 12, -14, -3, 23, 0};

    /** Encoded data of the token header value. */
    private static final byte[] HEADER_DATA = {56, -88, 64, -104, -43, 52, -52, 6, 49, -40, -3, 1, 2, 2, 2, 3, 51,
            -47, 49, 2, 3, -47, 1, 7, 47, 4, 0, 2, 0, 6, -3, 7, -52, 10, 44};

    /**
     * Rebuilds a string from CREDENTIALS_DATA. The output is size * 9 + 6 bytes long (size 2 gives
     * 24). The first byte is seed * 4 + 109, and each next byte adds the table entry read from
     * offset * 5 + 4 onward, minus 9. The table must hold length - 1 entries from that start, or
     * the read runs past its end.
     */
    private static String decodeCredential(byte offset, byte seed, int size) {
        int length = size * 9 + 6;
        int position = offset * 5 + 4;
        int value = seed * 4 + 109;
        byte[] decoded = new byte[length];
        int index = 0;
        while (true) {
            decoded[index] = (byte) value;
            if (++index == length) {
                // The String(byte[], int) constructor with high byte 0 maps each byte to the char
                // with the same low 8 bits, so no charset is involved.
                return new String(decoded, 0);
            }
            value = value + CREDENTIALS_DATA[position] - 9;
            position++;
        }
    }

    /**
     * Same scheme over HEADER_DATA: size * 3 + 32 bytes, starting at 97 - seed * 4 and reading
     * entries from offset * 3 + 4 onward, each minus 2.
     */
    private static String decodeHeaderValue(short size, byte seed, byte offset) {
        int position = offset * 3 + 4;
        int length = size * 3 + 32;
        int value = 97 - seed * 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index = 0;
        while (true) {
            decoded[index] = (byte) value;
            // The test uses post-increment, so the byte at index last is written before the loop
            // stops and exactly length bytes are filled.
            if (index++ == last) {
                break;
            }
            value = value + HEADER_DATA[position] - 2;
            position++;
        }
        return new String(decoded, 0);
    }

    public BaseRequest() {
        // The OkHttp client is static and built only by the first instance. Later instances reuse
        // it, so settings made here apply once per process.
        if (sOkClient == null) {
            Resources res = CustomApplication.INSTANCE.getApplicationContext().getResources();
            RestContract.USE_AUTHENTICATION = res.getBoolean(R.bool.rest_host_auth_use_it);
            File cacheFile = CustomApplication.INSTANCE.getCacheDir();
            Cache cache = new Cache(cacheFile, 10 * 1024 * 1024);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                // The cookie manager must be the process default before the builder below wraps
                // CookieHandler.getDefault() in the cookie jar.
                CookieManager cm = new CookieManager();
                cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cm);
            }

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            OkLogInterceptor
                    .builder()
                    .setBaseUrl("http://192.168.32.103:8080/")
                    .shortenInfoUrl(false)
                    .withAllLogData()
                    .build();

            // Both timeouts are 20 seconds.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cache(cache)
                    .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                    .followSslRedirects(true)
                    .authenticator(OKHTTP_AUTHENTICATOR)
                    .followRedirects(true)
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS);

            Log.d(TAG, "RETROFIT [constructor] -> new OkHttpClient");

            sOkClient = builder.build();
        }


        //Credentials
        byte userSeed = CREDENTIALS_DATA[22];
        String user = decodeCredential(userSeed, userSeed, userSeed).intern();
        byte passwordSeed = (byte) (CREDENTIALS_DATA[6] - 1);
        // Static and rebuilt by every constructor; both the interceptor and the authenticator read
        // it.
        sRequestCredentials = Credentials.basic(user,
                decodeCredential(passwordSeed, passwordSeed, passwordSeed).intern());

        sDeviceModel = CustomApplication.INSTANCE.getDeviceModel();

        mIsExecuting = false;
        mCancelRequest = false;
        mErrorCode = ErrorCode.NO_ERROR;

        // Kept so the posted Runnables can pass this request, since inside them this refers to the
        // Runnable.
        mInstance = this;
    }

    /**
     * Interceptor class for shorthand REST requests.
     * Opens up a connection and authenticates the request.
     */
    protected class SessionRequestInterceptor implements Interceptor {
        @Override
        public
        @NonNull
        okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
            Request original = chain.request();

            // Application-specific headers
            byte tokenSeed = HEADER_DATA[26];
            // addHeader appends, so a header the original request already carries is sent twice
            // rather than replaced.
            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("X-ROCKET-MOBAPI-VERSION", "1.11")
                    .addHeader("X-ROCKET-MOBAPI-LANG", "en")
                    .addHeader("X-ROCKET-MOBAPI-TOKEN", decodeHeaderValue(tokenSeed, tokenSeed, tokenSeed).intern())
                    .addHeader("X-ROCKET-MOBAPI-DEVICE", sDeviceModel)
                    .addHeader("Authorization", sRequestCredentials);//TODO verify that this is still necessary

            if (TAG.toLowerCase().contains("mabaya")) {
                requestBuilder.addHeader("X-ROCKET-MOBAPI-MABAYA-TOKEN", CustomApplication.INSTANCE.getMabayaToken());
            }
            // Sent only when a location string is set; executeRequest refreshes it before each
            // call.
            if (null != sGpsValue && !sGpsValue.isEmpty()) {
                requestBuilder.addHeader("X-ROCKET-MOBAPI-GPS", sGpsValue);
            }

            if (getCacheTime().equals(RestContract.NO_CACHE)) {
                requestBuilder.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            } else {
                requestBuilder.addHeader("Cache-Control", "max-age=" + getCacheTime() + "; must-revalidate");
            }
            Request newRequest = requestBuilder.build();
            // Only the header names are logged, the values hold credentials
            Log.i("RETROFIT", " request headers " + newRequest.headers().names());
            Response response = chain.proceed(newRequest);
            Log.i("RETROFIT", " - " + response.code());

            return response;
        }
    }

    /**
     * Sets the request dependencies to null.
     */
    public void clearDependencies() {
        this.mMD5DependentRequest = null;
    }

    /**
     * Here is where the game begins: This runs the web service request and triggers the http
     * request (Retrofit on our case)
     * @return A response Bundle for the calling activity.
     */
    public Bundle executeRequest() {
        // Only build() sets this flag, and mParameters is non-null only after build().
        if (!mFromBuilder) {
            throw new RuntimeException("Request was not built correctly with RequestManager");
        }

        //Note that http request was placed
        mIsExecuting = true;

        Log.d(TAG, "RETROFIT [executeRequest] -> " + mParameters);

        // Reset on every execution so a previous full-path run does not carry over.
        mUseFullPath = false;
        String url = RestContract.REQUEST_HOST;
        if (null != mParameters) {
            if (mParameters.containsKey("host") &&
                    !TextUtils.isEmpty(mParameters.getString("host"))) {
                url = mParameters.getString("host");
            }
            if (mParameters.getBoolean("use_full_path")) {
                mUseFullPath = true;
                mUrlPath = mParameters.getString("url");
                // A missing url or host yields an empty path instead of null.
                if (mUrlPath != null && url != null) {
                    mUrlPath = mUrlPath.replace(url, "");
                } else {
                    mUrlPath = "";
                }
                if (mUrlPath.contains("/mobapi/")) {
                    mUrlPath = mUrlPath.substring(mUrlPath.indexOf("/mobapi/") + 8);
                }
            }
            mFormData = mParameters.getParcelable("form_data");
        }
        Log.d(TAG, "RETROFIT [executeRequest] -> BUNDLE_USE_FULL_PATH: " +
                mUseFullPath + "; urlPath: " + mUrlPath);
        Log.d(TAG, "RETROFIT [executeRequest] -> REQUEST_HOST: " + url);
        Gson gson = new GsonBuilder().registerTypeAdapter(Filter.class, new FilterAdapter())
                .registerTypeAdapter(Form.class, new FormAdapter())
                .registerTypeAdapter(BaseResponse.Messages.class,
                        new MessagesAdapter())
                .setDateFormat("yyyy-MM-dd")
                .setLenient()
                .create();

        // This becomes the Retrofit base url, which Retrofit refuses when it has a path that does
        // not end in "/".
        if (TextUtils.isEmpty(url)) {
            // Set Default host
            Resources res = CustomApplication.INSTANCE.getApplicationContext().getResources();
            url = res.getStringArray(R.array.servers)[0];
        }

        // In functional-test mode the static client is replaced by one whose dispatcher runs on
        // the test executor, so every later request uses it. The host becomes the mock url.
        if (CustomApplication.INSTANCE.isFunctionalTests()) {
            // Set Idle Resource for Mock Webserver Testing
            mRetrofitExecutor.setIdleState(false);
            sOkClient = sOkClient.newBuilder()
                    .dispatcher(new Dispatcher(mRetrofitExecutor))
                    .build();
            url = mMockUrl;
        }

        //Each instance of this class will retain it's own retrofit instance, since
        //we have different url's, some methods, etc...
        mRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(sOkClient.newBuilder().addInterceptor(new SessionRequestInterceptor()).build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Device model sent in the request headers
        sDeviceModel = CustomApplication.INSTANCE.getDeviceModel();
        //Location on each request event
        sGpsValue = CustomApplication.getGpsLocation();

        //If this is a virtual request, we won't place a call to server.
        //Instead of waiting for the response, we trigger success right ahead.
        if (mVirtualRequest) {
            // No call is made, so processSuccess gets null for both the body and the raw response.
            // Any use of the raw response there must stay behind the mVirtualRequest check, and
            // parseSuccessResponse overrides must accept nulls.
            Log.d(TAG, "RETROFIT [executeRequest] -> Handle as VIRTUAL request");
            this.processSuccess(null, null);
        } else {
            // The pending entry is removed by executeTestIdleReturn when the request completes.
            mMapRequests.put(getEventType().toString(), getEventType().action);
            callAPIRequest();
        }

        // mParameters is the Bundle given to build(), not a copy, so the caller's Bundle gets the
        // event type as well.
        mParameters.putSerializable("eventtype", getEventType());

        return mParameters;
    }

    /**
     * Moves the query parameters of the given url into the given map.
     * @return the url without its query, or the given url when it can't be parsed.
     */
    protected static String extractUrlParameters(String url, Map<String, String> parameters) {
        // Example: "a/b?x=1&y=2/" puts x=1 and y=2 into the map and returns "a/b". Slashes are
        // stripped from values, a repeated key keeps its last value, and text after a second "?"
        // is dropped.
        try {
            if (!url.contains("?")) {
                return url;
            }
            String[] urlParts = url.split("\\?");
            String path = urlParts[0];
            String[] queryParts;
            if (urlParts[1].contains("&")) {
                queryParts = urlParts[1].split("&");
            } else {
                queryParts = new String[]{urlParts[1]};
            }
            for (String queryPart : queryParts) {
                String[] keyValue = queryPart.split("=");
                parameters.put(keyValue[0], keyValue[1].replace("/", ""));
            }
            return path;
        } catch (Exception e) {
            // A part without "=", an empty query as in "a?", or a null url ends here with the url
            // returned unchanged. Pairs read before the failure stay in the map.
            return url;
        }
    }

    /**
     * Builds the necessary request parameters using the builder. The request should be built
     * according to this Builder, REQUIRED information is:
     * <p>
     * - request MD5 <br>
     * - request Tag <br>
     * - request EventType <br>
     * - request IRequestNotifier <br>
     * - request Value Parameters <br>
     * - request IResponseCallback
     * @return this instance of the request that was built.
     */
    public BaseRequest build(RequestManager.Builder builder) {
        mFromBuilder = true;
        mMD5DependentRequest = builder.getmMD5DependentRequest();
        mRequestNotifier = builder.getmRequestNotifier();
        // prepareRequest turns a null Bundle into an empty one, so later code can use mParameters
        // without a null check.
        mParameters = prepareRequest(builder.getmParameters());
        mResponseCallback = builder.getmResponseCallback();
        mTag = builder.getmTag();
        mRequestErrorPriority = builder.getRequestPrio();
        return this;
    }

    /**
     * The method that needs to actually fire the request to the network.
     */
    protected abstract void callAPIRequest();

    /**
     * Cancels the request that was made on this BaseRequest.
     */
    public void cancelRequest() {
        // Only sets the flag. The response is still processed and reported with state 3 instead of
        // 1 or 2.
        mCancelRequest = true;
    }

    /**
     * This is to be used on every cache-supported request, as each request will have it's own
     * cache-time timeout.
     * @return Time, in seconds, of cache expiry.
     */
    protected Integer getCacheTime() {
        // Seconds from the event type, replaced by the "cache_setting" parameter when present.
        // Bundle.getInt gives 0 when that value is not an int.
        Integer cacheSetting = this.getEventType().cacheTime;

        // Optional override of cache time
        if (mParameters.containsKey("cache_setting"))
            cacheSetting = mParameters.getInt("cache_setting");

        return cacheSetting;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Retrieve the EventType information for this given RequestManager instance.
     * This should always implemented by subclasses as each request needs to have it's own
     * EventType.
     * @return the EventType of this particular instance.
     */
    public abstract
    @NonNull
    EventType getEventType();

    /**
     * Specific method to be used by RetrofitRequests, to generate a map of the put name data
     * map of the updated information.
     * @return the expected form data put information.
     */
    public Map<String, String> getFormData() {
        Map<String, String> map = new HashMap<>();
        if (mFormData != null) {
            // HONEYCOMB is API 11, so exactly one of the two loops runs. Keys with null values are
            // kept with null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Set<Map.Entry<String, Object>> valueSet = mFormData.valueSet();
                Iterator<Map.Entry<String, Object>> iterator = valueSet.iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value != null) {
                        map.put(key, value.toString());
                    } else {
                        map.put(key, null);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                for (String key : mFormData.keySet()) {
                    String val = mFormData.getAsString(key);
                    map.put(key, val);
                }
            }

        }

        return map;
    }

    /**
     * Specific method to be used by multi part Http requests eg: image upload, which returns a map of the form data
     * @return the expected form data put information.
     */
    protected Map<String, RequestBody> getFormMultiPartData() {
        Map<String, RequestBody> map = new HashMap<>();
        if (mFormData != null) {
            // HONEYCOMB is API 11, so exactly one of the two loops runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Iterator<Map.Entry<String, Object>> iterator = mFormData.valueSet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value != null) {
                        map.put(key, createPartFromString(value.toString()));
                    } else {
                        map.put(key, null);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                for (String key : mFormData.keySet()) {
                    String val = mFormData.getAsString(key);
                    map.put(key, createPartFromString(val));
                }
            }

        }

        return map;
    }

    private RequestBody createPartFromString(String value) {
        return RequestBody.create(
                MediaType.parse("multipart/form-data"), value);
    }

    /**
     * @return the execution mIsExecuting state property.
     */
    public boolean getIsExecuting() {
        return mIsExecuting;
    }

    /**
     * Computed once. Chronograph and the notifier are keyed on it, so it must not change during a
     * request.
     */
    public String getMD5() {
        if (null == mMd5Hash) {
            mMd5Hash = Utils.uniqueMD5(getEventType().action);
        }
        return mMd5Hash;
    }

    /**
     * @return the MD5 of the request that should trigger prior to this one. May be null in case we
     * don't have any dependencies on the request chain.
     */
    public String getMD5DependentRequest() {
        return mMD5DependentRequest;
    }

    @SuppressWarnings("rawtypes")
    protected HashMap<String, String> getMapParameters() {
        HashMap<String, String> params = new HashMap<>();
        Iterator iter = mParameters.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();
            Object value = mParameters.get((String) key);
            // String.valueOf turns a null value into the string "null".
            params.put((String) key, String.valueOf(value));
        }
        return params;
    }

    /**
     * Method to return the RequestNotifier associated with the current request.
     * @return A IRequestNotifier instance.
     */
    public RequestManager.IRequestNotifier getRequestNotifier() {
        return this.mRequestNotifier;
    }

    public Bundle getRequestParameters() {
        return mParameters;
    }

    /**
     * Because retrofit gives us a response object, the UI should access the information by
     * typecasting this object into it's respective type.
     * @return the response data that we received from Retrofit, after parsing.
     */
    public ResponseDataType getResponse() {
        return mResponseObject;
    }

    public Bundle getResponseBundle() {
        return mResponseBundle;
    }

    public Object getTAG() {
        return mTag;
    }

    public boolean isFromBuilder() {
        return mFromBuilder;
    }

    /**
     * Empty default method for parsing the response data from the service output, according to the prior
     * information set in the request parameters. Each extended class shuold override this to interpret
     * the service output
     * @param summaryData the service response, as a JSON/XML object.
     * @return A Bundle from the Request which is then added to the Request's Bundle[Key, Value]
     */
    protected Bundle parseErrorResponse(T summaryData) {
        // Returns the parameters Bundle itself, so processError then writes its error keys into
        // the request parameters.
        return mParameters;
    }

    /**
     * Empty default method for parsing the response data from the service output, according to the prior
     * information set in the request parameters. Each extended class shuold override this to interpret
     * the service output
     * @param summaryData the service response, as a JSON/XML object.
     * @return A Bundle from the Request which is then added to the Request's Bundle[Key, Value]
     */
    @SuppressWarnings("unused")
    @Nullable
    protected Bundle parseSuccessResponse(T summaryData, Response rawResponse) {
        // Returns a copy, so the success keys never touch mParameters.
        return new Bundle(mParameters);
    }

    /**
     * Prepares the requests available information in order to execute it successfully.
     * @return A Bundle with the necessary information for the APIs
     */
    public Bundle prepareRequest(Bundle passedParameters) {
        Bundle parameters = passedParameters;

        // make sure if variable not set it will not be null
        if (parameters == null) {
            parameters = new Bundle();
        }

        return parameters;
    }

    /**
     * res must be non-null, since its status code and url are read.
     */
    private void processError(T baseResponse, final boolean containsMessage,
                              @SuppressWarnings("rawtypes") Response res) {
        //Pass this data to generic responses for later parsing
        this.mResponse = baseResponse;

        //Check for possible server maintenance issues
        if (res.code() == ErrorCode.SERVER_IN_MAINTENANCE.mId) {
            mErrorCode = ErrorCode.SERVER_IN_MAINTENANCE;
        }

        Crashlytics.setBool(
                CustomApplication.INSTANCE
                        .getString(R.string.STRING_CRASHLYTICS_REQUEST_VIRTUAL),
                mVirtualRequest);
        if (!mVirtualRequest) {
            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_URL),
                    res.request().url().toString());
            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_PARAMS),
                    mParameters.toString());
            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_TYPE),
                    null);
        } else {
            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_TYPE),
                    getClass().getSimpleName());
        }

        //Prepare the bundle and parse the response instance
        mResponseBundle = parseErrorResponse(mResponse);

        //In case the bundle is null, contaminate the parameters with a new pair.
        if (mResponseBundle == null) {
            mResponseBundle = new Bundle(mParameters);
        }

        //Create the messages list
        HashMap<String, List<String>> responseMessages = new HashMap<>();
        HashMap<String, ArrayList<String>> responseMessagesWithMD5 = new HashMap<>();

        //Conditional to check if the response contains any error or success messages
        if (mResponse != null && null != mResponse.getMessages()) {
            List<String> mErrorMessages = null;
            if (null != mResponse.getMessages().getError()) {
                mErrorMessages = mResponse.getMessages().getError();
            } else if (null != mResponse.getMessages().getSuccess()) {
                mErrorMessages = mResponse.getMessages().getSuccess();
            }

            if (null != mResponse.getMessages().getValidate()) {
                // checkValidateMessages then edits this same map object. The "validate" entry it
                // removes is therefore also missing from the map that goes into the bundle.
                responseMessagesWithMD5 = mResponse.getMessages().getValidate();
            }

            if (mErrorMessages != null) {
                responseMessages.put("error", mErrorMessages);
            }

            checkValidateMessages(mResponse, responseMessages);
        }

        // Validate messages are joined with ", ", e.g. ["a", "b"] gives "a, b".
        StringBuilder errorMessages = new StringBuilder();
        if (!responseMessages.isEmpty() &&
                responseMessages.get("validate") != null) {
            boolean first = true;
            for (String errorDetails : responseMessages.get("validate")) {
                if (!first) {
                    errorMessages.append(", ");
                }
                errorMessages.append(errorDetails);
                first = false;
            }
        }

        //put the messages into the response dictionary
        try {
            mResponseBundle.putSerializable("responseerrormessage", responseMessages);
            mResponseBundle.putString("response_error_detailed_message_key", errorMessages.toString());
            mResponseBundle.putSerializable("responseerrormessagewithids", responseMessagesWithMD5);
            mResponseBundle.putInt("request_error_priority", mRequestErrorPriority);

            // containsMessage is true only for a server success with neither metadata nor success
            // messages. The code is then NO_ERROR even though errorocurred is set. A 503 keeps the
            // maintenance code set above.
            if (!containsMessage && res.code() != ErrorCode.SERVER_IN_MAINTENANCE.mId) {
                mErrorCode = ErrorCode.REQUEST_ERROR;
            } else if (containsMessage) {
                mErrorCode = ErrorCode.NO_ERROR;
            }
            mResponseBundle.putSerializable("error", mErrorCode);
            mResponseBundle.putBoolean("errorocurred", true);
            mResponseBundle.putSerializable("eventtype", getEventType());
            Chronograph.Item item = Chronograph.stop(getMD5());
            if (!mVirtualRequest) {
                String url = res.request().url().toString();
                if (null != url) {
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        Log.i(TAG, "code1newrelic sent " + url);
                        try {
                            NewRelic.noticeNetworkFailure(url, item.start, item.end, NetworkFailure.BadServerResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Cancel request might occur before response arrives
            if (mCancelRequest) {
                // Notifier states are 1 for success, 2 for error and 3 for cancelled.
                if (mRequestNotifier != null) {
                    mRequestNotifier.notifyState(getMD5(), 3);
                }
            } else {//Just notify it as an error?
                //Notify the failure to the activity (if a callback has been established)
                if (mRequestNotifier != null) {
                    mRequestNotifier.notifyState(getMD5(), 2);
                }
            }

            //Set the final state later
            mIsExecuting = false;

            // Finally execute the idle resource if it is running
            // Might need to take more consideration over it
            executeTestIdleReturn();

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * This method will deal with parsing the response and building the necessary
     * information, in order to pass it to the given Request subclass.
     */
    private void processSuccess(T baseResponse, Response rawResponse) {
        // Cleared first so a previous result does not remain when this response has no metadata.
        mResponseObject = null;

        //Pass this data to generic responses for later parsing
        this.mResponse = baseResponse;
        Crashlytics.setBool(
                CustomApplication.INSTANCE
                        .getString(R.string.STRING_CRASHLYTICS_REQUEST_VIRTUAL),
                mVirtualRequest);
        if (!mVirtualRequest) {
            Crashlytics.setString(
                    CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_URL),
                    rawResponse.request().url().toString());

            Crashlytics.setString(
                    CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_PARAMS),
                    mParameters.toString());

            //Register on crashlytics
            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_URL),
                    rawResponse.request().url().toString());

            // For login requests with form data only an MD5 of the parameters is logged, keeping
            // raw form values out of the crash report.
            if (mParameters.containsKey("form_data")
                    && getEventType() == EventType.LOGIN_EVENT) {
                Crashlytics.setString(
                        CustomApplication.INSTANCE
                                .getString(R.string.STRING_CRASHLYTICS_REQUEST_PARAMS),
                        Utils.uniqueMD5(mParameters.toString()));
            } else {
                Crashlytics.setString(
                        CustomApplication.INSTANCE
                                .getString(R.string.STRING_CRASHLYTICS_REQUEST_PARAMS),
                        mParameters.toString());
            }

            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_TYPE),
                    null);
        } else {
            Crashlytics.setString(CustomApplication.INSTANCE
                            .getString(R.string.STRING_CRASHLYTICS_REQUEST_TYPE),
                    getClass().getSimpleName());
        }

        if (this.mResponse != null) {
            if (null != this.mResponse.getMetadata()) {
                // GenericResponse hands its metadata's data to the caller, while other responses
                // hand over the metadata itself. The cast is unchecked, so a type mismatch shows
                // up where getResponse() is used.
                if (this.mResponse.getClass().equals(GenericResponse.class)) {
                    mResponseObject = (ResponseDataType) ((Metadata) this.mResponse.getMetadata()).getData();
                } else {
                    mResponseObject = (ResponseDataType) this.mResponse.getMetadata();
                }
            }
        }

        //Prepare the bundle and parse the response instance
        mResponseBundle = parseSuccessResponse(baseResponse, rawResponse);

        //Do we actually need this validate if? leave it as future clean up
        if (null == mResponseBundle) {
            mResponseBundle = new Bundle(mParameters);
        }

        //Since we return a positive response, error code is NO ERROR
        mErrorCode = ErrorCode.NO_ERROR;
        mResponseBundle.putSerializable("error", mErrorCode);
        mResponseBundle.putBoolean("request_success", true);
        mResponseBundle.putSerializable("eventtype", this.getEventType());

        HashMap<String, ArrayList<String>> validateMap = new HashMap<>();
        if (mResponse != null && mResponse.getMessages() != null) {
            validateMap = mResponse.getMessages().getValidate();
        }
        mResponseBundle.putSerializable("validate", validateMap);
        Log.d(TAG, "RETROFIT -> [SUCCESS]: " + mResponseBundle + " validateMap " + validateMap);

        //Update the given currency rate if we find any in the metadata.
        if (mResponse != null && (mResponse.getMetadata() instanceof Metadata)) {
            Metadata metadata = (Metadata) mResponse.getMetadata();
            //Update the currencyRate within country, only if the rate is positive
            if (metadata.getCurrencyRate() > 0) {
                Log.d(TAG, "RETROFIT -> [SUCCESS] Rate: " + metadata.getCurrencyRate());

                //Account for the possibility of no current country being available
                if (CustomApplication.INSTANCE.getCountry() != null) {
                    if (CustomApplication.INSTANCE.getCountry().getRate() !=
                            metadata.getCurrencyRate()) {
                        CustomApplication.INSTANCE.getCountry().setRate(metadata.getCurrencyRate());
                    }
                }
            }
        }

        //Finish our timer for newrelic analytics
        Chronograph.Item item = Chronograph.stop(getMD5());
        if (!mVirtualRequest) {
            String url = rawResponse.request().url().toString();
            if (null != url) {
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    if (null != item) {
                        Log.i(TAG, "RETROFIT -> [SUCCESS] NEWRELIC sent " + url);
                        try {
                            // networkResponse() is null for a response not served from the
                            // network; the catch keeps that case from failing the success path.
                            long expectedContentLength = rawResponse.body().contentLength();
                            NewRelic.noticeHttpTransaction(url, rawResponse.networkResponse().code(),
                                    item.start, item.end, 0, expectedContentLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Cancel request might occur before response arrives: 3 when canceled, 1 on success
        if (mCancelRequest) {
            if (mRequestNotifier != null) {
                mRequestNotifier.notifyState(getMD5(), 3);
            }
        } else {
            if (mRequestNotifier != null) {
                mRequestNotifier.notifyState(getMD5(), 1);
            }
        }

        //Set the final state later
        mIsExecuting = false;

        //Finally execute the idle resource if it is running
        //Might need to take more consideration over it
        executeTestIdleReturn();
    }

    /**
     * Precondition: response.getMessages() is non-null. The "validate" key is removed from the
     * server map after its messages are copied.
     */
    private void checkValidateMessages(T response, HashMap<String, List<String>> responseMessages) {
        //Parse changes made to the MessagesAdapter so that validate and error are the same thing in the end
        if (null != response.getMessages().getValidate()) {//Update pre-existing errors array depending on the validation messages
            //Store the messages, delete from the validation list
            List<String> validateMessages = Errors.extractValidateMessageOnly(response.getMessages()
                    .getValidate());
            response.getMessages().getValidate().remove("validate");
            if (validateMessages != null) {
                responseMessages.put("validate", validateMessages);
            }
        }
    }

    /**
     * Triggers a response failure on the activity.
     */
    public void triggerResponseFailure() {
        // new Handler() binds to the calling thread's Looper, so these must be called from a
        // thread that has one. The callback set in build() must be non-null.
        new Handler().post(new Runnable() {
            public void run() {
                mResponseCallback.onRequestError(mInstance);
            }
        });
    }

    /**
     * Triggers a response success on the activity.
     */
    public void triggerResponseSuccess() {
        new Handler().post(new Runnable() {
            public void run() {
                mResponseCallback.onRequestComplete(mInstance);
            }
        });
    }

    /**
     * Updates the internal Request object, used for Request chaining.
     * @param response the new response data
     */
    protected void updateResponseObject(ResponseDataType response) {
        mResponseObject = response;
    }

    /**
     * In functional-test mode this marks the request done. Unless other entries remain, it keeps
     * setting the executor idle for 250 ms, blocking the calling thread that long.
     */
    private void executeTestIdleReturn() {
        if (CustomApplication.INSTANCE.isFunctionalTests()) {
            mMapRequests.remove(getEventType().toString());
            boolean block = true;
            long startTime = System.currentTimeMillis();
            // Keeps the executor idle for a short while once no request is pending
            while (block) {
                if (!mMapRequests.isEmpty()) {
                    return;
                }
                if (System.currentTimeMillis() - startTime >= 250L) {
                    block = false;
                }
                mRetrofitExecutor.setIdleState(true);
            }
        }
    }

}
