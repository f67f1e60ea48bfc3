/*
 * Shows a swipeable list of images, one ImageView per page, taken either from Drawable objects or
 * from drawable resource ids. The two arrays are alternative sources: whenever mDrawables is null,
 * mDrawablesIds holds the ids, and getCount and instantiateItem both pick their source by that
 * null check. Each page's ImageView also serves as the pager's key object for that page.
 */
package eu.dalbetix.sdk.internal.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;

public class ITPImagePagerAdapter extends PagerAdapter {

    private Context mContext;
    private Drawable[] mDrawables;
    /**
     * Every path that sets mDrawables to null also fills this array, so resource mode never reads
     * a null array.
     */
    private int[] mDrawablesIds;

    public ITPImagePagerAdapter(Context context) {
        mContext = context;
        mDrawables = new Drawable[0];
    }

    public ITPImagePagerAdapter(Context context, int... drawables) {
        this(context);
        // A null id array does not switch to resource mode; it falls back to an empty drawable
        // list, which gives zero pages.
        if (drawables == null) {
            mDrawables = new Drawable[0];
        } else {
            mDrawables = null;
            mDrawablesIds = Arrays.copyOf(drawables, drawables.length);
        }
    }

    public ITPImagePagerAdapter(Context context, Drawable... drawables) {
        this(context);
        if (drawables == null) {
            mDrawables = new Drawable[0];
        } else {
            mDrawables = Arrays.copyOf(drawables, drawables.length);
        }
    }

    /**
     * Both setters copy the caller's array, so later edits to it do not change the pages. They
     * then call notifyDataSetChanged so the pager re-reads getCount.
     */
    public void setDrawables(int... drawables) {
        if (drawables == null) {
            mDrawablesIds = null;
            mDrawables = new Drawable[0];
        } else {
            mDrawables = null;
            mDrawablesIds = Arrays.copyOf(drawables, drawables.length);
        }
        notifyDataSetChanged();
    }

    public void setDrawables(Drawable... drawables) {
        mDrawablesIds = null;
        if (drawables == null) {
            mDrawables = new Drawable[0];
        } else {
            mDrawables = Arrays.copyOf(drawables, drawables.length);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDrawables != null ? mDrawables.length : mDrawablesIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (mDrawables != null) {
            Drawable drawable = mDrawables[position];
            // A null entry in the drawable array still produces a page, with an empty ImageView.
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        } else {
            imageView.setImageResource(mDrawablesIds[position]);
        }
        // The view itself is returned as the key, which is why isViewFromObject compares by
        // identity and destroyItem casts the key back to ImageView.
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }
}
