// In-app billing stand-in (answers unpaid: billing is unavailable unless a test sets the store's offers).
package hma.googlepay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Listeners are called on the main thread. */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private static volatile SkuDetails[] storeOffers;

    /** For tests only: what the store offers; null or none makes billing unavailable again. */
    public static void setStoreOffersForTest(SkuDetails... offered) {
        storeOffers = offered;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;

    /**
     * Both arguments are ignored here, while the real helper keeps the key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        SkuDetails[] offers = storeOffers;
        final IabResult result = (offers == null || offers.length == 0)
                ? new IabResult(3, "Billing unavailable")
                : new IabResult(0, "Setup successful.");
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Unlike the real helper, this neither checks that setup finished nor looks up owned
     * purchases; it reports success with the test offers.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (asyncInProgress)
            throw new IabAsyncInProgressException("Another query is in progress.");
        asyncInProgress = true;
        final Inventory inventory = new Inventory(storeOffers);
        handler.post(new Runnable() {
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Nothing is bound, so there is nothing to release. */
    public void dispose() {
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            default: return code + ":Unknown";
        }
    }
}
