package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.androidapp.cameraaddon.areffect.AREffectUiFragment;
import com.velnenor.areffect.StandardUiApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to manage face detection result and mask application
 */
public class FaceManager {

    private final Notifier mNotifier = new Notifier();

    private static final int MAX_PREVIOUS_FACE = 11;

    private int mNumberFaces = 0;

    private final Set<Integer> mFaceIdSet = new HashSet<>();

    private final Map<Integer, Face> mFaceMap = new LinkedHashMap<>();

    private int mScreenWidth;

    private int mScreenHeight;

    private int mScreenX;

    private int mScreenY;

    /**
     * Class to receive face events
     */
    public interface Listener {
        /**
         * Called when a face is detected
         * @param faceId The detected face ID
         */
        void onFaceDetected(int faceId);

        /**
         * Called when a face is lost
         * @param faceId The lost face ID
         */
        void onFaceLost(int faceId);
    }

    /**
     * Sets a new face event listener
     * @param listener The new listener or null to disable callbacks
     */
    public void setListener(Listener listener) {
        mNotifier.setListener(listener);
    }

    /**
     * Gets face number
     * @return number
     */
    synchronized int getFaceNumber() {
        return mNumberFaces;
    }

    /**
     * Checks whether the given point lies inside the rectangle.
     * @param rect The face rectangle in screen coordinates
     * @param x X coordinate of the point
     * @param y Y coordinate of the point
     * @return true if the point is inside the rectangle
     */
    private boolean isTapFace (Rect rect, int x, int y) {
        // Rect.contains includes left/top, excludes right/bottom, and is false for an empty rect.
        return rect.contains(x, y);
    }

    /**
     * Calculation of the average value of each point in face. number count = previous.size() + 1
     */
    private void calcAveragePoint() {
        for (Face face : mFaceMap.values()) {
            face.points.x = face.current.x;
            face.points.y = face.current.y;
            face.points.width = face.current.width;
            face.points.height = face.current.height;
            face.points.roll = face.current.roll;
            face.points.partsNum = face.current.partsNum;
            System.arraycopy(face.current.partsPoint3D, 0, face.points.partsPoint3D, 0, face.current.partsPoint3D.length);

            // The current frame counts as one sample, so up to 1 + 11 = 12 frames are averaged.
            // Only the parts points are averaged; box and roll come from the current frame alone.
            int count = 1;

            if (face.previous.size() > 0) {
                for (FacePoints point : face.previous) {
                    for (int index = 0; index < point.partsPoint3D.length; index++) {
                        face.points.partsPoint3D[index] += point.partsPoint3D[index];
                    }
                }
                count += face.previous.size();
            }

            face.points.x /= 1;
            face.points.y /= 1;

            for (int index = 0; index < face.points.partsPoint3D.length; ++index) {
                face.points.partsPoint3D[index] /= count;
            }

            // The oldest sample is dropped even when the current frame is not stored. A frame with
            // fewer than 55 parts can therefore shrink the history from 11 to 10.
            if (face.previous.size() >= MAX_PREVIOUS_FACE) {
                face.previous.removeFirst();
            }

            // Only a complete set of 55 parts points is kept for averaging
            if (face.current.partsNum == FaceCommon.FACE_PARTS_NUMBER) {
                FacePoints newPoint = new FacePoints(face.current);
                face.previous.addLast(newPoint);
            }
        }
    }


    /**
     * Convert coordinate of face position 0~1 to OpenGL ES coordinate system.
     */
    private void convertGlPoint() {
        for (Face face : mFaceMap.values()) {
            float centerX = face.points.x;
            float centerY = face.points.y;
            float offsetX = face.points.width / 2;
            float offsetY = face.points.height / 2;

            face.points.width *= 2;
            face.points.height *= 2;
            // Box goes from 0..1 image space (center, size) to OpenGL ES space, where the span is
            // 2 and y points up, so x/y become the bottom-left corner. Example: center (0.5,
            // 0.25), size 0.2 x 0.4 gives width 0.4, height 0.8, x = -0.2, y = 0.5 - 0.4 = 0.1.
            face.points.x = (centerX - 0.5f) * 2f - face.points.width / 2;
            face.points.y = (0.5f - centerY) * 2f - face.points.height / 2;

            // centerX/centerY now hold the box's left and top edge in 0..1 space, because parts
            // points are relative to the box.
            centerX -= offsetX;
            centerY -= offsetY;

            for (int index = 0; index < FaceCommon.FACE_PARTS_NUMBER; ++index) {
                // A part at (0.5, 0.5) of the box above maps to 0.4 + 0.5 * 0.2 = 0.5 and 0.05 +
                // 0.5 * 0.4 = 0.25, which is (0, 0.5) in OpenGL ES space. The z values are left as
                // they are.
                float x = centerX + face.points.partsPoint3D[index * 3] * (offsetX * 2);
                float y = centerY + face.points.partsPoint3D[index * 3 + 1] * (offsetY * 2);
                face.points.partsPoint3D[index * 3] = (x - 0.5f) * 2f;
                face.points.partsPoint3D[index * 3 + 1] = (0.5f - y) * 2f;
            }
        }
    }

