/*
 * Keeps the ordered list of still mask ids and the user-created mask count, and passes events
 * between the mask manager, the face manager, an optional attached selector and the listener given
 * at construction. Manager callbacks add ids to the list and, while a selector is attached, also
 * add items to it; attachSelector replays the whole list into a newly attached selector.
 * Selection, deletion and next-mask lookups read the same list, and mLastSelectedMask keeps the
 * latest choice for getRecommendStillMask.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * A class that gets data and provides it a mask selector (by using
 * {@link com.velnenor.androidapp.cameraaddon.areffect.mask.MaskSelector}). This class also has a
 * role of passing some events and informations between
 * {@link android.view.View.OnClickListener}s and a {@link FaceManager} and a {@link MaskManager}
 */
public class MaskSelectorViewModel implements MaskManager.Listener, FaceManager.Listener, MaskSelector.Listener {

    private final MaskManager mMaskManager;
    private final FaceManager mFaceManager;
    @Nullable
    private MaskSelector mMaskSelector;
    @NonNull
    private final Listener mListener;
    /**
     * Preset ids are appended and user-created ids go to the front. The list is also the lock that
     * guards itself and mStillMaskCount.
     */
    private final ArrayList<String> mStillMaskIds;
    @Nullable
    private String mLastSelectedMask;
    /**
     * Starts at the loaded count, rises by one per user-created update and falls by one per
     * deletion; preset updates never change it.
     */
    private int mStillMaskCount;

    /**
     * Registers with both managers at once, so ids that arrive before any selector is attached are
     * still kept in the list and replayed later by attachSelector.
     */
    MaskSelectorViewModel(@NonNull MaskManager maskManager, FaceManager faceManager, @NonNull Listener listener) {
        mMaskManager = maskManager;
        mMaskManager.setListener(this);
        mFaceManager = faceManager;
        mFaceManager.setListener(this);
        mListener = listener;
        mStillMaskIds = new ArrayList<>();
    }

    public void initialize() {
        mLastSelectedMask = null;
    }

    @Override
    public void onStillMaskCountLoaded(int stillMaskCount) {
        synchronized (mStillMaskIds) {
            mStillMaskCount = stillMaskCount;
            updateStillMaskCount();
        }
    }

    /**
     * Example: list [p1] plus user-created u1 becomes [u1, p1] and the count rises by one; a
     * preset p2 then gives [u1, p1, p2] with no count change. A selector item is added only if the
     * manager returns the mask, but the id is listed either way.
     */
    @Override
    public void onStillMaskUpdated(String maskId, boolean isPreset) {
        synchronized (mStillMaskIds) {
            if (isPreset) {
                mStillMaskIds.add(maskId);
            } else {
                mStillMaskIds.add(0, maskId);
            }
            if (mMaskSelector != null) {
                StillMask stillMask = mMaskManager.getStillMask(maskId);
                if (stillMask != null) {
                    if (isPreset) {
                        mMaskSelector.addItem(stillMask);
                    } else {
                        mMaskSelector.addUserCreatedItem(stillMask);
                    }
                }
            }
            if (!isPreset) {
                mStillMaskCount++;
                updateStillMaskCount();
            }
        }
    }

    @Override
    public void onFaceDetected(int faceId) {
        if (mMaskSelector != null) {
            FaceManager.FaceRectData data = mFaceManager.getFaceRect(faceId);
            if (data != null) {
                mMaskSelector.updateFaceFrameView(faceId, data.maskId, data.rect, data.roll);
            }
        }
    }

    @Override
    public void onFaceLost(int faceId) {
        if (mMaskSelector != null) {
            mMaskSelector.removeFaceFrameView(faceId);
        }
    }

    /**
     * An id the manager does not know is dropped, with no change to the last selection and no
     * listener call.
     */
    @Override
    public void onMaskSelected(int faceId, String maskId) {
        StillMask selectedMask = mMaskManager.getStillMask(maskId);
        if (selectedMask != null) {
            mLastSelectedMask = maskId;
            mListener.onStillMaskSelected(faceId, selectedMask);
        }
    }

    /**
     * A face with no mask, or no attached selector, changes nothing.
     */
    @Override
    public void onFaceSelected(int faceId) {
        if (mMaskSelector != null) {
            StillMask mask = mFaceManager.getMask(faceId);
            if (mask != null) {
                mLastSelectedMask = mask.getMaskId();
                mMaskSelector.selectFace(faceId, mLastSelectedMask, true);
            }
        }
    }

    @Override
    public void onMaskLongSelected(String maskId) {
        StillMask selectedMask = mMaskManager.getStillMask(maskId);
        if (selectedMask != null) {
            mListener.onStillMaskLongSelected(selectedMask);
        }
    }

    @Override
    public void onEnterPhotoMode() {
        mListener.onEnterPhotoMode();
    }

