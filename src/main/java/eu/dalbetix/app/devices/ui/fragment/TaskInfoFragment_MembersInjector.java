/*
 * Sets the two @Inject fields of TaskInfoFragment from Dagger providers. injectMembers asks each
 * provider for a value once per call and writes both fields. The static inject methods each set a
 * single field from a given provider.
 */
package eu.dalbetix.app.devices.ui.fragment;

import dagger.MembersInjector;

import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITTaskApi;

import javax.inject.Provider;

public final class TaskInfoFragment_MembersInjector implements MembersInjector<TaskInfoFragment> {
  private final Provider<ITTaskApi> mTaskApiProvider;

  private final Provider<ITActivityApi> mActivityApiProvider;

  public TaskInfoFragment_MembersInjector(
      Provider<ITTaskApi> mTaskApiProvider, Provider<ITActivityApi> mActivityApiProvider) {
    // These assertions check the providers only when the JVM runs with assertions enabled.
    assert mTaskApiProvider != null;
    this.mTaskApiProvider = mTaskApiProvider;
    assert mActivityApiProvider != null;
    this.mActivityApiProvider = mActivityApiProvider;
  }

  public static MembersInjector<TaskInfoFragment> create(
      Provider<ITTaskApi> mTaskApiProvider, Provider<ITActivityApi> mActivityApiProvider) {
    return new TaskInfoFragment_MembersInjector(mTaskApiProvider, mActivityApiProvider);
  }

  @Override
  public void injectMembers(TaskInfoFragment instance) {
    // A null target fails at once with a NullPointerException rather than when a field is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mTaskApi = mTaskApiProvider.get();
    instance.mActivityApi = mActivityApiProvider.get();
  }

  public static void injectMTaskApi(
      TaskInfoFragment instance, Provider<ITTaskApi> mTaskApiProvider) {
    instance.mTaskApi = mTaskApiProvider.get();
  }

  public static void injectMActivityApi(
      TaskInfoFragment instance, Provider<ITActivityApi> mActivityApiProvider) {
    instance.mActivityApi = mActivityApiProvider.get();
  }
}
