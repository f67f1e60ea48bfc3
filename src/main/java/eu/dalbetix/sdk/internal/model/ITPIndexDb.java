package eu.dalbetix.sdk.internal.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An energy index saved on the phone while it could not be sent, kept until a sync publishes it.
 * The values are stored as a JSON object in {@link #valuesJson}; {@link #values} is the map form
 * that the code reads. {@link #setValues(Map)} writes both, and {@link #getByPartId(String)} fills
 * the map from the column.
 */
@Table(name = "EnergyIndices")
public class ITPIndexDb extends Model {

    private static final Type VALUES_TYPE = new TypeToken<LinkedHashMap<String, Double>>() {
    }.getType();

    @Column
    public String partId;

    /**
     * The {@link eu.dalbetix.sdk.model.ITEnergy} constant name.
     */
    @Column
    public String energy;

    /**
     * Reading time, in epoch milliseconds.
     */
    @Column
    public long timestamp;

    @Column
    public String valuesJson;

    /**
     * Activity key to index value. Not a column: write it through {@link #setValues(Map)}.
     */
    public Map<String, Number> values;

    public ITPIndexDb() {
        super();
        values = new LinkedHashMap<>();
    }

    /**
     * Local indices of the part, oldest first, with {@link #values} filled.
     */
    @NonNull
    public static List<ITPIndexDb> getByPartId(String partId) {
        List<ITPIndexDb> indices = new Select()
                .from(ITPIndexDb.class)
                .where("partId = ?", partId)
                .orderBy("timestamp")
                .execute();
        for (ITPIndexDb index : indices) {
            index.values = parseValues(index.valuesJson);
        }
        return indices;
    }

    /**
     * Sets {@link #values} and writes them into {@link #valuesJson}; call it before
     * {@link #save()}.
     */
    public void setValues(Map<String, Number> newValues) {
        values = new LinkedHashMap<>();
        if (newValues != null) {
            values.putAll(newValues);
        }
        valuesJson = new Gson().toJson(values);
    }

    @NonNull
    private static Map<String, Number> parseValues(String json) {
        Map<String, Number> values = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                Map<String, Double> parsed = new Gson().fromJson(json, VALUES_TYPE);
                if (parsed != null) {
                    for (Map.Entry<String, Double> entry : parsed.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            values.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } catch (JsonParseException e) {
                // A broken column gives no values; ITPIndex then rejects the record.
            }
        }
        return values;
    }
}
