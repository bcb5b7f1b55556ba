/*
 * Shows a preview of the newest photo or video stored under a DCIM folder inside a container view,
 * with a frame and, for videos, an indicator. load() clears all state and starts two MediaStore
 * cursor loaders, one for images and one for videos. Each finished cursor goes to
 * updateImageThumbnail or updateVideoThumbnail. These pick the newest row whose file still exists
 * and compare its date taken with the other kind's, so the loader that finishes last cannot
 * replace a newer item with an older one. Images are decoded on the calling thread at reduced
 * size, while video thumbnails are fetched on a worker thread and applied back through mHandler;
 * both paths end by posting mThumbAnim.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;

import java.io.File;
import java.io.IOException;

/**
 * Controller for the thumbnail of the last captured image or video.
 */
class LastCapturedImageThumbnail {
    private static final int LOADER_ID_IMG = 1;
    private static final int LOADER_ID_VID = 2;
    /**
     * Number of empty cursor results, one per loader, after which there is nothing to show: when
     * both the image and the video query return no rows, the counter reaches this value and the
     * container is hidden.
     */
    private static final int TRUE_EMPTY = 2;

    private final ViewGroup mContainer;
    private final Activity mContext;
    private final ImageView mThumbnail;
    private final ImageView mThumbnailFrame;
    private final ImageView mVideoIndicator;

    /**
     * Posted to mHandler after a thumbnail is set. Clearing mShowAfterLoading after the first run
     * means the pop animation plays once per load even when both loaders post it. If the core
     * context is unavailable the flag stays set, so a later post can still show the container.
     */
    private final Runnable mThumbAnim = new Runnable() {
        @Override
        public void run() {
            if (mShowAfterLoading) {
                Context context = Util.getCoreContext();
                if (context != null) {
                    mContainer.setVisibility(View.VISIBLE);
                    final Animation anim = AnimationUtils.loadAnimation(context,
                            R.anim.photo_pop);
                    mContainer.startAnimation(anim);
                    mShowAfterLoading = false;
                }
            }
        }
    };

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this object; the video worker relies on it to return to that thread before touching views.
     */
    private final Handler mHandler = new Handler();

    /**
     * Counts loaders that returned an empty cursor during the current load; load() resets it to
     * zero.
     */
    private int mMediaIsEmpty;
    private boolean mShowAfterLoading;

    /**
     * Date-taken values of the chosen image and video, zero until a loader sets them; each update
     * method compares against the other kind's value to keep the newer item.
     */
    private long mImageDateTaken;
    private long mVideoDateTaken;
    private long mImageId;
    private long mVideoId;
    private Bitmap mBitmap;
    /**
     * Path of the file currently selected; lets the update methods skip work when a loader reports
     * the same file again.
     */
    String mFilePath;
    private Uri mUri;

    LastCapturedImageThumbnail(final Activity context, final ViewGroup container) {
        mContext = context;
        mContainer = container;
        mThumbnail = (ImageView) mContainer.findViewById(R.id.thumbnail);
        mThumbnailFrame = (ImageView) mContainer.findViewById(R.id.thumbnail_frame);
        mVideoIndicator = (ImageView) mContainer.findViewById(R.id.video_indicator);
    }

    /**
     * Loads the thumbnail.
     *
     * @param showAfterLoading If thumbnail should be shown or if loading is done in background.
     */
    public void load(final boolean showAfterLoading) {
        // Selection state is cleared before the loaders start, so the date comparisons in the
        // update methods only see values from this load.
        mMediaIsEmpty = 0;
        mThumbnail.setVisibility(View.INVISIBLE);
        deleteBitmap();
        mThumbnailFrame.setVisibility(View.INVISIBLE);
        mVideoIndicator.setVisibility(View.INVISIBLE);
        mImageId = 0;
        mVideoId = 0;
        mImageDateTaken = 0;
        mVideoDateTaken = 0;
        mUri = Uri.parse("");
        mFilePath = null;

        mShowAfterLoading = showAfterLoading;
        // Each loader destroys itself in onLoadFinished, so these calls create fresh loaders and
        // query again instead of reusing a previous result.
        mContext.getLoaderManager().initLoader(LOADER_ID_IMG, null, new ImageLoader());
        mContext.getLoaderManager().initLoader(LOADER_ID_VID, null, new VideoLoader());
    }

