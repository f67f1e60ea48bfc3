package eu.dalbetix.sdk.internal.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import eu.dalbetix.sdk.model.ITDataResult;
import eu.dalbetix.sdk.model.ITEnergy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helper that turns data results into energy indices.
 */
public final class ITPData {

    private ITPData() {
    }

    /**
     * Groups the results (one value each) into indices: the results of one energy with the same
     * timestamp form one index, whose values map each activity key to its value. The energy comes
     * from the activity key; results whose key belongs to no energy, or without a value, are
     * skipped. The sponsor is the first non-empty sponsor of the group. Indices keep the order
     * in which their first result appears.
     */
    @NonNull
    public static List<ITPIndex> getHumanIndices(List<ITDataResult> results) {
        Map<String, ITPIndex> indicesByKey = new LinkedHashMap<>();
        if (results != null) {
            for (ITDataResult result : results) {
                if (result == null) {
                    continue;
                }
                ITEnergy energy = ITPEnergy.getEnergyOfActivityKey(result.activity);
                Number value = result.value;
                if (energy == null || value == null) {
                    continue;
                }
                long timestamp = result.timestamp;
                String groupKey = energy.name() + "@" + timestamp;
                ITPIndex index = indicesByKey.get(groupKey);
                if (index == null) {
                    index = new ITPIndex(timestamp, energy, "", new LinkedHashMap<String, Number>());
                    indicesByKey.put(groupKey, index);
                }
                index.values.put(result.activity, value);
                if (TextUtils.isEmpty(index.sponsor) && !TextUtils.isEmpty(result.sponsor)) {
                    index.sponsor = result.sponsor;
                }
            }
        }
        return new ArrayList<>(indicesByKey.values());
    }
}
