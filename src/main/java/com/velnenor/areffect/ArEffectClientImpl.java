/*
 * Binds this application to a separately installed core app and forwards rendering and status
 * calls to it through reflection. The constructor finds candidate core apps by querying broadcast
 * receivers for a fixed action. It accepts one only if a SHA-256 digest of its signing certificate
 * matches a known hash, then loads CoreFactory from the core's package context, checks the core
 * version, creates the core object and caches the Method objects that each forwarding call uses.
 * When no usable core is found, it posts a PAUSE event, shows an error dialog and falls back to an
 * empty Object whose hashCode is invoked in place of the lifecycle calls.
 */
package com.velnenor.areffect;

import static com.velnenor.areffect.ReflectionUtil.createPackageContext;
import static com.velnenor.areffect.ReflectionUtil.findMethod;
import static com.velnenor.areffect.ReflectionUtil.invokeMethod;
import static com.velnenor.areffect.ReflectionUtil.invokeStaticMethod;
import static com.velnenor.areffect.ReflectionUtil.invokeStaticWithArgs;
import static com.velnenor.areffect.ReflectionUtil.loadClass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Core application adapter implementation.
 * Uses reflection to invoke the core application package.
 */
final class ArEffectClientImpl implements ArEffectClient {

    /**
     * Used only to reach the fragment manager for the error dialogs.
     */
    private final Activity activity;
    /**
     * Receiver for every cached Method: the object returned by createCore, or a plain Object on
     * the fallback paths.
     */
    private final Object core;
    private final Method surfaceCreatedMethod;
    private final Method surfaceChangedMethod;
    private final Method updateMethod;
    private final Method drawFrameMethod;
    private final Method endDrawFrameMethod;
    private final Method destroySurfaceMethod;
    /**
     * The int and long getStatus overloads are looked up separately because findMethod matches
     * exact parameter types.
     */
    private final Method getStatusIntMethod;
    private final Method getStatusLongMethod;
    private final Method isStandardUIEnabledMethod;
    private final Method setStandardUIEnabledMethod;
    private final Method setParameterMethod;
    private final Method getSupportedFeaturesMethod;
    private final Method getSurfaceViewSizeMethod;
    private final Method getSurfaceViewSizeExcludeRightAreaMethod;

    static {
        // Runs once, when the class is first loaded; the same version 8 is the minimum core
        // version accepted and is passed to createCore.
        Log.i("ArEffectClient", "ArEffect Client API Version : 8");
    }

    public ArEffectClientImpl(final InitParam initParam) {
        // Validate
        if (initParam == null || initParam.mInitMode == null || initParam.mActivity == null) {
            String message = "initParam = null";
            if (initParam != null) {
                message = "initParam.mInitMode = " + initParam.mInitMode + ", initParam.mActivity = "
                        + initParam.mActivity;
            }
            throw new IllegalArgumentException(message);
        }

        // Find core application
        activity = initParam.mActivity;
        final Context context = initParam.mActivity.getApplicationContext();
        // Every receiver registered for this action is a candidate core; its package name is then
        // used for the signature check.
        final List<ResolveInfo> list =
                context.getPackageManager().queryBroadcastReceivers(
                        new Intent("com.velnenor.areffect.ACTION_CORE_INFO"),
                        PackageManager.GET_META_DATA);
        ResolveInfo resolveInfo = null;
        boolean foundReleaseCore = false;
        boolean isUnknown = false;

        // digest() resets the instance after each call, so one MessageDigest is reused for every
        // certificate here and in verifySignature.
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // A later matching receiver overwrites resolveInfo, so the last match wins, while
        // foundReleaseCore and isUnknown stay true once set; one unrecognised certificate sets
        // isUnknown even if another package matched.
        for (ResolveInfo info : list) {
            final String packageName = info.activityInfo.applicationInfo.packageName;
            final PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // A package removed between the query and this lookup makes the constructor throw.
                throw new RuntimeException(e);
            }

            for (Signature sig : packageInfo.signatures) {
                byte[] sigHash = messageDigest.digest(sig.toByteArray());
                if (Arrays.equals(sigHash, SignatureHashes.getReleaseSignatureHash())) {
                    resolveInfo = info;
                    foundReleaseCore = true;
                } else if (Arrays.equals(sigHash, SignatureHashes.getDebugSignatureHash())) {
                    resolveInfo = info;
                } else {
                    isUnknown = true;
                }
            }
        }

