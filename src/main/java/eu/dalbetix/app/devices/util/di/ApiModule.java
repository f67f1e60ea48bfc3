/*
 * Declares how the component builds each API client. Four of the five take the App instance and
 * the generic one takes nothing. Every method is singleton-scoped, so one component creates each
 * client at most once and shares it.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.Provides;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITGenericApi;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.api.ITUserApi;

import javax.inject.Singleton;

@dagger.Module
public class ApiModule {

    @Singleton
    @Provides
    ITActivityApi provideActivityApi(App app) {
        return new ITActivityApi(app);
    }

    @Singleton
    @Provides
    DeviceApi provideDeviceApi(App app) {
        return new DeviceApi(app);
    }

    @Singleton
    @Provides
    ITGenericApi provideGenericApi() {
        return new ITGenericApi();
    }

    @Singleton
    @Provides
    ITTaskApi provideTaskApi(App app) {
        return new ITTaskApi(app);
    }

    @Singleton
    @Provides
    ITUserApi provideUserApi(App app) {
        return new ITUserApi(app);
    }
}
