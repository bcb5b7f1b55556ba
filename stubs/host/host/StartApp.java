/*
 * Runs the host helpers before the launcher activity is built. Each of ten rounds idles the main
 * looper and then draws a GL frame, and a last idle lets work posted by the final frame run before
 * anything is read. The activity's decor view is moved to the front of the window list, so it is
 * printed first and painted first in the screenshot, which takes its size. Later windows are
 * centered over it, and a window with FLAG_DIM_BEHIND first darkens everything painted before it
 * by its dimAmount. Dialogs are named after the DialogFragment holding them, matched by identity.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app on the host (not a test; the plain test run leaves it out). It resolves the
 * launcher activity through the PackageManager, builds and resumes it, draws a few GL frames, prints
 * what the screen shows (the visible texts of every window, each dialog's title, message and buttons,
 * toasts, a started activity) and writes a PNG of the screen to target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        HostKeyStore.install();
        HostSigning.sign();
        HostPermissionGroups.register();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        System.out.println("launcher: " + info.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowGlView.draw(activity, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View main = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        windows.remove(main);
        windows.add(0, main);
        for (View root : windows) {
            System.out.println("window " + root.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight() + ":");
            printTexts(root);
        }
        Map<Dialog, String> owners = new IdentityHashMap<>();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof android.app.DialogFragment) {
                owners.put(((android.app.DialogFragment) f).getDialog(), f.getClass().getName());
            }
        }
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity)
                    .getSupportFragmentManager().getFragments()) {
                if (f instanceof androidx.fragment.app.DialogFragment) {
                    owners.put(((androidx.fragment.app.DialogFragment) f).getDialog(), f.getClass().getName());
                }
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                printDialog(d, owners.get(d));
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next);
        }
        System.out.println("finishing: " + activity.isFinishing());

        Bitmap shot = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View root : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            }
            canvas.save();
            canvas.translate((shot.getWidth() - root.getWidth()) / 2f, (shot.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/start.png " + shot.getWidth() + "x" + shot.getHeight());
    }

    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static void printDialog(Dialog d, String owner) {
        CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
        CharSequence message = null;
        if (d instanceof AlertDialog) {
            ShadowAlertDialog s = Shadow.extract(d);
            title = s.getTitle();
            message = s.getMessage();
        } else if (d.findViewById(android.R.id.message) instanceof TextView) {
            message = ((TextView) d.findViewById(android.R.id.message)).getText();
        }
        List<CharSequence> buttons = new ArrayList<>();
        for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            View b = d.findViewById(id);
            if (b instanceof TextView && b.getVisibility() == View.VISIBLE) {
                buttons.add(((TextView) b).getText());
            }
        }
        System.out.println("dialog " + (owner != null ? owner + " " : "") + "(" + d.getClass().getName()
                + "): title \"" + title + "\" message \"" + message + "\" buttons " + buttons);
    }
}
