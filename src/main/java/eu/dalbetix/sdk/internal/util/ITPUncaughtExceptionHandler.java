package eu.dalbetix.sdk.internal.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs uncaught exceptions, then hands them to the default handler that was installed when this one
 * was created (which usually ends the process).
 */
public class ITPUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ITPUncaughtExceptionHandler.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler mPreviousHandler;
    private final String mPackageName;

    public ITPUncaughtExceptionHandler(Context context) {
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        mPackageName = context.getPackageName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in " + mPackageName + ", thread " + thread.getName(), throwable);
        if (mPreviousHandler != null && mPreviousHandler != this) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
