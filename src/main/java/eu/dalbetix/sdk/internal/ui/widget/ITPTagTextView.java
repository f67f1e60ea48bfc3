/*
 * Text view that styles itself in its constructors: a rounded background drawable, fixed padding,
 * small dark text, and a single line that ends in an ellipsis when the text is too long. Padding
 * is given in dp and text size in sp, and both are converted for the current screen.
 */
package eu.dalbetix.sdk.internal.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import eu.dalbetix.sdk.internal.R;

/**
 * A single-line chip-style label on a rounded background. Callers set the spacing between chips.
 */
public class ITPTagTextView extends AppCompatTextView {

    private static final float TEXT_SIZE_SP = 12;
    private static final float PADDING_HORIZONTAL_DP = 8;
    private static final float PADDING_VERTICAL_DP = 2;
    /**
     * Black with alpha 0xDE, about 87% opaque.
     */
    private static final int TEXT_COLOR = 0xDE000000;

    public ITPTagTextView(Context context) {
        super(context);
        init();
    }

    public ITPTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.itp_tag_background);
        final int horizontal = dpToPx(PADDING_HORIZONTAL_DP);
        final int vertical = dpToPx(PADDING_VERTICAL_DP);
        // Padding is set after the background because setBackgroundResource can replace the
        // padding with the drawable's own.
        setPadding(horizontal, vertical, horizontal, vertical);
        // The SP unit makes the text size follow the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        setTextColor(TEXT_COLOR);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 1.5, 8dp gives 12px and 2dp gives 3px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