    /**
     * Apply the drag distance to the face coordinates.
     */
    private void updateDragPoint() {
        for (Face face : mFaceMap.values()) {
            face.points.x += face.dragDistanceX;
            // Screen y grows downward and OpenGL ES y grows upward, so the drag is subtracted on
            // y.
            face.points.y -= face.dragDistanceY;
            for (int index = 0; index < FaceCommon.FACE_PARTS_NUMBER; ++index) {
                face.points.partsPoint3D[index * 3] += face.dragDistanceX;
                face.points.partsPoint3D[index * 3 + 1] -= face.dragDistanceY;
            }
        }
    }

    /**
     * Scale the face coordinates around the face center by the draw scale factor.
     */
    private void updateScalePoint() {
        for (Face face : mFaceMap.values()) {
            float scaleFactor = face.drawScaleFactor;
            float centerX = face.points.x + face.points.width / 2;
            float centerY = face.points.y + face.points.height / 2;
            // Scaling around the center: new = c + s * (old - c). Example: y = 0.1, height 0.8
            // (center 0.5), s = 2 gives offset 0.5, y = -0.3, height 1.6, and the center stays at
            // 0.5.
            float scaledOffsetX = scaleFactor * centerX - centerX;
            float scaledOffsetY = scaleFactor * centerY - centerY;

            face.points.width *= scaleFactor;
            face.points.height *= scaleFactor;
            face.points.x = face.points.x * scaleFactor - scaledOffsetX;
            face.points.y = face.points.y * scaleFactor - scaledOffsetY;

            for (int index = 0; index < FaceCommon.FACE_PARTS_NUMBER; ++index) {
                face.points.partsPoint3D[index * 3] *= scaleFactor;
                face.points.partsPoint3D[index * 3] -= scaledOffsetX;
                face.points.partsPoint3D[index * 3 + 1] *= scaleFactor;
                face.points.partsPoint3D[index * 3 + 1] -= scaledOffsetY;
            }
        }
    }

    /**
     * Get face
     * @param faceId face ID
     * @return face or null
     */
    private Face getFace(int faceId) {
        return mFaceMap.get(faceId);
    }

    /**
     * Search for face at point.
     * @param touchX X coordinate on screen
     * @param touchY Y coordinate on screen
     * @return the topmost face at the point or null
     */
    private Face getTapFace(int touchX, int touchY) {
        List<Face> faceList = new ArrayList<>(mFaceMap.values());
        // The search runs from the end of insertion order, which is also the end of the
        // getFaceRenderData array. The list copy allows the backward walk.
        for (int index = faceList.size() - 1; index >= 0; --index) {
            Face face = faceList.get(index);
            if (isTapFace(getScreenCoordinateRect(face), touchX, touchY)) {
                return face;
            }
        }
        return null;
    }

    /**
     * Return Face object that is touched.
     * @return touched face or null
     */
    private Face getTouchedFace() {
        // When several faces are marked, the first in insertion order is used.
        for (Face face : mFaceMap.values()) {
            if (face.isTouched) {
                return face;
            }
        }
        return null;
    }

    /**
     * Return rectangle of face by coordinate of screen.
     * @param face target face
     * @return rectangle in screen coordinates
     */
    private Rect getScreenCoordinateRect(Face face) {
        return face.getScreenCoordinateRect();
    }

    /**
     * The class allow handling of face.
     */
    private class Face {
        /**
         * Both scale factors are clamped from below. Example: base 1.5 times pinch 0.2 gives 0.3,
         * which becomes 0.5.
         */
        private static final float MIN_SCALE = 0.5f; /* Minimum expansion and contractions ratio */

