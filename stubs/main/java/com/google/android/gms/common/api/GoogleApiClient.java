// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
// connect() signs in only when the system property "playgames.player" names a player.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        /**
         * The gravity, API and scope are ignored in this stub; the real builder records them for
         * the connection.
         */
        public Builder setGravityForPopups(int gravity) { return this; }
        public Builder addApi(String api) { return this; }
        public Builder addScope(String scope) { return this; }

        /**
         * Each call replaces the one listener kept here, while the real builder keeps every
         * listener added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() { return client; }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private volatile boolean connected;

    /** Answers on the main thread: onConnected with a configured player, else onConnectionFailed. */
    public void connect() {
        final String player = System.getProperty("playgames.player");
        handler.post(new Runnable() {
            public void run() {
                if (player != null && !player.isEmpty()) {
                    connected = true;
                    if (callbacks != null)
                        callbacks.onConnected(null);
                } else if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult("no player set in the system property playgames.player"));
                }
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    public boolean isConnected() { return connected; }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (this.callbacks == callbacks)
            this.callbacks = null;
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        if (failedListener == listener)
            failedListener = null;
    }
}
