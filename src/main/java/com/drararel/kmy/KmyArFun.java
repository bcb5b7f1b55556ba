/*
 * Draws text into one shared 512x256 ARGB bitmap and returns its pixels as int arrays, and also
 * holds the drawing tool's mode, pen color and pen width. initBitmap must run before the font and
 * text methods, because it creates the bitmap, canvas and paint they all reuse. Paint settings
 * persist between calls, so getFontMetrics and getFontWidth measure with whatever size the last
 * call left, which is 64 right after initBitmap.
 */
package com.drararel.kmy;

import static android.view.View.LAYOUT_DIRECTION_RTL;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.EditText;

import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.util.ArrayList;
import java.util.Locale;

public class KmyArFun {
	/**
	 * fMetric[4] is the line height; top is negative, so top -60, bottom 16 and leading 0 give 76.
	 */
	public static float[] getFontMetrics(int iUnused) {
		float[] fMetric = new float[5];
		FontMetrics metric = sPaint.getFontMetrics();
		fMetric[0] = metric.top;
		fMetric[1] = metric.ascent;
		fMetric[2] = metric.descent;
		fMetric[3] = metric.bottom;
		fMetric[4] = -metric.top + metric.bottom + metric.leading;
		return fMetric;
	}
	
	public static float getFontWidth(String sText, int iUnused) {
		return sPaint.measureText(sText);
	}

	public static int[] getFontImage(String sText, int iTextSize) {
		int[] iMetric;
		iMetric = new int[64 * 64 * 16];
		int iHalfSize = iTextSize;
		if (iHalfSize > 64) {
			iHalfSize = 64;
		}
		int iFullSize = iHalfSize * 4;
		sPaint.setAntiAlias(true);
		sPaint.setColor(Color.WHITE);
		sPaint.setStyle(Style.FILL);
		// This size stays on the shared paint, so later getFontWidth and getFontMetrics calls use
		// it.
		sPaint.setTextSize(iHalfSize);
		sPaint.setTypeface(Typeface.DEFAULT);

		// sText must be non-empty, because charAt(0) throws otherwise.
		int c = (int) sText.charAt(0);
		float fLength = sPaint.measureText(sText);
		Util.debugLog("CharCode : "+ c + " / Size : " + fLength);

		sCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		// The baseline sits at the centre of the copied square, leaving room for ascent above it
		// and descent below it.
		sCanvas.drawText(sText, (float) (iHalfSize) * 2, (float) (iHalfSize) * 2, sPaint);
		// The buffer holds 64*64*16 = 256*256 pixels and rows are read with stride 256. Capping
		// the half size at 64 keeps the copied square (4 × half) within 256. For example, iTextSize
		// 40 copies a 160x160 region, with the text drawn from (80,80).
		sBitmap.getPixels(iMetric, 0, 256, 0, 0, iFullSize, iFullSize);
		return iMetric;
	}
	/**
	 * Lays out a fixed hint string in lines no wider than 512 pixels, draws them outlined, and
	 * returns the whole bitmap flipped vertically; it returns null when no core context is
	 * available.
	 */
	public static int[] getTextImage(int iUnused) {
		final int width = 256 * 2;
		final int height = 128 * 2;
		final int text_size = 36;
		// At size 36 the casts truncate, giving a line step of 61 pixels and a first baseline at
		// 50.
		final int line_height = (int) (1.7f * text_size);
		final int text_margin = (int) (1.4f * text_size);
		int[] iMetric;
		iMetric = new int[width * height];
		Context context = Util.getCoreContext();
		if (context == null) {
			return null;
		}
		String text = context.getString(R.string.label_minitures_hint_touch_add_button_text);
		int line = Integer.MAX_VALUE;
		sCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		sPaint.setTypeface(Typeface.DEFAULT);
		sPaint.setAntiAlias(true);
		sPaint.setTextSize(text_size);

		boolean isRtl = LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());

		int lastBreakIndex = 0;
		int breakIndex = 0;
		int measureWidth = width;

