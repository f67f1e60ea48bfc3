/*
 * Lists the actions of one task as numbered steps in a RecyclerView. setTask copies the task's
 * actions along with its current step and validation flag, and that is the only point where these
 * values change. onBindViewHolder then uses these three values to tint each step's number badge,
 * show a status icon on the current automatic step and hide the connector bars at the ends of the
 * list.
 */
package eu.dalbetix.app.devices.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.ActionTemplate;
import eu.dalbetix.app.devices.util.ResourceUtils;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITTask;

import java.util.ArrayList;
import java.util.List;

public class TaskStepAdapter extends RecyclerView.Adapter<TaskStepAdapter.ViewHolder> {
    private List<ITAction> mSteps = new ArrayList<>();
    /**
     * Position of the step in progress: rows before it are tinted as done, and rows after it as
     * pending.
     */
    private int mCurrentStep = 0;
    /**
     * While set, the VALIDATE step's badge is tinted orange.
     */
    private boolean mWaitingForValidation = false;

    public void setTask(ITTask task) {
        mSteps.clear();
        mSteps.addAll(task.actions);
        mCurrentStep = task.currentStep;
        mWaitingForValidation = task.waitingForValidation;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_step, parent,
                false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ITAction step = mSteps.get(position);
        Context context = holder.itemView.getContext();
        int numberBgTint;
        // Stays 0 unless the row is the current step and that step is automatic.
        int statusImageRes = 0;

        // Number background
        if (position < mCurrentStep) {
            // Example with mCurrentStep 2: positions 0 and 1 get the accent tint, position 2 is
            // gray and shows the communication icon if automatic, and positions 3 onward are gray.
            numberBgTint = ContextCompat.getColor(context, R.color.accent);
        } else if (position == mCurrentStep) {
            numberBgTint = ContextCompat.getColor(context, android.R.color.darker_gray);
            if (step.automatic) {
                statusImageRes = R.drawable.ic_establishing_communication;
            }
        } else {
            numberBgTint = ContextCompat.getColor(context, android.R.color.darker_gray);
        }
        // && binds tighter than ||, so an errored step is always orange, and a VALIDATE step is
        // orange while the task waits for validation. Either case overrides the position-based
        // tint chosen above.
        if (step.error || mWaitingForValidation && TextUtils.equals(step.templateId, ActionTemplate.VALIDATE)) {
            numberBgTint = ContextCompat.getColor(context, R.color.material_orange);
        }

        // Apply color filters
        holder.numberTextView.getBackground().mutate().setColorFilter(numberBgTint,
                PorterDuff.Mode.MULTIPLY);

        // Enable/disable VBar according to position
        holder.vbarTop.setVisibility(step.index == 0 ? View.GONE : View.VISIBLE);
        // Bars use step.index, not the adapter position. With three steps, index 0 hides the top
        // bar and index 2 hides the bottom bar, so only the middle row shows both.
        holder.vbarBottom.setVisibility(step.index == mSteps.size() - 1 ? View.GONE : View.VISIBLE);

        // Set text
        holder.numberTextView.setText(String.valueOf(step.index + 1));
        // The badge above shows index + 1, so index 0 reads as 1. The title is looked up from the
        // step's template id.
        holder.titleTextView.setText(ResourceUtils.getActionLabel(context, step.templateId));

        // Status image
        holder.statusImageView.setImageResource(statusImageRes);
    }

    @Override
    public int getItemCount() {
        return mSteps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private View vbarBottom;
        private View vbarTop;
        private TextView numberTextView;
        private TextView titleTextView;
        private ImageView statusImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            vbarBottom = itemView.findViewById(R.id.vbar_bottom);
            vbarTop = itemView.findViewById(R.id.vbar_top);
            numberTextView = itemView.findViewById(R.id.text_number);
            titleTextView = itemView.findViewById(R.id.text_title);
            statusImageView = itemView.findViewById(R.id.image_status);
        }
    }
}
