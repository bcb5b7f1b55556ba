package host;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Host fix for Robolectric's legacy Bitmap (a Robolectric shadow, for tests that crop pictures):
 * a bitmap cut out of another with createBitmap(source, x, y, w, h) shares the source's pixel
 * store, and copyPixelsToBuffer copied that whole store; this copies the bitmap's own pixels, four
 * bytes each, as the legacy shadow does for whole bitmaps.
 */
@Implements(Bitmap.class)
public class ShadowCroppedBitmap extends ShadowLegacyBitmap {
    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        int[] pixels = new int[getWidth() * getHeight()];
        getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        if (dst instanceof IntBuffer) {
            ((IntBuffer) dst).put(pixels);
        } else {
            ByteBuffer bytes = (ByteBuffer) dst;
            bytes.asIntBuffer().put(pixels);
            bytes.position(bytes.position() + pixels.length * 4);
        }
    }
}
