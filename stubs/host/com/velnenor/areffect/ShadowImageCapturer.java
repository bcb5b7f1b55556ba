package com.velnenor.areffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for ImageCapturer's natives (a Robolectric shadow): the picture render and the end
 * of a capture, both handled by the engine stand-in ShadowNativeBridge. Being instrumented,
 * ImageCapturer reads Robolectric's clock, so a saved picture's EXIF times are that clock's.
 */
@Implements(ImageCapturer.class)
public class ShadowImageCapturer {
    @Implementation
    protected static void nativeRenderToPicture(long handle, byte[] jpegBytes, boolean needMask) {
        ShadowNativeBridge.renderPicture(jpegBytes, needMask);
    }

    @Implementation
    protected static void nativeFinishTakePicture(long handle, boolean ok) {
        ShadowNativeBridge.finishPicture(ok);
    }
}