    /**
     * Release bitmap.
     */
    void deleteBitmap() {
        // Detaches the bitmap from the view before recycling it, so the view is not left holding a
        // recycled bitmap.
        mThumbnail.setImageBitmap(null);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Get the Uri of the media.
     *
     * @return Uri of the media.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Show the thumbnail.
     */
    public void show() {
        mContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the thumbnail.
     */
    public void hide() {
        mContainer.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("InlinedApi")
    private void updateImageThumbnail(final Cursor cursor) {
        if (cursor == null) {
            return;
        }

        Util.debugLog("AR_effect", "ImageLoader count = " + cursor.getCount());

        if (cursor.getCount() > 0) {
            // The loader sorts by DATE_TAKEN with no direction, which is ascending, so the last
            // row is the newest.
            cursor.moveToLast();

            String fileLocation = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            // Walks backwards past rows whose file no longer exists. For rows A(1000), B(2000),
            // C(3000) with C deleted, it moves from C to B and uses B. If no row has an existing
            // file, the method returns without showing anything and without counting the result as
            // empty.
            while (true) {
                final File file = new File(fileLocation);
                if (!file.exists()) {
                    if (!cursor.moveToPrevious()) {
                        // moveToPrevious return false when there are no more rows.
                        return;
                    }
                    fileLocation = cursor
                            .getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                } else {
                    break;
                }
            }

            mImageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            mImageDateTaken = cursor.getLong(
                    cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
            // If the video loader already chose an item taken strictly later, that video stays;
            // equal dates still let the image through.
            if (mImageDateTaken < mVideoDateTaken) {
                return;
            }
            // mFilePath is null right after load(), so the first result always passes this check.
            if (fileLocation.equals(mFilePath)) {
                return;
            }
            mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(mImageId)).build();
            mFilePath = fileLocation;
            Util.debugLog("AR_effect", "ImageLoader fileLocation = " + mFilePath);

            // Maps the EXIF orientation tag to a view rotation in degrees. Any other value leaves
            // 0, including a missing tag (default 0) and the mirrored orientations; a read failure
            // is logged and also leaves 0.
            int rotation = 0;
            try {
                ExifInterface exifInterface =
                        new ExifInterface(mFilePath);

                final int orientation = exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 0);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
            } catch (final IOException e) {
                Log.e("AR_effect", "", e);
            }

            final File file = new File(mFilePath);
            if (file.exists()) {
                if (mBitmap != null) {
                    mBitmap.recycle();
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of each dimension, e.g. a 4000x3000 photo becomes about
                // 500x375.
                options.inSampleSize = 8;
                mBitmap = BitmapFactory.decodeFile(mFilePath, options);
                // decodeFile returns null when the file cannot be decoded; in that case a
                // placeholder icon is shown unrotated and scaled up slightly.
                if (mBitmap == null) {
                    mThumbnail.setImageResource(R.drawable.cam_photo_stack_file_corrupted_icn);
                    mThumbnail.setRotation(0);
                    mThumbnail.setScaleX(1.13f);
                    mThumbnail.setScaleY(1.13f);
                } else {
                    mThumbnail.setImageBitmap(mBitmap);
                    mThumbnail.setRotation(rotation);
                    mThumbnail.setScaleX(1.0f);
                    mThumbnail.setScaleY(1.0f);
                }
                mThumbnail.setVisibility(View.VISIBLE);
                mThumbnailFrame.setVisibility(View.VISIBLE);
            }
            // Hidden here because the video branch turns it on only for video items.
            mVideoIndicator.setVisibility(View.INVISIBLE);
            // Removing any pending run before posting keeps at most one animation run queued.
            mHandler.removeCallbacks(mThumbAnim);
            mHandler.post(mThumbAnim);
        } else {
            mMediaIsEmpty++;
            if (mMediaIsEmpty == TRUE_EMPTY) {
                hide();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void updateVideoThumbnail(final Cursor cursor) {
        if (cursor == null) {
            return;
        }

        Util.debugLog("AR_effect", "VideoLoader count = " + cursor.getCount());

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            String fileLocation =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            while (true) {
                final File file = new File(fileLocation);
                if (!file.exists()) {
                    if (!cursor.moveToPrevious()) {
                        // moveToPrevious return false when there are no more rows.
                        return;
                    }
                    fileLocation =
                            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                } else {
                    break;
                }
            }

            mVideoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            mVideoDateTaken =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
            // Mirrors the image check: an image taken strictly later than this video wins, while
            // equal dates let the video replace it.
            if (mImageDateTaken > mVideoDateTaken) {
                return;
            }
            if (fileLocation.equals(mFilePath)) {
                return;
            }
            mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(mVideoId)).build();
            mFilePath = fileLocation;
            Util.debugLog("AR_effect", "VideoLoader fileLocation = " + mFilePath);
            // Clears the view at once while the video thumbnail is fetched in the background.
            mThumbnail.setImageBitmap(null);

            // Cancels a queued pop so the container is not shown before the video thumbnail
            // arrives.
            mHandler.removeCallbacks(mThumbAnim);
            // Don't load the video thumbnail on main thread.
            new Thread(new Runnable() {
                // Copies the current selection into the worker, because a later load() or the
                // image loader may change these fields while the thread runs.
                private final long dateTaken = mVideoDateTaken;
                private final long id = mVideoId;
                private final String path = mFilePath;
                Bitmap mBitmapTmp;

                @Override
                public void run() {
                    if (path == null) {
                        return;
                    }
                    if (new File(path).exists()) {
                        // Runs on the worker thread because MediaStore may have to generate the
                        // thumbnail; the result can be null.
                        mBitmapTmp = MediaStore.Video.Thumbnails.getThumbnail(
                                mContext.getContentResolver(), id,
                                MediaStore.Video.Thumbnails.MINI_KIND, null);

                        // The result is applied on mHandler's thread, where the other view updates
                        // happen.
                        mHandler.post(() -> {
                            // Re-checks against the current image date, because the image loader
                            // may have picked a newer image while the thumbnail was loading.
                            if (mImageDateTaken > dateTaken) {
                                // If the image is taken after the video,
                                // don't update UI.
                                return;
                            }
                            if (mBitmap != null) {
                                mBitmap.recycle();
                            }
                            mBitmap = mBitmapTmp;
                            if (mBitmap != null) {
                                mThumbnail.setImageBitmap(mBitmap);
                                mThumbnail.setScaleX(1.0f);
                                mThumbnail.setScaleY(1.0f);
                            } else {
                                Context context = Util.getCoreContext();
                                if (context != null) {
                                    mThumbnail.setImageDrawable(
                                            ResourceUtil.getDrawable(context.getResources(),
                                                    R.drawable.cam_photo_stack_file_corrupted_icn));
                                    mThumbnail.setScaleX(1.13f);
                                    mThumbnail.setScaleY(1.13f);
                                }
                            }
                            mThumbnail.setVisibility(View.VISIBLE);
                            mThumbnailFrame.setVisibility(View.VISIBLE);
                            mVideoIndicator.setVisibility(View.VISIBLE);
                            mThumbnail.setRotation(0);
                            mHandler.removeCallbacks(mThumbAnim);
                            mHandler.post(mThumbAnim);
                        });
                    }
                }
            }).start();
        } else {
            mMediaIsEmpty++;
            if (mMediaIsEmpty == TRUE_EMPTY) {
                hide();
            }
        }
    }

    private class VideoLoader
            implements LoaderManager.LoaderCallbacks<Cursor> {

        @SuppressLint("InlinedApi")
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            Loader<Cursor> ret = null;
            // Any other id returns null; only LOADER_ID_VID is handled here.
            if (id == LOADER_ID_VID) {
                final String orderBy = MediaStore.Video.Media.DATE_TAKEN;
                final String[] projection = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_TAKEN
                };
                // Limits results to files whose path contains a /DCIM/ folder segment, such as
                // .../DCIM/Camera/clip.mp4.
                final String selection =
                        MediaStore.Video.Media.DATA
                                + " LIKE '%/" + Environment.DIRECTORY_DCIM + "/%'";
                ret = new CursorLoader(
                        mContext,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        null,
                        orderBy);
            }
            return ret;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            updateVideoThumbnail(cursor);
            // Destroying the loader after its one result stops further callbacks on content
            // changes and lets the next load() start a new query.
            mContext.getLoaderManager().destroyLoader(LOADER_ID_VID);
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // nothing
        }
    }

    private class ImageLoader
            implements LoaderManager.LoaderCallbacks<Cursor> {
        @SuppressLint("InlinedApi")
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            Loader<Cursor> ret = null;
            // Any other id returns null; only LOADER_ID_IMG is handled here.
            if (id == LOADER_ID_IMG) {
                final String orderBy = MediaStore.Images.Media.DATE_TAKEN;
                final String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_TAKEN
                };
                final String selection =
                        MediaStore.Images.Media.DATA
                                + " LIKE '%/" + Environment.DIRECTORY_DCIM + "/%'";
                // Ascending DATE_TAKEN order is what updateImageThumbnail relies on when it starts
                // from the last row.
                ret = new CursorLoader(
                        mContext,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        null,
                        orderBy);
            }
            return ret;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            updateImageThumbnail(cursor);
            // Same one-shot pattern as the video loader: the next load() gets a new query.
            mContext.getLoaderManager().destroyLoader(LOADER_ID_IMG);
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // nothing
        }
    }
}
