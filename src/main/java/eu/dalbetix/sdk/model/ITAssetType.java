package eu.dalbetix.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The kind of asset a task is about. JSON values: "site", "part", "equipment"; anything else is
 * read as UNKNOWN by ITTask.Deserializer.
 */
public enum ITAssetType {
    @SerializedName("site") SITE,
    @SerializedName("part") PART,
    @SerializedName("equipment") EQUIPMENT,
    UNKNOWN
}
