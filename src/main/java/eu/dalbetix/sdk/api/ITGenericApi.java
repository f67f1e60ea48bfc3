package eu.dalbetix.sdk.api;

import eu.dalbetix.sdk.api.internal.ProxyCallback;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Plain GET on any URL. A relative URL resolves against the API base URL, which comes from the
 * Context last given to ITRetrofitUtils.getRetrofitInstance (any other API class does that).
 */
public class ITGenericApi {

    public ITGenericApi() {
    }

    /**
     * The result is the whole response body, already read into memory.
     */
    public void get(String url, ITApiCallback<ResponseBody> callback) {
        // The Retrofit instance is looked up on each call, so the API base URL is known even when
        // this object was built before any other API class.
        Service service = ITRetrofitUtils.getRetrofitInstance().create(Service.class);
        service.get(url).enqueue(new ProxyCallback<>(callback));
    }

    private interface Service {
        @GET
        Call<ResponseBody> get(@Url String url);
    }
}
