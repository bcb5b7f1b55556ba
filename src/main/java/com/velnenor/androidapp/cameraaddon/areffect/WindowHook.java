/*
 * Intercepts hardware key presses for an activity by swapping its window callback for a wrapper.
 * The wrapper sends first camera-key presses and Enter presses to an AREffectKeyListener and lets
 * the listener veto Back releases. Every other key and window event goes unchanged to the callback
 * the window had before. setHook captures whatever callback is installed at the moment it runs,
 * and removeHook sets the callback to null.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

class WindowHook {

    /**
     * Calling this again wraps the previous wrapper rather than replacing it, since the current
     * callback is what gets captured.
     */
    static void setHook(final Activity ctx, final AREffectKeyListener listener) {
        ctx.getWindow().setCallback(new Window.Callback() {

            // Initialized when the anonymous object is constructed, which happens while
            // setCallback's argument is evaluated, so it holds the callback that was in place
            // before the swap.
            private final Window.Callback mOrgCallback = ctx.getWindow().getCallback();

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Camera key: only the first ACTION_DOWN (repeat count 0) counts, and it is
                // consumed whatever the listener returns; auto-repeats and the release fall
                // through to the original callback.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0
                        && event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
                    listener.onShutterPressed();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Enter: every ACTION_DOWN, repeats included, goes to the listener, whose
                    // result decides whether the event counts as handled; it never reaches the
                    // original callback.
                    return listener.onShutterPressed();
                } else
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Back is acted on at release: when the listener returns false, the event is
                    // reported unhandled and not forwarded; when it returns true, the event falls
                    // through so the original callback still sees it.
                    boolean flag = listener.onBackPressed();
                    if (!flag) {
                        return false;
                    }
                }

                // Everything not consumed above, including the ACTION_DOWN of Back, gets the
                // original callback's handling.
                return mOrgCallback.dispatchKeyEvent(event);
            }

            // This and the remaining methods only delegate, so menus, touch, focus and
            // accessibility behave as they would without the hook.
            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return mOrgCallback.dispatchGenericMotionEvent(event);
            }

            @Override
            public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
                return mOrgCallback.onWindowStartingActionMode(callback);
            }
            // Lint is suppressed because this two-argument overload belongs to newer API levels;
            // the one-argument form above covers older ones.
            @SuppressLint("NewApi")
            @Override
            public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
                return mOrgCallback.onWindowStartingActionMode(callback, type);
            }
            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                return mOrgCallback.dispatchKeyShortcutEvent(event);
            }
            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return mOrgCallback.dispatchPopulateAccessibilityEvent(event);
            }
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                return mOrgCallback.dispatchTouchEvent(event);
            }
            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                return mOrgCallback.dispatchTrackballEvent(event);
            }
            @Override
            public void onActionModeFinished(ActionMode mode) {
                mOrgCallback.onActionModeFinished(mode);
            }
            @Override
            public void onActionModeStarted(ActionMode mode) {
                mOrgCallback.onActionModeStarted(mode);
            }
            @Override
            public void onAttachedToWindow() {
                mOrgCallback.onAttachedToWindow();
            }
            @Override
            public void onContentChanged() {
                mOrgCallback.onContentChanged();
            }
            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return mOrgCallback.onCreatePanelMenu(featureId, menu);
            }
            @Override
            public View onCreatePanelView(int featureId) {
                return mOrgCallback.onCreatePanelView(featureId);
            }
            @SuppressLint("MissingSuperCall")
            @Override
            public void onDetachedFromWindow() {
                mOrgCallback.onDetachedFromWindow();
            }
            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return mOrgCallback.onMenuItemSelected(featureId, item);
            }
            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return mOrgCallback.onMenuOpened(featureId, menu);
            }
            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                mOrgCallback.onPanelClosed(featureId, menu);
            }
            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return mOrgCallback.onPreparePanel(featureId, view, menu);
            }
            @Override
            public boolean onSearchRequested() {
                return mOrgCallback.onSearchRequested();
            }
            @SuppressLint("NewApi")
            @Override
            public boolean onSearchRequested(SearchEvent event) {
                return mOrgCallback.onSearchRequested(event);
            }
            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                mOrgCallback.onWindowAttributesChanged(attrs);
            }
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                mOrgCallback.onWindowFocusChanged(hasFocus);
            }

        });
    }

    /**
     * Leaves the window with no callback; the callback captured by setHook is not put back.
     */
    static void removeHook(Activity activity) {
        activity.getWindow().setCallback(null);
    }

    /**
     * Receiver for intercepted keys: onShutterPressed's result decides whether Enter was handled,
     * and onBackPressed's result decides whether a Back release may proceed to the original
     * callback.
     */
    public interface AREffectKeyListener {
        boolean onShutterPressed();
        boolean onBackPressed();
    }

}
