/*
 * Stand-in for the app's wrapper around the Google Play billing service, which can't be had here
 * (its library is served by no reachable registry). It keeps the members that
 * ConfigureWidgetActivity calls: connecting always succeeds, nothing has ever been bought, and a
 * purchase flow starts but always ends unpaid. Answers arrive on the main thread, as the billing
 * service's do.
 */
package com.veltetix.giganticon.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class SimpleBillingManager {

    public interface BillingClientConnectionListener {
        void onConnectingFinished(boolean connectedSuccessfully);
    }

    public interface PurchaseCompleteListener {
        void onPurchaseComplete(boolean isSuccess);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchaseCompleteListener listener;
    private boolean connected = false;

    public SimpleBillingManager(Activity activity) {
    }

    public void setListener(PurchaseCompleteListener listener) {
        this.listener = listener;
    }

    public void connect(final BillingClientConnectionListener connectionListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                connectionListener.onConnectingFinished(true);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasPurchased() {
        return false;
    }

    /**
     * Starts the purchase flow and returns whether it started. The flow ends unpaid.
     */
    public boolean purchase() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseComplete(false);
                }
            }
        });
        return true;
    }

    public void destroy() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }
}
