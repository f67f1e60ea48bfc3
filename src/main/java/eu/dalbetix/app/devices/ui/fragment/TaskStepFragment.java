/*
 * Base class for the pages that each show one action of a task. newInstance picks the concrete
 * page from the action's templateId, then adds the task, action and device type to that page's
 * arguments, which onCreate reads back for the getters. Instruction pages get their text according
 * to whether the action is finished. For unfinished pairing, unpairing and some validation steps,
 * a vendor-specific string resource is used when one exists. Subclasses write their fields back
 * through update, report NFC use through usesNfc and may override onNfcIntent.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.ActionTemplate;
import eu.dalbetix.app.devices.data.model.TaskTemplate;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;

public abstract class TaskStepFragment
        extends Fragment
{
    // Constants =======================================================================================================
    private static final String ARG_TASK        = "ARG_TASK";
    private static final String ARG_ACTION      = "ARG_ACTION";
    private static final String ARG_DEVICE_TYPE = "ARG_DEVICE_TYPE";

    /**
     * Returns null for DIAGNOSIS and for any templateId no case matches, so callers must handle a
     * missing page.
     */
    public static TaskStepFragment newInstance(Context context, ITTask task, ITAction action, ITDeviceType deviceType)
    {
        TaskStepFragment fragment = null;
        switch (action.templateId)
        {
            case ActionTemplate.INSTALL_DEVICE:
                fragment = TaskStepInstallFragment.newInstance();
                break;
            case ActionTemplate.INSTALL_REPEATERS:
                fragment = TaskStepRepeatersFragment.newInstance();
                break;
            case ActionTemplate.UNINSTALL_REPEATERS:
                // Finished actions show the done text and unfinished ones the instruction text,
                // here without a vendor lookup.
                fragment = TaskStepInstructionFragment.newInstance(action.finished ? context.getString(R.string.task_action_removeRepeaters_text_done) : context.getString(R.string.task_action_removeRepeaters_text));
                break;
            case ActionTemplate.UNINSTALL_DEVICE:
                fragment = TaskStepInstructionFragment.newInstance(action.finished ? context.getString(R.string.task_action_uninstall_text_done) : context.getString(R.string.task_action_uninstall_text));
                break;
            case ActionTemplate.PAIRING:
                fragment = TaskStepInstructionFragment.newInstance(action.finished ? context.getString(R.string.task_action_pairing_text_done) : getDeviceInstruction(context, "pairing", deviceType, R.string.task_action_pairing_text));
                break;
            case ActionTemplate.UNPAIRING:
                fragment = TaskStepInstructionFragment.newInstance(action.finished ? context.getString(R.string.task_action_unpairing_text_done) : getDeviceInstruction(context, "unpairing", deviceType, R.string.task_action_unpairing_text));
                break;
            case ActionTemplate.REPLACE_SIM:
                fragment = TaskStepInstructionFragment.newInstance(action.finished ? context.getString(R.string.task_action_changeSIM_text_done) : context.getString(R.string.task_action_changeSIM_text));
                break;
            case ActionTemplate.VALIDATE:
                // Unfinished validation text depends on the task template and the vendor. Finished
                // validation shows the waiting text whenever task.waitingForValidation is true,
                // before any template check, so a finished INSTALL task that is still waiting gets
                // task_action_validate_waiting.
                String text;
                if (!action.finished)
                {
                    if (TextUtils.equals(task.templateId, TaskTemplate.INSTALL))
                    {
                        text = getDeviceInstruction(context, "validate_install", deviceType, R.string.task_action_validate_install_text);
                    }
                    else if (TextUtils.equals(task.templateId, TaskTemplate.REPLACE))
                    {
                        text = getDeviceInstruction(context, "validate_replace", deviceType, R.string.task_action_validate_replace_text);
                    }
                    else if (TextUtils.equals(task.templateId, TaskTemplate.SIM))
                    {
                        text = getDeviceInstruction(context, "validate_sim", deviceType, R.string.task_action_validate_sim_text);
                    }
                    else
                    {
                        // Templates other than INSTALL, REPLACE and SIM fall back to the generic
                        // validate text in both branches.
                        text = context.getString(R.string.task_action_validate);
                    }
                }
                else
                {
                    if (task.waitingForValidation)
                    {
                        text = context.getString(R.string.task_action_validate_waiting);
                    }
                    else if (TextUtils.equals(task.templateId, TaskTemplate.INSTALL))
                    {
                        text = context.getString(R.string.task_action_validate_install_text_done);
                    }
                    else if (TextUtils.equals(task.templateId, TaskTemplate.REPLACE))
                    {
                        text = context.getString(R.string.task_action_validate_replace_text_done);
                    }
                    else if (TextUtils.equals(task.templateId, TaskTemplate.SIM))
                    {
                        text = context.getString(R.string.task_action_validate_sim_text_done);
                    }
                    else
                    {
                        text = context.getString(R.string.task_action_validate);
                    }
                }
                fragment = TaskStepInstructionFragment.newInstance(text);
                break;
            case ActionTemplate.SETTINGS:
                fragment = TaskStepSettingsFragment.newInstance();
                break;
            case ActionTemplate.DIAGNOSIS:
                // Nothing
                break;
            case ActionTemplate.REPLACE_CONFIGURATION:
                fragment = TaskStepInstructionFragment.newInstance(action.finished ? context.getString(R.string.task_action_changeConfiguration_text_done) : context.getString(R.string.task_action_changeConfiguration_text));
                break;
        }
        if (fragment != null)
        {
            // A subclass's newInstance may already have set arguments; these keys are added to
            // that bundle rather than replacing it.
            Bundle args = fragment.getArguments();
            if (args == null)
            {
                args = new Bundle();
                fragment.setArguments(args);
            }

            args.putParcelable(ARG_TASK, task);
            args.putParcelable(ARG_ACTION, action);
            args.putParcelable(ARG_DEVICE_TYPE, deviceType);
        }

        return fragment;
    }

    // Looks up a vendor-specific instruction string, falling back to the default one
    private static String getDeviceInstruction(Context context, String action, ITDeviceType deviceType, int defaultTextId)
    {
        // Without a device type there is no vendor, so the default text is used.
        if (deviceType == null)
        {
            return context.getString(defaultTextId);
        }
        String vendor = deviceType.vendor;
        // For action "pairing" and vendor "acme" the name is task_action_pairing_text_acme; a null
        // vendor is concatenated as the word null.
        String resName = "task_action_" + action + "_text_" + vendor;
        int resId = context.getResources()
                           .getIdentifier(resName, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name, so the default text is
        // used instead.
        if (resId <= 0)
        {
            resId = defaultTextId;
        }

        return context.getString(resId);
    }

    // Members =========================================================================================================
    private ITTask       mTask;
    private ITAction     mAction;
    /**
     * May be null when newInstance received no device type; getDeviceType hides that from
     * subclasses.
     */
    private ITDeviceType mDeviceType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The arguments exist only for pages made by newInstance; the three values are read once
        // here and are not refreshed.
        mTask = getArguments().getParcelable(ARG_TASK);
        mAction = getArguments().getParcelable(ARG_ACTION);
        mDeviceType = getArguments().getParcelable(ARG_DEVICE_TYPE);
    }

    /**
     * Writes the form's fields into the action.
     *
     * @param task
     *         The updated task.
     * @param action
     *         The updated action.
     * @param validate
     *         Whether the fields are checked first; false is returned when they are not valid.
     */
    public abstract boolean update(ITTask task, ITAction action, boolean validate);

    /**
     * Subclasses tell whether the page uses NFC, and may override onNfcIntent to handle an intent
     * passed to it.
     */
    public abstract boolean usesNfc();

    public ITTask getTask()
    {
        return mTask;
    }

    public ITAction getAction()
    {
        return mAction;
    }

    @NonNull
    public ITDeviceType getDeviceType()
    {
        // Without a stored device type, each call returns a new empty ITDeviceType, so changes
        // made to it are not kept.
        return (mDeviceType != null) ? mDeviceType : new ITDeviceType();
    }

    public void onNfcIntent(Intent intent)
    {
        // Do nothing
    }
}
