package com.velnenor.androidapp.cameraaddon.areffect.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.areffect.MaskScreen;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.mask.provider.MaskProvider;
import com.velnenor.areffect.ShadowNativeBridge;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The mask theme on the camera screen: one face in the frame, masks from the provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = MaskTest.Draws.class)
public class MaskTest {
    /** Counts the meshes drawn and keeps the last mask's vertices (55 x, y, z). */
    @Implements(GLES20.class)
    public static class Draws extends ShadowGLES20 {
        static int count;
        static final float[] vertices = new float[55 * 3];

        @Implementation
        protected static void glDrawElements(int mode, int n, int type, int offset) {
            count++;
        }

        @Implementation
        protected static void glBufferSubData(int target, int offset, int size, Buffer data) {
            if (size == vertices.length * 4) {
                ((FloatBuffer) data).duplicate().get(vertices);
            }
        }
    }

    /** The face: its box on the 640x360 screen is (160, 72)-(320, 252). */
    private static final float[] FACE = {0.25f, 0.2f, 0.25f, 0.5f};
    private static final int FACE_X = 240;
    private static final int FACE_Y = 162;
    private static final int ITEM = 72;

    private MaskScreen mScreen;

    private MaskController masks() {
        return mScreen.maskController();
    }

    private static void touch(View target, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void press(View target, float x, float y, int ms) {
        long down = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, x, y, down);
        MaskScreen.run(ms);
        touch(target, MotionEvent.ACTION_UP, x, y, down);
    }

    /** Taps the camera picture, once or twice. */
    private void tapFace(int taps) {
        View screen = mScreen.app.getWindow().getDecorView();
        for (int i = 0; i < taps; i++) {
            press(screen, FACE_X, FACE_Y, 50);
            MaskScreen.run(50);
        }
        mScreen.frames(2);
    }

    /** The centre of the mask drawn last, in GL units across the screen (-1 to 1). */
    private static float centreX() {
        float sum = 0;
        for (int i = 0; i < 55; i++) {
            sum += Draws.vertices[i * 3];
        }
        return sum / 55;
    }

