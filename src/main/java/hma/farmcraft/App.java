/*
 * Hooks in-app billing and Google Play Games into the game activity, sends touch and back-key
 * input to the renderer, and asks for a save when the app is paused. Billing is set up on its own
 * thread. Once setup succeeds, a receiver for purchase-update broadcasts is registered and the
 * inventory is queried, and each broadcast queries it again. The Play Games client is built on
 * every create but connects only when the stored "achievementmode" is "google". A failed
 * connection starts a resolution activity, and its result comes back through onActivityResult.
 * onDestroy releases the billing helper, the client and the receiver.
 */
package hma.farmcraft;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;

import hma.gameengine.GLApp;
import hma.googlepay.IabBroadcastReceiver;
import hma.googlepay.IabHelper;
import hma.googlepay.IabResult;
import hma.googlepay.Inventory;
import hma.googlepay.SkuDetails;

import java.util.Locale;

public class App extends GLApp implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Request code given to startResolutionForResult and matched in onActivityResult to pick out
     * the sign-in result.
     */
    public static final int INTENT_SIGN_IN = 5001;

    /**
     * Name of the player. It is reset to "???" when no current player is returned, and otherwise
     * title-cased in onConnected.
     */
    public String displayName="???";
    public GoogleApiClient mGoogleApiClient;
    /**
     * Set while a resolution activity is pending, so further onConnectionFailed calls do not
     * launch a second one. It is cleared when the INTENT_SIGN_IN result arrives.
     */
    public boolean mResolvingConnectionFailure=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // If setup fails, no receiver is registered and no inventory query runs, so
                // mBroadcastReceiver stays null and onDestroy skips unregistering it.
                if (!result.isSuccess()) {
                    Log.d("App", "Problem setting up In-app Billing: " + result);
                    return;
                }

                // Listen for broadcasts about updated purchases
                mBroadcastReceiver = new IabBroadcastReceiver(App.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("App", "Setup successful. Querying inventory.");
                try {
                    // If another async billing operation is still running, the exception is
                    // printed and this query is skipped.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });

        //GooglePlay
        mGoogleApiClient = new GoogleApiClient.Builder(this).setGravityForPopups(Gravity.TOP)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // The default "local" means Play Games does not connect on a first launch. Once
        // onConnected stores "google", later launches connect here automatically.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String achievementmode=sharedPref.getString("achievementmode","local");
        if ("google".equals(achievementmode))
            mGoogleApiClient.connect();

    }

    @Override
    public void onLowMemory() {
        Log.e("App","Low memory");
        super.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // If the sign-in result is anything but RESULT_OK, the client stays disconnected. The flag
        // is still cleared, so a later failure can start a new resolution.
        if (requestCode == INTENT_SIGN_IN) {
            mResolvingConnectionFailure=false;
            if (resultCode == RESULT_OK)
                mGoogleApiClient.connect();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        return renderer.onTouch2d(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isUsed=false;
        // The back key is handled only when the renderer has a loaded save. With no renderer or
        // save it returns false without calling super.
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            AppRenderer r = ((AppRenderer)renderer);
            if (r!=null && r.save!=null) {
                // With no form open, the main menu opens; with the menu open, the activity
                // finishes; any other form just closes. Setting lastSave to -1 makes the age check
                // in onPause pass, since -1 + 5000 < TIME whenever TIME exceeds 4999.
                if (r.form==null) {
                    r.save.lastSave = -1;
                    r.form = new FormMenu(r);
                } else if (r.form instanceof FormMenu) {
                    finish();
                } else {
                    // The skip form reopens while its item is selected, so that is cleared too.
                    if (r.form instanceof FormSkipDayNight)
                        r.inventory.quickAccess.setSelected(r, null);
                    r.form=null;
                }
                isUsed=true;
            }
        } else
            isUsed=super.onKeyDown(keyCode, event);
        return isUsed;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // This can return null even after a successful connect, and that case keeps the
        // placeholder name.
        Player curPlayer=Games.Players.getCurrentPlayer(mGoogleApiClient);
        if (curPlayer==null) {
            Log.w("onConnected", "mGamesClient.getCurrentPlayer() is NULL!");
            displayName = "???";
        } else {
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPref.edit();
            // Storing "google" makes onCreate connect automatically on the next launch.
            e.putString("achievementmode", "google");
            e.apply();
            displayName = curPlayer.getDisplayName();
        }

        // Title-cases each space-separated word, for example "bIG  fARMER" becomes "Big Farmer".
        // Empty pieces from repeated spaces are skipped, and trim drops the trailing space.
        // Locale.ENGLISH keeps the casing the same whatever the device locale is.
        String[] words = displayName.split(" ");
        String out = "";
        for (String word : words) {
            if (word.isEmpty())
                continue;
            out += word.substring(0, 1).toUpperCase(Locale.ENGLISH) + word.substring(1).toLowerCase(Locale.ENGLISH)+" ";
        }
        displayName=out.trim();
        // load achievements
        new Thread() {
            // Achievements are fetched on a new thread so this callback does not block. The state
            // below is set right after start, possibly before the fetch finishes.
            public void run() {
                ((AppRenderer) renderer).achievments.playGetAchievements((AppRenderer)App.this.renderer);
            }
        }.start();
        ((AppRenderer) renderer).achievments.state =Achievements._GOOGLE_PLAY;
        Log.e("beta", "connected:" + displayName);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("beta", "suspended");
        // Reconnects straight away after a suspension, with no delay or retry limit.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("onConnectionFailed","Connection Failed:"+connectionResult.getErrorMessage());
        // Multiple failures can arrive while the user is still in the resolution screen.
        if (mResolvingConnectionFailure) {
            Log.w("onConnectionFailed","Already resolving");
            return;
        }

        mResolvingConnectionFailure = true;
        try {
            // The resolution's result returns to onActivityResult with INTENT_SIGN_IN. If the
            // intent cannot be sent, a plain reconnect is tried instead.
            connectionResult.startResolutionForResult(this, INTENT_SIGN_IN);
        } catch (IntentSender.SendIntentException e1) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        Log.e("beta", "pause");
        if (renderer!=null) {
            AppRenderer r = (AppRenderer) renderer;
            // A background save starts only if a save exists, none is in progress (saveLock), and
            // the last one is more than 5000 TIME units old. For example, lastSave=10000 and
            // TIME=14000 gives 15000 < 14000, so nothing is saved.
            if (r.save!=null && !r.save.saveLock && r.save.lastSave+5000 < AppRenderer.TIME) {
                Log.e("beta","force save");
                new SaveSystem.SaveThread(r).start();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (renderer!=null) {
            Log.e("App.onDestroy", "Saving");
            AppRenderer r = (AppRenderer) renderer;
            // Only marks the save as out of date; no save thread is started here.
            if (r.save != null)
                r.save.lastSave = -1;
        }
        // Billing, the API client and the receiver are released whether or not a save was ever
        // loaded.
        Log.e("App.onDestroy", "Cleaning");
        try {
            // Errors from dispose are printed and ignored so the rest of the cleanup still runs.
            if (mHelper!=null)
                mHelper.dispose();
            mHelper=null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (mGoogleApiClient != null) {
            // Listeners are unregistered so no connection callback reaches this destroyed
            // activity.
            if (mGoogleApiClient.isConnected())
                mGoogleApiClient.disconnect();
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient = null;
        }

        if (mBroadcastReceiver != null) {
            // Non-null only when billing setup succeeded.
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void receivedBroadcast() {
        Log.d("App", "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    // The helper object
    IabHelper mHelper = null;
    /**
     * Assigned only after billing setup succeeds. A non-null value means it must be unregistered
     * in onDestroy.
     */
    IabBroadcastReceiver mBroadcastReceiver = null;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("App", "Query inventory finished.");
            // mHelper is null after onDestroy, so a result that arrives late is dropped.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                Log.e("App", "Failed to query inventory: " + result);
                return;
            }
            // Only this one SKU's details are looked up and logged; nothing else from the
            // inventory is used.
            String sku = "100_deed";
            SkuDetails skuDetails = inventory.getSkuDetails(sku);
            if (skuDetails == null) {
                Log.e("purchase", "unable to load item info");
            } else {
                Log.e("purchase", "des:" + skuDetails.getDescription());
                Log.e("purchase", "price:" + skuDetails.getPriceCurrencyCode() + " " + skuDetails.getPrice());
                Log.e("purchase", "title:" + skuDetails.getTitle());
            }
            Log.d("App", "Query inventory was successful.");
            Log.d("App", "Initial inventory query finished; enabling main UI.");
        }
    };
}
