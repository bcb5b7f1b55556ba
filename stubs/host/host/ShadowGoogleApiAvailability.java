package host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for Google Play services on the device (a Robolectric shadow): the host has none,
 * so GoogleApiAvailability answers SERVICE_MISSING, unless a test puts Play services on the device
 * with setAvailable(true).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static boolean available;

    @Resetter
    public static void reset() {
        available = false;
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