    /** The width of the mask drawn last, in GL units. */
    private static float widthX() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < 55; i++) {
            min = Math.min(min, Draws.vertices[i * 3]);
            max = Math.max(max, Draws.vertices[i * 3]);
        }
        return max - min;
    }

    /** A touch of one or two fingers at the face's height. */
    private static void fingers(View target, long down, int action, float... x) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[x.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
        for (int p = 0; p < x.length; p++) {
            ids[p] = new MotionEvent.PointerProperties();
            ids[p].id = p;
            at[p] = new MotionEvent.PointerCoords();
            at[p].x = x[p];
            at[p].y = FACE_Y;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.length, ids, at,
                0, 0, 1, 1, 0, 0, 0, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    private LoopHorizontalScrollView strip() {
        return MaskSelector.getInstance().findViewById(R.id.horizontal_scroll_view);
    }

    /** The x in the strip of a slot that shows the item. */
    private float itemX(int index) {
        LoopHorizontalScrollView strip = strip();
        for (int slot = strip.getScrollX() / ITEM; ; slot++) {
            if (slot % strip.getOriginalChildCount() == index) {
                return slot * ITEM - strip.getScrollX() + ITEM / 2f;
            }
        }
    }

    private void pressItem(int index, int ms) {
        press(strip(), itemX(index), ITEM / 2f, ms);
        mScreen.frames(2);
    }

    private ImageView item(int index) {
        return strip().getOriginalChildAt(index).findViewById(R.id.mask_item_image);
    }

    private View dialog() {
        ViewGroup popups = mScreen.mainUi.getDialogParent();
        return popups.getChildCount() == 0 ? null : popups.getChildAt(popups.getChildCount() - 1);
    }

    private static Cursor rows() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                MaskProvider.MASK_CONTENT_URI, null, null, null, "created DESC");
    }

    private static float[] landmarks() {
        float[] points = new float[110];
        for (int i = 0; i < 55; i++) {
            points[i * 2] = 0.5f + 0.4f * (float) Math.cos(i * 2 * Math.PI / 55);
            points[i * 2 + 1] = 0.5f + 0.4f * (float) Math.sin(i * 2 * Math.PI / 55);
        }
        return points;
    }

    /** The presets and one mask of the user's, Mask_custom1, stored at its size with its ARGB picture file. */
    private void assertFirstCustomMask(int width, int height) {
        try (Cursor c = rows()) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Mask_custom1", c.getString(c.getColumnIndex("name")));
            assertEquals(width, c.getInt(c.getColumnIndex("width")));
            assertEquals(height, c.getInt(c.getColumnIndex("height")));
            assertEquals(width * height * 4,
                    new File(mScreen.app.getFilesDir(), c.getString(c.getColumnIndex("_data"))).length());
        }
    }

    /** Masks a user made earlier, stored through the provider after the presets. */
    private static void storeUserMasks(int n) throws IOException, InterruptedException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        rows().close();
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int i = 1; i <= n; i++) {
            Thread.sleep(2);
            ContentValues values = new ContentValues();
            values.put("width", 8);
            values.put("height", 8);
            values.put("feature_point", MaskUtil.flattenFeaturePoints(landmarks()));
            values.put("name", "Mask_custom" + i);
            values.put("flag", 0);
            Uri uri = resolver.insert(MaskProvider.MASK_CONTENT_URI, values);
            try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "w");
                    OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
                MaskUtil.saveImage(out, picture);
            }
        }
    }

    @After
    public void leave() {
        mScreen.leave();
    }

    private void start() {
        mScreen = new MaskScreen();
        ShadowNativeBridge.faces = new float[][] {FACE};
        mScreen.frames(5);
    }

    @Test
    public void aFaceGetsAMaskDrawnAndChoosingOrCyclingChangesIt() {
        mScreen = new MaskScreen();
        // No face yet: after 3 s the guide text shows; no mask is drawn.
        MaskScreen.run(3000);
        assertTrue(mScreen.mainUi.isShowMaskGuideText());
        Draws.count = 0;
        ShadowNativeBridge.faces = new float[][] {FACE};
        mScreen.frames(5);
        assertFalse(mScreen.mainUi.isShowMaskGuideText());
        // The newest preset comes first; the face wears it, drawn once a frame.
        assertEquals("Mask_preset2", masks().getRenderMaskName());
        assertTrue(Draws.count >= 5);

        // A double tap on the face opens the strip on its mask: camera, album, preset 2, preset 1.
        tapFace(2);
        assertTrue(MaskSelector.getInstance().isShown());
        assertEquals(4, strip().getOriginalChildCount());
        pressItem(3, 50);
        assertEquals("Mask_preset1", masks().getRenderMaskName());

        // With the strip closed, a single tap gives the face the next mask.
        mScreen.app.findViewById(R.id.close_mask_selector).performClick();
        assertFalse(MaskSelector.getInstance().isShown());
        tapFace(1);
        MaskScreen.run(300);
        assertEquals("Mask_preset2", masks().getRenderMaskName());
    }

    @Test
    public void aMaskFromTheEditorIsStoredAndListedOnceNextToTheAddItems() throws IOException {
        start();
        tapFace(2);
        // The album item opens the editor on a picture from the album.
        pressItem(1, 50);
        MaskScreen.run(300);
        Intent edit = shadowOf(mScreen.app).getNextStartedActivityForResult().intent;
        assertEquals(MaskEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(MaskEditorActivity.EXTRA_VALUE_PICK_PICTURE,
                edit.getIntExtra(MaskEditorActivity.EXTRA_KEY_PICTURE_SELECT, -1));

        // The editor's result: a 600x900 face and its landmarks.
        Bitmap face = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        try (OutputStream out = mScreen.app.openFileOutput(MaskEditorActivity.TMP_MASK_IMAGE_PATH, 0)) {
            MaskUtil.saveImage(out, face);
        }
        mScreen.returnFrom(edit, Activity.RESULT_OK, new Intent()
                .putExtra(MaskEditorActivity.EXTRA_KEY_IMAGE_WIDTH, 600)
                .putExtra(MaskEditorActivity.EXTRA_KEY_IMAGE_HEIGHT, 900)
                .putExtra(MaskEditorActivity.EXTRA_KEY_FACE_POINT, landmarks())
                .putExtra(MaskEditorActivity.EXTRA_KEY_PICTURE_SELECT, 1));
        mScreen.frames(2);

        // Stored at most 500 px, as the first custom mask, with its picture file.
        assertFalse(new File(mScreen.app.getFilesDir(), MaskEditorActivity.TMP_MASK_IMAGE_PATH).exists());
        assertFirstCustomMask(333, 500);
        // Listed once, its icon right after the two add items.
        assertEquals(5, strip().getOriginalChildCount());
        Bitmap icon = ((BitmapDrawable) item(2).getDrawable()).getBitmap();
        assertEquals(48, icon.getWidth());
        assertEquals(ITEM, icon.getHeight());
    }

    @Test
    public void deletingAUserMaskRemovesItsRowAndFileAndAPresetRefuses() throws Exception {
        storeUserMasks(1);
        start();
        // The user's mask is the newest: the face wears it.
        assertEquals("Mask_custom1", masks().getRenderMaskName());
        File picture;
        try (Cursor c = rows()) {
            c.moveToFirst();
            picture = new File(mScreen.app.getFilesDir(), c.getString(c.getColumnIndex("_data")));
        }
        assertTrue(picture.exists());
        tapFace(2);

        // A long press on a preset asks nothing.
        pressItem(3, 700);
        assertNull(dialog());

        // A long press on the user's mask asks; OK deletes it.
        pressItem(2, 700);
        assertNotNull(MaskScreen.find(dialog(),
                mScreen.app.getString(R.string.label_ar_mask_hint_confirm_deleting_mask_text)));
        dialog().findViewById(R.id.button).performClick();
        mScreen.frames(2);
        try (Cursor c = rows()) {
            assertEquals(2, c.getCount());
        }
        assertFalse(picture.exists());
        assertEquals(4, strip().getOriginalChildCount());
        assertEquals("Mask_preset2", masks().getRenderMaskName());
    }

    @Test
    public void atThirtyMasksTheAddItemsAreDisabled() throws Exception {
        storeUserMasks(28);
        start();
        tapFace(2);
        assertEquals(32, strip().getOriginalChildCount());
        assertFalse(strip().getOriginalChildAt(0).isEnabled());
        assertFalse(strip().getOriginalChildAt(1).isEnabled());
        assertTrue(strip().getOriginalChildAt(2).isEnabled());

        // Tapping one tells the user to delete a mask first; no editor opens.
        pressItem(1, 50);
        MaskScreen.run(300);
        assertNotNull(MaskScreen.find(dialog(),
                mScreen.app.getString(R.string.label_ar_mask_hint_delete_mask_text)));
        assertNull(shadowOf(mScreen.app).getNextStartedActivityForResult());
    }

    @Test
    public void aPhotoTakenInPhotoModeGoesThroughTheEditorToAStoredMask() throws Exception {
        start();
        tapFace(2);
        // The camera item enters photo mode: the strip hides, a capture button shows, enabled
        // while a face is in the frame.
        pressItem(0, 50);
        MaskScreen.run(300);
        assertFalse(MaskSelector.getInstance().isShown());
        ViewGroup area = mScreen.app.findViewById(R.id.mask_photomode_button_area);
        View capture = area.getChildAt(0);
        assertTrue(capture.isEnabled());
        capture.performClick();
        mScreen.frames(2);

        // The picture taken opens the editor, which boxes the face in it; a tap returns it.
        Intent edit = shadowOf(mScreen.app).getNextStartedActivityForResult().intent;
        assertEquals(MaskEditorActivity.EXTRA_VALUE_TAKE_PICTURE,
                edit.getIntExtra(MaskEditorActivity.EXTRA_KEY_PICTURE_SELECT, -1));
        MaskEditorActivity editor = Robolectric.buildActivity(MaskEditorActivity.class, edit).setup().get();
        ViewGroup crops = editor.findViewById(R.id.face_crop_container);
        for (int i = 0; i < 200 && crops.getChildCount() == 0; i++) {
            Thread.sleep(10);
            MaskScreen.run(16);
        }
        crops.getChildAt(0).findViewById(R.id.rect).performClick();
        shadowOf(mScreen.app).receiveResult(edit, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        mScreen.frames(2);

        // The face's box in the 640x360 picture is stored as the first custom mask.
        assertFirstCustomMask(160, 180);
    }

    @Test
    public void inThePostEditPreviewADragMovesAndAPinchScalesTheMaskUntilSaved() {
        start();
        mScreen.app.findViewById(R.id.capture_btn).performClick();
        mScreen.frames(2);
        assertTrue(mScreen.mainUi.isShowPostEdit());
        float x = centreX();
        float width = widthX();

        // A drag from the face 64 px to the right moves its mask a tenth of the screen (GL: 0.2).
        View screen = mScreen.app.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        fingers(screen, down, MotionEvent.ACTION_DOWN, FACE_X);
        fingers(screen, down, MotionEvent.ACTION_MOVE, FACE_X + 32);
        fingers(screen, down, MotionEvent.ACTION_MOVE, FACE_X + 64);
        fingers(screen, down, MotionEvent.ACTION_UP, FACE_X + 64);
        mScreen.frames(1);
        assertEquals(x + 0.2f, centreX(), 1e-3);
        assertEquals(width, widthX(), 1e-3);

        // Two fingers on the mask spread apart: the pinch, from 200 to 400 px, makes it twice as
        // large.
        int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float at = FACE_X + 64;
        down = SystemClock.uptimeMillis();
        fingers(screen, down, MotionEvent.ACTION_DOWN, at);
        fingers(screen, down, MotionEvent.ACTION_POINTER_DOWN | pointer2, at, at + 100);
        fingers(screen, down, MotionEvent.ACTION_MOVE, at - 50, at + 150);
        fingers(screen, down, MotionEvent.ACTION_MOVE, at - 150, at + 250);
        fingers(screen, down, MotionEvent.ACTION_POINTER_UP | pointer2, at - 150, at + 250);
        fingers(screen, down, MotionEvent.ACTION_UP, at - 150);
        mScreen.frames(1);
        assertEquals(x + 0.2f, centreX(), 1e-3);
        assertEquals(2 * width, widthX(), 1e-3);

        // Saved: the viewfinder's mask is back in its place and size.
        mScreen.app.getWindow().getCallback().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mScreen.frames(1);
        assertFalse(mScreen.mainUi.isShowPostEdit());
        mScreen.frames(1);
        assertEquals(x, centreX(), 1e-3);
        assertEquals(width, widthX(), 1e-3);
    }
}
