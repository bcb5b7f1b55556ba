/*
 * Lets the user pick one face from an image and hands it back to the caller as a cropped mask. The
 * image path comes either from the launching intent or from a gallery pick. initialize passes that
 * path to MaskEditorFaceController, whose listener callbacks are posted to mHandler. The callbacks
 * show the bitmap, work out where it sits inside the ImageView and pass the detected faces to
 * FaceCropView. When FaceCropView reports a touched face, its bitmap is written to a private
 * temporary file and the activity finishes with the size and part points as result extras. An
 * orientation listener keeps the hint text and dialog orientation in step with how the device is
 * held, and the chosen path is saved so a recreated activity restarts detection from it.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog;
import com.velnenor.androidapp.cameraaddon.areffect.NavigationBarController;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.common.BaseActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This is the activity that detects a face
 * and crops it from the given image.
 */
public class MaskEditorActivity extends BaseActivity {
    // take picture
    public static final int EXTRA_VALUE_TAKE_PICTURE = 0;
    // pick from album
    public static final int EXTRA_VALUE_PICK_PICTURE = 1;

    /**
     * Orientation, picture select and file path are read from the launching intent; width, height,
     * face point and picture select are written to the result intent.
     */
    public static final String EXTRA_KEY_ORIENTATION = "extra_key_mask_editor_orientation";
    public static final String EXTRA_KEY_IMAGE_WIDTH = "extra_key_mask_editor_image_width";
    public static final String EXTRA_KEY_IMAGE_HEIGHT = "extra_key_mask_editor_image_height";
    public static final String EXTRA_KEY_FACE_POINT = "extra_key_mask_editor_face_point";
    public static final String EXTRA_KEY_FILEPATH = "extra_key_mask_editor_filepath";
    public static final String EXTRA_KEY_PICTURE_SELECT = "extra_key_mask_editor_picture_select";

    /**
     * File name in app-private storage that receives the cropped face bitmap; the result carries
     * only its size and points, so the caller must open this file by name.
     */
    public static final String TMP_MASK_IMAGE_PATH = "tmpMaskImage";

    private static final int PICK_PICTURE_REQUEST_CODE = 1;
    /**
     * Bundle key for mFilePath, letting a recreated activity rerun detection on the same image
     * instead of asking for a picture again.
     */
    private static final String STATE_FILE_PATH = "file_path";

