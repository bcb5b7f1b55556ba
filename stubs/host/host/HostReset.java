package host;

import com.drararel.kmy.ShadowKmyBalloon;
import com.drararel.kmy.ShadowKmyRender;
import com.drararel.kmy.ShadowKmyScan3d;
import com.velnenor.areffect.ShadowNativeBridge;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Runs the host stand-ins' @Resetter methods after each test, as Robolectric does for its own
 * shadows (it calls them only through a ShadowProvider; this one is registered in
 * META-INF/services). It adds no shadows: they are listed in robolectric.properties.
 */
public class HostReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowNativeBridge.reset();
        ShadowKmyRender.reset();
        ShadowKmyScan3d.reset();
        ShadowKmyBalloon.reset();
        ShadowGoogleApiAvailability.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
