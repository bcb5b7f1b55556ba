/*
 * Writes an animation to the caller's stream in three steps: start writes the signature and arms
 * the first-frame flag, each addFrame appends one frame, and finish writes the trailer and lets go
 * of the stream. The first addFrame also writes the screen header and, when a repeat count is set,
 * the looping extension, so setRepeat only has an effect before that call. Each frame is reduced
 * to palette indices by quantize and measure, then compressed by a new LzwWriter. The delay is
 * read for every frame, so it may change between frames.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.gif

import android.graphics.Bitmap
import java.io.OutputStream
import java.util.Arrays

/**
 * GIF89a writer. Each frame gets its own 256-colour table (median cut over 15-bit colours) and
 * LZW-compressed pixels. The logical screen takes the size of the first frame.
 */
class AnimatedGifEncoder {
    /**
     * Null before start and after finish; addFrame throws while it is null, and finish then does
     * nothing.
     */
    private var mOut: OutputStream? = null
    private var mDelay = 0 // 1/100 s
    private var mRepeat = -1
    private var mFirstFrame = true

    fun setDelay(ms: Int) {
        // Milliseconds to hundredths, rounded half up: 125 ms gives 12.5 and is stored as 13, and
        // anything under 5 ms gives 0.
        mDelay = Math.round(ms / 10f)
    }

    /**
     * 0 loops forever, n > 0 repeats n times, -1 (default) plays once.
     */
    fun setRepeat(iter: Int) {
        mRepeat = iter
    }

    /**
     * Delay and repeat are not reset here, so they carry over to a new stream.
     */
    fun start(os: OutputStream) {
        mOut = os
        mFirstFrame = true
        os.write("GIF89a".toByteArray(Charsets.US_ASCII))
    }

    fun addFrame(bitmap: Bitmap) {
        val out = mOut ?: throw IllegalStateException("start is never called")
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)

        if (mFirstFrame) {
            // Logical screen: this first frame's width and height, then packed flags, background
            // index and aspect ratio, all zero.
            writeShort(out, w)
            writeShort(out, h)
            out.write(0) // no global colour table
            out.write(0)
            out.write(0)
            // With the default -1 no loop extension is written.
            if (mRepeat >= 0) {
                out.write(byteArrayOf(0x21, 0xff.toByte(), 11))
                out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
                out.write(byteArrayOf(3, 1))
                writeShort(out, mRepeat)
                out.write(0)
            }
            mFirstFrame = false
        }

        // 768 bytes, three per entry; entries beyond the number of boxes stay zero.
        val palette = ByteArray(256 * 3)
        val indexed = quantize(argb, palette)

