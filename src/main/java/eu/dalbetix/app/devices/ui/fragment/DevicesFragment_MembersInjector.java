/*
 * Fills DevicesFragment's two injected fields, the device API and the user API, from dagger
 * Providers. injectMembers throws NullPointerException for a null fragment, then assigns the value
 * of get() from each Provider, so each injection takes whatever instance the Provider supplies.
 * The static inject methods set one field each from a Provider passed in, and skip the null check.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITUserApi;

import javax.inject.Provider;

public final class DevicesFragment_MembersInjector implements MembersInjector<DevicesFragment> {
  private final Provider<DeviceApi> mDeviceApiProvider;

  private final Provider<ITUserApi> mUserApiProvider;

  public DevicesFragment_MembersInjector(
      Provider<DeviceApi> mDeviceApiProvider, Provider<ITUserApi> mUserApiProvider) {
    // Assertions are disabled by default in Java, so a null Provider usually passes here and fails
    // only when get() is called.
    assert mDeviceApiProvider != null;
    this.mDeviceApiProvider = mDeviceApiProvider;
    assert mUserApiProvider != null;
    this.mUserApiProvider = mUserApiProvider;
  }

  public static MembersInjector<DevicesFragment> create(
      Provider<DeviceApi> mDeviceApiProvider, Provider<ITUserApi> mUserApiProvider) {
    return new DevicesFragment_MembersInjector(mDeviceApiProvider, mUserApiProvider);
  }

  @Override
  public void injectMembers(DevicesFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceApi = mDeviceApiProvider.get();
    instance.mUserApi = mUserApiProvider.get();
  }

  public static void injectMDeviceApi(
      DevicesFragment instance, Provider<DeviceApi> mDeviceApiProvider) {
    instance.mDeviceApi = mDeviceApiProvider.get();
  }

  public static void injectMUserApi(
      DevicesFragment instance, Provider<ITUserApi> mUserApiProvider) {
    instance.mUserApi = mUserApiProvider.get();
  }
}
