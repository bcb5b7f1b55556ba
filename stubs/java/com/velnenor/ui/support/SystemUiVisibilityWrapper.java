// Stand-in for the vendor UI support library's system-UI wrapper (not served): collects the flags
// and applies them to the view with the platform's setSystemUiVisibility.
package com.velnenor.ui.support;

import android.view.View;

public class SystemUiVisibilityWrapper {
    private final View mView;
    private int mFlags;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mFlags = view != null ? view.getSystemUiVisibility() : 0;
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean set) {
        mFlags = set ? (mFlags | flag) : (mFlags & ~flag);
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackground(boolean translucent) {
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        return this;
    }

    public void apply() {
        if (mView != null) {
            mView.setSystemUiVisibility(mFlags);
        }
    }
}
