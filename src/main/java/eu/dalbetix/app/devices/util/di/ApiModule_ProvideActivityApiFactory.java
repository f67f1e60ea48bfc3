/*
 * Wraps ApiModule.provideActivityApi as a Factory. Each get() pulls the App from its provider,
 * calls the module method and rejects a null result. Nothing is cached here; the component gets
 * one shared instance by wrapping this factory in DoubleCheck.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.sdk.api.ITActivityApi;

import javax.inject.Provider;

public final class ApiModule_ProvideActivityApiFactory implements Factory<ITActivityApi> {
  private final ApiModule module;
  private final Provider<App> appProvider;

  public ApiModule_ProvideActivityApiFactory(ApiModule module, Provider<App> appProvider) {
    assert module != null;
    this.module = module;
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public ITActivityApi get() {
    // A null from the module method throws a NullPointerException with this message instead of
    // reaching the fields being injected.
    return Preconditions.checkNotNull(
        module.provideActivityApi(appProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ITActivityApi> create(ApiModule module, Provider<App> appProvider) {
    return new ApiModule_ProvideActivityApiFactory(module, appProvider);
  }
}
