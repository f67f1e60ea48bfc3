package eu.dalbetix.sdk.internal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import eu.dalbetix.sdk.model.ITEnergy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One energy index of a part: the values read for one energy at one time. It comes either from
 * the server ({@link ITPData#getHumanIndices}) or from a local record waiting for a sync, kept
 * in {@link #indexToSync}.
 */
public class ITPIndex {

    /**
     * Reading time, in epoch milliseconds.
     */
    public long timestamp;

    /**
     * Domain that owns the index; empty when unknown.
     */
    public String sponsor;

    /**
     * The local record of an index not yet sent to the server; null for a server index.
     */
    @Nullable
    public ITPIndexDb indexToSync;

    public ITEnergy energy;

    /**
     * Activity key to index value.
     */
    public Map<String, Number> values;

    public ITPIndex(long timestamp, ITEnergy energy, String sponsor, @NonNull Map<String, Number> values) {
        this.timestamp = timestamp;
        this.energy = energy;
        this.sponsor = sponsor;
        this.values = values;
        this.indexToSync = null;
    }

    /**
     * Builds the index of a local record. The domain becomes the sponsor.
     *
     * @throws IllegalArgumentException when the record has no known energy or no value.
     */
    public ITPIndex(ITPIndexDb dbIndex, String domain) throws IllegalArgumentException {
        if (dbIndex == null || TextUtils.isEmpty(dbIndex.energy)) {
            throw new IllegalArgumentException("Local index without energy");
        }
        // valueOf throws IllegalArgumentException for an unknown name.
        this.energy = ITEnergy.valueOf(dbIndex.energy);
        if (dbIndex.values == null || dbIndex.values.isEmpty()) {
            throw new IllegalArgumentException("Local index without value");
        }
        this.values = new LinkedHashMap<>(dbIndex.values);
        this.timestamp = dbIndex.timestamp;
        this.sponsor = domain == null ? "" : domain;
        this.indexToSync = dbIndex;
    }

    /**
     * True for an index saved locally and not yet sent.
     */
    public boolean needSync() {
        return indexToSync != null;
    }

    /**
     * Two indices are duplicates when they are for the same energy at the same time, such as a
     * local index and the server copy of it.
     */
    public static boolean areDuplicates(ITPIndex a, ITPIndex b) {
        if (a == null || b == null) {
            return false;
        }
        return a.energy == b.energy && a.timestamp == b.timestamp;
    }
}
