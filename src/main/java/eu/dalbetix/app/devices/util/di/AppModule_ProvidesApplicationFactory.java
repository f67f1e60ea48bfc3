/*
 * Dagger factory for App: each get calls AppModule.providesApplication and throws with a fixed
 * message if that returns null. The static create method builds a factory around a module.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.dalbetix.app.devices.App;

public final class AppModule_ProvidesApplicationFactory implements Factory<App> {
  private final AppModule module;

  public AppModule_ProvidesApplicationFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public App get() {
    return Preconditions.checkNotNull(
        module.providesApplication(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<App> create(AppModule module) {
    return new AppModule_ProvidesApplicationFactory(module);
  }
}
