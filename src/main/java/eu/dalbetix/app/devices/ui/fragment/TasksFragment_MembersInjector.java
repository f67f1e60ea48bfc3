/*
 * Assigns the activity, device and task API fields of TasksFragment from three providers. create
 * and the constructor only store the providers, and nothing is fetched until injection.
 * injectMembers asks each provider once per call and writes all three fields. Each static helper
 * sets a single field from the provider it is given.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class TasksFragment_MembersInjector implements MembersInjector<TasksFragment> {
    private final Provider<ITActivityApi> mActivityApiProvider;

    private final Provider<DeviceApi> mDeviceApiProvider;

    private final Provider<ITTaskApi> mTaskApiProvider;

    public TasksFragment_MembersInjector(
            Provider<ITActivityApi> mActivityApiProvider,
            Provider<DeviceApi> mDeviceApiProvider,
            Provider<ITTaskApi> mTaskApiProvider) {
        // These checks run only when the JVM has assertions enabled; otherwise a null provider is
        // stored and fails only when injection calls get on it.
        assert mActivityApiProvider != null;
        this.mActivityApiProvider = mActivityApiProvider;
        assert mDeviceApiProvider != null;
        this.mDeviceApiProvider = mDeviceApiProvider;
        assert mTaskApiProvider != null;
        this.mTaskApiProvider = mTaskApiProvider;
    }

    public static MembersInjector<TasksFragment> create(
            Provider<ITActivityApi> mActivityApiProvider,
            Provider<DeviceApi> mDeviceApiProvider,
            Provider<ITTaskApi> mTaskApiProvider) {
        return new TasksFragment_MembersInjector(
            mActivityApiProvider, mDeviceApiProvider, mTaskApiProvider);
    }

    @Override
    public void injectMembers(TasksFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mActivityApi = mActivityApiProvider.get();
        instance.mDeviceApi = mDeviceApiProvider.get();
        instance.mTaskApi = mTaskApiProvider.get();
    }

    /**
     * Unlike injectMembers, the static helpers have no null check of their own, so a null instance
     * throws a NullPointerException when the field is assigned.
     */
    public static void injectMActivityApi(
            TasksFragment instance, Provider<ITActivityApi> mActivityApiProvider) {
        instance.mActivityApi = mActivityApiProvider.get();
    }

    public static void injectMDeviceApi(
            TasksFragment instance, Provider<DeviceApi> mDeviceApiProvider) {
        instance.mDeviceApi = mDeviceApiProvider.get();
    }

    public static void injectMTaskApi(
            TasksFragment instance, Provider<ITTaskApi> mTaskApiProvider) {
        instance.mTaskApi = mTaskApiProvider.get();
    }
}
