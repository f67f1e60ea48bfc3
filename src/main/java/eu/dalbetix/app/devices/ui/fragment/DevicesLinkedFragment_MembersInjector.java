/*
 * Fills DevicesLinkedFragment's single injected device API field from a dagger Provider.
 * injectMembers rejects a null fragment, then assigns the value from get(). The static
 * injectMDeviceApi does the same from a Provider passed in, without the null check.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;

import javax.inject.Provider;

public final class DevicesLinkedFragment_MembersInjector
    implements MembersInjector<DevicesLinkedFragment> {
  private final Provider<DeviceApi> mDeviceApiProvider;

  public DevicesLinkedFragment_MembersInjector(Provider<DeviceApi> mDeviceApiProvider) {
    // This check runs only when Java assertions are enabled.
    assert mDeviceApiProvider != null;
    this.mDeviceApiProvider = mDeviceApiProvider;
  }

  public static MembersInjector<DevicesLinkedFragment> create(
      Provider<DeviceApi> mDeviceApiProvider) {
    return new DevicesLinkedFragment_MembersInjector(mDeviceApiProvider);
  }

  @Override
  public void injectMembers(DevicesLinkedFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceApi = mDeviceApiProvider.get();
  }

  public static void injectMDeviceApi(
      DevicesLinkedFragment instance, Provider<DeviceApi> mDeviceApiProvider) {
    instance.mDeviceApi = mDeviceApiProvider.get();
  }
}
