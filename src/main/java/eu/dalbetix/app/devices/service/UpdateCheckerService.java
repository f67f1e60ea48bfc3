/*
 * Supplies the SDK update checker with the version file URL and version property key, both read
 * from the application's config and falling back to an empty string when unset.
 */
package eu.dalbetix.app.devices.service;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.sdk.internal.service.ITPUpdateCheckerService;

public class UpdateCheckerService extends ITPUpdateCheckerService {

    private static final String CONFIG_VERSION_URL = "version_file_url";
    private static final String CONFIG_VERSION_KEY = "version_property_key";

    @Override
    protected String getVersionFileUrl() {
        return ((App)getApplication()).getConfig().getString(CONFIG_VERSION_URL, "");
    }

    @Override
    protected String getVersionPropertyKey() {
        return ((App)getApplication()).getConfig().getString(CONFIG_VERSION_KEY, "");
    }
}
