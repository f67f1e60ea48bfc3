/*
 * Offers an update prompt whose install button opens the Play Store for a package. newInstance
 * stores a package name only when one is given. getPackageName reads it back and otherwise falls
 * back to the hosting activity's own package. The name is resolved when the dialog is built and
 * captured by the install button's click listener. The later button has no listener and just
 * dismisses.
 */
package eu.dalbetix.sdk.internal.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.util.ITPPlayStoreUtils;

public class ITPUpdateDialogFragment extends DialogFragment {

    private static final String ARG_PACKAGE_NAME = "ARG_PACKAGE_NAME";

    /**
     * @param packageName the package to open in the Play Store, or null to use the current app's package
     *
     * @return Update dialog
     */
    public static ITPUpdateDialogFragment newInstance(@Nullable String packageName) {
        ITPUpdateDialogFragment fragment = new ITPUpdateDialogFragment();
        // Null or empty names are left out of the arguments, so the fallback in getPackageName
        // applies.
        if (!TextUtils.isEmpty(packageName)) {
            Bundle args = new Bundle();
            args.putString(ARG_PACKAGE_NAME, packageName);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The package name is resolved once here and captured as a final value, so the click
        // listener does not read the arguments again.
        final String packageName = getPackageName();
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.update_available_title)
            .setMessage(R.string.update_available_msg)
            .setPositiveButton(R.string.update_available_install_now, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ITPPlayStoreUtils.launchPlayStore(getActivity(), packageName);
                }
            })
            .setNegativeButton(R.string.update_available_install_later, null)
            .create();
    }

    @NonNull
    private String getPackageName() {
        String packageName = null;

        Bundle args = getArguments();
        if (args != null) {
            packageName = args.getString(ARG_PACKAGE_NAME);
        }

        // This covers both a missing arguments Bundle and an absent or empty stored name. In
        // either case the activity's package is used, so the result is never null while an
        // activity is attached.
        if (TextUtils.isEmpty(packageName)) {
            packageName = getActivity().getPackageName();
        }
        return packageName;
    }
}
