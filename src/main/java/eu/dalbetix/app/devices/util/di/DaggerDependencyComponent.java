/*
 * Implements DependencyComponent. The Builder collects the two modules, the constructor wires
 * every provider and members injector once in initialize, and each inject method hands its target
 * to the matching members injector, which fills the target's fields from the shared providers. All
 * four App-based API providers hang off one App provider, and all five API providers are wrapped
 * in DoubleCheck. As a result, each API client is built on first request and reused for every
 * later injection through this component instance.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.ui.activity.StockActivity;
import eu.dalbetix.app.devices.ui.activity.StockActivity_MembersInjector;
import eu.dalbetix.app.devices.ui.activity.TaskStepActivity;
import eu.dalbetix.app.devices.ui.activity.TaskStepActivity_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.DeviceEventsFragment;
import eu.dalbetix.app.devices.ui.fragment.DeviceEventsFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.DeviceInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.DeviceInfoFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.DevicesFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.DevicesLinkedFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesLinkedFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.TaskInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskInfoFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.TaskStepInstallFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepInstallFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.TaskStepSettingsFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepSettingsFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.TaskStepsFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepsFragment_MembersInjector;
import eu.dalbetix.app.devices.ui.fragment.TasksFragment;
import eu.dalbetix.app.devices.ui.fragment.TasksFragment_MembersInjector;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITGenericApi;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.api.ITUserApi;

import javax.inject.Provider;

public final class DaggerDependencyComponent implements DependencyComponent {
  /**
   * These fields are assigned only in initialize, which the constructor calls once. The inject
   * methods read them without null checks, so they rely on that call having run.
   */
  private Provider<ITActivityApi> provideActivityApiProvider;
  private Provider<App> providesApplicationProvider;
  private MembersInjector<TasksFragment> tasksFragmentMembersInjector;
  private Provider<DeviceApi> provideDeviceApiProvider;
  private Provider<ITTaskApi> provideTaskApiProvider;
  private MembersInjector<DeviceInfoFragment> deviceInfoFragmentMembersInjector;
  private Provider<ITUserApi> provideUserApiProvider;
  private MembersInjector<TaskInfoFragment> taskInfoFragmentMembersInjector;
  private MembersInjector<StockActivity> stockActivityMembersInjector;
  private MembersInjector<DeviceEventsFragment> deviceEventsFragmentMembersInjector;
  private MembersInjector<DevicesFragment> devicesFragmentMembersInjector;
  private MembersInjector<DevicesLinkedFragment> devicesLinkedFragmentMembersInjector;
  private Provider<ITGenericApi> provideGenericApiProvider;
  private MembersInjector<TaskStepInstallFragment> taskStepInstallFragmentMembersInjector;
  private MembersInjector<TaskStepActivity> taskStepActivityMembersInjector;
  private MembersInjector<TaskStepSettingsFragment> taskStepSettingsFragmentMembersInjector;
  private MembersInjector<TaskStepsFragment> taskStepsFragmentMembersInjector;

  /**
   * Private, so instances come only from Builder.build, which has already checked appModule and
   * filled in a default apiModule.
   */
  private DaggerDependencyComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order of assignments matters: each provider or injector is created from fields assigned
   * above it, and a field read before its assignment would be passed on as null. For example,
   * providesApplicationProvider comes first because the device, task, user and activity factories
   * all take it.
   */
  private void initialize(final Builder builder) {

    // DoubleCheck caches the first App returned and hands that same object to every API factory,
    // even when called from several threads.
    this.providesApplicationProvider =
        DoubleCheck.provider(AppModule_ProvidesApplicationFactory.create(builder.appModule));

    // Eight of the eleven injectors below take this single provider, so they all receive the same
    // DeviceApi instance.
    this.provideDeviceApiProvider =
        DoubleCheck.provider(
            ApiModule_ProvideDeviceApiFactory.create(builder.apiModule, providesApplicationProvider));

    this.deviceEventsFragmentMembersInjector =
        DeviceEventsFragment_MembersInjector.create(provideDeviceApiProvider);

    this.provideTaskApiProvider =
        DoubleCheck.provider(
            ApiModule_ProvideTaskApiFactory.create(builder.apiModule, providesApplicationProvider));

    this.deviceInfoFragmentMembersInjector =
        DeviceInfoFragment_MembersInjector.create(provideDeviceApiProvider, provideTaskApiProvider);

    this.provideUserApiProvider =
        DoubleCheck.provider(
            ApiModule_ProvideUserApiFactory.create(builder.apiModule, providesApplicationProvider));

    this.devicesFragmentMembersInjector =
        DevicesFragment_MembersInjector.create(provideDeviceApiProvider, provideUserApiProvider);

    this.devicesLinkedFragmentMembersInjector =
        DevicesLinkedFragment_MembersInjector.create(provideDeviceApiProvider);

    this.stockActivityMembersInjector =
        StockActivity_MembersInjector.create(provideDeviceApiProvider, provideTaskApiProvider);

    // Created after the injectors that do not need it, but it must come before the TaskInfo,
    // Tasks, TaskStepInstall and TaskStepSettings injectors, which take it.
    this.provideActivityApiProvider =
        DoubleCheck.provider(
            ApiModule_ProvideActivityApiFactory.create(
                builder.apiModule, providesApplicationProvider));

    this.taskInfoFragmentMembersInjector =
        TaskInfoFragment_MembersInjector.create(provideTaskApiProvider, provideActivityApiProvider);

    this.taskStepActivityMembersInjector =
        TaskStepActivity_MembersInjector.create(provideTaskApiProvider);

    this.tasksFragmentMembersInjector =
        TasksFragment_MembersInjector.create(
            provideActivityApiProvider, provideDeviceApiProvider, provideTaskApiProvider);

    // The only API provider that does not depend on the App. Only the TaskStepInstallFragment
    // injector uses it.
    this.provideGenericApiProvider =
        DoubleCheck.provider(ApiModule_ProvideGenericApiFactory.create(builder.apiModule));

    this.taskStepInstallFragmentMembersInjector =
        TaskStepInstallFragment_MembersInjector.create(
            provideDeviceApiProvider,
            provideActivityApiProvider,
            provideTaskApiProvider,
            provideGenericApiProvider);

    this.taskStepSettingsFragmentMembersInjector =
        TaskStepSettingsFragment_MembersInjector.create(provideActivityApiProvider);

    this.taskStepsFragmentMembersInjector =
        TaskStepsFragment_MembersInjector.create(provideDeviceApiProvider, provideTaskApiProvider);
  }

  /**
   * Each inject method delegates to the members injector that initialize wired for that exact
   * type.
   */
  @Override
  public void inject(DeviceEventsFragment deviceEventsFragment) {
    deviceEventsFragmentMembersInjector.injectMembers(deviceEventsFragment);
  }

  @Override
  public void inject(DeviceInfoFragment deviceInfoFragment) {
    deviceInfoFragmentMembersInjector.injectMembers(deviceInfoFragment);
  }

  @Override
  public void inject(DevicesFragment devicesFragment) {
    devicesFragmentMembersInjector.injectMembers(devicesFragment);
  }

  @Override
  public void inject(DevicesLinkedFragment devicesLinkedFragment) {
    devicesLinkedFragmentMembersInjector.injectMembers(devicesLinkedFragment);
  }

  @Override
  public void inject(StockActivity stockActivity) {
    stockActivityMembersInjector.injectMembers(stockActivity);
  }

  @Override
  public void inject(TaskInfoFragment taskInfoFragment) {
    taskInfoFragmentMembersInjector.injectMembers(taskInfoFragment);
  }

  @Override
  public void inject(TasksFragment tasksFragment) {
    tasksFragmentMembersInjector.injectMembers(tasksFragment);
  }

  @Override
  public void inject(TaskStepActivity taskStepActivity) {
    taskStepActivityMembersInjector.injectMembers(taskStepActivity);
  }

  @Override
  public void inject(TaskStepInstallFragment taskStepInstallFragment) {
    taskStepInstallFragmentMembersInjector.injectMembers(taskStepInstallFragment);
  }

  @Override
  public void inject(TaskStepSettingsFragment taskStepSettingsFragment) {
    taskStepSettingsFragmentMembersInjector.injectMembers(taskStepSettingsFragment);
  }

  @Override
  public void inject(TaskStepsFragment taskStepsFragment) {
    taskStepsFragmentMembersInjector.injectMembers(taskStepsFragment);
  }

  /**
   * Collects the modules before build(): appModule is required, while apiModule is optional and
   * gets a default.
   */
  public static final class Builder {
    private ApiModule apiModule;
    private AppModule appModule;

    private Builder() {}

    /**
     * Fails fast with an IllegalStateException if appModule was never set, because the App
     * provider is built from it. A missing apiModule is replaced by a new ApiModule. For example,
     * builder().appModule(m).build() succeeds, but builder().build() throws.
     */
    public DependencyComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (apiModule == null) {
        this.apiModule = new ApiModule();
      }
      return new DaggerDependencyComponent(this);
    }

    /**
     * Rejects null at once via checkNotNull, so passing null here throws rather than falling back
     * to the default in build().
     */
    public Builder apiModule(ApiModule apiModule) {
      this.apiModule = Preconditions.checkNotNull(apiModule);
      return this;
    }

    /**
     * Rejects null in the same way; calling this again replaces the module set earlier.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
