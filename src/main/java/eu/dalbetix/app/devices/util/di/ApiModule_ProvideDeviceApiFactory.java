/*
 * Adapts ApiModule.provideDeviceApi to the Factory interface. Each get() asks appProvider for the
 * App and calls the module again, so sharing one DeviceApi relies on the DoubleCheck wrapper the
 * component adds.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.data.api.DeviceApi;

import javax.inject.Provider;

public final class ApiModule_ProvideDeviceApiFactory implements Factory<DeviceApi> {
  private final ApiModule module;
  private final Provider<App> appProvider;

  /**
   * The asserts run only when assertions are enabled; otherwise a null argument is stored and
   * fails later, inside get().
   */
  public ApiModule_ProvideDeviceApiFactory(ApiModule module, Provider<App> appProvider) {
    assert module != null;
    this.module = module;
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public DeviceApi get() {
    return Preconditions.checkNotNull(
        module.provideDeviceApi(appProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeviceApi> create(ApiModule module, Provider<App> appProvider) {
    return new ApiModule_ProvideDeviceApiFactory(module, appProvider);
  }
}
