/*
 * Static helpers that reach the app-wide DependencyComponent and inject one activity or fragment
 * into it. A fragment reaches the component through its hosting activity, then the Application
 * cast to App. An activity goes straight to getApplication(). Callers share whichever component
 * App returns, and with it that component's singleton API clients.
 */
package eu.dalbetix.app.devices.util.di;

import eu.dalbetix.app.devices.App;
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

public class Injector {

	/**
	 * The fragment must be attached when this is called. getActivity() returns null before attach
	 * and after detach, and this line would then throw a NullPointerException.
	 */
	public static void inject(DeviceEventsFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

	public static void inject(DeviceInfoFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

	public static void inject(DevicesFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

	public static void inject(DevicesLinkedFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

	/**
	 * The cast assumes the application object is an App; any other Application class causes a
	 * ClassCastException here.
	 */
	public static void inject(StockActivity activity) {
		((App) activity.getApplication()).getDependencyComponent().inject(activity);
	}

	public static void inject(TaskInfoFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

	public static void inject(TasksFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

	/**
	 * Unlike the fragment helpers, this has no attach requirement, because an activity reaches its
	 * application directly.
	 */
	public static void inject(TaskStepActivity activity) {
    ((App) activity.getApplication()).getDependencyComponent().inject(activity);
  }

	public static void inject(TaskStepInstallFragment fragment) {
		((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
	}

  public static void inject(TaskStepSettingsFragment fragment) {
    ((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
  }

  /**
   * Has the same attached-fragment requirement as the other fragment helpers.
   */
  public static void inject(TaskStepsFragment fragment) {
    ((App) fragment.getActivity().getApplication()).getDependencyComponent().inject(fragment);
  }
}
