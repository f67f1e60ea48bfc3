/*
 * Dagger members injector for TaskStepActivity that sets its mTaskApi field from a provider when
 * members are injected.
 */
package eu.dalbetix.app.devices.ui.activity;

import dagger.MembersInjector;

import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class TaskStepActivity_MembersInjector implements MembersInjector<TaskStepActivity> {
	private final Provider<ITTaskApi> mTaskApiProvider;

	public TaskStepActivity_MembersInjector(Provider<ITTaskApi> mTaskApiProvider) {
		assert mTaskApiProvider != null;
		this.mTaskApiProvider = mTaskApiProvider;
	}

	public static MembersInjector<TaskStepActivity> create(Provider<ITTaskApi> mTaskApiProvider) {
		return new TaskStepActivity_MembersInjector(mTaskApiProvider);
	}

	@Override
	public void injectMembers(TaskStepActivity instance) {
		// A null instance fails with a NullPointerException before the provider is called.
		if(instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.mTaskApi = mTaskApiProvider.get();
	}

	/**
	 * Static form of the same assignment, without the null check.
	 */
	public static void injectMTaskApi(TaskStepActivity instance, Provider<ITTaskApi> mTaskApiProvider) {
		instance.mTaskApi = mTaskApiProvider.get();
	}
}
