package eu.dalbetix.sdk.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Map helpers; not instantiable.
 */
public final class ITPMapUtils {

    private static final float PIN_WIDTH_DP = 24;
    private static final float PIN_HEIGHT_DP = 32;

    private ITPMapUtils() {
    }

    /**
     * A map pin of the given color with a white centre dot. Its tip is at the bottom centre, which
     * matches the default marker anchor.
     */
    public static Bitmap getMarkerBitmap(Context context, int color) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int width = Math.max(1, Math.round(PIN_WIDTH_DP * density));
        final int height = Math.max(1, Math.round(PIN_HEIGHT_DP * density));

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final float cx = width / 2f;
        final float radius = width / 2f;

        // Head and tail of the pin, filled with the color
        final Path pin = new Path();
        pin.addCircle(cx, radius, radius, Path.Direction.CW);
        pin.moveTo(cx - radius * 0.8f, radius + radius * 0.6f);
        pin.lineTo(cx, height);
        pin.lineTo(cx + radius * 0.8f, radius + radius * 0.6f);
        pin.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(pin, paint);

        // White centre dot
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, radius * 0.4f, paint);

        return bitmap;
    }
}
