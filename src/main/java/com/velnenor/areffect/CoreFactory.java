package com.velnenor.areffect;

import android.content.Context;

/**
 * Loaded by name from the core package by ArEffectClientImpl.
 */
public final class CoreFactory {

    private CoreFactory() {
    }

    public static int getCoreVersion() {
        return CoreImpl.getApiVersion();
    }

    public static Object createCore(Context coreContext, int clientVersion, Object initParam) {
        return new CoreImpl(coreContext, clientVersion, initParam);
    }
}
