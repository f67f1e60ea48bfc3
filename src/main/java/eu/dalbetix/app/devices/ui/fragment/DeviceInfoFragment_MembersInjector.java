/*
 * Fills the two injected API fields of DeviceInfoFragment from dagger Providers. The injector
 * keeps one Provider per field. injectMembers rejects a null fragment with a NullPointerException,
 * then calls get() on each Provider and assigns the result, so the Provider's own scoping decides
 * whether fragments share one instance. The static inject methods each set a single field from a
 * Provider the caller passes in, without the null check.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class DeviceInfoFragment_MembersInjector
    implements MembersInjector<DeviceInfoFragment> {
  private final Provider<DeviceApi> mDeviceApiProvider;

  private final Provider<ITTaskApi> mTaskApiProvider;

  public DeviceInfoFragment_MembersInjector(
      Provider<DeviceApi> mDeviceApiProvider, Provider<ITTaskApi> mTaskApiProvider) {
    // Java assertions run only when they are enabled, so with them off a null Provider is stored
    // here and only fails later, at get().
    assert mDeviceApiProvider != null;
    this.mDeviceApiProvider = mDeviceApiProvider;
    assert mTaskApiProvider != null;
    this.mTaskApiProvider = mTaskApiProvider;
  }

  public static MembersInjector<DeviceInfoFragment> create(
      Provider<DeviceApi> mDeviceApiProvider, Provider<ITTaskApi> mTaskApiProvider) {
    return new DeviceInfoFragment_MembersInjector(mDeviceApiProvider, mTaskApiProvider);
  }

  @Override
  public void injectMembers(DeviceInfoFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceApi = mDeviceApiProvider.get();
    instance.mTaskApi = mTaskApiProvider.get();
  }

  public static void injectMDeviceApi(
      DeviceInfoFragment instance, Provider<DeviceApi> mDeviceApiProvider) {
    instance.mDeviceApi = mDeviceApiProvider.get();
  }

  public static void injectMTaskApi(
      DeviceInfoFragment instance, Provider<ITTaskApi> mTaskApiProvider) {
    instance.mTaskApi = mTaskApiProvider.get();
  }
}
