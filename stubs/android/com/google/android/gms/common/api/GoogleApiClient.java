// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds (no Play services app needed).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() calls ConnectionCallbacks.onConnected on the main thread (posted); isConnected() is
 * true from then until disconnect().
 */
public class GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(mConnectRunnable);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnectRunnable);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connecting never fails here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Every API is available without adding it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The Play services build() throws IllegalArgumentException when no API was added, whereas
         * this stub builds a client with none.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
