/*
 * Rebuilds JPEG bytes so that they carry a given EXIF block with a new thumbnail.
 * findEndOfImageOffset walks the JPEG segments up to the first quantization table, and
 * trimToEndOfImage keeps the bytes before it. replaceThumbnail joins the EXIF block, a thumbnail
 * JPEG made by createThumbnailJpeg and the rest of the original from that point, then patches the
 * size fields. ExifParser scans the IFDs of the EXIF block for the offsets that need patching.
 */
package com.velnenor.areffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Internal utilities for EXIF. */
final class ExifUtil {

    /**
     * Keeps the bytes of original before the offset findEndOfImageOffset finds.
     */
    public static byte[] trimToEndOfImage(byte[] original) {
        return Arrays.copyOf(original, findEndOfImageOffset(original));
    }

    /**
     * Returns original itself when thumbnail is null.
     */
    public static byte[] replaceThumbnail(byte[] original, byte[] allExif, byte[] thumbnail) {

        final ExifParser parser = new ExifParser(allExif);
        if (thumbnail == null) {
            return original;
        }

        final int end = findEndOfImageOffset(original);
        // dataSize counts the original bytes from the first quantization table to the end, which
        // are appended after the EXIF part.
        final int dataSize = original.length - end;

        final byte[] result;
        final ByteBuffer buffer;
        if (parser.getThumbnailOffset() != 0 && parser.getThumbnailLength() != 0) {

            // Layout: allExif up to the thumbnail start, the new thumbnail, then the original
            // tail; example: offset 1000, thumbnail 5000 and tail 200000 give 206000 bytes.
            final int totalSize = parser.getThumbnailOffset() + thumbnail.length + dataSize;
            result = new byte[totalSize];
            buffer = ByteBuffer.wrap(result);

            System.arraycopy(allExif, 0, result, 0, parser.getThumbnailOffset());
            System.arraycopy(thumbnail, 0, result, parser.getThumbnailOffset(),
                             thumbnail.length);
            System.arraycopy(original, end, result,
                             parser.getThumbnailOffset() + thumbnail.length, dataSize);

            // Writes the new thumbnail length as 32 bits, in the EXIF byte order, at the value
            // field of the 0x0202 entry that getThumbnailLength points to.
            putInt2(parser.getByteOrder(), buffer, parser.getThumbnailLength(),
                    thumbnail.length);
            // The big-endian APP1 size counts from offset 4 to the end of the thumbnail; with
            // offset 1000 and a 5000-byte thumbnail it is 5996, and only the low 16 bits are kept.
            putChar2(ByteOrder.BIG_ENDIAN, buffer, APP1_SIZE_OFFSET,
                    parser.getThumbnailOffset() + thumbnail.length - APP1_SIZE_OFFSET);
        } else {

            // Without both thumbnail entries, the given EXIF block is copied whole and no size
            // field is patched.
            final int totalSize = allExif.length + dataSize;
            result = new byte[totalSize];
            buffer = ByteBuffer.wrap(result);

            System.arraycopy(allExif, 0, result, 0, allExif.length);
            System.arraycopy(original, end, result, allExif.length, dataSize);
        }

        if (parser.getSecondaryOffset() != 0) {
            // Writes 1 as a 16-bit value into the value field of the 0xa401 entry, in the EXIF
            // byte order.
            putChar2(parser.getByteOrder(), buffer, parser.getSecondaryOffset(), 1);
        }

        return result;
    }

    private static int findEndOfImageOffset(byte[] jpeg) {

        // Starts past the 2-byte start-of-image marker; pos always points at a segment's 0xFF
        // byte.
        int pos = 2;
        // Stopping before length - 3 keeps the reads at pos + 3 inside the array.
        final int max = jpeg.length - 3;
        while (pos < max) {
            if (jpeg[pos + 1] == MARKER_DQT) {
                break;
            }
            // Segment size is the 2 marker bytes plus the big-endian length field; for example,
            // length bytes 0x00 0x10 at pos 2 give 18 and move pos to 20.
            int segSize = 2;
            segSize += (jpeg[pos + 2] & 0xff) * 0x100;
            segSize += (jpeg[pos + 3] & 0xff);
            pos += segSize;
        }
        return pos;
    }

