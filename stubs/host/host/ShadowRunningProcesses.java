package host;

import android.app.ActivityManager;
import android.os.Process;

import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host stand-in for the device's list of running processes (a Robolectric shadow of
 * ActivityManager): a device always lists the app's own process, on every thread. Robolectric's
 * list is one that its resetter empties, so when it is empty this answers the app's process.
 */
@Implements(ActivityManager.class)
public class ShadowRunningProcesses extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> processes = super.getRunningAppProcesses();
        if (processes != null) {
            return processes;
        }
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return Collections.singletonList(own);
    }
}
