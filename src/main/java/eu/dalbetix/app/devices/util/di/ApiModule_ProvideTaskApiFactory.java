/*
 * Turns ApiModule.provideTaskApi into a Factory. The App is resolved through appProvider at each
 * get(), not at construction, so the factory can be built before the App provider has produced
 * anything.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class ApiModule_ProvideTaskApiFactory implements Factory<ITTaskApi> {
  private final ApiModule module;
  private final Provider<App> appProvider;

  public ApiModule_ProvideTaskApiFactory(ApiModule module, Provider<App> appProvider) {
    assert module != null;
    this.module = module;
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public ITTaskApi get() {
    // Turns a null result into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.provideTaskApi(appProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ITTaskApi> create(ApiModule module, Provider<App> appProvider) {
    return new ApiModule_ProvideTaskApiFactory(module, appProvider);
  }
}
