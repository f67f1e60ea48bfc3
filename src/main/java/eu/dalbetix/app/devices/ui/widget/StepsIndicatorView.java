/*
 * Draws a row of step bullets, filled for achieved steps and empty for the rest, and rebuilds the
 * row from scratch on each setStepsCount call. Its baseline is moved to the bottom of the first
 * bullet so the row lines up with text in a baseline-aligned parent.
 */
package eu.dalbetix.app.devices.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.dalbetix.app.devices.R;

public class StepsIndicatorView extends LinearLayout
{
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StepsIndicatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public StepsIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StepsIndicatorView(Context context)
    {
        super(context);
    }

    @Override
    public int getBaseline()
    {
        // Android measures the baseline from the top of this view, so using the first child's
        // bottom puts the bullets' lower edge on the neighbouring text's baseline. With no bullets
        // it falls back to getBottom.
        if(getChildCount() > 0)
        {
            return getChildAt(0).getBottom();
        }
        return getBottom();
    }

    public void setStepsCount(int achieved, int total)
    {
        // Zero is accepted for both counts. A total of 0 leaves the view empty, and achieved equal
        // to total gives only filled bullets.
        if(achieved < 0)
        {
            throw new IllegalArgumentException("Achieved steps must be a positive integer");
        }

        if(total < 0)
        {
            throw new IllegalArgumentException("Total steps must be a positive integer");
        }

        if(total < achieved)
        {
            throw new IllegalArgumentException("Achieved steps must be less than or equal total steps");
        }

        removeAllViews();

        // Half of the step spacing on each side of every step
        int stepSpacing = (int) getContext().getResources().getDimension(R.dimen.steps_spacing) / 2;
        // Every bullet gets half the spacing on each side, so neighbours end up one full spacing
        // apart. The int cast runs before the division, so a 9.6px dimension gives 9 and then 4px
        // per side. For achieved 2 and total 5, the two loops add 2 full bullets and then 3 empty
        // ones.
        for(int i = 0; i < achieved; i++)
        {
            ImageView image = new ImageView(getContext());
            image.setImageResource(R.drawable.ic_step_bullet_full);
            image.setPadding(stepSpacing, 0, stepSpacing, 0);
            addView(image);
        }

        for(int i = achieved; i < total; i++)
        {
            ImageView image = new ImageView(getContext());
            image.setImageResource(R.drawable.ic_step_bullet_empty);
            image.setPadding(stepSpacing, 0, stepSpacing, 0);
            addView(image);
        }
    }
}