        // Graphic control extension: disposal 1 (leave in place), no transparency.
        out.write(byteArrayOf(0x21, 0xf9.toByte(), 4, 0x04))
        writeShort(out, mDelay)
        out.write(0)
        out.write(0)
        // Image descriptor with a local table of 256 colours.
        out.write(0x2c)
        writeShort(out, 0)
        writeShort(out, 0)
        writeShort(out, w)
        writeShort(out, h)
        // Local table flag plus size field 7, which means 2^(7+1) = 256 entries, matching the 768
        // palette bytes.
        out.write(0x87)
        out.write(palette)
        // Minimum code size 8: codes start at 9 bits, with 256 and 257 as clear and end, as
        // LzwWriter expects.
        out.write(8)
        LzwWriter(out).encode(indexed)
    }

    fun finish() {
        val out = mOut ?: return
        out.write(0x3b)
        out.flush()
        mOut = null
    }

    /**
     * Little-endian: 300 is written as 0x2C then 0x01; bits above 16 are dropped.
     */
    private fun writeShort(out: OutputStream, value: Int) {
        out.write(value and 0xff)
        out.write(value shr 8 and 0xff)
    }

    private fun quantize(argb: IntArray, palette: ByteArray): ByteArray {
        val count = IntArray(32768)
        val sumR = LongArray(32768)
        val sumG = LongArray(32768)
        val sumB = LongArray(32768)
        val keys = IntArray(argb.size)
        for (i in argb.indices) {
            val r = argb[i] shr 16 and 0xff
            val g = argb[i] shr 8 and 0xff
            val b = argb[i] and 0xff
            // Keeps the top 5 bits of each channel: r=200, g=100, b=50 give 25<<10 | 12<<5 | 6 =
            // 25990.
            val k = (r shr 3 shl 10) or (g shr 3 shl 5) or (b shr 3)
            keys[i] = k
            count[k]++
            sumR[k] += r.toLong()
            sumG[k] += g.toLong()
            sumB[k] += b.toLong()
        }
        val colors = IntArray(32768)
        var n = 0
        for (k in 0 until 32768) {
            // colors now holds the n distinct keys in ascending order.
            if (count[k] > 0) colors[n++] = k
        }

        // Boxes are ranges [start, end) of colors; each is split on its widest channel.
        val start = IntArray(256)
        val end = IntArray(256)
        val range = IntArray(256)
        val shift = IntArray(256)
        var boxes = 1
        end[0] = n
        measure(colors, 0, n, range, shift, 0)
        while (boxes < 256) {
            var best = -1
            for (b in 0 until boxes) {
                // Boxes with range 0 hold a single key, since distinct keys that agree on all
                // channels cannot exist, so they are never split.
                if (range[b] > 0 && (best < 0 || range[b] > range[best])) best = b
            }
            if (best < 0) break
            val s = start[best]
            val e = end[best]
            val sh = shift[best]
            // The chosen channel's value is placed in bits 15 to 19 above the key, so the sort
            // orders by that channel; the next loop strips it again.
            for (j in s until e) colors[j] = ((colors[j] shr sh and 31) shl 15) or colors[j]
            Arrays.sort(colors, s, e)
            var total = 0L
            for (j in s until e) {
                colors[j] = colors[j] and 0x7fff
                total += count[colors[j]]
            }
            var m = s
            var acc = 0L
            // Splits at the pixel-weighted median: counts 5,1,1,1 (total 8) stop after the first
            // key, giving [s, s+1) and [s+1, e); m always stays between s+1 and e-1, so neither
            // half is empty.
            while (m < e - 1 && acc * 2 < total) acc += count[colors[m++]]
            if (m == s) m = s + 1
            start[boxes] = m
            end[boxes] = e
            end[best] = m
            measure(colors, s, m, range, shift, best)
            measure(colors, m, e, range, shift, boxes)
            boxes++
        }

        val map = ByteArray(32768)
        for (b in 0 until boxes) {
            var c = 0L
            var r = 0L
            var g = 0L
            var bl = 0L
            for (j in start[b] until end[b]) {
                val k = colors[j]
                // Every key lands in exactly one box, whose index becomes the palette index for
                // its pixels.
                map[k] = b.toByte()
                c += count[k]
                r += sumR[k]
                g += sumG[k]
                bl += sumB[k]
            }
            if (c > 0) {
                palette[b * 3] = (r / c).toInt().toByte()
                palette[b * 3 + 1] = (g / c).toInt().toByte()
                palette[b * 3 + 2] = (bl / c).toInt().toByte()
            }
        }
        val indexed = ByteArray(argb.size)
        for (i in keys.indices) indexed[i] = map[keys[i]]
        return indexed
    }

    private fun measure(colors: IntArray, s: Int, e: Int, range: IntArray, shift: IntArray, box: Int) {
        range[box] = 0
        // Finds the channel with the widest spread of 5-bit values; ties keep the earlier of red,
        // green and blue. Red 3..20 against green 5..9 picks red, shift 10.
        for (sh in intArrayOf(10, 5, 0)) {
            var lo = 31
            var hi = 0
            for (j in s until e) {
                val v = colors[j] shr sh and 31
                if (v < lo) lo = v
                if (v > hi) hi = v
            }
            if (hi - lo > range[box]) {
                range[box] = hi - lo
                shift[box] = sh
            }
        }
    }

    /**
     * Variable-length LZW (8-bit roots, codes up to 12 bits) packed LSB first into sub-blocks.
     */
    private class LzwWriter(private val out: OutputStream) {
        private val block = ByteArray(255)
        private var blockLen = 0
        /**
         * Bit buffer: at most 7 leftover bits plus one 12-bit code, well within an Int.
         */
        private var bits = 0
        private var bitCount = 0
        private var codeSize = 9
        private var next = FIRST_CODE
        /**
         * Open-addressing table from (prefix << 8 | pixel) to code; at most 3838 entries fit into
         * 8191 slots, so probing always reaches a free slot.
         */
        private val hashKeys = IntArray(HASH_SIZE)
        private val hashCodes = IntArray(HASH_SIZE)

        fun encode(pixels: ByteArray) {
            hashKeys.fill(-1)
            emit(CLEAR)
            var prefix = pixels[0].toInt() and 0xff
            for (i in 1 until pixels.size) {
                val k = pixels[i].toInt() and 0xff
                val key = (prefix shl 8) or k
                var h = key % HASH_SIZE
                while (hashKeys[h] != -1 && hashKeys[h] != key) h = (h + 1) % HASH_SIZE
                // A known string just grows; nothing is written yet.
                if (hashKeys[h] == key) {
                    prefix = hashCodes[h]
                    continue
                }
                emit(prefix)
                if (next < MAX_CODES) {
                    hashKeys[h] = key
                    hashCodes[h] = next++
                } else {
                    emit(CLEAR)
                    hashKeys.fill(-1)
                    codeSize = 9
                    next = FIRST_CODE
                }
                prefix = k
            }
            emit(prefix)
            emit(END)
            // The last partial byte goes out with its high bits zero, then the partial block, then
            // a zero-length block as terminator.
            if (bitCount > 0) put(bits)
            if (blockLen > 0) flushBlock()
            out.write(0)
        }

        private fun emit(code: Int) {
            // Codes are packed from the low end: a 9-bit CLEAR at bitCount 0 writes one byte 0x00
            // and leaves 1 bit pending.
            bits = bits or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                put(bits and 0xff)
                bits = bits ushr 8
                bitCount -= 8
            }
            // The decoder widens its codes once its table reaches the current limit.
            if (next > (1 shl codeSize) - 1 && codeSize < 12) codeSize++
        }

        private fun put(b: Int) {
            block[blockLen++] = b.toByte()
            // A full sub-block is written at once, so each block holds at most 255 bytes after its
            // length byte.
            if (blockLen == 255) flushBlock()
        }

        private fun flushBlock() {
            out.write(blockLen)
            out.write(block, 0, blockLen)
            blockLen = 0
        }

        companion object {
            private const val CLEAR = 256
            private const val END = 257
            private const val FIRST_CODE = 258
            private const val MAX_CODES = 4096
            private const val HASH_SIZE = 8191
        }
    }
}
