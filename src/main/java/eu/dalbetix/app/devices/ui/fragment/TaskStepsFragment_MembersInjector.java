/*
 * Fills TaskStepsFragment's two injected API fields from providers. injectMembers asks each
 * provider for a value on every call and assigns both fields, while the static helpers set one
 * field each. The constructor's asserts only check the providers when assertions are enabled.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class TaskStepsFragment_MembersInjector implements MembersInjector<TaskStepsFragment> {
    private final Provider<DeviceApi> mDeviceApiProvider;

    private final Provider<ITTaskApi> mTaskApiProvider;

    public TaskStepsFragment_MembersInjector(
            Provider<DeviceApi> mDeviceApiProvider, Provider<ITTaskApi> mTaskApiProvider) {
        assert mDeviceApiProvider != null;
        this.mDeviceApiProvider = mDeviceApiProvider;
        assert mTaskApiProvider != null;
        this.mTaskApiProvider = mTaskApiProvider;
    }

    public static MembersInjector<TaskStepsFragment> create(
            Provider<DeviceApi> mDeviceApiProvider, Provider<ITTaskApi> mTaskApiProvider) {
        return new TaskStepsFragment_MembersInjector(mDeviceApiProvider, mTaskApiProvider);
    }

    @Override
    public void injectMembers(TaskStepsFragment instance) {
        // A null fragment fails fast with a NullPointerException before any provider is asked for
        // a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Whether get returns a new or a shared instance depends on how the provider is scoped.
        instance.mDeviceApi = mDeviceApiProvider.get();
        instance.mTaskApi = mTaskApiProvider.get();
    }

    public static void injectMDeviceApi(
            TaskStepsFragment instance, Provider<DeviceApi> mDeviceApiProvider) {
        instance.mDeviceApi = mDeviceApiProvider.get();
    }

    public static void injectMTaskApi(
            TaskStepsFragment instance, Provider<ITTaskApi> mTaskApiProvider) {
        instance.mTaskApi = mTaskApiProvider.get();
    }
}
