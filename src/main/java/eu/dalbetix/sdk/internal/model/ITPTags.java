package eu.dalbetix.sdk.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITRetrofitUtils;
import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITTag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Keeps the server's tag list (floors, rooms, units) in local storage, so that it can be read
 * synchronously on the UI thread. Static helper; not instantiable.
 */
public final class ITPTags {

    private static final String TAG = ITPTags.class.getSimpleName();

    private static final String PREFS_NAME = "ITPTags";
    private static final String PREF_TAGS = "tags";

    private static final Type TAG_LIST_TYPE = new TypeToken<List<ITTag>>() {
    }.getType();

    private interface TagsService {
        @GET("v1/tags")
        Call<List<ITTag>> getTags();
    }

    private ITPTags() {
    }

    /**
     * Asynchronous. Only the application context is kept, so the given activity may finish right
     * away. On failure the previously stored tags stay in place.
     */
    public static void loadFromServerAndSaveToLocalStorage(Context context) {
        final Context appContext = context.getApplicationContext();
        final TagsService service = ITRetrofitUtils.getRetrofitInstance(appContext).create(TagsService.class);
        service.getTags().enqueue(new ProxyCallback<>(new ITApiCallback<List<ITTag>>() {
            @Override
            public void onSuccess(List<ITTag> result) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                getPreferences(appContext).edit()
                        .putString(PREF_TAGS, new Gson().toJson(result, TAG_LIST_TYPE))
                        .apply();
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                Log.w(TAG, "Failed to load tags (HTTP " + httpCode + "): " + message);
            }
        }));
    }

    /**
     * Returns a new mutable list of the stored tags of the given category; empty when nothing is
     * stored.
     */
    @NonNull
    public static List<ITTag> getTagsFromCategory(Context context, String category) {
        final List<ITTag> tags = new ArrayList<>();
        for (ITTag tag : getAllTags(context)) {
            if (TextUtils.equals(tag.category, category)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Short label of the stored tag with this key, in the device language. A null or empty key
     * gives "", and a key that matches no stored tag is returned as it is.
     */
    @NonNull
    public static String getShortLabel(Context context, String tagKey) {
        if (TextUtils.isEmpty(tagKey)) {
            return "";
        }
        for (ITTag tag : getAllTags(context)) {
            if (TextUtils.equals(tag.key, tagKey)) {
                final String label = tag.getShortLabel(Locale.getDefault().getLanguage());
                return TextUtils.isEmpty(label) ? tagKey : label;
            }
        }
        return tagKey;
    }

    @NonNull
    private static List<ITTag> getAllTags(Context context) {
        final String json = getPreferences(context).getString(PREF_TAGS, null);
        final List<ITTag> tags = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return tags;
        }
        try {
            final List<ITTag> stored = new Gson().fromJson(json, TAG_LIST_TYPE);
            if (stored != null) {
                for (ITTag tag : stored) {
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }
        } catch (JsonParseException e) {
            Log.w(TAG, "Stored tags cannot be read", e);
        }
        return tags;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
