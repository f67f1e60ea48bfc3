package eu.dalbetix.sdk.model;

/**
 * One value read from a part. JSON keys are the field names. stream names the source, for
 * example "human:jdupont" or "sensor:abc"; sponsor is the domain that published it.
 */
public class ITDataResult {
    public String stream;
    public String activity;
    public long timestamp;
    public Double value;
    public String sponsor;

    public ITDataResult() {
    }
}
