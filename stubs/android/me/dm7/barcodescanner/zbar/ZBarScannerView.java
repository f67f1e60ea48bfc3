// Stand-in for the ZBar scanner library's ZBarScannerView (camera preview + native decoder): no camera here.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty view: there is no camera, so it never decodes anything by itself. The ResultHandler
 * (the hosting activity) is called only by whoever calls it directly.
 */
public class ZBarScannerView extends FrameLayout {
    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
