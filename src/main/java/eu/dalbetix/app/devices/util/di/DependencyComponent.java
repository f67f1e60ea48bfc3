/*
 * Declares the component's contract, which Dagger builds from AppModule and ApiModule. The
 * @Singleton scope ties the modules' singleton providers to one instance per component. Each
 * inject method takes one activity or fragment type and fills its injected fields. Overloads are
 * chosen by static type, so an object of a subclass passed here gets only the fields that the
 * declared type's injector knows about.
 */
package eu.dalbetix.app.devices.util.di;

import dagger.Component;

import eu.dalbetix.app.devices.ui.activity.StockActivity;
import eu.dalbetix.app.devices.ui.activity.TaskStepActivity;
import eu.dalbetix.app.devices.ui.fragment.DeviceEventsFragment;
import eu.dalbetix.app.devices.ui.fragment.DeviceInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesLinkedFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepInstallFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepSettingsFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepsFragment;
import eu.dalbetix.app.devices.ui.fragment.TasksFragment;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppModule.class, ApiModule.class})
public interface DependencyComponent {
	// Activity
	void inject(StockActivity stockActivity);
	void inject(TaskStepActivity taskStepActivity);

	// Fragment
	void inject(DeviceEventsFragment deviceEventsFragment);
	void inject(DeviceInfoFragment deviceInfoFragment);
	void inject(DevicesFragment devicesFragment);
	void inject(DevicesLinkedFragment devicesLinkedFragment);
	void inject(TaskInfoFragment taskInfoFragment);
	void inject(TaskStepInstallFragment taskStepInstallFragment);
	void inject(TaskStepSettingsFragment taskStepSettingsFragment);
	void inject(TaskStepsFragment taskStepsFragment);
	void inject(TasksFragment tasksFragment);
}