    private final MaskEditorFaceController mFaceController =
            new MaskEditorFaceController();
    FaceCropView mFaceCropView;
    private int mOrientation;
    /**
     * Becomes true only once at least one face is found; until then updateTextOrientation leaves
     * both hint texts untouched.
     */
    boolean mIsDetected;
    private OrientationEventListener mOrientationListener;
    final Handler mHandler = new Handler();
    private NavigationBarController mNavigationBarController;
    /**
     * -1 matches neither source value, so onCreate finishes at once when the extra is absent.
     */
    private int mSelect = -1;
    /**
     * Set only by initialize; while an album pick is pending it is still null, so the saved state
     * then holds null as well.
     */
    private String mFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mask_editor_root);
        mFaceCropView = (FaceCropView) findViewById(R.id.face_crop_container);
        Intent intent = getIntent();
        mOrientation = intent.getIntExtra(EXTRA_KEY_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);
        mSelect = intent.getIntExtra(EXTRA_KEY_PICTURE_SELECT, -1);
        String filename = null;
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString(STATE_FILE_PATH, null);
        }
        if (filename != null) {
            initialize(filename);
        } else {
            switch (mSelect) {
                case EXTRA_VALUE_TAKE_PICTURE:
                    filename = intent.getStringExtra(EXTRA_KEY_FILEPATH);
                    initialize(filename);
                    break;
                case EXTRA_VALUE_PICK_PICTURE:
                    // On recreation the picker started by the earlier instance is still pending,
                    // and its result arrives in this instance's onActivityResult, so it is not
                    // launched twice.
                    if (savedInstanceState == null) {
                        launchAlbum();
                    }
                    break;
                default:
                    // Returning here skips the navigation bar and listener setup for an activity
                    // that is already finishing.
                    finish();
                    return;
            }
        }
        mNavigationBarController = new NavigationBarController(this);
        mNavigationBarController.hide();
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Reported when the device lies flat, leaving the current orientation unchanged.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Compensate the sensor orientation with the current display rotation
                int displayRotation = Util.getDisplayRotation(MaskEditorActivity.this);
                // The sum is wrapped into 0..359; for example, a sensor value of 30 with a display
                // rotation of 90 gives 120.
                orientation = (orientation + displayRotation) % 360;
                // Only 60..119 switches to portrait, while 30..59 and 120..150 keep the current
                // value, giving a dead band against flicker; 120 from the example above therefore
                // changes nothing. Values outside 30..150 switch to landscape.
                if (orientation >= (90 - 60) && orientation <= (90 + 60)) {
                    if ((90 - 30) <= orientation && orientation < (90 + 30)) {
                        if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
                            updateOrientation(Configuration.ORIENTATION_PORTRAIT);
                        }
                    }
                } else if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                    updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
                }
            }
        };
        mOrientationListener.enable();
        // Runs once per chosen face, turning it into this activity's result.
        mFaceCropView.setTouchFaceListener((face -> {
            // Save the cropped face image to a temporary file
            try (FileOutputStream fos = openFileOutput(TMP_MASK_IMAGE_PATH, MODE_PRIVATE)) {
                MaskUtil.saveImage(fos, face.bitmap);
            } catch (IOException e) {
                // If the write fails, the caller receives RESULT_CANCELED with no extras.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_KEY_IMAGE_WIDTH, face.bitmap.getWidth());
            result.putExtra(EXTRA_KEY_IMAGE_HEIGHT, face.bitmap.getHeight());
            result.putExtra(EXTRA_KEY_FACE_POINT, face.getPartsPoint2D());
            // Echoes the source back so the caller knows whether the face came from a taken or a
            // picked picture.
            result.putExtra(EXTRA_KEY_PICTURE_SELECT, mSelect);
            setResult(RESULT_OK, result);
            finish();
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already enabled the listener; this re-enables it after onPause disabled it.
        mOrientationListener.enable();
        ArEffectDialog.getInstance().setNavigationbarController(mNavigationBarController);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationListener.disable();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILE_PATH, mFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing so it does not outlive the activity.
        ArEffectDialog.getInstance().forceClose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_PICTURE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The DATA column turns the picked content URI into a file path; if the cursor
                    // is null or has no row, initialize receives null.
                    Uri uri = data.getData();
                    try (Cursor cursor = getApplicationContext().getContentResolver().query(
                            uri, new String[]{MediaStore.Images.ImageColumns.DATA},
                            null, null, null)) {
                        String filename = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            filename = cursor.getString(cursor.getColumnIndex(
                                    MediaStore.Images.ImageColumns.DATA));
                        }
                        initialize(filename);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled pick ends the editor; any other result code leaves it open.
                    finish();
                }
                break;
        }
    }
    /**
     * Shows exactly one of the two message views for portrait or landscape; with any other
     * orientation value it changes neither.
     */
    final void updateTextOrientation() {
        if (mIsDetected) {
            TextView message = (TextView) findViewById(R.id.mask_editor_message);
            TextView messagePortrait = (TextView) findViewById(R.id.mask_editor_message_portrait);
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                message.setVisibility(View.GONE);
                messagePortrait.setVisibility(View.VISIBLE);

            } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                message.setVisibility(View.VISIBLE);
                messagePortrait.setVisibility(View.GONE);
            }
        }
    }
    /**
     * @param orientation current orientation of display.
     */
    private void updateOrientation(int orientation) {
        // Stored first because updateTextOrientation reads mOrientation.
        mOrientation = orientation;
        updateTextOrientation();
        ArEffectDialog.getInstance().setOrientation(orientation);
    }

    private void initialize(String filename) {
        mFilePath = filename;
        // The listener is set before detect runs so that no callback is missed.
        mFaceController.setListener(new MaskEditorFaceController.Listener() {
            @Override
            public void onDetected(List<MaskEditorFaceController.MaskEditorFace> detectedfaces) {
                // Posting runs the view updates on mHandler's thread, whatever thread the
                // controller calls back on.
                mHandler.post(() -> {
                    if (detectedfaces.size() > 0) {
                        mIsDetected = true;
                        mFaceCropView.updateFaceCrops(detectedfaces);
                        updateTextOrientation();
                    } else {
                        // No face found: an error dialog is shown, and closing it finishes the
                        // activity without a result.
                        ArEffectDialog.showNormal((ViewGroup) findViewById(R.id.mask_editor_popup_container),
                                        R.string.error_dialog_title,
                                        R.string.label_ar_mask_hint_no_face_text,
                                    new ArEffectDialog.OnCloseDialogListener() {
                                        @Override
                                        public void onClose() {
                                            finish();
                                        }

                                        @Override
                                        public void onAccept() {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onReject() {
                                        }

                                        @Override
                                        public void onSkip() {
                                        }
                                    }, android.R.string.ok, android.R.string.cancel);
                    }
                });
            }
            @Override
            public void onLoaded(Bitmap bitmap) {
                mHandler.post(() -> {
                    ImageView imageView =
                            (ImageView) findViewById(R.id.mask_editor_image);
                    imageView.setImageBitmap(bitmap);
                    // find displayed image area
                    int width = imageView.getWidth();
                    int height = imageView.getHeight();
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float ratio = Math.min(width / ((float) bitmapWidth),
                            height / ((float) bitmapHeight));
                    int imageWidth = (int) (bitmapWidth * ratio);
                    int imageHeight = (int) (bitmapHeight * ratio);
                    int left = (width - imageWidth) / 2;
                    int top = (height - imageHeight) / 2;
                    Rect imageArea = new Rect(left, top,
                            imageWidth + left, imageHeight + top);
                    // FaceCropView uses this rectangle to map face positions onto the displayed
                    // image.
                    mFaceCropView.initView(imageArea);
                });
            }
        });
        mFaceController.detect(filename);
    }

    private void launchAlbum() {
        // pick album image
        Intent albumIntent = new Intent(Intent.ACTION_PICK);
        albumIntent.setPackage("com.sonyericsson.album");
        albumIntent.setType("image/*");
        if (albumIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(albumIntent, PICK_PICTURE_REQUEST_CODE);
        } else {
            albumIntent = new Intent(Intent.ACTION_PICK);
            albumIntent.setType("image/*");
            if (albumIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(albumIntent, PICK_PICTURE_REQUEST_CODE);
            } else {
                Toast.makeText(this, R.string.error_other_text, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
