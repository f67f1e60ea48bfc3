/*
 * Factory for ITUserApi that defers to ApiModule.provideUserApi, taking the App from appProvider
 * on each get(). A null result becomes a NullPointerException.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.sdk.api.ITUserApi;

import javax.inject.Provider;

public final class ApiModule_ProvideUserApiFactory implements Factory<ITUserApi> {
  private final ApiModule module;
  private final Provider<App> appProvider;

  public ApiModule_ProvideUserApiFactory(ApiModule module, Provider<App> appProvider) {
    assert module != null;
    this.module = module;
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public ITUserApi get() {
    return Preconditions.checkNotNull(
        module.provideUserApi(appProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Called once from the component's initialize, which then wraps the result in DoubleCheck.
   */
  public static Factory<ITUserApi> create(ApiModule module, Provider<App> appProvider) {
    return new ApiModule_ProvideUserApiFactory(module, appProvider);
  }
}