        /** Data in the current face */
        public final FacePoints current = new FacePoints();
        /** Data in the previous face */
        private final LinkedList<FacePoints> previous = new LinkedList<>();
        /** Average data in the face */
        final FacePoints points = new FacePoints();
        /** Accumulated horizontal drag distance */
        float dragDistanceX = 0;
        /** Accumulated vertical drag distance */
        float dragDistanceY = 0;
        /** Scale factor set by the user */
        float baseScaleFactor = 1f;
        /** The field to save scale factor to use to draw */
        float drawScaleFactor = 1f;
        /** Flag representing whether dragged up the face */
        private boolean isDragged;
        /** Flag to represent the user whether the reduced face */
        private boolean isPinchedIn;
        /** Flag represents whether the user were zoomed face */
        private boolean isPinchedOut;
        /** Flag indicating whether the user touched the faces */
        boolean isTouched;
        /** ID of one face */
        public int id;
        /** StillMask to apply the face */
        public StillMask mask;

        /**
         * Return rectangle of face by coordinate of screen.
         * @return face coordinate
         */
        Rect getScreenCoordinateRect() {
            // Reverses convertGlPoint: points.x/y are the bottom-left corner in OpenGL ES space.
            // With x = -0.2, y = 0.1, width 0.4, height 0.8 on a 1000 x 2000 screen at (0, 0), the
            // result is left 400, top 900 - 800 = 100, right 600, bottom 900. Before the first
            // calcFacePoint, points is all zero, which gives an empty rect.
            int offsetX = (int) (((points.x + 1) / 2) * mScreenWidth);
            int offsetY = (int) (((1 - points.y) / 2) * mScreenHeight);
            int width = (int) (points.width / 2 * mScreenWidth);
            int height = (int) (points.height / 2 * mScreenHeight);
            int left = mScreenX + offsetX;
            int right = left + width;
            int top = mScreenY + offsetY - height;
            int bottom = top + height;

            return new Rect(left, top, right, bottom);
        }

        /**
         * Update drag distance
         * @param shiftX Horizontal change between frames
         * @param shiftY Vertical change between frames
         */
        void updateDragDistance(float shiftX, float shiftY) {
            // Update distance that the face was moved
            shiftX /= mScreenWidth;
            // Pixels become OpenGL ES units, where the screen spans 2. Example: 100 px on a 1000
            // px wide screen gives 0.2. This needs a nonzero size from setScreenSize first.
            shiftY /= mScreenHeight;
            shiftX *= 2;
            shiftY *= 2;
            dragDistanceX += shiftX;
            dragDistanceY += shiftY;
            isDragged = true;
        }

        /**
         * Update the scale that is associated with the draw
         * @param scale scale factor relative to the base scale
         */
        void updateScaleFactor(float scale) {
            // update extent which is associated with draw
            drawScaleFactor = Math.max(baseScaleFactor * scale, MIN_SCALE);
        }

        /**
         * Update the scale that is associated with the base
         * @param scale scale factor relative to the base scale
         */
        void updateBaseScaleFactor(float scale) {
            // update extent which is associated with the base
            baseScaleFactor = Math.max(baseScaleFactor * scale, MIN_SCALE);
            // A scale of exactly 1 falls into the pinched-in branch.
            if (scale > 1) {
                isPinchedOut = true;
            } else {
                isPinchedIn = true;
            }
        }

        /**
         * Initialize the value associated with the drag.
         */
        void clearDragDistance() {
            dragDistanceX = 0;
            dragDistanceY = 0;
        }

        /**
         * Initialize the value associated with the scale.
         */
        void clearScale() {
            baseScaleFactor = 1f;
            drawScaleFactor = 1f;
        }

        /**
         * Get of face position
         * @return float[]
         */
        float[] getPartsPoint3D() {
            return points.partsPoint3D;
        }

        /**
         * Set a value of the current face position
         * @param index index in the parts array
         * @param value new value
         */
        void setCurrentPartsPoint3D(int index, float value) {
            current.partsPoint3D[index] = value;
        }

        /**
         * Returns ID of mask or null
         */
        String getMaskId() {
            return mask != null ? mask.getMaskId() : null;
        }

        float getRoll() {
            return points.roll;
        }

