package com.velnenor.androidapp.cameraaddon.areffect.mask;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.areffect.MaskScreen;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.areffect.ShadowNativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MaskTest {
    static void touch(View target, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }
    static void tap(View target, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, x, y, down);
        MaskScreen.run(50);
        touch(target, MotionEvent.ACTION_UP, x, y, down);
    }

    @Test
    public void explore() {
        long t0 = System.currentTimeMillis();
        MaskScreen screen = new MaskScreen();
        System.out.println("START " + (System.currentTimeMillis() - t0));
        MaskController mc = screen.maskController();
        ShadowNativeBridge.faces = new float[][] {{0.2f, 0.2f, 0.3f, 0.5f}};
        screen.frames(5);
        System.out.println("NAMES " + mc.getRenderMaskName());
        View decor = screen.app.getWindow().getDecorView();
        MaskSelector sel = MaskSelector.getInstance();
        System.out.println("VF " + screen.mainUi.isShowViewfinder() + " popup " + screen.mainUi.isShowPopup());
        tap(decor, 224, 162);
        MaskScreen.run(80);
        tap(decor, 224, 162);
        screen.frames(2);
        System.out.println("SHOWN " + sel.isShown() + " " + sel.getWidth() + "x" + sel.getHeight() + " faceId " + sel.getSelectedFaceId());
        View hs = sel.findViewById(R.id.horizontal_scroll_view);
        System.out.println("HS " + hs.isShown() + " " + hs.getWidth() + "x" + hs.getHeight() + " scroll " + hs.getScrollX());
        tap(hs, hs.getWidth() / 2f + 72, hs.getHeight() / 2f);
        screen.frames(2);
        System.out.println("NAMES after strip " + mc.getRenderMaskName());
        sel.forceClose();
        screen.frames(2);
        tap(decor, 224, 162);
        MaskScreen.run(500);
        screen.frames(2);
        System.out.println("NAMES after single " + mc.getRenderMaskName() + " time " + (System.currentTimeMillis() - t0));
    }
}
