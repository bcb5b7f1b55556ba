/*
 * Keeps an in-memory copy of the still masks stored in the mask content provider, each with its
 * image, feature points, name and flag, and does all loading, adding and removing on a private
 * background thread. The public methods only post messages to TaskHandler, whose handler methods
 * run one at a time, in posting order, on that thread. Results go to the listener through Notifier
 * on the main thread. The mask map is shared between the worker thread and callers of
 * getStillMask, so every access to it locks the map itself. Custom masks are named with a prefix
 * plus a number taken from a sorted pool of free numbers, which loading, adding and removing keep
 * in step with the database.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.mask.provider.MaskProvider;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Manages mask data.
 */
class MaskManager {
    /**
     * The maximum number of still mask data.
     */
    static final int MAX_STILL_MASK_COUNT = 30;
    /**
     * Names that contain this prefix are taken to end in a decimal number after it, for example
     * "Mask_custom3" gives 3, and that number is what the free-number pool tracks.
     */
    private static final String CUSTOM_MASK_NAME_PREFIX = "Mask_custom";
    private final Context mContext;
    private final HandlerThread mHandlerThread;
    private final TaskHandler mTaskHandler;
    private final Notifier mNotifier;
    /**
     * Keyed by mask id, which is the provider row id written as a decimal string. It is written on
     * the worker thread and read by getStillMask from any thread, so each use synchronizes on the
     * map.
     */
    private final HashMap<String, StillMask> mStillMaskMap;
    /**
     * Icon size in pixels from the mask_item_size dimension, passed to every StillMask created
     * here.
     */
    private final int mIconSize;
    /**
     * Free custom-mask numbers, sorted ascending so getCustomMaskName always hands out the
     * smallest one. Apart from the constructor, it is only read or changed inside TaskHandler
     * methods, which all run on the worker thread.
     */
    private final TreeSet<Integer> mUnusedCustomNumber;

    /**
     * Bundles the arguments of addStillMask into one object so they can travel to the worker
     * thread as a single Message.obj.
     */
    private static class MaskEditorData {
        public final String filename;
        public final int width;
        public final int height;
        final float[] featurePoints;
        public final int select;

        MaskEditorData(final String filename, final int width, final int height,
                final float[] featurePoints, final int select) {
            this.filename = filename;
            this.width = width;
            this.height = height;
            this.featurePoints = featurePoints;
            this.select = select;
        }
    }

    /**
     * Implement this interface if you want to know the changes which
     * happened in this class.
     */
    public interface Listener {
        /**
         * Called after the mask data is loaded.
         *
         * @param existingCount The number of existing masks.
         */
        void onStillMaskCountLoaded(int existingCount);

        /**
         * Called when mask data is updated.
         *
         * @param maskId The ID of the updated mask.
         * @param existent false if the data is added new one, true if not.
         */
        void onStillMaskUpdated(String maskId, boolean existent);
    }

    /**
     * Notifies the events to the specific listener on the main thread.
     */
    private static class Notifier extends Handler {
        private static final int ID_STILL_MASK_COUNT_LOADED = 1;
        private static final int ID_STILL_MASK_UPDATED = 2;
        /**
         * arg1 carries the existent flag: IN_LOAD (1) marks a mask read from the database during
         * loading, and IN_ADD (0) marks a newly added one.
         */
        private static final int IN_LOAD = 1;
        private static final int IN_ADD = 0;
        private Listener mListener;

        /**
         * Bound to the main looper, so handleMessage and the listener callbacks run on the main
         * thread no matter which thread posts the event.
         */
        Notifier() {
            super(Looper.getMainLooper());
        }

        /**
         * The listener is checked only when a message is handled, so events handled while it is
         * null are dropped rather than queued.
         */
        public void setListener(final Listener listener) {
            mListener = listener;
        }

        void notifyStillMaskCountLoaded(final int existingCount) {
            obtainMessage(ID_STILL_MASK_COUNT_LOADED, existingCount, 0).sendToTarget();
        }

        void notifyStillMaskUpdated(final String maskId, final boolean existent) {
            obtainMessage(ID_STILL_MASK_UPDATED, existent ? IN_LOAD : IN_ADD, 0, maskId)
                    .sendToTarget();
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case ID_STILL_MASK_COUNT_LOADED:
                    onStillMaskCountLoaded(msg.arg1);
                    break;
                case ID_STILL_MASK_UPDATED:
                    onStillMaskUpdated((String) msg.obj, msg.arg1 == IN_LOAD);
                    break;
                default:
                    /* unknown */
                    break;
            }
        }