        if (resolveInfo != null) {
            // A core signed with the release key also requires this application to be signed with it
            final boolean isSigned = verifySignature(context, messageDigest);
            // Example: a release-signed core with this app signed only with the debug key is
            // rejected and reported as an authentication error, not as a missing core.
            if (foundReleaseCore && !isSigned) {
                isUnknown = true;
                resolveInfo = null;
            }
        }

        if (resolveInfo == null) {
            notifyPause(initParam.mEventListener);
            // Dialog code 2 means certificates were seen but none were accepted; code 1 means no
            // candidate receiver existed.
            if (isUnknown) {
                // Authentication error
                AREffectErrorDialog.newInstance(2).show(activity
                        .getFragmentManager(), "dialog");
            } else {
                // Core app is not found
                AREffectErrorDialog.newInstance(1).show(activity
                        .getFragmentManager(), "dialog");
            }

            // Fallback: the lifecycle calls invoke Object.hashCode on this empty object and do
            // nothing. The optional methods are null and skipped by the null checks below.
            core = new Object();
            surfaceCreatedMethod = findMethod(Object.class, "hashCode");
            surfaceChangedMethod = null;
            updateMethod = surfaceCreatedMethod;
            drawFrameMethod = surfaceCreatedMethod;
            endDrawFrameMethod = surfaceCreatedMethod;
            destroySurfaceMethod = surfaceCreatedMethod;
            getStatusIntMethod = null;
            getStatusLongMethod = null;
            isStandardUIEnabledMethod = null;
            setStandardUIEnabledMethod = null;
            setParameterMethod = null;
            getSupportedFeaturesMethod = null;
            getSurfaceViewSizeMethod = null;
            getSurfaceViewSizeExcludeRightAreaMethod = null;
            return;
        }

        final String corePackageName = resolveInfo.activityInfo.applicationInfo.packageName;
        final Context coreContext =
                createPackageContext(context, corePackageName);
        // Loads CoreFactory without initializing it, through the class loader of the core's
        // package context.
        final Class<?> klass = loadClass("com.velnenor.areffect.CoreFactory", coreContext);
        // Calls the no-argument getCoreVersion and unboxes its Integer result.
        final int version = (Integer) invokeStaticWithArgs(klass, "getCoreVersion");
        // A core older than version 8 gets dialog code 3, the same fallback as a missing core, and
        // error code 2 on the error listener if one is set.
        if (version < 8) {
            // Invalid version
            notifyPause(initParam.mEventListener);
            AREffectErrorDialog.newInstance(3).show(activity
                    .getFragmentManager(), "dialog");
            core = new Object();
            surfaceCreatedMethod = findMethod(Object.class, "hashCode");
            surfaceChangedMethod = null;
            updateMethod = surfaceCreatedMethod;
            drawFrameMethod = surfaceCreatedMethod;
            endDrawFrameMethod = surfaceCreatedMethod;
            destroySurfaceMethod = surfaceCreatedMethod;
            getStatusIntMethod = null;
            getStatusLongMethod = null;
            isStandardUIEnabledMethod = null;
            setStandardUIEnabledMethod = null;
            setParameterMethod = null;
            getSupportedFeaturesMethod = null;
            getSurfaceViewSizeMethod = null;
            getSurfaceViewSizeExcludeRightAreaMethod = null;
            if (initParam.mErrorListener != null) {
                initParam.mErrorListener.onError(2);
            }
            return;
        }

        // Create core
        final Method method =
                findMethod(klass, "createCore", Context.class, int.class, Object.class);
        // createCore receives the core's own context, the client API version 8 and the unchanged
        // initParam.
        core = invokeStaticMethod(method, coreContext, 8, initParam);

