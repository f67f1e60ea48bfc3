/*
 * Hosts a ZBar camera view that fills the screen, starts the camera while the activity is in the
 * foreground and stops it when paused. On a decode the view calls handleResult, which puts the
 * decoded text into the result Intent and closes the activity.
 */
package eu.dalbetix.sdk.internal.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Full-screen code scanner. The first decoded content is returned with RESULT_OK in the String
 * extra EXTRA_CONTENT; leaving with back gives RESULT_CANCELED.
 */
public class ITPScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {

    public static final String EXTRA_CONTENT = "EXTRA_CONTENT";

    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered before the camera starts, so a decode is never delivered
        // without a handler.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera each time the activity leaves the foreground; onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_CONTENT, result.getContents());
        setResult(RESULT_OK, data);
        finish();
    }
}
