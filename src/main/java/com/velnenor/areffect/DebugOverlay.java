/*
 * Shows a single line of green text in the bottom-start corner of an activity, giving the latest
 * camera and draw counts and the core's native state. postUpdate may be called from any thread: it
 * posts a message to a handler on the main looper. The handler rebuilds the text, sets it on the
 * TextView and also writes it to the debug log.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Debug overlay showing camera and draw counts and the core state.
 */
final class DebugOverlay {

    /** Debug overlay handler. */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {

        // One static handler serves every overlay; each message carries its target overlay in obj,
        // so only what == 1 is handled here.
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                // Extract message
                final int drawCount = msg.arg1;
                // arg1 holds the draw count and arg2 the camera count, in the order postUpdate
                // packs them.
                final int cameraCount = msg.arg2;
                final DebugOverlay self = (DebugOverlay) msg.obj;

                // Update
                final int state = self.core.getNativeState();
                // The StringBuilder is cleared and reused on each update and is touched only on
                // the main thread, giving text such as "camera:12 draw:30 state:2".
                self.text.setLength(0);
                self.text.append("camera:");
                self.text.append(cameraCount);
                self.text.append(" draw:");
                self.text.append(drawCount);
                self.text.append(" state:");
                self.text.append(state);
                self.textView.setText(self.text);
                Log.d("ArEffectFw", self.text.toString());

            } else {
                super.handleMessage(msg);
            }
        }
    };

    private final CoreImpl core;
    private final TextView textView;
    private final StringBuilder text = new StringBuilder();

    private int pendingCount = 0;
    private long lastUpdateTime = 0;

    public DebugOverlay(Activity activity, CoreImpl coreImpl) {

        // Core
        core = coreImpl;

        // Views
        textView = new TextView(activity.getApplicationContext());
        textView.setTextColor(Color.GREEN);
        textView.setBackgroundColor(Color.TRANSPARENT);

        // Add debug overlay to the activity
        activity.addContentView(textView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM));
    }

    public void postUpdate(int drawCount, int cameraCount) {

        // Update
        final Message message = handler.obtainMessage(1, drawCount, cameraCount, this);
        handler.sendMessage(message);
    }
}
