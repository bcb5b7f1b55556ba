package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Host stand-in for the platform's EGLContext, whose EGL (EGLImpl, with EGL10's constants) is
 * native; Robolectric leaves javax.* to the host, so this class comes first on the test class path.
 * getEGL() gives an EGL whose current context is that of the GL frames the tests draw
 * (host.ShadowGlView): its GL draws nothing, so pixels read back are blank. The other calls return
 * plain defaults. (EGL10 is implemented by a class of its own, as a proxy would load its constants.)
 */
public abstract class EGLContext {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class},
            (p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
    private static final EGLContext CURRENT = new EGLContext() {
        @Override
        public GL getGL() {
            return GL;
        }
    };
    private static final EGL EGL_INSTANCE = new HostEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class HostEgl implements EGL10 {
        @Override public EGLContext eglGetCurrentContext() { return CURRENT; }
        @Override public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] o) { return false; }
        @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] o) { return false; }
        @Override public EGLDisplay eglGetCurrentDisplay() { return null; }
        @Override public EGLSurface eglGetCurrentSurface(int which) { return null; }
        @Override public EGLDisplay eglGetDisplay(Object id) { return null; }
        @Override public int eglGetError() { return 0; }
        @Override public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        @Override public String eglQueryString(EGLDisplay d, int name) { return null; }
        @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        @Override public boolean eglReleaseThread() { return false; }
        @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        @Override public boolean eglTerminate(EGLDisplay d) { return false; }
        @Override public boolean eglWaitGL() { return false; }
        @Override public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
    }
}
