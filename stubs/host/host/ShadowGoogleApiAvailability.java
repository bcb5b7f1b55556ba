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
 * in another state with setResult (SUCCESS, SERVICE_UPDATING, ...).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int result = ConnectionResult.SERVICE_MISSING;

    @Resetter
    public static void reset() {
        result = ConnectionResult.SERVICE_MISSING;
    }

    public static void setResult(int connectionResult) {
        result = connectionResult;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return result;
    }
}
