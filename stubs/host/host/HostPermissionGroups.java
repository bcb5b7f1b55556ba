package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PermissionGroupInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Host stand-in for the platform permission groups a device's PackageManager knows (Robolectric's
 * knows none): camera, storage and microphone, with the labels a device shows. The start and tests
 * call register() before the app asks for them.
 */
public final class HostPermissionGroups {
    private HostPermissionGroups() {
    }

    public static void register() {
        group(Manifest.permission_group.CAMERA, "Camera");
        group(Manifest.permission_group.STORAGE, "Storage");
        group(Manifest.permission_group.MICROPHONE, "Microphone");
    }

    private static void group(String name, String label) {
        PermissionGroupInfo info = new PermissionGroupInfo();
        info.name = name;
        info.packageName = "android";
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(info);
    }
}
