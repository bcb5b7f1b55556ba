package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in for the signing certificate a device reports for the installed app (Robolectric
 * reports none, and ArEffectClientImpl reads it without a null check). This build gets a certificate
 * of its own, which is neither of the core's keys, so the signature check refuses it as it would on
 * a device. The start and tests call sign() before the activity is created, and sign(packageName) for
 * the other packages they install.
 */
public final class HostSigning {
    private HostSigning() {
    }

    public static void sign() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature("host build".getBytes(StandardCharsets.UTF_8))};
    }

    /** Gives another installed package the same certificate, in its signatures and signing info. */
    public static void sign(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        info.signatures = new Signature[] {new Signature("host build".getBytes(StandardCharsets.UTF_8))};
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(info.signatures);
    }
}