        private void onStillMaskCountLoaded(final int existingCount) {
            if (mListener != null) {
                mListener.onStillMaskCountLoaded(existingCount);
            }
        }

        private void onStillMaskUpdated(final String maskId, final boolean existent) {
            if (mListener != null) {
                mListener.onStillMaskUpdated(maskId, existent);
            }
        }
    }

    /**
     * An inner class so it can reach the manager's fields. Its looper is the HandlerThread's, so
     * load, add and remove tasks never overlap.
     */
    private class TaskHandler extends Handler {
        static final int ID_LOAD = 1;
        static final int ID_ADD_STILL_MASK = 2;
        static final int ID_REMOVE_STILL_MASK = 3;

        TaskHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case ID_LOAD:
                    loadMasks();
                    break;
                case ID_ADD_STILL_MASK:
                    addStillMask((MaskEditorData) msg.obj);
                    break;
                case ID_REMOVE_STILL_MASK:
                    removeStillMask((String) msg.obj);
                    break;
                default:
                    /* unknown */
                    break;
            }
        }

        /**
         * Clears the map first so a reload keeps no stale entries, then rebuilds it from the
         * provider's rows, newest first.
         */
        private void loadMasks() {
            synchronized (mStillMaskMap) {
                mStillMaskMap.clear();
            }
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr
                    .query(MaskProvider.MASK_CONTENT_URI, new String[] {
                            "_id",
                            "width", "height",
                            "feature_point", "name",
                            "flag"
                    }, null, null, "created DESC");
            int originalStillMaskCount = 0;
            if (c != null) {
                originalStillMaskCount = c.getCount();
            }
            // Reports the raw row count before any image is read, or 0 when the query gives no
            // cursor. For example, 5 rows give 5 even if some images later fail.
            mNotifier.notifyStillMaskCountLoaded(originalStillMaskCount);

            if (c == null) {
                return;
            }

            // Rows whose image file is missing are collected here and deleted only after the
            // cursor is closed.
            final ArrayList<Integer> invalidIds = new ArrayList<Integer>();
            try {
                int colIdId = c.getColumnIndex("_id");
                int rowId;
                int width;
                int height;
                int flag;
                float[] featurePoints;
                String name;
                Bitmap bitmap;
                int colWidth = c.getColumnIndex("width");
                int colHeight = c.getColumnIndex("height");
                int colFeaturePoint = c.getColumnIndex("feature_point");
                int colName = c.getColumnIndex("name");
                int colFlag = c.getColumnIndex("flag");
                while (c.moveToNext()) {
                    rowId = c.getInt(colIdId);
                    width = c.getInt(colWidth);
                    height = c.getInt(colHeight);
                    flag = c.getInt(colFlag);
                    featurePoints = MaskUtil
                            .unflattenFeaturePoints(c.getString(colFeaturePoint));
                    name = c.getString(colName);
                    // The number is marked used as soon as the row is read; it is freed again
                    // below if the image file is missing.
                    removeUnusedNumber(name);
                    ParcelFileDescriptor pfd = null;
                    FileInputStream fis = null;
                    FileDescriptor fd = null;
                    try {
                        Uri uri = MaskProvider.MASK_CONTENT_URI;
                        // The image is addressed by appending the row id to the mask URI, so row 7
                        // is read from MASK_CONTENT_URI/7.
                        uri = Uri.withAppendedPath(uri, String.valueOf(rowId));
                        pfd = cr.openFileDescriptor(uri, "r");
                        if (pfd != null) {
                            fd = pfd.getFileDescriptor();
                            fis = new FileInputStream(fd);
                            bitmap = MaskUtil.loadImage(fis, width, height);
                        } else {
                            bitmap = null;
                        }
                    } catch (FileNotFoundException e) {
                        // A mask whose image file is missing is removed from the database.
                        invalidIds.add(rowId);
                        addUnusedNumber(name);
                        bitmap = null;
                    } catch (IOException e) {
                        bitmap = null;
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                /* ignore */
                            }
                        }
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (IOException e) {
                                /* ignore */
                            }
                        }
                    }

                    // Rows with no image are not put in the map and cause no update event.
                    if (bitmap == null) {
                        continue;
                    }
                    StillMask sm = new StillMask(String.valueOf(rowId), bitmap,
                            featurePoints, name, flag, mIconSize);
                    synchronized (mStillMaskMap) {
                        mStillMaskMap.put(sm.getMaskId(), sm);
                    }
                    mNotifier.notifyStillMaskUpdated(sm.getMaskId(), true);
                }
            } finally {
                c.close();
            }
            // Each missing-image row is removed through removeStillMask, which deletes the row;
            // its number was already freed in the catch above, since the map never held it. A
            // corrected count follows, so 5 rows with 2 missing files send 5 and then 3.
            if (invalidIds.size() > 0) {
                for (Integer inValidId : invalidIds) {
                    removeStillMask(String.valueOf(inValidId));
                }
                mNotifier.notifyStillMaskCountLoaded(originalStillMaskCount - invalidIds.size());
            }
        }

        /**
         * Reads and deletes the temporary image, scales it, inserts a row to get a URI, and writes
         * the image to that URI. Only then is the mask cached and reported with existent false. If
         * the write fails, the row is deleted and the name's number goes back to the pool.
         */
        private void addStillMask(final MaskEditorData editorData) {
            boolean isSaved = false;

            // Load created temp image
            Bitmap bmp = loadBitmapAndDeleteFile(editorData.filename, editorData.width,
                    editorData.height);
            // Returning here happens before a name is taken, so no custom number is used up.
            if (bmp == null) {
                Log.e("AR_effect", "Could not add mask data because "
                        + "bitmap could not be created.");
                return;
            }
            bmp = MaskProvider.scaleBitmap(bmp);
            final float[] featurePoints = editorData.featurePoints;
            // Takes the smallest free number, or gets an empty name when the pool is empty. An
            // empty name holds no prefix, so later pool updates leave it alone.
            String mask_name = getCustomMaskName();
            ContentValues cv = new ContentValues();
            // The stored size is that of the scaled bitmap, not the editor's size, so loadMasks
            // later decodes the image with the dimensions it was saved with.
            cv.put("width", bmp.getWidth());
            cv.put("height", bmp.getHeight());
            cv.put("feature_point", MaskUtil.flattenFeaturePoints(featurePoints));
            cv.put("name", mask_name);
            // New masks always start with the normal flag.
            cv.put("flag", MaskProvider.FLAG_NORMAL);
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = cr.insert(MaskProvider.MASK_CONTENT_URI, cv);
            if (uri == null) {
                Log.e("AR_effect", "Could not add mask data.");
                return;
            }

            FileOutputStream os = null;
            ParcelFileDescriptor pfd = null;
            FileDescriptor fd;
            try {
                pfd = cr.openFileDescriptor(uri, "w");
                if (pfd == null) {
                    Log.e("AR_effect", "Could not open mask image data.");
                } else {
                    fd = pfd.getFileDescriptor();
                    os = new FileOutputStream(fd);
                    MaskUtil.saveImage(os, bmp);
                    isSaved = true;
                }
            } catch (FileNotFoundException e) {
                Log.e("AR_effect", "Could not find mask image data.", e);
            } catch (IOException e) {
                Log.e("AR_effect", "Could not save mask image data.", e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                }
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                }
            }
            if (isSaved) {
                // The mask id is the last path segment of the inserted URI, that is, the new row
                // id, the same form loadMasks uses.
                StillMask sm = new StillMask(uri.getLastPathSegment(), bmp, featurePoints,
                        mask_name, MaskProvider.FLAG_NORMAL, mIconSize);
                synchronized (mStillMaskMap) {
                    mStillMaskMap.put(sm.getMaskId(), sm);
                }
                mNotifier.notifyStillMaskUpdated(sm.getMaskId(), false);
            } else {
                cr.delete(uri, null, null);
                addUnusedNumber(mask_name);
            }
        }

        /**
         * Example: with the pool holding {2, 5}, this returns "Mask_custom2" and leaves {5}.
         */
        private String getCustomMaskName() {
            if (mUnusedCustomNumber.size() > 0) {
                int numberOfCustomMake = mUnusedCustomNumber.first();
                mUnusedCustomNumber.remove(numberOfCustomMake);
                return CUSTOM_MASK_NAME_PREFIX + numberOfCustomMake;
            } else {
                return "";
            }
        }

        /**
         * Names without the prefix are ignored. The text from the prefix's length to the end is
         * parsed as the number, so that remainder must be a plain integer or parseInt throws
         * NumberFormatException.
         */
        private void removeUnusedNumber(final String name) {
            if (name.contains(CUSTOM_MASK_NAME_PREFIX)) {
                int number = Integer.parseInt(name
                        .substring(CUSTOM_MASK_NAME_PREFIX.length(), name.length()));
                mUnusedCustomNumber.remove(number);
            }
        }

        /**
         * TreeSet ignores duplicates, so freeing the same number twice leaves a single entry.
         */
        private void addUnusedNumber(final String name) {
            if (name.contains(CUSTOM_MASK_NAME_PREFIX)) {
                int number = Integer.parseInt(name
                        .substring(CUSTOM_MASK_NAME_PREFIX.length(), name.length()));
                mUnusedCustomNumber.add(number);
            }
        }

        /**
         * Reads from the app's private files. The file is deleted after a read, after an
         * IOException, or when width or height is not positive, and kept only when it could not be
         * found. Returns null whenever no image was decoded.
         */
        private Bitmap loadBitmapAndDeleteFile(final String filename, final int width,
                final int height) {
            FileInputStream fis = null;
            boolean delete = true;
            Bitmap bmp = null;
            try {
                if (width > 0 && height > 0) {
                    fis = mContext.openFileInput(filename);
                    bmp = MaskUtil.loadImage(fis, width, height);
                }
            } catch (FileNotFoundException e) {
                delete = false;
            } catch (IOException e) {
                /* ignore */
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                }
            }
            if (delete) {
                mContext.deleteFile(filename);
            }
            return bmp;
        }

        /**
         * Frees the number of the cached mask's name before dropping it from the map. The provider
         * row is deleted whether or not the map held the id, which is what lets loadMasks remove
         * rows it never cached.
         */
        private void removeStillMask(final String maskId) {
            synchronized (mStillMaskMap) {
                StillMask mask = mStillMaskMap.get(maskId);
                if (mask != null) {
                    addUnusedNumber(mask.getName());
                }
                mStillMaskMap.remove(maskId);
            }
            mContext.getContentResolver().delete(
                    Uri.withAppendedPath(MaskProvider.MASK_CONTENT_URI, maskId), null, null);
        }
    }

    /**
     * Constructor.
     *
     * @param context The context of the application.
     */
    MaskManager(final Context context) {
        mContext = context;
        mHandlerThread = new HandlerThread(MaskManager.class.getSimpleName());
        // The thread must be started before getLooper, which waits for the looper to be ready and
        // returns null if the thread is not alive.
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("thread doesn't have Looper.");
        }
        mTaskHandler = new TaskHandler(looper);
        mNotifier = new Notifier();
        mStillMaskMap = new HashMap<String, StillMask>();
        mIconSize = mContext.getResources().getDimensionPixelSize(R.dimen.mask_item_size);
        // The pool holds the numbers from 1 to MAX_STILL_MASK_COUNT minus the preset count. For
        // example, if the resource gave 10, the numbers would be 1 to 20.
        int num = mContext.getResources().getInteger(R.integer.number_of_preset_mask);
        mUnusedCustomNumber = new TreeSet<Integer>();
        for (int i = 0; i < MAX_STILL_MASK_COUNT - num; i++) {
            mUnusedCustomNumber.add(i + 1);
        }
    }

    /**
     * Sets the listener to receive the event.
     *
     * @param listener The listener which mask manager notifies the events
     *            informed from this class.
     */
    public void setListener(final Listener listener) {
        mNotifier.setListener(listener);
    }

    /**
     * Stops this instance.
     */
    public void release() {
        // After quit, pending and later-posted tasks are not run, so load, add and remove calls
        // have no further effect.
        mHandlerThread.quit();
    }

    /**
     * Loads the data asynchronously. When the loading completed, a
     * notification event comes to listener.
     */
    public void load() {
        mTaskHandler.sendEmptyMessage(TaskHandler.ID_LOAD);
    }

    /**
     * Returns at once. On success, onStillMaskUpdated with existent false follows on the main
     * thread; on failure the listener is not told.
     */
    void addStillMask(final String filename, final int width, final int height,
            final float[] featurePoints, final int select) {
        mTaskHandler.obtainMessage(TaskHandler.ID_ADD_STILL_MASK, new MaskEditorData(filename,
                width, height, featurePoints, select)).sendToTarget();
    }
    /**
     * Queued after any earlier tasks, so it also applies to a mask whose add was posted before it.
     * The listener is not notified.
     */
    void removeStillMask(final String maskId) {
        mTaskHandler.obtainMessage(TaskHandler.ID_REMOVE_STILL_MASK, maskId).sendToTarget();
    }

    /**
     * Safe to call from any thread thanks to the lock. It returns null until a load or add task
     * has put that id in the map.
     */
    StillMask getStillMask(final String maskId) {
        synchronized (mStillMaskMap) {
            return mStillMaskMap.get(maskId);
        }
    }
}
