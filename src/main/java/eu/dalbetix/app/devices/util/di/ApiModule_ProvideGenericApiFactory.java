/*
 * Factory for ITGenericApi with no inputs besides the module. get() calls provideGenericApi and
 * throws a NullPointerException if it returns null.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.dalbetix.sdk.api.ITGenericApi;

public final class ApiModule_ProvideGenericApiFactory implements Factory<ITGenericApi> {
  private final ApiModule module;

  public ApiModule_ProvideGenericApiFactory(ApiModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ITGenericApi get() {
    return Preconditions.checkNotNull(
        module.provideGenericApi(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry the component uses to build this factory from builder.apiModule.
   */
  public static Factory<ITGenericApi> create(ApiModule module) {
    return new ApiModule_ProvideGenericApiFactory(module);
  }
}
