/*
 * Sets StockActivity's two injected API fields from providers. injectMembers rejects a null
 * activity and then takes a fresh value from each provider for every call, while the two static
 * helpers set one field each.
 */
package eu.dalbetix.app.devices.ui.activity;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class StockActivity_MembersInjector implements MembersInjector<StockActivity> {
  private final Provider<DeviceApi> mDeviceApiProvider;
  private final Provider<ITTaskApi> mTaskApiProvider;

  public StockActivity_MembersInjector(
      Provider<DeviceApi> mDeviceApiProvider, Provider<ITTaskApi> mTaskApiProvider) {
    assert mDeviceApiProvider != null;
    this.mDeviceApiProvider = mDeviceApiProvider;
    assert mTaskApiProvider != null;
    this.mTaskApiProvider = mTaskApiProvider;
  }

  public static MembersInjector<StockActivity> create(
      Provider<DeviceApi> mDeviceApiProvider, Provider<ITTaskApi> mTaskApiProvider) {
    return new StockActivity_MembersInjector(mDeviceApiProvider, mTaskApiProvider);
  }

  /**
   * Fails fast with a NullPointerException rather than leaving a null activity to fail later on
   * field access.
   */
  @Override
  public void injectMembers(StockActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceApi = mDeviceApiProvider.get();
    instance.mTaskApi = mTaskApiProvider.get();
  }

  public static void injectMDeviceApi(
      StockActivity instance, Provider<DeviceApi> mDeviceApiProvider) {
    instance.mDeviceApi = mDeviceApiProvider.get();
  }

  public static void injectMTaskApi(
      StockActivity instance, Provider<ITTaskApi> mTaskApiProvider) {
    instance.mTaskApi = mTaskApiProvider.get();
  }
}
