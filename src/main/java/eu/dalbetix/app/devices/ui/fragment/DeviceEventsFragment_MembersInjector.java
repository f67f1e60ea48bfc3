package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;

import javax.inject.Provider;

/**
 * Writes the package-private mDeviceApi field directly, so it must live in the same package as the
 * fragment.
 */
public final class DeviceEventsFragment_MembersInjector implements MembersInjector<DeviceEventsFragment> {
    private final Provider<DeviceApi> mDeviceApiProvider;

    public DeviceEventsFragment_MembersInjector(Provider<DeviceApi> mDeviceApiProvider) {
        assert mDeviceApiProvider != null;
        this.mDeviceApiProvider = mDeviceApiProvider;
    }

    public static MembersInjector<DeviceEventsFragment> create(Provider<DeviceApi> mDeviceApiProvider) {
        return new DeviceEventsFragment_MembersInjector(mDeviceApiProvider);
    }

    @Override
    public void injectMembers(DeviceEventsFragment instance) {
        // A null instance throws instead of being skipped.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Calls get() on every injection; whether instances are shared depends on the provider.
        instance.mDeviceApi = mDeviceApiProvider.get();
    }

    /**
     * Injects the {@link DeviceApi} dependency in the given instance.
     *
     * @param instance     The instance in which the dependency will be injected.
     * @param deviceApiProvider The provider of the {@link DeviceApi}.
     */
    public static void injectMDeviceApi(DeviceEventsFragment instance, Provider<DeviceApi> deviceApiProvider) {
        // Unlike injectMembers, this does not check instance for null.
        instance.mDeviceApi = deviceApiProvider.get();
    }
}