        float getPartsNum() {
            return points.partsNum;
        }

        /**
         * Returns name of mask or an empty string
         */
        String getMaskName() {
            return mask != null ? mask.getName() : "";
        }

        /**
         * Initialize the values associated with the touch.
         */
        void clearTouchedStatus() {
            isTouched = false;
            isDragged = false;
            isPinchedIn = false;
            isPinchedOut = false;
        }
    }


    /**
     * Class to hold face detection data
     */
    private static class FacePoints {
        /**
         * 55 parts with x, y, z each. z is always set to 0 by getFaceResult.
         */
        final float[] partsPoint3D = new float[FaceCommon.FACE_PARTS_NUMBER * 3];
        public float x;
        public float y;
        public float width;
        public float height;
        float roll;
        int partsNum;

        FacePoints() {
        }

        FacePoints(FacePoints point) {
            setFace(point);
        }

        public void setFace(FacePoints face) {
            x = face.x;
            y = face.y;
            width = face.width;
            height = face.height;
            roll = face.roll;
            partsNum = face.partsNum;
            System.arraycopy(face.partsPoint3D, 0, partsPoint3D, 0, face.partsPoint3D.length);
        }
    }

    /** Get face data to calculate average value and the coordinates convert.
     * @param model view model providing the recommended mask for new faces
     */
    synchronized void getFaceResult(MaskSelectorViewModel model) {
        // Load results from face detection logic
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }
        float[] parts = api.getFacePartsResult();

        if (parts == null) {
            return;
        }

        // This count includes faces that are skipped below for lack of a mask.
        mNumberFaces = (int) parts[0];

        Set<Integer> lostFaces = new HashSet<>(mFaceIdSet);
        mFaceIdSet.clear();

        for (int faceIndex = 0; faceIndex < mNumberFaces; ++faceIndex) {
            // Each face occupies 117 values following the face count
            int indexFace = faceIndex * FaceCommon.FACE_DATA_LENGTH;

            // Offsets inside each face record: +1 id, +2..+5 box x, y, width, height, +6 roll in
            // radians, +7 parts count, then 55 x/y pairs from +8 (7 + 110 = 117 values).
            int id = (int) parts[indexFace + 1];

            Face face = mFaceMap.get(id);
            // A new face keeps all-zero averaged points until the next calcFacePoint.
            if (face == null) {
                StillMask mask = model.getRecommendStillMask();
                // A skipped face is not put in mFaceIdSet or mFaceMap, so no detected event is
                // sent for it.
                if (mask == null) {
                    // Cannot associate effect with face. So do ignore this face.
                    continue;
                }
                face = new Face();
                face.id = id;
                face.mask = mask;
                mFaceMap.put(id, face);
            }

            mFaceIdSet.add(id);
            lostFaces.remove(id);

            face.current.x = parts[indexFace + 2];
            face.current.y = parts[indexFace + 3];
            face.current.width = parts[indexFace + 4];
            face.current.height = parts[indexFace + 5];
            // Roll is negated and turned from radians into degrees. Java's % keeps the sign, so
            // the result lies in (-360, 360). Example: 0.5 * PI gives -90.
            face.current.roll = (float) (-parts[indexFace + 6]
                    * 180 / Math.PI % 360);
            face.current.partsNum = (int) parts[indexFace + 7];
            for (int index = 0; index < FaceCommon.FACE_PARTS_NUMBER; ++index) {
                float x = parts[indexFace + 8 + index * 2];
                float y = parts[indexFace + 9 + index * 2];
                face.setCurrentPartsPoint3D(index * 3, x);
                face.setCurrentPartsPoint3D(index * 3 + 1, y);
                face.setCurrentPartsPoint3D(index * 3 + 2, 0);
            }
        }

        // Only IDs that were reported last time and are missing now are lost. Their averaging
        // history and drag/scale state go with them.
        for (int id : lostFaces) {
            mFaceMap.remove(id);
        }