    @Override
    public void onExitPhotoMode() {
        mListener.onExitPhotoMode();
    }

    @Override
    public void onReachLimitStillMaskCount() {
        mListener.onReachLimitStillMaskCount();
    }

    public void clear() {
        synchronized (mStillMaskIds) {
            mStillMaskIds.clear();
        }
    }

    /**
     * Control items go in first, then every listed mask through addItem, user-created ones
     * included, and the control items' enabled state is set from the current count.
     */
    void attachSelector(MaskSelector maskSelector) {
        mMaskSelector = maskSelector;
        mMaskSelector.setListener(this);
        synchronized (mStillMaskIds) {
            mMaskSelector.addControlItems();
            for (String maskId : mStillMaskIds) {
                StillMask stillMask = mMaskManager.getStillMask(maskId);
                if (stillMask != null) {
                    mMaskSelector.addItem(stillMask);
                }
            }
            updateStillMaskCount();
        }
    }

    /**
     * Returns at once when nothing is attached, so a second call does nothing.
     */
    void detachSelector() {
        if (mMaskSelector == null) {
            return;
        }
        mMaskSelector.reset();
        mMaskSelector.forceClose();
        mMaskSelector.setListener(null);
        mMaskSelector = null;
    }

    /**
     * The replacement for faces wearing the deleted mask is the mask now at the removed index, or
     * the new last one if the removed id was last. Example: with [a, b, c], deleting b picks c,
     * deleting c picks b, and deleting the only id picks null. A selector must be attached when
     * this is called.
     */
    void deleteStillMask(String maskId) {
        synchronized (mStillMaskIds) {
            int workingIndex = mStillMaskIds.indexOf(maskId);
            if (workingIndex < 0) {
                return; // already deleted
            }

            mStillMaskIds.remove(maskId);
            if (workingIndex >= mStillMaskIds.size()) {
                workingIndex = mStillMaskIds.size() - 1;
            }

            mMaskSelector.removeItem(maskId);
            StillMask recommendMask = null;
            if (workingIndex >= 0) {
                recommendMask = mMaskManager.getStillMask(mStillMaskIds.get(workingIndex));
            }
            // The last selection follows the replacement only when the face manager reports a
            // change and a replacement exists.
            if (mFaceManager.forceChangeMask(maskId, recommendMask, mMaskSelector.getSelectedFaceId())) {
                if (recommendMask != null) {
                    mLastSelectedMask = recommendMask.getMaskId();
                }
            }

            mStillMaskCount--;
            updateStillMaskCount();
        }
        // The manager removal runs after the lock is released.
        mMaskManager.removeStillMask(maskId);
    }

    /**
     * Prefers the last selected mask; if the manager returns nothing for it, falls back to the
     * first listed id, which is the newest user-created mask when any exist. Null when both fail.
     */
    @Nullable
    StillMask getRecommendStillMask() {
        synchronized (mStillMaskIds) {
            StillMask mask = mMaskManager.getStillMask(mLastSelectedMask);
            if (mask == null && mStillMaskIds.size() > 0) {
                mask = mMaskManager.getStillMask(mStillMaskIds.get(0));
            }
            return mask;
        }
    }

    /**
     * A null id behaves like getRecommendStillMask and records the result. Otherwise returns the
     * mask after the given id, wrapping round: with [a, b, c], c gives a. An unlisted id gives
     * null, and only a found mask updates the last selection.
     */
    @Nullable
    StillMask getNextStillMask(String maskId) {
        synchronized (mStillMaskIds) {
            if (maskId == null) {
                StillMask stillMask = getRecommendStillMask();
                if (stillMask != null) {
                    mLastSelectedMask = stillMask.getMaskId();
                }
                return stillMask;
            }

            StillMask targetMask = null;
            final int maskCount = mStillMaskIds.size();
            for (int i = 0; i < maskCount; i++) {
                if (maskId.equals(mStillMaskIds.get(i))) {
                    targetMask = mMaskManager.getStillMask(mStillMaskIds.get((i + 1) % maskCount));
                    if (targetMask != null) {
                        mLastSelectedMask = targetMask.getMaskId();
                    }
                    break;
                }
            }

            return targetMask;
        }
    }

    private void updateStillMaskCount() {
        if (mMaskSelector != null) {
            // Control items stay enabled only while fewer than MAX_STILL_MASK_COUNT (30) masks are
            // counted; at 30 they are disabled.
            mMaskSelector.setEnabledControlItems(mStillMaskCount < MaskManager.MAX_STILL_MASK_COUNT);
        }
    }

    /**
     * interface for passing some events and informations to intermediating components
     */
    public interface Listener {

        void onStillMaskSelected(int faceId, StillMask mask);

        void onStillMaskLongSelected(StillMask mask);

        void onReachLimitStillMaskCount();

        void onEnterPhotoMode();

        void onExitPhotoMode();

    }

}
