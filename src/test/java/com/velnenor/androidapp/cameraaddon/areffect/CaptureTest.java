package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.velnenor.androidapp.cameraaddon.areffect.common.CoverActivity;
import com.velnenor.androidapp.cameraaddon.areffect.share.ShareActivity;

import host.MediaStoreProvider;
import host.ShadowGlView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/** Photo, video, preview and share, behind the signature check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CaptureTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private MainScreen mScreen;
    private AREffectApp mApp;

    @Before
    public void startBehindTheCheck() {
        // What a device has besides the main screen's start: its media store and file types, an
        // accelerometer; and a user who is past the first start.
        MediaStoreProvider.install();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainScreen.returningUser();
        mScreen = MainScreen.launch();
        mApp = mScreen.app;

        // Behind the check; the theme selector opens at the start and the user picks a theme.
        mScreen.startCore();
        mScreen.choose("Dive");
    }

    /** The user leaves: the activity ends, and the core's UI with it. */
    @After
    public void leave() {
        mScreen.destroy();
    }

    private ViewGroup preview() {
        return mApp.findViewById(R.id.preview_container);
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        mScreen.frames(1);
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    private static File[] files(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    private int rows(Uri table, File file) {
        try (Cursor c = mContext.getContentResolver().query(table, null, "_data = ?",
                new String[] {file.getPath()}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aPhotoLandsAsJpegWithExifAndMediaStoreRowAndDeleteRemovesBoth() throws Exception {
        mApp.findViewById(R.id.capture_btn).performClick();
        // The device is held upright, as a portrait, when the shutter falls; the screen is landscape.
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                accelerometer, new float[] {0, 9.8f, 0}).build());
        mScreen.frames(2);

        // The frame shows for editing, and it has landed as a JPEG in the media store.
        assertEquals(1, preview().getChildCount());
        File[] photos = files(Util.getPictPath());
        assertEquals(1, photos.length);
        File photo = photos[0];
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(640, exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertEquals(360, exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_CUSTOM_RENDERED, 0));
        // ExifUtil's thumbnail took the camera's place (160x90).
        assertEquals(120, exif.getThumbnailBitmap().getHeight());
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));

        // Delete, confirmed: the row and the file go, and the viewfinder comes back.
        click(preview(), R.id.delete_btn);
        click(mScreen.popup(), R.id.button);
        assertFalse(photo.exists());
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));
        assertEquals(0, preview().getChildCount());
        assertEquals(View.VISIBLE, mApp.findViewById(R.id.ui_root).getVisibility());
    }

    @Test
    public void aFullStorageRefusesTheCaptureWithItsDialog() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        mApp.getWindow().getCallback().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        mScreen.frames(2);

        TextView title = mScreen.popup().findViewById(R.id.title);
        assertEquals(mApp.getString(R.string.error_memory_full_title), title.getText().toString());
        assertEquals(0, preview().getChildCount());
        assertEquals(0, files(Util.getPictPath()).length);
    }

    private void installSendHandler(String pkg, String label) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Send");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(component)
                .nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void theShareChooserListsTwoHandlersSortedAndLaunchesTheChosenOne() throws Exception {
        installSendHandler("com.example.zeta", "Zeta");
        installSendHandler("com.example.alpha", "Alpha");
        mApp.findViewById(R.id.capture_btn).performClick();
        mScreen.frames(2);

        // Share from the preview: the edited picture is saved, then the chooser opens.
        click(preview(), R.id.share_btn);
        mScreen.frames(2);
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), chooser.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, chooser).setup().get();
        MainScreen.idle();
        ListView list = share.findViewById(R.id.share_list);
        assertEquals(2, list.getCount());
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertEquals("Zeta", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.zeta", "com.example.zeta.Send"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        File photo = files(Util.getPictPath())[0];
        assertEquals(1, rows((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM), photo));
        assertTrue(share.isFinishing());

        // The next chooser for a photo preselects the last choice, and in split-window mode the
        // cover comes up.
        ShareActivity again = Robolectric.buildActivity(ShareActivity.class, chooser).setup().get();
        assertEquals(1, ((ListView) again.findViewById(R.id.share_list)).getCheckedItemPosition());
        again.onMultiWindowModeChanged(true);
        assertEquals(CoverActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** Draws frames until the preview shows, for at most 5 s; the recorder saves on its own thread. */
    private void awaitPreview() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (preview().getChildCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            mScreen.frames(1);
        }
    }

    @Test
    public void anOverheatWhileRecordingStopsItKeepsTheMovieThenFinishes() throws Exception {
        mApp.findViewById(R.id.record_btn).performClick();
        mScreen.frames(1);
        // The device's thermal monitor reports an overheat: the recording stops at once, and the
        // activity finishes once the movie is saved.
        mApp.sendBroadcast(new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        MainScreen.idle();
        assertEquals(View.INVISIBLE, mApp.findViewById(R.id.record_ui).getVisibility());
        assertFalse(mApp.isFinishing());
        awaitPreview();
        assertEquals(1, files(Util.getMoviePath()).length);
        assertTrue(mApp.isFinishing());
    }

    @Test
    public void aRecordingStartedAndStoppedReachesThePreviewWithTheMovie() throws Exception {
        mApp.findViewById(R.id.record_btn).performClick();
        MainScreen.idle();
        View recording = mApp.findViewById(R.id.record_ui);
        TextView time = mApp.findViewById(R.id.time_text);
        assertEquals(View.VISIBLE, recording.getVisibility());
        // The next frame starts the recorder; the REC timer counts its seconds.
        mScreen.frames(1);
        assertEquals("REC 00:00", time.getText().toString());
        Thread.sleep(1000);
        mScreen.frames(8);
        assertTrue(time.getText().toString().matches("REC 00:0[1-9]"));

        click(mApp.getWindow().getDecorView(), R.id.record_stop_btn);
        assertEquals(View.INVISIBLE, recording.getVisibility());
        awaitPreview();

        // The movie is saved, scanned and previewed; the preview's delete removes that file.
        File[] movies = files(Util.getMoviePath());
        assertEquals(1, movies.length);
        File movie = movies[0];
        assertTrue(movie.length() > 0);
        assertEquals(1, preview().getChildCount());
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, movie));
        click(preview(), R.id.delete_btn);
        click(mScreen.popup(), R.id.button);
        assertFalse(movie.exists());
        assertEquals(0, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, movie));
    }
}
