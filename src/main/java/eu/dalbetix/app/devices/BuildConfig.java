package eu.dalbetix.app.devices;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.dalbetix.app.devices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "intent";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "3.2.3";
}
