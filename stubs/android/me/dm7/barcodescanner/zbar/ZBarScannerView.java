// Stand-in for the ZBar scanner library's ZBarScannerView (camera preview + native decoder): no camera here.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty view: there is no camera, so it never decodes anything by itself. The ResultHandler
 * (the hosting activity) is called only by whoever calls it directly.
 */
public class ZBarScannerView extends FrameLayout {
    private ResultHandler mResultHandler;
    private boolean mCameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mCameraStarted = true;
    }

    public void stopCamera() {
        mCameraStarted = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
