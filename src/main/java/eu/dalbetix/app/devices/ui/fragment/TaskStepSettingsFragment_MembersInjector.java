/*
 * Sets the activity API field of a TaskStepSettingsFragment from the provider it was built with,
 * either through injectMembers or through the static single-field helper.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.sdk.api.ITActivityApi;

import javax.inject.Provider;

public final class TaskStepSettingsFragment_MembersInjector implements MembersInjector<TaskStepSettingsFragment> {
    private final Provider<ITActivityApi> mActivityApiProvider;

    /**
     * The assert rejects a null provider only when Java assertions are enabled.
     */
    public TaskStepSettingsFragment_MembersInjector(Provider<ITActivityApi> mActivityApiProvider) {
        assert mActivityApiProvider != null;
        this.mActivityApiProvider = mActivityApiProvider;
    }

    public static MembersInjector<TaskStepSettingsFragment> create(Provider<ITActivityApi> mActivityApiProvider) {
        return new TaskStepSettingsFragment_MembersInjector(mActivityApiProvider);
    }

    @Override
    public void injectMembers(TaskStepSettingsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mActivityApi = mActivityApiProvider.get();
    }

    /**
     * Unlike injectMembers, this helper does not check the instance for null.
     */
    public static void injectMActivityApi(TaskStepSettingsFragment instance, Provider<ITActivityApi> mActivityApiProvider) {
        instance.mActivityApi = mActivityApiProvider.get();
    }
}
