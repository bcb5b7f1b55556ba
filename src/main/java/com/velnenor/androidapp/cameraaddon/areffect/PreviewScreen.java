/*
 * Shows a just-captured photo or movie in a popup added to mParent, lets the user edit, share or
 * delete it, and turns capture callbacks from StandardUiApi into Listener events. In post-edit
 * mode the popup is transparent over the live effect and the file does not exist yet, so closing
 * with SAVE, EDIT or SHARE first requests a save; in view mode the saved file's thumbnail is shown
 * and edit or share start at once. close() stores its CloseReason in mCloseReason, and the later
 * save callbacks read it to choose between ending the sequence and opening an edit or share app.
 * setPath has to run before loadImage and show, and a 5-second handler timeout closes the popup
 * with SAVE.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.drararel.kmy.KmyAnalytics;
import com.drararel.kmy.KmyRender;
import com.velnenor.androidapp.cameraaddon.areffect.share.ShareActivity;
import com.velnenor.areffect.StandardUiApi;

import java.io.File;

/**
 * Picture or movie confirmation display.
 */
public class PreviewScreen implements StandardUiApi.CaptureListener {
    /**
     * Selects the MediaStore table and the thumbnail path; code compares only against
     * IMAGE_TYPE_PHOTO, so any other value takes the movie branch.
     */
    public static final int IMAGE_TYPE_PHOTO    = 0;
    public static final int IMAGE_TYPE_MOVIE    = 1;
    /**
     * Delay before mTimeoutRunnable closes the popup with SAVE.
     */
    private static final int TIMEOUT_MS = 5000;
    private final Context mContext;
    private final Handler mHandler;
    private final ViewGroup mParent;
    private final ViewGroup mPopup;
    private final Listener mListener;
    private String mPath;
    private int mType;
    /**
     * True when the capture is still unsaved and shown live, so edit and share must go through a
     * save first.
     */
    private boolean mPostEditMode;
    /**
     * Set while a view-mode save requested in onPicturePrepared is pending; onPictureTaken clears
     * it, and onResume aborts the save if it is still set.
     */
    private boolean mRequestSavePicture;
    private boolean mShowPostEditMessage;
    /**
     * Holds a Configuration orientation; it starts at 0, so the first setOrientation call with a
     * real orientation always applies the rotations.
     */
    private int mNowOrientation;
    /**
     * Raised only during removeView in close(), so isVisible reports false and a reentrant show()
     * does not re-add the popup mid-removal.
     */
    private boolean mClosing;
    private boolean mSkipPreview;
    /**
     * Set after an external edit or share activity starts, blocking a second launch until show()
     * or onResume clears it.
     */
    private boolean mUiLocked = false;
    private CloseReason mCloseReason = CloseReason.CANCEL;