		ArrayList<String> lines = new ArrayList<>();
		float textMaxWidth = 0;
		// Each pass takes one line from the remaining text. On empty text breakText returns 0, and
		// the continue below then ends the loop.
		while (line != 0) {
			/*
			 * Detect break character position
			 * '\n'
			 * word delimitor
			 */
			String remainingText = text.substring(lastBreakIndex);
			line = remainingText.indexOf("\n") + 1;
			if (sPaint.measureText(remainingText) > measureWidth && (0 == line || sPaint.measureText(remainingText.substring(0, line)) > (float) measureWidth)) {
				// if remainingText is wider than measureWidth,
				// check word delimitor
				breakIndex = remainingText.indexOf(" ") + 1;
				// Moves the break to the last space whose prefix is still narrower than the width;
				// this runs only when the whole text, and the text up to the first newline, are
				// both too wide.
				while ((breakIndex > 0) && sPaint.measureText(remainingText.substring(0, breakIndex)) < (float) measureWidth) {
					line = breakIndex;
					breakIndex = remainingText.indexOf(" ", line) + 1;
				}

			}
			if (0 == line || sPaint.measureText(remainingText.substring(0, line)) > measureWidth) {
				// no usable line feed or word delimitor, break at the width limit
				line = sPaint.breakText(remainingText, true, (float) measureWidth, null);
			}

			if (0 == line) {
				continue;
			}
			int splitPos = lastBreakIndex + line;
			// get line string
			lines.add(text.substring(lastBreakIndex, splitPos));
			float lineWidth = sPaint.measureText(lines.get(lines.size() - 1));
			lastBreakIndex = splitPos;
			textMaxWidth = Math.max(lineWidth, textMaxWidth);
		}
		// rendering text
		float baseLine = text_margin;
		for (String item : lines) {
			// Without right-to-left layout, lines start at x 0; with it, right edges line up at
			// the widest line's width instead of at the bitmap edge.
			float rtl_offset = 0.0f;
			if (isRtl) {
				// right-align each line to the widest one
				rtl_offset = textMaxWidth - sPaint.measureText(item);
			}

			/**
			 * Outlined text
			 * 1) set stroke width
			 * 2) set color for black
			 * 3) set paint style STROKE
			 * 4) Draw text
			 * 5) set stroke width
			 * 6) set color for white
			 * 7) set paint style FILL
			 * 8) Draw text
			 */
			sPaint.setStrokeWidth(3);
			sPaint.setColor(Color.BLACK);
			sPaint.setStyle(Style.STROKE);
			sCanvas.drawText(item, rtl_offset, baseLine, sPaint);
			sPaint.setStrokeWidth(0);
			sPaint.setColor(Color.WHITE);
			sPaint.setStyle(Style.FILL);
			sCanvas.drawText(item, rtl_offset, baseLine, sPaint);
			// Only four baselines (50, 111, 172, 233) lie within the 256-pixel height.
			baseLine += line_height;
		}
		// copy rows bottom-up
		for (int i = 0; i < height; i++) {
			// Row i of the bitmap lands in row 255 - i of the buffer, so the buffer starts with
			// the bitmap's bottom row.
			sBitmap.getPixels(iMetric, (height - 1 - i) * width, width, 0, i, width, 1);
		}
		return iMetric;
	}

	/**
	 * Recycles any previous bitmap before allocating a new one, so repeated calls do not keep old
	 * bitmaps alive.
	 */
	static void initBitmap() {
		termBitmap();
		sBitmap = Bitmap.createBitmap(512, 256,
				Bitmap.Config.ARGB_8888);
		sCanvas = new Canvas(sBitmap);
		sPaint = new Paint();
		sPaint.setTextSize(64);
	}
	static void termBitmap() {
		if (sBitmap != null) {
			sBitmap.recycle();
			sBitmap = null;
		}
	}
	
	/**
	 * While KmyRender.sStopFlag is set, reports mode 4 in place of the stored mode; the flag is
	 * read under KmyRender.mutex.
	 */
	public static int getToolMode(int iUnused) {
		int mode = sToolMode;
		synchronized (KmyRender.mutex) {
			if (KmyRender.sStopFlag) {
				mode = 4;
			}
		}
		return mode;
	}
	
	public static float getToolColorR(int iUnused) {
		return sRGB[0];
	}
	
	public static float getToolColorG(int iUnused) {
		return sRGB[1];
	}
	
	public static float getToolColorB(int iUnused) {
		return sRGB[2];
	}
	
	public static float getPenWidth(int iUnused) {
		return sPenWidth;
	}
	
	public static void setToolMode(int iValue) {
		sToolMode = iValue;
	}
	
	public static void setDoodlePen(float fRed, float fGreen, float fBlue, float fSize) {
		sRGB[0] = fRed;
		sRGB[1] = fGreen;
		sRGB[2] = fBlue;
		sPenWidth = fSize;
	}
	
	/**
	 * Returns the edit field's text, or a single space when the text is empty or no activity is
	 * available, so callers never get an empty string.
	 */
	public static String getCurrentText(int iUnused) {
		String trimedCurrentText = "";
		Activity a = Util.getActivity();
		if (a != null) {
			EditText editText = (EditText) a.findViewById(R.id.editText);
			String currentText = editText.getText().toString();
			if (!currentText.isEmpty()) {
				trimedCurrentText = currentText;
			}
		}
		if (trimedCurrentText.isEmpty()) {
			trimedCurrentText = " ";
		}
		return trimedCurrentText;
	}
	
	private static final float[] sRGB = {1.0f, 1.0f, 1.0f}; // white
	private static float sPenWidth = 1.0f;
	private static int sToolMode = 0;
	private static Bitmap sBitmap = null;
	private static Canvas sCanvas;
	private static Paint sPaint;
}
