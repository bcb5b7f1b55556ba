package host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Host stand-in for GLSurfaceView's GL thread (a Robolectric shadow): setRenderer keeps the renderer
 * and starts no thread, queueEvent keeps the event for the next frame, and the start and tests draw
 * frames on the calling thread with draw(). The surface is the view's laid-out size; GLES calls are
 * Robolectric's no-ops.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlView extends ShadowGLSurfaceView {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class},
            (p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
    private static final EGLConfig CONFIG = new EGLConfig() { };

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final List<Runnable> events = new ArrayList<>();
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        renderer = r;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (events) {
            events.add(r);
        }
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void setRenderMode(int mode) {
        renderMode = mode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    /** Draws n frames in every GL view of the activity's window. */
    public static void draw(Activity activity, int n) {
        for (GLSurfaceView v : find(activity.getWindow().getDecorView(), new ArrayList<>())) {
            draw(v, n);
        }
    }

    /**
     * Runs the queued events, then (once the view has a size) creates or resizes the surface and
     * draws one frame, n times.
     */
    public static void draw(GLSurfaceView v, int n) {
        ShadowGlView s = Shadow.extract(v);
        for (int i = 0; i < n; i++) {
            s.frame();
        }
    }

    private void frame() {
        List<Runnable> queued;
        synchronized (events) {
            queued = new ArrayList<>(events);
            events.clear();
        }
        for (Runnable r : queued) {
            r.run();
        }
        int w = view.getWidth();
        int h = view.getHeight();
        if (renderer == null || w == 0 || h == 0) {
            return;
        }
        if (width == 0) {
            renderer.onSurfaceCreated(GL, CONFIG);
        }
        if (w != width || h != height) {
            width = w;
            height = h;
            renderer.onSurfaceChanged(GL, w, h);
        }
        renderer.onDrawFrame(GL);
    }

    private static List<GLSurfaceView> find(View v, List<GLSurfaceView> out) {
        if (v instanceof GLSurfaceView) {
            out.add((GLSurfaceView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