    public static byte[] createThumbnailJpeg(Bitmap bmp) {

        // Integer division picks the larger downscale factor; 4000x2250 gives max(25, 18) = 25, so
        // the image is drawn at 160x90.
        final int scale = Math.max(bmp.getWidth() / THUMB_WIDTH, bmp.getHeight() / THUMB_HEIGHT);
        final float tw = (float) bmp.getWidth() / scale;
        final float th = (float) bmp.getHeight() / scale;

        final Bitmap bmpThumb = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.RGB_565);
        bmpThumb.eraseColor(Color.BLACK);
        final Canvas canvas = new Canvas(bmpThumb);
        // Centres the scaled image on the black 160x120 canvas; in the example dy = (120 - 90) / 2
        // = 15.
        final int dx = (THUMB_WIDTH - Math.round(tw)) / 2;
        final int dy = (THUMB_HEIGHT - Math.round(th)) / 2;
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bmp,
                          new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                          new RectF(dx, dy, dx + tw, dy + th),
                          paint);

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Encodes the RGB_565 thumbnail at quality 100; the bitmap is recycled only after its
        // bytes are in the stream.
        bmpThumb.compress(Bitmap.CompressFormat.JPEG, 100, os);

        bmpThumb.recycle();
        return os.toByteArray();
    }

    /** Offset of the APP1 segment size field. */
    private static final int APP1_SIZE_OFFSET = 0x04;
    /** Marker for define quantization table. */
    private static final byte MARKER_DQT = (byte) 0xdb;
    /** Thumbnail width. */
    private static final int THUMB_WIDTH = 160;
    /** Thumbnail height. */
    private static final int THUMB_HEIGHT = 120;

    /**
     * Absolute put: the buffer position is unchanged, and the value is cut to its low 16 bits.
     */
    private static void putChar2(ByteOrder order, ByteBuffer buffer, int offset, int value) {
        buffer.order(order).putChar(offset, (char) value);
    }

    private static void putInt2(ByteOrder order, ByteBuffer buffer, int offset, int value) {
        buffer.order(order).putInt(offset, value);
    }

    /**
     * Extracts the thumbnail location from the given exif.
     */
    private static final class ExifParser {

        /**
         * The thumbnail and 0xa401 offsets are indexes into the EXIF array and stay 0 when their
         * tag is not found.
         */
        private final ByteOrder byteOrder;
        private int thumbnailOffset = 0;
        private int thumbnailLength = 0;
        private int secondaryOffset = 0;

        /**
         * Array offsets assume a 12-byte prefix before the TIFF header and IFD0 right after that
         * header, so IFD0's entry count is at 20 and its 12-byte entries start at 22.
         */
        public ExifParser(final byte[] exif) {

            byteOrder = detectByteOrder(exif);

            final ByteBuffer buffer = ByteBuffer.wrap(exif);
            int readingMainIfd = 1;
            int count = readUInt16(buffer, 20);
            int entryIndex = 0;
            int exifOffset = 0;
            for (int i = 22; i < exif.length; i += 12) {
                switch (readUInt16(buffer, i)) {
                // A zero tag ends the current IFD, jumping to a stored IFD offset that lies ahead
                // or ending the scan; the EXIF IFD is read without its entry count, up to such a
                // tag.
                case 0x0000:
                    if (exifOffset > i) {
                        i = exifOffset;
                    } else {
                        i = exif.length;
                    }
                    break;
                case 0x0201:
                    // The value is relative to the TIFF header, so 12 converts it to an array
                    // offset.
                    this.thumbnailOffset = (int) this.readValueField(buffer, i) + 12;
                    break;
                case 0x0202:
                    // Stores the offset of this entry's value field, not a length;
                    // replaceThumbnail writes the new length there.
                    this.thumbnailLength = i + 8;
                    break;
                case 0x8769:
                    // The +2 allows for the 2-byte count at array offset value + 12, less the
                    // loop's 12-byte step, so the next entry read is at value + 14.
                    exifOffset = (int) this.readValueField(buffer, i) + 2;
                    break;
                case 0xa401:
                    this.secondaryOffset = i + 8;
                    break;
                }
                // After IFD0's last entry, reads the link stored just past it, jumps to the EXIF
                // IFD and keeps IFD1's offset for when the EXIF IFD ends.
                if (readingMainIfd != 0 && ++entryIndex >= count) {
                    // After the main IFD, continue with the EXIF IFD and remember the next IFD
                    final int nextIfdOffset = (int) this.readCountField(buffer, i) + 2;
                    readingMainIfd = 0;
                    i = exifOffset;
                    exifOffset = nextIfdOffset;
                }
            }
        }

        public int getSecondaryOffset() {
            return this.secondaryOffset;
        }

        public int getThumbnailOffset() {
            return this.thumbnailOffset;
        }

        public int getThumbnailLength() {
            return this.thumbnailLength;
        }

        public ByteOrder getByteOrder() {
            return this.byteOrder;
        }

        private static ByteOrder detectByteOrder(final byte[] exif) {

            // Bytes 12 and 13 hold the TIFF byte order mark, "MM" for big-endian and "II" for
            // little-endian.
            if (exif[12] == 'M' && exif[13] == 'M') {
                return ByteOrder.BIG_ENDIAN;
            } else if (exif[12] == 'I' && exif[13] == 'I') {
                return ByteOrder.LITTLE_ENDIAN;
            } else {
                // should not happen
                return ByteOrder.BIG_ENDIAN;
            }
        }

        /**
         * The value field sits 8 bytes into a 12-byte entry, after the tag, type and count.
         */
        private long readValueField(final ByteBuffer buffer, final int offset) {
            return this.readUInt32(buffer, offset, 8);
        }

        /**
         * Reading 12 bytes past the last entry lands on the 4-byte link to the next IFD.
         */
        private long readCountField(final ByteBuffer buffer, final int offset) {
            return this.readUInt32(buffer, offset, 12);
        }

        private long readUInt32(final ByteBuffer buffer, final int offset, final int skip) {
            return buffer.order(this.byteOrder).getInt(offset + skip);
        }

        /**
         * getChar reads the 16 bits as unsigned, so tags such as 0x8769 compare correctly.
         */
        private int readUInt16(final ByteBuffer buffer, final int offset) {
            return buffer.order(this.byteOrder).getChar(offset);
        }
    }
}
