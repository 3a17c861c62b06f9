// Stand-in for the app's billing library over Play Billing (not served): connects on the main
// looper, finds nothing bought, and tells the activity so; a purchase cannot be made.
package billing;

import android.os.Handler;
import android.os.Looper;

import com.cydafen.ChristmasRingtones.BaseAdActivity;

public class BillingClientHelper {
    public static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, CLOSED = 3;

    private final BaseAdActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            state = CONNECTED;
            // The purchase query finds nothing bought, so ads stay as they are.
            activity.requestAdRefresh(false, true);
        }
    };

    public BillingClientHelper(BaseAdActivity activity, PurchasePreferences config) {
        this.activity = activity;
        reconnect();
    }

    public static String getProductId() {
        return "remove_ads";
    }

    public int getConnectionState() {
        return state;
    }

    public void reconnect() {
        if (state != DISCONNECTED) return;
        state = CONNECTING;
        handler.post(connected);
    }

    public void destroy() {
        handler.removeCallbacks(connected);
        state = CLOSED;
    }

    public void launchPurchaseFlow(String productId, String type) {
        throw new IllegalStateException("Billing service unavailable: " + productId + " (" + type + ")");
    }
}