        // findMethod throws instead of returning null, so on this path every method field is
        // non-null, and a core lacking any of these methods makes the constructor throw.
        surfaceCreatedMethod = findMethod(core.getClass(), "onSurfaceCreated");
        surfaceChangedMethod =
                findMethod(core.getClass(), "onSurfaceChanged", int.class, int.class);
        updateMethod = findMethod(core.getClass(), "onUpdate");
        drawFrameMethod = findMethod(core.getClass(), "onDrawFrame");
        endDrawFrameMethod = findMethod(core.getClass(), "onEndDrawFrame");
        destroySurfaceMethod = findMethod(core.getClass(), "onDestroySurface");
        getStatusIntMethod =
                findMethod(core.getClass(), "getStatus", int.class);
        getStatusLongMethod =
                findMethod(core.getClass(), "getStatus", long.class);
        isStandardUIEnabledMethod =
                findMethod(core.getClass(), "isStandardUIEnabled");
        setStandardUIEnabledMethod =
                findMethod(core.getClass(), "setStandardUIEnabled", boolean.class);
        setParameterMethod =
                findMethod(core.getClass(), "setParameter", String.class, String.class);
        getSupportedFeaturesMethod =
                findMethod(core.getClass(), "getSupportedFeatures");
        getSurfaceViewSizeMethod =
                findMethod(core.getClass(), "getSurfaceViewSize");
        getSurfaceViewSizeExcludeRightAreaMethod =
                findMethod(core.getClass(), "getSurfaceViewSizeExcludeRightArea");
    }

    /**
     * Sends a single PAUSE event; a null listener is ignored.
     */
    private void notifyPause(EventListener listener) {
        if (listener != null) {
            final Event e = new Event();
            e.mType = Event.Type.PAUSE;
            listener.onEvent(e);
        }
    }

    /**
     * Returns true if any certificate of this application's own package hashes to the release
     * hash.
     */
    private static boolean verifySignature(Context context, MessageDigest messageDigest) {

        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        byte[] releaseSignatureHash = SignatureHashes.getReleaseSignatureHash();
        for (Signature sig : packageInfo.signatures) {
            byte[] sigHash = messageDigest.digest(sig.toByteArray());
            if (Arrays.equals(sigHash, releaseSignatureHash)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSurfaceCreated() {
        // On the fallback paths this only calls hashCode on the empty object.
        invokeMethod(core, surfaceCreatedMethod);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

        // Sizes must be positive; the check comes first, so bad sizes throw even when no core is
        // loaded.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + " height=" + height);
        }

        if (surfaceChangedMethod != null) {
            invokeMethod(core, surfaceChangedMethod, width, height);
        }
    }

    @Override
    public void onUpdate() {
        invokeMethod(core, updateMethod);
    }

    @Override
    public void onDrawFrame() {
        invokeMethod(core, drawFrameMethod);
    }

    @Override
    public void onEndDrawFrame() {
        invokeMethod(core, endDrawFrameMethod);
    }

    @Override
    public void onDestroySurface() {
        invokeMethod(core, destroySurfaceMethod);
    }

    @Override
    public void getStatus(int statusBufAddr) {

        // Zero is rejected; any other value is passed to the core unchanged as the buffer address.
        if (statusBufAddr == 0) {
            throw new IllegalArgumentException("statusBufAddr=" + statusBufAddr);
        }

        if (getStatusIntMethod != null) {
            invokeMethod(core, getStatusIntMethod, statusBufAddr);
        }
    }

    @Override
    public void getStatus(long statusBufAddr) {

        if (statusBufAddr == 0) {
            throw new IllegalArgumentException("statusBufAddr=" + statusBufAddr);
        }

        if (getStatusLongMethod != null) {
            invokeMethod(core, getStatusLongMethod, statusBufAddr);
        }
    }

    @Override
    public boolean isStandardUIEnabled() {
        if (isStandardUIEnabledMethod != null) {
            // Unboxes the Boolean returned by the core; false when the method is unavailable.
            return (Boolean) invokeMethod(core, isStandardUIEnabledMethod);
        }
        return false;
    }

    @Override
    public void setStandardUIEnabled(boolean enabled) {
        if (setStandardUIEnabledMethod != null) {
            invokeMethod(core, setStandardUIEnabledMethod, enabled);
        }
    }

    @Override
    public void setParameter(final String key, final String value) {
        if (setParameterMethod != null) {
            invokeMethod(core, setParameterMethod, key, value);
        } else {
            Log.i("ArEffectClient", "setParameter is not supported by core application");
        }
    }

    @Override
    public int getSupportedFeatures() {
        // Stays 0 when the core offers no getSupportedFeatures method.
        int features = 0;
        if (getSupportedFeaturesMethod != null) {
            features = (Integer) invokeMethod(core, getSupportedFeaturesMethod);
        } else {
            Log.i("ArEffectClient", "getSupportedFeatures is not supported by core application");
        }
        return features;
    }

    @Override
    public Rect getSurfaceViewSize() {
        if (getSurfaceViewSizeMethod != null) {
            return (Rect) invokeMethod(core, getSurfaceViewSizeMethod);
        }
        Log.i("ArEffectClient", "getSurfaceViewSize is not supported by core application");
        // Callers get null when no core method is available.
        return null;
    }

    @Override
    public Rect getSurfaceViewSizeExcludeRightArea() {
        if (getSurfaceViewSizeMethod != null) {
            return (Rect) invokeMethod(core, getSurfaceViewSizeExcludeRightAreaMethod);
        }
        Log.i("ArEffectClient",
                "getSurfaceViewSizeExcludeRightArea is not supported by core application");
        return null;
    }
}
