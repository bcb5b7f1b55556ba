/*
 * Drives MaskEditorActivity through picking an album picture. A test-only provider answers the
 * picked URI with a file path, ShadowNativeBridge.faces supplies the detected face boxes, and a
 * resolve info gives the pick intent a target. The test waits for the face crop views, checks
 * their position and size, clicks the one shown, and then checks the result intent and the saved
 * mask image.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.cameraaddon.areffect.MaskScreen;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.areffect.ShadowNativeBridge;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MaskEditorActivityTest {
    /** The album's pictures: each row's file. */
    public static class Album extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees the path the test sets.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row for any URI; addRow with one value needs a one-column projection, or
            // MatrixCursor throws.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void boxesTheFacesOfAnAlbumPictureAndReturnsTheChosenFacesLandmarks() throws Exception {
        // A 400x300 picture with a face inside it and one across its right edge.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        // Only the picture's size, 400x300, matters to the numbers below.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Album.path = picture.getPath();
        Robolectric.setupContentProvider(Album.class, "album");
        // Each box is x, y, width, height as fractions: the first covers 100,75 to 200,225; the
        // second starts at x 320 and is 120 wide, so it reaches 440, past the 400 edge.
        ShadowNativeBridge.faces = new float[][] {{0.25f, 0.25f, 0.25f, 0.5f}, {0.8f, 0.5f, 0.3f, 0.3f}};
        ResolveInfo album = new ResolveInfo();
        album.activityInfo = new android.content.pm.ActivityInfo();
        album.activityInfo.packageName = "album";
        album.activityInfo.name = "album.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), album);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaskEditorActivity.class)
                .putExtra(MaskEditorActivity.EXTRA_KEY_PICTURE_SELECT, MaskEditorActivity.EXTRA_VALUE_PICK_PICTURE)
                .putExtra(MaskEditorActivity.EXTRA_KEY_ORIENTATION, Configuration.ORIENTATION_LANDSCAPE);
        // setup() takes the activity through create, start and resume, so the pick request is
        // already started.
        MaskEditorActivity editor = Robolectric.buildActivity(MaskEditorActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(editor);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album/1")));

        ViewGroup crops = editor.findViewById(R.id.face_crop_container);
        // Polls up to 200 times, 10 ms apart, stopping once a crop view exists.
        for (int i = 0; i < 200 && crops.getChildCount() == 0; i++) {
            Thread.sleep(10);
            MaskScreen.run(16);
        }
        // The picture is shown fit-centre: 480x360 from x 80. Only the whole face is boxed.
        assertEquals(1, crops.getChildCount());
        View crop = crops.getChildAt(0);
        View rect = crop.findViewById(R.id.rect);
        // The scale is 360/300 = 1.2: x = 80 + 100 * 1.2 = 200, y = 75 * 1.2 = 90.
        assertEquals(200f, crop.getX(), 0);
        assertEquals(90f, crop.getY(), 0);
        // 100 * 1.2 = 120 and 150 * 1.2 = 180.
        assertEquals(120, rect.getLayoutParams().width);
        assertEquals(180, rect.getLayoutParams().height);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mask_editor_message).getVisibility());

        rect.performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The face's size in picture pixels: 0.25 * 400 and 0.5 * 300.
        assertEquals(100, result.getIntExtra(MaskEditorActivity.EXTRA_KEY_IMAGE_WIDTH, 0));
        assertEquals(150, result.getIntExtra(MaskEditorActivity.EXTRA_KEY_IMAGE_HEIGHT, 0));
        assertEquals(1, result.getIntExtra(MaskEditorActivity.EXTRA_KEY_PICTURE_SELECT, -1));
        float[] landmarks = result.getFloatArrayExtra(MaskEditorActivity.EXTRA_KEY_FACE_POINT);
        assertEquals(110, landmarks.length);
        // The detector's landmark 0, as a fraction of the face's box.
        assertEquals(0.9f, landmarks[0], 1e-6);
        assertEquals(0.5f, landmarks[1], 1e-6);
        // 60000 bytes: 4 bytes for each pixel of the 100x150 face.
        assertEquals(100 * 150 * 4,
                new File(editor.getFilesDir(), MaskEditorActivity.TMP_MASK_IMAGE_PATH).length());
    }
}
