// Stand-in for Google Play services' SettingsApi: checks Android's location providers.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * SUCCESS when a location provider (other than the passive one) is enabled; otherwise
 * SETTINGS_CHANGE_UNAVAILABLE, as no settings dialog can be offered here.
 */
public class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.getLocationManager(client);
        int code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                code = LocationSettingsStatusCodes.SUCCESS;
                break;
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
