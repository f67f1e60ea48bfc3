package eu.dalbetix.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.dalbetix.sdk.auth.internal.Oauth;
import eu.dalbetix.sdk.internal.ITPConfig;
import eu.dalbetix.sdk.model.ITLocation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The shared Gson and Retrofit instance of the API classes. The base URL is the config's
 * api_base_url. Requests to that URL carry the stored OAuth access token, and results are
 * delivered on the main thread.
 */
public class ITRetrofitUtils {

    private static final String CONFIG_API_BASE_URL = "api_base_url";

    /**
     * Base URL used when no Context was ever given; only absolute URLs work with it.
     */
    private static final String FALLBACK_BASE_URL = "http://localhost/";

    private static final Map<Type, Object> sTypeAdapters = new LinkedHashMap<>();
    private static Gson sGson;
    private static Retrofit sRetrofit;
    private static String sRetrofitBaseUrl;
    private static OkHttpClient sHttpClient;

    /**
     * The application context of the last getRetrofitInstance call, used to read the access token
     * and by callers without a Context (ITGenericApi).
     */
    private static volatile Context sAppContext;
    private static volatile String sBaseUrl;

    private ITRetrofitUtils() {
    }

    /**
     * Adds a Gson type adapter (TypeAdapter, JsonSerializer, JsonDeserializer or InstanceCreator)
     * for the given type. The shared Gson and Retrofit instance are rebuilt on their next use.
     */
    public static synchronized void registerTypeAdapter(Type type, Object typeAdapter) {
        sTypeAdapters.put(type, typeAdapter);
        sGson = null;
        sRetrofit = null;
    }

    /**
     * Gson with the ITLocation deserializer and the registered type adapters. ITTask, ITAction and
     * ITAction.Payload bring their own deserializers through @JsonAdapter.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            GsonBuilder builder = new GsonBuilder()
                    .registerTypeAdapter(ITLocation.class, new ITLocation.Deserializer());
            for (Map.Entry<Type, Object> entry : sTypeAdapters.entrySet()) {
                builder.registerTypeAdapter(entry.getKey(), entry.getValue());
            }
            sGson = builder.create();
        }
        return sGson;
    }

    public static synchronized Retrofit getRetrofitInstance(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        sAppContext = appContext;
        String baseUrl = ITPConfig.get(appContext).getString(CONFIG_API_BASE_URL, "");
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalStateException("The config has no " + CONFIG_API_BASE_URL);
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        return getRetrofitInstance(baseUrl);
    }

    /**
     * The instance of the last Context given to getRetrofitInstance(Context), or one on a dummy
     * base URL (absolute URLs only) when there was none yet.
     */
    static synchronized Retrofit getRetrofitInstance() {
        Context appContext = sAppContext;
        if (appContext != null) {
            return getRetrofitInstance(appContext);
        }
        return getRetrofitInstance(FALLBACK_BASE_URL);
    }

    private static Retrofit getRetrofitInstance(String baseUrl) {
        if (sRetrofit == null || !baseUrl.equals(sRetrofitBaseUrl)) {
            if (!FALLBACK_BASE_URL.equals(baseUrl)) {
                sBaseUrl = baseUrl;
            }
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    // Retrofit only finds the main thread itself on a real device, so it is set
                    // explicitly. The main looper is looked up on each result.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
            sRetrofitBaseUrl = baseUrl;
        }
        return sRetrofit;
    }

    /**
     * URL-encodes a value for a query parameter declared with encoded = true (array parameters
     * whose name keeps its brackets, such as "categories[]").
     */
    static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Context appContext = sAppContext;
                            String baseUrl = sBaseUrl;
                            // The token is only sent to the API, never to another host.
                            if (appContext != null && baseUrl != null
                                    && request.header("Authorization") == null
                                    && request.url().toString().startsWith(baseUrl)) {
                                String token = Oauth.getInstance(appContext).getAccessToken();
                                if (!TextUtils.isEmpty(token)) {
                                    request = request.newBuilder()
                                            .header("Authorization", "Bearer " + token)
                                            .build();
                                }
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return sHttpClient;
    }
}
