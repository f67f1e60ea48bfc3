/*
 * Shows a list dialog of the tags in one category, optionally headed by a prompt row, and hands
 * the chosen tag to a listener. newInstance puts the category and prompt into the arguments
 * bundle. onCreateDialog reads them, loads the category's tags from ITPTags, sorts them and builds
 * one label per row. Tags of category "level" use the floor order; all others use a
 * case-insensitive order of short labels in the default locale's language. Picking the prompt row
 * reports a new ITTag with only its category assigned here.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.model.ITTag;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TagsDialogFragment
        extends DialogFragment
{
    // Constants =======================================================================================================
    public static final String ARG_PROMPT = "prompt";
    public static final String ARG_CATEGORY = "category";

    /**
     * Compares short labels in the default locale's language, ignoring case; the language is read
     * on each comparison, so the sort follows the locale in force when the dialog is built.
     */
    private static final Comparator<ITTag> COMPARATOR_DEFAULT = new Comparator<ITTag>()
    {
        @Override
        public int compare(ITTag t1, ITTag t2)
        {
            String lang = Locale.getDefault()
                                .getLanguage();
            return t1.getShortLabel(lang)
                     .compareToIgnoreCase(t2.getShortLabel(lang));
        }
    };

    // Underground levels ("-") first, then ground level, then upper levels ("+") from highest to lowest
    private static final Comparator<ITTag> COMPARATOR_FLOOR = new Comparator<ITTag>()
    {
        @Override
        public int compare(ITTag t1, ITTag t2)
        {
            // Keys with "+" sort first, highest number first; then keys with neither sign; then
            // keys with "-", lowest number first. For keys +2, 0, -1, +1, -2 the result is +2, +1,
            // 0, -1, -2. Two keys with neither sign compare equal, so the stable Collections.sort
            // keeps their order.
            int result;
            if (t1.key.contains("-"))
            {
                if (t2.key.contains("-"))
                {
                    // Only the digits of the key are kept before parsing, so "-2" and "B-2" both
                    // give 2; a signed key with no digit makes parseInt throw
                    // NumberFormatException.
                    int floor1 = Integer.parseInt(t1.key.replaceAll("[^0-9]", ""));
                    int floor2 = Integer.parseInt(t2.key.replaceAll("[^0-9]", ""));
                    result = Integer.valueOf(floor1)
                                    .compareTo(floor2);
                }
                else
                {
                    result = 1;
                }
            }
            else if (t1.key.contains("+"))
            {
                if (t2.key.contains("+"))
                {
                    int floor1 = Integer.parseInt(t1.key.replaceAll("[^0-9]", ""));
                    int floor2 = Integer.parseInt(t2.key.replaceAll("[^0-9]", ""));
                    result = Integer.valueOf(floor2)
                                    .compareTo(floor1);
                }
                else
                {
                    result = -1;
                }
            }
            else
            {
                if (t2.key.contains("-"))
                {
                    result = -1;
                }
                else if (t2.key.contains("+"))
                {
                    result = 1;
                }
                else
                {
                    result = 0;
                }
            }
            return result;
        }
    };

    /**
     * Without a prompt the list holds only the tags, so every row maps straight to a tag.
     */
    public static TagsDialogFragment newInstance(String category)
    {
        return newInstance(category, null);
    }

    public static TagsDialogFragment newInstance(String category, String prompt)
    {
        TagsDialogFragment fragment = new TagsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        args.putString(ARG_PROMPT, prompt);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not kept in the arguments bundle, so it must be set again on a recreated dialog; while it is
     * null, clicks do nothing.
     */
    private OnTagSelectedListener mListener;

    public interface OnTagSelectedListener
    {
        void onTagSelected(ITTag tag);
    }

    public void setOnTagSelectedListener(OnTagSelectedListener listener)
    {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Both values come from the bundle set in newInstance; a null or empty prompt gives
        // promptOffset 0.
        final String category = getArguments().getString(ARG_CATEGORY);
        String prompt = getArguments().getString(ARG_PROMPT);

        // The prompt, if any, is shown as the first item
        final int promptOffset = TextUtils.isEmpty(prompt) ? 0 : 1;

        final List<ITTag> tags = ITPTags.getTagsFromCategory(getContext(), category);
        // Sorted in place on the next line, so click indexes line up with the displayed order.
        Collections.sort(tags, TextUtils.equals(category, "level") ? COMPARATOR_FLOOR : COMPARATOR_DEFAULT);

        // With a prompt and three tags the array has four entries: the prompt at 0 and the sorted
        // tags' labels at 1 to 3.
        String[] items = new String[tags.size() + promptOffset];
        if (promptOffset == 1)
        {
            items[0] = prompt;
        }
        for (int j = 0; j < tags.size(); j++)
        {
            items[j + promptOffset] = tags.get(j)
                               .getShortLabel(Locale.getDefault()
                                                    .getLanguage());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (mListener != null)
                {
                    // Only row 0 is below promptOffset, and only when a prompt exists; any other
                    // row maps back into the tag list, so row 2 with a prompt picks tags.get(1).
                    if (which < promptOffset)
                    {
                        ITTag undefined = new ITTag();
                        undefined.category = category;
                        mListener.onTagSelected(undefined);
                    }
                    else
                    {
                        mListener.onTagSelected(tags.get(which - promptOffset));
                    }
                }
            }
        });

        return builder.create();
    }
}