        mNotifier.sendFaceEvent(mFaceIdSet, lostFaces);
    }

    /**
     * Make calculations of each point in face data.
     */
    synchronized void calcFacePoint() {
        // The order matters because every step rewrites points in place. Averaging restarts from
        // current, and conversion expects 0..1 values. Scaling is around the undragged box center,
        // and the drag shift is added last.
        calcAveragePoint();
        convertGlPoint();
        updateScalePoint();
        updateDragPoint();
    }

    /**
     * Serves to get face data used for rendering
     */
    synchronized FaceRenderData[] getFaceRenderData() {
        int size = mFaceMap.size();
        if (size > 0) {
            FaceRenderData[] data = new FaceRenderData[size];
            Object[] faces = mFaceMap.values().toArray();
            for (int index = 0; index < faces.length; index++) {
                data[index] = new FaceRenderData((Face) faces[index]);
            }

            return data;
        } else {
            // Returns null rather than an empty array when no face is tracked.
            return null;
        }
    }

    /**
     * Get mask data of the face at the touched point
     * @param touchedX X coordinate
     * @param touchedY Y coordinate
     * @return FaceIdData on touched or null
     */
    synchronized FaceIdData getTouchedMaskIdData(int touchedX, int touchedY) {
        Face face = getTapFace(touchedX, touchedY);
        return face != null ? new FaceIdData(face) : null;
    }

    /**
     * Get rectangle of the target face
     * @param faceId face ID
     * @return rectangle data or null
     */
    synchronized FaceRectData getFaceRect(int faceId) {
        Face face = getFace(faceId);
        return face != null ? new FaceRectData(face) : null;
    }

    /**
     * Get StillMask which is associate with target faceId's face.
     * @param faceId face ID
     * @return StillMask object
     */
    synchronized StillMask getMask(int faceId) {
        Face face = getFace(faceId);
        return face != null ? face.mask : null;
    }

    /**
     * Set isTouched status true of the face which is exist at point.
     * @param x X coordinate on screen
     * @param y Y coordinate on screen
     */
    synchronized void setTouchStatus(int x, int y) {
        Face face = getTapFace(x, y);
        if (face != null) {
            face.isTouched = true;
        }
    }

    /**
     * Update StillMask object on the target faceId.
     * @param faceId face ID
     * @param mask new StillMask
     */
    synchronized void updateMask(int faceId, StillMask mask) {
        Face face = getFace(faceId);
        if (face != null) face.mask = mask;
    }

    /**
     * Update drag distance in OpenGL ES coordinate system.
     * @param distanceX x distance
     * @param distanceY y distance
     */
    synchronized void updateDragDistance(float distanceX, float distanceY) {
        Face face = getTouchedFace();
        if (face != null) {
            face.updateDragDistance(distanceX, distanceY);
        }
    }

    /**
     * Update scale factor for draw field.
     * @param scale factor
     */
    synchronized void updateScaleFactor(float scale) {
        // The draw scale is the base scale times the gesture's scale, and the base is not changed.
        // updateBaseScaleFactor keeps the result as the new base.
        Face face = getTouchedFace();
        if (face != null) {
            face.updateScaleFactor(scale);
        }
    }

    /**
     * Update base scale factor.
     *
     * @param scale factor
     */
    synchronized void updateBaseScaleFactor(float scale) {
        Face face = getTouchedFace();
        if (face != null) {
            face.updateBaseScaleFactor(scale);
        }
    }

    /**
     * Check and return result whether a face is touched or not.
     * @return true if a face has been touched, false otherwise
     */
    synchronized boolean hasTouchedFace() {
        for (Face face : mFaceMap.values()) {
            if (face.isTouched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initialize the flag is-touched.
     */
    synchronized void clearTouchedStatus() {
        for (Face face : mFaceMap.values()) {
            face.clearTouchedStatus();
        }
    }

    /**
     * Set screen size
     * @param x screen pos x
     * @param y screen pos y
     * @param width screen width
     * @param height screen height
     */
    synchronized void setScreenSize(int x, int y, int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        mScreenX = x;
        mScreenY = y;
    }

    /**
     * Reset face data
     */
    public synchronized void clear() {
        // mFaceIdSet is kept, so the next detection result still reports those IDs as lost.
        mFaceMap.clear();
    }

    /**
     * Clear drag distances.
     */
    synchronized void clearDragDistance() {
        for (Face face : mFaceMap.values()) {
            face.clearDragDistance();
        }
    }

    /**
     * Clear scale factor.
     */
    synchronized void clearScale() {
        for (Face face : mFaceMap.values()) {
            face.clearScale();
        }
    }

    /**
     * Returns a comma separated string of mask names of the tracked faces or empty string
     */
    synchronized String getRenderMaskName() {
        StringBuilder builder = new StringBuilder();
        for (Face face : mFaceMap.values()) {
            builder.append(face.getMaskName());
            builder.append(",");
        }
        // Drops the trailing comma. A face without a mask adds an empty name, for example "a,,b".
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Set the mask to all faces whose mask ID is null or equals the target maskId.
     * @param maskId target maskId
     * @param mask new mask
     * @param touchedFaceId ID of the touched face
     * @return touched face is associate with replaced mask or not.
     */
    synchronized boolean forceChangeMask(String maskId, StillMask mask, int touchedFaceId) {
        // maskId must not be null. The result is true only if the touched face is among the
        // changed ones.
        boolean result = false;
        for (Face face : mFaceMap.values()) {
            String currentMaskId = face.getMaskId();
            // Change mask on faces without mask or with the target mask.
            if (currentMaskId == null || maskId.equals(currentMaskId)) {
                face.mask = mask;
                result |= face.id == touchedFaceId;
            }
        }
        return result;
    }

    /**
     * Class to provide events from a background thread to the main thread
     */
    private static class Notifier extends Handler {
        private static final int ID_FACE_EVENT = 1;
        private Listener mListener;

        /**
         * Constructor for the main thread
         */
        Notifier() {
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // sends.
            super(Looper.getMainLooper());
        }

        /**
         * Sets the new listener
         * @param listener The new listener to receive events
         */
        public void setListener(Listener listener) {
            mListener = listener;
        }

        /**
         * Tells that a new event was available
         * @param faces Current detection result
         * @param lostFaces Faces lost since the previous event
         */
        void sendFaceEvent(Set<Integer> faces, Set<Integer> lostFaces) {
            // An undelivered event is dropped, so only the newest pending one reaches the main
            // thread.
            removeMessages(ID_FACE_EVENT);
            obtainMessage(ID_FACE_EVENT, new EventData(faces, lostFaces)).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ID_FACE_EVENT) {
                notifyFaceEvent((EventData) msg.obj);
            }
        }

        /**
         * Notify all faces that are both detected and lost for the current event.
         * Note that this is called on the main thread.
         * @param result Detection result to be processed
         */
        private void notifyFaceEvent(EventData result) {
            // Nothing to do without a listener
            if (mListener == null) {
                return;
            }

            // Lost IDs are sent before detected ones. Every current ID is sent as detected on
            // every event, not only new ones, so the listener gets repeats.
            for (int id : result.mLostFaces) {
                mListener.onFaceLost(id);
            }

            for (int id : result.mDetectedFaces) {
                mListener.onFaceDetected(id);
            }
        }
        /** Structure for holding event*/
        private static class EventData {
            private final Set<Integer> mDetectedFaces;
            private final Set<Integer> mLostFaces;

            /**
             * 顔の検出状態の変化を表す構造体
             * @param detected 現在の検出ID
             * @param lost 消失したID
             */
            EventData(Set<Integer> detected, Set<Integer> lost) {
                // The sets are copied because mFaceIdSet is cleared and refilled on the next
                // detection result, while this event waits for the main thread.
                mDetectedFaces = new HashSet<>(detected);
                mLostFaces = new HashSet<>(lost);
            }
        }
    }

    public static class FaceRenderData {
        public final int id;
        final boolean isTouched;
        final int partsNum;
        final float[] partsPoint3D;
        public final StillMask mask;

        FaceRenderData(Face face) {
            id = face.id;
            isTouched = face.isTouched;
            partsNum = (int) face.getPartsNum();
            // This is the face's own array, not a copy, so later calcFacePoint calls change it.
            partsPoint3D = face.getPartsPoint3D();
            mask = face.mask;
        }

        String getMaskId() {
            return mask != null ? mask.getMaskId() : null;
        }
    }

    public static class FaceRectData {
        public final int id;
        final String maskId;
        public final Rect rect;
        final float roll;

        FaceRectData(Face face) {
            id = face.id;
            maskId = face.getMaskId();
            rect = face.getScreenCoordinateRect();
            roll = face.getRoll();
        }
    }

    public static class FaceIdData {
        public final int id;
        final String maskId;
        final String maskName;

        FaceIdData(Face face) {
            id = face.id;
            maskId = face.getMaskId();
            maskName = face.getMaskName();
        }
    }
}
