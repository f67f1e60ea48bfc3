/*
 * Item decoration that reserves a strip 1dp thick after each child and paints the divider drawable
 * into it. The constructor reads the drawable and converts the thickness to pixels once.
 * getItemOffsets adds that strip to the bottom or right of every child, and onDraw paints the
 * drawable inside the strip of each child currently laid out. Both use the same mThickness, so the
 * painted line fills exactly the reserved space.
 */
package eu.dalbetix.sdk.internal.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a 1dp divider after each row, with the theme's android:listDivider drawable (a light grey
 * line when the theme has none). Orientation is LinearLayoutManager.VERTICAL (1, horizontal lines
 * below the rows) or HORIZONTAL (0, vertical lines right of the columns).
 */
public class ITPDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Black with alpha 0x1F, about 12% opaque.
     */
    private static final int FALLBACK_COLOR = 0x1F000000;

    private final Drawable mDivider;
    private final int mOrientation;
    private final int mThickness;
    /**
     * Reused by onDraw for every child, so drawing allocates no new Rect.
     */
    private final Rect mBounds = new Rect();

    public ITPDividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        final Drawable divider = a.getDrawable(0);
        // Recycled as soon as the drawable is read; the TypedArray must not be used after this
        // call.
        a.recycle();

        mDivider = divider != null ? divider : new ColorDrawable(FALLBACK_COLOR);
        // Any value other than HORIZONTAL (0) is treated as VERTICAL; passing 5, for example,
        // draws horizontal lines.
        mOrientation = orientation == LinearLayoutManager.HORIZONTAL ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
        // One dp in pixels, never less than 1: density 0.75 gives 0.75, which rounds to 1, and
        // density 2.625 rounds to 3.
        mThickness = Math.max(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics())));
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Without a layout manager no children are laid out, so nothing is drawn.
        if (parent.getLayoutManager() == null) {
            return;
        }
        // save and restore leave the canvas state unchanged for any drawing that follows.
        c.save();
        final int childCount = parent.getChildCount();
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // The lines span the width inside the padding and are the same for every row.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                parent.getDecoratedBoundsWithMargins(child, mBounds);
                // Adding translationY keeps the line under a row while the row is animated.
                final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
                // The line fills the last mThickness pixels of the decorated bounds, which is the
                // strip reserved by getItemOffsets.
                mDivider.setBounds(left, bottom - mThickness, right, bottom);
                mDivider.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                parent.getDecoratedBoundsWithMargins(child, mBounds);
                final int right = mBounds.right + Math.round(child.getTranslationX());
                mDivider.setBounds(right - mThickness, top, right, bottom);
                mDivider.draw(c);
            }
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Every child gets the strip, including the last one, so a line is also drawn after
            // the final row.
            outRect.set(0, 0, 0, mThickness);
        } else {
            outRect.set(0, 0, mThickness, 0);
        }
    }
}
