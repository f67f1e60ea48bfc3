/*
 * Displays tasks as RecyclerView rows. setTasks copies a list in and refreshes, and
 * onBindViewHolder passes each row to a series of bind helpers, each handling one part of the
 * item_task layout: icon, title, step indicator, address, distance, comment and activity tags.
 * Validated tasks are dimmed to half opacity. Because holders are recycled, the helpers that
 * toggle visibility set it in both branches, and the tag row is rebuilt on every bind.
 */
package eu.dalbetix.app.devices.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.app.devices.ui.widget.StepsIndicatorView;
import eu.dalbetix.app.devices.util.ResourceUtils;
import eu.dalbetix.app.devices.util.TaskUtils;
import eu.dalbetix.sdk.internal.ui.widget.ITPTagTextView;
import eu.dalbetix.sdk.internal.util.ITPTextUtils;
import eu.dalbetix.sdk.model.ITDeviceType;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    /**
     * Owned by the adapter; setTasks copies elements in, so later changes to a caller's list are
     * not seen.
     */
    private List<LazyTask> mTasks = new ArrayList<>();

    public void setTasks(List<LazyTask> tasks) {
        mTasks.clear();
        mTasks.addAll(tasks);
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing for a position outside 0..getItemCount()-1, such as -1 or
     * getItemCount() itself, so callers must check the result.
     */
    @Nullable
    public LazyTask getItem(int position) {
        LazyTask task = null;
        if (position >= 0 && position < getItemCount()) {
            task = mTasks.get(position);
        }
        return task;
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent,
                false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        LazyTask task = mTasks.get(position);

        bindIconView(context, task, holder);
        bindTitleView(task, holder);
        bindStepsView(task, holder);
        bindAddressView(context, task, holder);
        bindDistanceView(context, task, holder);
        bindCommentView(task, holder);
        bindTagsView(context, task, holder);

        // Apply alpha
        ViewCompat.setAlpha(holder.itemView, task.isValidated() ? 0.5f : 1.0f);
    }

    /**
     * Tasks with an error, or waiting for validation, get a white glyph on an orange circle. Other
     * tasks get an accent-tinted glyph with no background. Both branches reset the background,
     * padding and tint, since the holder may come from a row of the other kind.
     */
    @SuppressWarnings("deprecation")
    private void bindIconView(Context context, LazyTask task, ViewHolder holder) {
        if (task.hasError() || task.isWaitingForValidation()) {
            // Alert icon
            Drawable backgroundDrawable =
                    ContextCompat.getDrawable(context, R.drawable.itp_bg_icon_white).mutate();
            // The drawable was mutated above, so this orange filter affects only this row's copy.
            backgroundDrawable.setColorFilter(
                    ContextCompat.getColor(context, R.color.material_orange), PorterDuff.Mode.MULTIPLY);
            // Circle icon
            int padding = (int) context.getResources().getDimension(
                    R.dimen.icon_padding_circle);
            holder.imageView.setBackgroundDrawable(backgroundDrawable);
            holder.imageView.setPadding(padding, padding, padding, padding);
            holder.imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
        } else {
            // Normal icon
            int padding = (int) context.getResources().getDimension(
                    R.dimen.icon_padding);
            holder.imageView.setBackgroundResource(0);
            holder.imageView.setPadding(padding, padding, padding, padding);
            holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.accent));
        }
        // The glyph depends only on the task's template id, whichever branch chose the styling.
        holder.imageView.setImageResource(ResourceUtils.getTaskIconRes(task.getTemplateId()));
    }

    /**
     * Falls back to the task's device type name when no ITDeviceType is resolved.
     */
    private void bindTitleView(LazyTask task, ViewHolder holder) {
        ITDeviceType deviceType = task.getDeviceType();
        holder.titleTextView.setText(
                deviceType != null ? deviceType.getLabel() : task.getDeviceTypeName());
    }

    private void bindStepsView(LazyTask task, ViewHolder holder) {
        // Hands the current step and the total step count to the indicator widget.
        holder.stepsView.setStepsCount(task.getCurrentStep(), task.getStepCount());
    }

    private void bindAddressView(Context context, LazyTask task, ViewHolder holder) {
        // A null or empty formatted address shows the task_empty_address placeholder.
        String address = TaskUtils.formatAddress(context, task);
        if (TextUtils.isEmpty(address)) {
            holder.addressTextView.setText(R.string.task_empty_address);
        } else {
            holder.addressTextView.setText(address);
        }
    }

    private void bindDistanceView(Context context, LazyTask task, ViewHolder holder) {
        float distanceFromUser = task.getDistance();
        // NaN marks an unknown distance. The view is made INVISIBLE rather than GONE, so it keeps
        // its space in the row.
        if (Float.isNaN(distanceFromUser)) {
            holder.distanceTextView.setVisibility(View.INVISIBLE);
        } else {
            holder.distanceTextView.setText(
                    ITPTextUtils.formatDistance(context, distanceFromUser));
            holder.distanceTextView.setVisibility(View.VISIBLE);
        }
    }

    private void bindCommentView(LazyTask task, ViewHolder holder) {
        // The cast requires the tags layout to sit inside a RelativeLayout in item_task. When a
        // comment is present, the tags are placed below it.
        RelativeLayout.LayoutParams tagsLayoutParams =
                (RelativeLayout.LayoutParams) holder.tagsView.getLayoutParams();
        if (!TextUtils.isEmpty(task.getComment())) {
            holder.commentTextView.setText(task.getComment());
            holder.commentTextView.setVisibility(View.VISIBLE);
            tagsLayoutParams.addRule(RelativeLayout.BELOW, R.id.text_comment);
        } else {
            holder.commentTextView.setVisibility(View.GONE);
        }
    }

    private void bindTagsView(Context context, LazyTask task, ViewHolder holder) {
        // Tag views are rebuilt on every bind, so tags from an earlier bind of a recycled row are
        // removed first.
        holder.tagsView.removeAllViews();
        List<String> activities = task.getActivityLabels();
        // Labels are preferred; raw activity keys are shown only when the label list is empty.
        if (activities.isEmpty()) {
            activities = task.getActivityKeys();
        }
        // With neither labels nor keys, the tag row is hidden entirely.
        if (activities.isEmpty()) {
            holder.tagsView.setVisibility(View.GONE);
        } else {
            int spacing = (int) context.getResources().getDimension(R.dimen.tags_spacing);
            for (String activity : activities) {
                ITPTagTextView tagView = new ITPTagTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The right margin puts tags_spacing between neighbouring tags.
                layoutParams.rightMargin = spacing;
                tagView.setLayoutParams(layoutParams);
                tagView.setText(activity);
                holder.tagsView.addView(tagView);
            }
            holder.tagsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the row's child views once per inflated row so that the bind helpers can reach them
     * directly.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleTextView;
        private StepsIndicatorView stepsView;
        private TextView addressTextView;
        private TextView distanceTextView;
        private TextView commentTextView;
        private ViewGroup tagsView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_icon);
            titleTextView = itemView.findViewById(R.id.text_title);
            stepsView = itemView.findViewById(R.id.steps);
            addressTextView = itemView.findViewById(R.id.text_address);
            distanceTextView = itemView.findViewById(R.id.text_distance);
            commentTextView = itemView.findViewById(R.id.text_comment);
            tagsView = itemView.findViewById(R.id.layout_tags);
        }
    }
}
