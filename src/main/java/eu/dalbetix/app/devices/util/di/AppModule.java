/*
 * Dagger module that gives the graph the App instance passed to its constructor, as a singleton.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.Provides;

import eu.dalbetix.app.devices.App;

import javax.inject.Singleton;

@dagger.Module
public class AppModule {

    private final App mApp;

    public AppModule(App app) {
        mApp = app;
    }

    @Singleton
    @Provides
    App providesApplication() {
        return mApp;
    }
}
