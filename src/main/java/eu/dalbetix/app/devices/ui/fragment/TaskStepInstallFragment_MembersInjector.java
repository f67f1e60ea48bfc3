/*
 * Sets the four API fields of a TaskStepInstallFragment from the providers it was built with. The
 * constructor or create stores one provider per field. injectMembers then pulls a value from each
 * provider and writes it straight into the matching field, and the static inject methods do the
 * same for a single field.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITGenericApi;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class TaskStepInstallFragment_MembersInjector implements MembersInjector<TaskStepInstallFragment> {
    private final Provider<DeviceApi> mDeviceApiProvider;
    private final Provider<ITActivityApi> mActivityApiProvider;
    private final Provider<ITTaskApi> mTaskApiProvider;
    private final Provider<ITGenericApi> mGenericApiProvider;

    /**
     * The asserts reject a null provider only when Java assertions are enabled; with them off, a
     * null provider is stored and fails later with a NullPointerException inside injectMembers.
     */
    public TaskStepInstallFragment_MembersInjector(Provider<DeviceApi> mDeviceApiProvider, Provider<ITActivityApi> mActivityApiProvider, Provider<ITTaskApi> mTaskApiProvider, Provider<ITGenericApi> mGenericApiProvider) {
        assert mDeviceApiProvider != null;
        this.mDeviceApiProvider = mDeviceApiProvider;
        assert mActivityApiProvider != null;
        this.mActivityApiProvider = mActivityApiProvider;
        assert mTaskApiProvider != null;
        this.mTaskApiProvider = mTaskApiProvider;
        assert mGenericApiProvider != null;
        this.mGenericApiProvider = mGenericApiProvider;
    }

    public static MembersInjector<TaskStepInstallFragment> create(Provider<DeviceApi> mDeviceApiProvider, Provider<ITActivityApi> mActivityApiProvider, Provider<ITTaskApi> mTaskApiProvider, Provider<ITGenericApi> mGenericApiProvider) {
        return new TaskStepInstallFragment_MembersInjector(mDeviceApiProvider, mActivityApiProvider, mTaskApiProvider, mGenericApiProvider);
    }

    @Override
    public void injectMembers(TaskStepInstallFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mDeviceApi = mDeviceApiProvider.get();
        instance.mActivityApi = mActivityApiProvider.get();
        instance.mTaskApi = mTaskApiProvider.get();
        instance.mGenericApi = mGenericApiProvider.get();
    }

    /**
     * Unlike injectMembers, these single-field helpers do not check the instance for null.
     */
    public static void injectMDeviceApi(TaskStepInstallFragment instance, Provider<DeviceApi> mDeviceApiProvider) {
        instance.mDeviceApi = mDeviceApiProvider.get();
    }

    public static void injectMActivityApi(TaskStepInstallFragment instance, Provider<ITActivityApi> mActivityApiProvider) {
        instance.mActivityApi = mActivityApiProvider.get();
    }

    public static void injectMTaskApi(TaskStepInstallFragment instance, Provider<ITTaskApi> mTaskApiProvider) {
        instance.mTaskApi = mTaskApiProvider.get();
    }

    public static void injectMGenericApi(TaskStepInstallFragment instance, Provider<ITGenericApi> mGenericApiProvider) {
        instance.mGenericApi = mGenericApiProvider.get();
    }
}