    /**
     * Inflates the popup once and wires every button, so one instance is reused across captures
     * through setPath.
     */
    PreviewScreen(Context context, Handler handler, ViewGroup parent, Listener listener) {
        mContext = context;
        mHandler = handler;
        mParent = parent;
        mListener = listener;
        mPopup = createPopup();
        // Returns false so touches still reach the buttons; in post-edit mode any touch fades the
        // hint and cancels the timeout, leaving the popup up until the user acts.
        mPopup.setOnTouchListener((View v, MotionEvent event) -> {
            if (mPostEditMode) {
                dismissPostEditMessage();
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
        // In post-edit mode the file is not saved yet, so EDIT closes with a save request and
        // onPictureScanned opens the editor once the MediaStore URI exists.
        mPopup.findViewById(R.id.edit_btn).setOnClickListener((View v) -> {
            if (mPostEditMode) {
                close(CloseReason.EDIT);
            } else {
                startEditApp();
            }
        });
        // Same split as edit: post-edit saves first and shares from onPictureScanned, view mode
        // shares the existing file immediately.
        mPopup.findViewById(R.id.share_btn).setOnClickListener((View v) -> {
            if (mPostEditMode) {
                close(CloseReason.SHARE);
            } else {
                startShareApp();
            }
        });
        mPopup.findViewById(R.id.delete_btn).setOnClickListener((View v) -> {
            // The timeout is stopped while the confirm dialog is open; onCancel restarts it, but
            // with force false, so only outside post-edit mode.
            mHandler.removeCallbacks(mTimeoutRunnable);
            final MainUi ui = MainUi.getSelf();
            if (ui == null) {
                return;
            }
            ArEffectDialog.showNormal(ui.getDialogParent(), ArEffectDialog.EMPTY_RES_ID,
                                          R.string.cam_strings_file_delete_confirm_txt,
                                          new ArEffectDialog.OnCloseDialogListener() {
                @Override public void onSkip() {}
                @Override public void onAccept() {
                    // A file that is already gone just closes; otherwise the MediaStore row is
                    // removed first, because getUri finds it by path, and then the file itself.
                    File target = new File(mPath);
                    if (!target.exists()) {
                        close(CloseReason.CANCEL);
                        return;
                    }
                    if (MainUi.getSelf() == null) {
                        return;
                    }
                    Uri uri = getUri(mPath);
                    if (uri != null) {
                        mContext.getContentResolver().delete(uri, null, null);
                    }
                    // A failed file delete is only logged; the popup still closes with CANCEL.
                    if (!target.delete()) {
                        Util.debugLog("File is already deleted.");
                    }
                    close(CloseReason.CANCEL);
                }
                @Override public void onCancel() {
                    startTimeoutTimer(false);
                }
                @Override public void onReject() { }
                @Override public void onClose() { }
            }, android.R.string.ok, android.R.string.cancel);
        });
        // Width adjustments are applied once at construction, while the text container is
        // re-adjusted on every show().
        Util.changeViewSizeForWideScreen(mPopup.findViewById(R.id.preview_image));
        Util.changeRightButtonAreaForWideScreen(
                mPopup.findViewById(R.id.preview_right_button_area));
    }

    @SuppressLint("InflateParams")
    private ViewGroup createPopup() {
        return (ViewGroup)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.preview_screen, null, false);
    }

    /**
     * Looks up the row whose DATA column equals path in the image or video table chosen by mType,
     * then appends its _ID to the table URI; for example, id 42 gives the images URI ending in
     * /42. Returns null when the query yields no cursor or no rows, and closes the cursor whenever
     * one was returned.
     */
    private Uri getUri(String path) {
        Cursor cursor;
        if (mType == IMAGE_TYPE_PHOTO) {
            String[] projection = { MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA };
            cursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Images.ImageColumns.DATA + " = ?", new String[]{path}, null);
        } else {
            String[] projection = { MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA };
            cursor = mContext.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Video.VideoColumns.DATA + " = ?", new String[]{path}, null);
        }

        Uri uri = null;
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                if (mType == IMAGE_TYPE_PHOTO) {
                    Long id = cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns._ID));
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(String.valueOf(id)).build();
                } else {
                    Long id = cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Video.VideoColumns._ID));
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(String.valueOf(id)).build();
                }
            }
            cursor.close();
        }
        return uri;
    }

    /**
     * Does nothing if the popup is already attached. While mClosing is raised it skips the setup
     * and only clears the flag. The view background is black in view mode and transparent in
     * post-edit mode, and the timer is started with force true, so post-edit mode also times out
     * after 5 seconds.
     */
    public void show() {
        if (mParent.indexOfChild(mPopup) >= 0) {
            return;
        }
        if (!mClosing) {
            mParent.addView(mPopup);
            Util.setPaddingForNavigationBar(mPopup.findViewById(R.id.preview_screen_ui_container));
            Util.hideNavigationBar();

            Util.changeViewSizeForWideScreenExcludeRight(
                    Util.getCoreContext(),
                    mPopup.findViewById(R.id.preview_text_container));
            showPostEditMessage();
            MainUi ui = MainUi.getSelf();
            if (ui != null) {
                ui.mView.setBackgroundColor(mPostEditMode ? Color.TRANSPARENT : Color.BLACK);
                startTimeoutTimer(true);
                Util.sendAppViewGa(getClass().getSimpleName());
                if (mPostEditMode) {
                    StandardUiApi api = AREffectUiFragment.getApi();
                    if (api != null) {
                        api.onStartEdit();
                    }
                }
            }
            // Reopening clears any lock left by an earlier edit or share launch.
            mUiLocked = false;
        }
        mClosing = false;
    }

    /**
     * Public close uses SAVE, the same reason the timeout uses.
     */
    public boolean close() {
        return close(CloseReason.SAVE);
    }

    /**
     * Returns true when the request was consumed, even when the popup stays up. Example:
     * post-edit, share tapped, so the reason is SHARE; a save is requested, the popup stays with a
     * progress indicator, onSavingPicture(false) fires, and onPictureScanned later hides the
     * progress and starts sharing.
     */
    private boolean close(CloseReason reason) {
        final MainUi ui = MainUi.getSelf();
        if (ui == null) {
            return false;
        }
        if (reason.equals(CloseReason.SAVE)) {
            // For SAVE, a grid flag of "2" is lowered to "1", or a mask screen is closed instead;
            // either one consumes the call without closing the preview.
            if (KmyRender.getGridFlag("0").equals("2")) {
                KmyRender.setGridFlag("1");
                return true;
            }
            if (ui.onCloseMaskPreviewScreen()) {
                return true;
            }
        }
        // Only acts on a shown popup that is not mid-removal; otherwise returns false and leaves
        // mCloseReason unchanged.
        if (mPopup.isShown() && !mClosing) {
            mCloseReason = reason;
            StandardUiApi api = AREffectUiFragment.getApi();
            boolean isRequestSave = false;
            if (mPostEditMode) {
                // Any reason but CANCEL keeps the capture, so a save is requested; CANCEL discards
                // the pending picture.
                if (reason != CloseReason.CANCEL) {
                    if (api != null) {
                        api.requestSavePicture(true);
                    }
                    isRequestSave = true;
                } else {
                    if (api != null) {
                        api.abortSavePicture();
                    }
                }
            }
            ui.mView.setBackgroundColor(Color.TRANSPARENT);
            mHandler.removeCallbacks(mTimeoutRunnable);
            // EDIT and SHARE keep the popup, with progress, until the save finishes; SAVE and
            // CANCEL remove it right away.
            boolean closePopup = ((reason == CloseReason.EDIT) || (reason == CloseReason.SHARE))
                    ? false
                    : true;
            if (closePopup) {
                // mClosing brackets removeView so callbacks fired during removal see the popup as
                // not visible.
                mClosing = true;
                mParent.removeView(mPopup);
                mClosing = false;
                mListener.onRemoveView();
            } else {
                showProgress();
            }
            if (isRequestSave) {
                mListener.onSavingPicture(closePopup);
            } else {
                mListener.onClose();
            }
            if (mPostEditMode && api != null) {
                api.onEndEdit();
            }
            return true;
        }
        return false;
    }

    /**
     * Rotates the indicator and buttons to 0 degrees in landscape and 270 otherwise; for example,
     * portrait gives 270. A repeated value returns early.
     */
    public void setOrientation(int orientation) {
        if (mNowOrientation == orientation) {
            return;
        }
        mNowOrientation = orientation;
        int angle = (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 270;
        mPopup.findViewById(R.id.play_indicator).setRotation(angle);
        mPopup.findViewById(R.id.edit_btn).setRotation(angle);
        mPopup.findViewById(R.id.share_btn).setRotation(angle);
        mPopup.findViewById(R.id.delete_btn).setRotation(angle);
        updatePostEditMessage(mNowOrientation);
    }

    boolean isShowPostEdit() {
        return (isVisible() && mPostEditMode);
    }

    public boolean isVisible() {
        // True only while the popup is attached directly to mParent and not being removed.
        return (!mClosing && (mPopup.getParent() == mParent));
    }

    /**
     * Tears down unconditionally: it aborts a pending post-edit save, removes every child of
     * mParent, not only the popup, and fires both onRemoveView and onClose.
     */
    private void forceClose() {
        if (mPostEditMode) {
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.abortSavePicture();
            }
        }
        final MainUi ui = MainUi.getSelf();
        if (ui != null) {
            ui.mView.setBackgroundColor(Color.TRANSPARENT);
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        mParent.removeAllViews();
        mListener.onRemoveView();
        mListener.onClose();
        hideProgress();
    }

    /**
     * mCloseReason is reset to CANCEL here, so a new capture does not inherit the reason from an
     * earlier close().
     */
    void setPath(String path, int type, boolean postEdit, boolean skipPreview) {
        mPath = path;
        mCloseReason = CloseReason.CANCEL;
        mType = type;
        mPostEditMode = postEdit;
        mSkipPreview = skipPreview;
        // Clears any pending view-mode save flag from the previous capture.
        mRequestSavePicture = false;
    }

    /**
     * Does nothing when no path has been set. Post-edit mode hides the image view and keeps the
     * popup transparent so the live effect shows through.
     */
    void loadImage() {
        Bitmap thumbnail = null;
        if (mPath != null) {
            ImageView imageView = mPopup.findViewById(R.id.preview_image);
            if (mPostEditMode) {
                mPopup.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.GONE);
            } else {
                mPopup.setBackgroundColor(Color.BLACK);
                imageView.setVisibility(View.VISIBLE);
            }
            // A photo in view mode is decoded from disk; a failed decode leaves the previous
            // bitmap in the view.
            if (mType == IMAGE_TYPE_PHOTO) {
                // don't reload image at post-edit mode.
                if (!mPostEditMode) {
                    thumbnail = BitmapFactory.decodeFile(mPath);
                }
                mPopup.findViewById(R.id.play_indicator).setVisibility(View.INVISIBLE);
                imageView.setOnClickListener(null);
            } else {
                // A null video thumbnail returns early, before the play indicator and click
                // listener are updated.
                thumbnail = ThumbnailUtils.createVideoThumbnail(mPath,
                        MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                if (thumbnail == null) {
                    return;
                }
                // Rotate the video thumbnail to match the portrait orientation.
                if (mNowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(Util.getAngle(mNowOrientation));
                    thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
                            thumbnail.getHeight(), matrix, true);
                }
                mPopup.findViewById(R.id.play_indicator).setVisibility(View.VISIBLE);
                // A tap plays the movie through ACTION_VIEW with its MediaStore URI, and the
                // timeout is cancelled only once a URI is found.
                imageView.setOnClickListener((v) -> {
                    Activity activity = Util.getActivity();
                    if (activity == null) {
                        return;
                    }
                    Uri uri = getUri(mPath);
                    if (uri == null) {
                        return;
                    }
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(mPath));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mime);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Context coreContext = Util.getCoreContext();
                        if (coreContext != null) {
                            Toast.makeText(activity, coreContext.getResources().getString(
                                    R.string.error_other_text), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            }
        }
    }

    /**
     * A visible popup cannot survive the pause, so any dialog is closed and the popup is
     * force-closed. Otherwise a view-mode save that was requested but never reported taken is
     * aborted.
     */
    public void onResume() {
        if (isVisible()) {
            Util.debugLog("onResume!!!!!");
            mUiLocked = false;
            ArEffectDialog.getInstance().close();
            forceClose();
        } else if (mRequestSavePicture) {
            mRequestSavePicture = false;
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.abortSavePicture();
            }
        }
    }

    /**
     * Stops the timeout while paused; it is not restarted because onResume force-closes a visible
     * popup.
     */
    public void onPause() {
        if (isVisible()) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    @Override
    public void onPicturePrepared() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (mPostEditMode) {
            mListener.onEnterEditMode();
            if (api != null) {
                api.requestSavePicture(false);
            }
        } else {
            if (api != null) {
                mRequestSavePicture = true;
                api.requestSavePicture(true);
            }
        }
    }

    @Override
    public void onPictureTaken(String path, boolean isSuccess) {
        mRequestSavePicture = false;
        boolean closeAll = ((mCloseReason == CloseReason.EDIT)
                || (mCloseReason == CloseReason.SHARE))
                ? false
                : true;
        if (mPostEditMode) {
            if (!isSuccess) {
                mListener.onSavedPicture(path, false, closeAll);
                hideProgress();
                mListener.onClose();
            }
        } else {
            // When the preview is skipped, the result goes straight to the listener; otherwise the
            // UI switches to view mode.
            if (mSkipPreview) {
                mListener.onSavedPicture(path, isSuccess, closeAll);
            } else {
                mListener.onEnterViewMode();
            }
        }
    }

    @Override
    public void onPictureScanned(final String path, final Uri uri) {
        final boolean isSuccess = (uri != null);
        mHandler.post(() -> {
            if (mPostEditMode) {
                final boolean doClose = ((mCloseReason == CloseReason.EDIT)
                        || (mCloseReason == CloseReason.SHARE))
                        ? false
                        : true;
                // doClose ends the sequence; for EDIT or SHARE only the progress is hidden,
                // because the popup is still up.
                mListener.onSavedPicture(path, isSuccess, doClose);
                if (doClose) {
                    mListener.onClose();
                } else {
                    hideProgress();
                }
                if (!isSuccess) {
                    return;
                }
                // Only after a successful scan does the edit or share app open for the reason
                // stored by close(); SAVE and CANCEL stop here.
                switch (mCloseReason) {
                case EDIT:
                    startEditApp();
                    break;
                case SHARE:
                    startShareApp();
                    break;
                default:
                    break;
                }
            } else {
                if (mSkipPreview) {
                    if (isSuccess) {
                        mListener.onPictureScanned();
                    }
                }
            }
        });
    }

    @Override
    public void onPictureCanceled() {
        boolean doClose = ((mCloseReason == CloseReason.EDIT) || (mCloseReason == CloseReason.SHARE))
                ? false
                : true;
        mListener.onPictureCanceled(doClose);
    }

    @Override
    public void onPictureSaveError() {
        MainUi ui = MainUi.getSelf();
        if (ui != null) {
            ArEffectDialog.showNormal(ui.getDialogParent(),
                    R.string.error_dialog_title,
                    R.string.error_save_file);
        }
    }

    @Override
    public void onShutter() {
        // Nothing to do.
    }

    /**
     * Returns an empty string without an API; otherwise the fixed tags, with the hashtag parameter
     * appended after a space when it is non-empty.
     */
    private String getHashTag() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return "";
        }
        String hashTag = api.getParameter("hashtag");
        if ((hashTag == null) || "".equals(hashTag)) {
            return "#AReffect #Augmentedreality";
        }
        return "#AReffect #Augmentedreality " + hashTag;
    }

    /**
     * show() forces the timer in every mode; the delete dialog's onCancel passes false, so
     * post-edit mode is not re-timed.
     */
    private void startTimeoutTimer(boolean force) {
        if (force || !mPostEditMode) {
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);
        }
    }

    private final Runnable mTimeoutRunnable = () -> {
        close(CloseReason.SAVE);
    };

    /**
     * Opens ACTION_EDIT on the MediaStore URI, which is null when the path has no row, with the
     * MIME type taken from the file extension. The lock is set only when an activity actually
     * starts; otherwise a toast is shown.
     */
    private void startEditApp() {
        if (mUiLocked) {
            return;
        }

        Activity activity = Util.getActivity();
        if (activity == null) {
            return;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        Uri uri = getUri(mPath);
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mPath));
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, mime);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            mUiLocked = true;
        } else {
            Context coreContext = Util.getCoreContext();
            if (coreContext != null) {
                Toast.makeText(activity, coreContext.getResources().getString(
                        R.string.error_other_text), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying the stream URI and hashtag text, but does not start it
     * directly; after the resolve check it is handed to ShareActivity.
     */
    private void startShareApp() {
        if (mUiLocked) {
            return;
        }

        Activity activity = Util.getActivity();
        if (activity == null) {
            return;
        }
        final MainUi ui = MainUi.getSelf();
        if (ui == null) {
            return;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        final Uri uri = getUri(mPath);
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mPath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, getHashTag());
        intent.setType(mime);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            launchShareActivity(intent, mType);
            mUiLocked = true;
        } else {
            Context coreContext = Util.getCoreContext();
            if (coreContext != null) {
                Toast.makeText(activity, coreContext.getResources().getString(
                        R.string.error_other_text), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The hint is shown only in post-edit mode, for the current orientation.
     */
    private void showPostEditMessage() {
        mShowPostEditMessage = mPostEditMode;
        updatePostEditMessage(mNowOrientation);
    }

    /**
     * Returns 0 without a MainUi, while getHandCount returns -1 without an API.
     */
    private int getFaceCount() {
        MainUi ui = MainUi.getSelf();
        if (ui != null) {
            return ui.getFaceCount();
        }
        return 0;
    }

    private int getHandCount() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api != null) {
            return api.getHandsNumber();
        }
        return -1;
    }

    /**
     * Joins each age other than -1 with ";"; for example, 25, -1, 31 gives "25;31", and it returns
     * an empty string without an API.
     */
    private String getFaceAge() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api != null) {
            StringBuilder logBuilder = new StringBuilder();
            for (int faceage : api.getFaceAge()) {
                if (faceage != -1) {
                    if (!"".equals(logBuilder.toString())) {
                        logBuilder.append(";");
                    }
                    logBuilder.append(faceage);
                }
            }
            return logBuilder.toString();
        }
        return "";
    }

    /**
     * Same joining as getFaceAge, applied to gender codes; -1 entries are skipped.
     */
    private String getFaceGender() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api != null) {
            StringBuilder logBuilder = new StringBuilder();
            for (int facegender : api.getFaceGender()) {
                if (facegender != -1) {
                    if (!"".equals(logBuilder.toString())) {
                        logBuilder.append(";");
                    }
                    logBuilder.append(facegender);
                }
            }
            return logBuilder.toString();
        }
        return "";
    }

    /**
     * Swaps each "/" for ";"; for example, "0.8/0.3" becomes "0.8;0.3", matching the separator of
     * the other face strings.
     */
    private String getSmileScore() {
        String score = KmyAnalytics.getFaceSmileScore();
        return score.replaceAll("/", ";");
    }

    private boolean isSurfaceRecognized() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return false;
        }
        return api.isSurfaceRecognized();
    }

    /**
     * Hides both hints when the flag is off; otherwise shows only the one for the given
     * orientation.
     */
    private void updatePostEditMessage(int orientation) {
        if (!mShowPostEditMessage) {
            mPopup.findViewById(R.id.preview_screen_message).setVisibility(View.GONE);
            mPopup.findViewById(R.id.preview_screen_message_portrait).setVisibility(View.GONE);
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mPopup.findViewById(R.id.preview_screen_message).setVisibility(View.VISIBLE);
                mPopup.findViewById(R.id.preview_screen_message_portrait).setVisibility(View.GONE);
            } else {
                mPopup.findViewById(R.id.preview_screen_message).setVisibility(View.GONE);
                mPopup.findViewById(R.id.preview_screen_message_portrait).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the flag before animating, so later touches return early instead of restarting the
     * fade on the same view.
     */
    private void dismissPostEditMessage() {
        if (!mShowPostEditMessage) {
            return;
        }

        View view = null;
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = mPopup.findViewById(R.id.preview_screen_message);
        } else {
            view = mPopup.findViewById(R.id.preview_screen_message_portrait);
        }
        mShowPostEditMessage = false;
        Animation animation = AnimationUtils.loadAnimation(mContext,
                R.anim.preview_screen_message_fade_out);
        animation.setAnimationListener(new FadeoutAnimationListener(view));
        view.startAnimation(animation);
    }

    /**
     * Sets the view to GONE when the fade finishes, so the hint stays hidden afterward.
     */
    private static class FadeoutAnimationListener implements Animation.AnimationListener {
        private final View mView;

        FadeoutAnimationListener(View view) {
            mView = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Does nothing unless both MainUi and the API exist, and passes the share intent plus the
     * face, hand, smile, surface and 3D object data to ShareActivity.
     */
    private void launchShareActivity(Intent intent, int imageType) {
        final MainUi ui = MainUi.getSelf();
        StandardUiApi api = AREffectUiFragment.getApi();
        if ((ui != null) && (api != null)) {
            Activity activity = Util.getActivity();
            if (activity == null) {
                return;
            }
            activity.startActivity(
                    ShareActivity.getIntent(Util.getCoreContext(), intent, imageType,
                        getFaceCount(), getHandCount(), getSmileScore(),
                        isSurfaceRecognized(), getFaceGender(), getFaceAge(),
                        KmyAnalytics.getFaceObjectName(), KmyAnalytics.getHandObjectName(),
                        ui.get3dObjectTypes(), ui.get3dObjectMotions(),
                        ui.get3dObjectBodies(), ui.get3dObjectFacerigs()));
        }
    }

    /**
     * appStopSequence carries the close-reason test from the callbacks: false after EDIT or SHARE,
     * true otherwise.
     */
    public interface Listener {
        void onEnterEditMode();
        void onPictureCanceled(boolean appStopSequence);
        void onPictureScanned();
        void onEnterViewMode();
        void onSavingPicture(boolean appStopSequence);
        void onSavedPicture(String path, boolean isSuccess, boolean appStopSequence);
        void onRemoveView();
        void onClose();
    }

    /**
     * Shown only while an EDIT or SHARE close waits for the save; hidden on save failure, on a
     * kept-open scan, or on force close.
     */
    private void showProgress() {
        mPopup.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mPopup.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
    }

    /**
     * SAVE comes from close() and the timeout, CANCEL from delete and is also the default set by
     * setPath, EDIT and SHARE from the post-edit buttons.
     */
    private enum CloseReason {
        SAVE,
        CANCEL,
        EDIT,
        SHARE
    }
}
