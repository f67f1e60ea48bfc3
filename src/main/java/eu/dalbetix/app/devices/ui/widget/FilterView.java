/*
 * Shows a title above a vertical list of check boxes, one per Item, and keeps each Item's selected
 * flag in step with its box. setItems copies and sorts the items by label, then rebuilds the
 * boxes. Each box carries its Item as a tag, so onCheckedChanged can write the new state back and
 * tell the listener. The getters read the flags straight from the Items, so they reflect user
 * toggles with no extra bookkeeping. The title comes from the filterTitle XML attribute at
 * inflation, or later from setTitle.
 */
package eu.dalbetix.app.devices.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private TextView mTitleTextView;
    /**
     * Holds references to the caller's Item objects, not copies, so toggling a box changes the
     * same Item the caller passed in.
     */
    private List<Item> mItems = new ArrayList<>();
    private OnItemSelectionChangeListener mListener;

    public FilterView(final Context context) {
        super(context);
        init(null);
    }

    public FilterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FilterView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FilterView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                      final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * A null list clears all boxes. Sorting is by label ignoring case and is stable, so labels
     * "b", "A", "c" show as A, b, c, and equal labels keep their given order.
     */
    public void setItems(final List<Item> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
            Collections.sort(mItems);
        }
        generateItemViews();
    }

    public void setOnItemSelectionChangeListener(final OnItemSelectionChangeListener listener) {
        mListener = listener;
    }

    public void setTitle(final String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Builds a new list on each call, in the same label order as the boxes, and returns it empty
     * if nothing is selected.
     */
    public List<Item> getSelectedItems() {
        List<Item> selectedItems = new ArrayList<>();
        for (Item item : mItems) {
            if (item.selected) { selectedItems.add(item); }
        }
        return selectedItems;
    }

    public List<String> getSelectedItemIds() {
        List<String> selectedItemIds = new ArrayList<>();
        for (Item item : mItems) {
            if (item.selected) { selectedItemIds.add(item.id); }
        }
        return selectedItemIds;
    }

    private void init(final AttributeSet attrs) {
        setOrientation(VERTICAL);

        // Inflating with attachToRoot true adds the layout's views as children of this view. The
        // title is therefore found on this view itself, and it survives later rebuilds, which
        // remove only CheckBox children.
        LayoutInflater.from(getContext()).inflate(R.layout.filter, this, true);
        mTitleTextView = findViewById(R.id.text_title);

        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.FilterView, 0, 0);

            // A missing filterTitle yields null, which leaves the title empty. The finally block
            // recycles the TypedArray even if reading it fails.
            try {
                String title = typedArray.getString(R.styleable.FilterView_filterTitle);
                mTitleTextView.setText(title);
            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * Remove existing check boxes from view
     */
    private void generateItemViews() {
        // Walks from the end, so removing a child does not shift the indices still to be visited.
        for (int i = getChildCount(); i >= 0; i--) {
            View subview = getChildAt(i);
            if (subview instanceof CheckBox) { removeView(subview); }
        }

        // Then add new check boxes
        for (Item item : mItems) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setTag(item);
            checkBox.setText(item.label);
            // The checked state is set before the listener is attached, so building the boxes
            // fires no selection callbacks.
            checkBox.setChecked(item.selected);
            checkBox.setOnCheckedChangeListener(this);
            addView(checkBox);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean checked) {
        // The tag set in generateItemViews gives back the Item, and its flag is updated before the
        // listener runs, so getSelectedItems already includes the change inside the callback.
        Item item = (Item) button.getTag();
        item.selected = checked;
        if (mListener != null) {
            mListener.onItemSelectionChanged(this, item, item.selected);
        }
    }

    public static class Item implements Comparable<Item> {
        public String id;
        public String label;
        public boolean selected;

        public Item(final String id, final String label) {
            this(id, label, false);
        }

        public Item(final String id, final String label, final boolean selected) {
            this.id = id;
            this.label = label;
            this.selected = selected;
        }

        /**
         * Orders by label alone, ignoring case, so two Items with different ids but equal labels
         * compare as equal.
         */
        @Override
        public int compareTo(Item another) {
            return label.compareToIgnoreCase(another.label);
        }
    }

    public interface OnItemSelectionChangeListener {
        void onItemSelectionChanged(FilterView view, Item item, boolean selected);
    }
}
