package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Host stand-in for Bitmap's pixels (a Robolectric shadow): two fixes of Robolectric's legacy
 * bitmap, which is otherwise used as it is.
 * - A bitmap made through a scaling or rotating Matrix gets its size but no pixels there. This one
 *   also fills them, each from the source pixel the inverse transform lands on (nearest neighbour;
 *   outside the source, transparent).
 * - A bitmap cut out of another with createBitmap(source, x, y, w, h) shares the source's pixel
 *   store, and its copyPixelsToBuffer copies that whole store. This one copies the bitmap's own
 *   pixels, four bytes each, as the legacy shadow does for whole bitmaps.
 */
@Implements(Bitmap.class)
public class ShadowLegacyBitmapPixels extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix,
            boolean filter) {
        Bitmap out = ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        Matrix inverse = new Matrix();
        if (out == src || matrix == null || matrix.isIdentity() || !matrix.invert(inverse)) {
            return out;
        }
        int[] source = new int[width * height];
        src.getPixels(source, 0, width, x, y, width, height);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        float[] point = new float[2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                point[0] = bounds.left + i + 0.5f;
                point[1] = bounds.top + j + 0.5f;
                inverse.mapPoints(point);
                int sx = (int) Math.floor(point[0]);
                int sy = (int) Math.floor(point[1]);
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                    pixels[j * w + i] = source[sy * width + sx];
                }
            }
        }
        ShadowLegacyBitmapPixels shadow = Shadow.extract(out);
        boolean mutable = out.isMutable();
        shadow.setMutable(true);
        shadow.setPixels(pixels, 0, w, 0, 0, w, h);
        shadow.setMutable(mutable);
        return out;
    }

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
