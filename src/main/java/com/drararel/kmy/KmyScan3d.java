/*
 * Connects a native 3D scene with Java code. Native declarations push object data, facerig, body,
 * decoration and transform settings. Static int methods forward events to listeners held in static
 * fields. Each listener slot holds one listener: a set call replaces it and a remove call nulls
 * it. The forwarding methods return -1 when their slot is null and 0 after calling the listener,
 * unpacking packed screen coordinates, building motion arrays or parsing text on the way.
 * set3dObjectData runs clearUndesided3dObjectData before storing new data, and the background id
 * lives only in a Java field.
 */
package com.drararel.kmy;

public class KmyScan3d {
    public static final int BUFFER_ID_MINIATURES = 0;
    public static final int BUFFER_ID_STICKER = 1;

    public static final int MIME_TYPE_ZIP = 0;
    public static final int MIME_TYPE_GLTF = 1;
    private static final String ZIP_MIMETYPE_STRING = "application/zip";
    private static final String GLTF_MIMETYPE_STRING = "application/octet-stream";
    private static final String OBJECT_TYPE_HEAD = "HEAD";
    private static final String OBJECT_TYPE_FACE = "FACE";
    private static final String OBJECT_TYPE_FOOD = "FOOD";
    private static final String OBJECT_TYPE_FREE = "FREE";

    /**
     * The two overloads share a name and are told apart only by parameter types: this one takes a
     * facerig name String, union ids and an int mimeType, while the next takes frame bounds and a
     * dataSize.
     */
    public native static void setStored3dObjectData(int objectId,
                                                    int bodyId,
                                                    int motionId,
                                                    String facerigName,
                                                    int unionId,
                                                    int unionPositionId,
                                                    byte[] data,
                                                    int mimeType);

    public native static void setStored3dObjectData(int isReference,
                                                    int objectType,
                                                    int objectId,
                                                    int lastUse,
                                                    int startFrame,
                                                    int endFrame,
                                                    byte[] data,
                                                    int dataSize);

    /**
     * getUriMimeType yields MIME_TYPE_ZIP, MIME_TYPE_GLTF or -1, the values the int mimeType
     * parameters here are named for.
     */
    public native static void set3dObjectDataNative(int objectId,
                                                    int bodyId,
                                                    int motionId,
                                                    String facerigName,
                                                    byte[] data,
                                                    int mimeType);

    public native static void set3dObjectDataNative(int objectType,
                                                    int mediaType,
                                                    int objectId,
                                                    int lastUse,
                                                    byte[] data,
                                                    int dataSize);


    /**
     * The order matters: clearUndesided3dObjectData runs first, so whatever it removes cannot
     * include the object stored by the native call that follows.
     */
    public static void set3dObjectData(int objectId,
                                int bodyId,
                                int motionId,
                                String facerigName,
                                byte[] data,
                                int mimeType) {
        clearUndesided3dObjectData();
        set3dObjectDataNative(objectId, bodyId, motionId, facerigName, data, mimeType);
    }

    public native static void delete3dObjectData(int objectId);
    public native static void clearUndesided3dObjectData();
    public native static void clearAll3dObjectData();
    public native static void switchBuffer(int target);
    /**
     * Kept only on the Java side: the shown setter and getter read and write this field and pass
     * nothing to native code.
     */
    private static int sCurrentBackgroundId = 0;
    public static void set3dObjectBackgroundId(int backgroundId) {
        sCurrentBackgroundId = backgroundId;
    }
    /**
     * The argument is ignored; the method returns the last value given to set3dObjectBackgroundId,
     * or 0 if it was never called.
     */
    public static int getCurrentBackgroundId(int dummy) {
        return sCurrentBackgroundId;
    }

    public native static void set3dObjectFacerigId(int objectId, int facerigId);
    public native static void set3dObjectDecorationId(int decoId);
    public native static void set3dObjectBodyId(int objectId, int bodyId);
    public native static void set3dObjectFacerigName(int objectId, String name);
    public native static void setFacerigNameList(int objectId, String[] names);
    public native static int getCurrentFacerig(int objectId);
    public native static int getCurrentDeco(int objectId);
    public native static int getCurrentBody(int objectId);
    public native static String getCurrentFacerigName(int objectId);
    public native static String[] getFacerigNameList(int objectId);
    public native static int getCurrentMotion(int objectId);
    public native static void cancelSelect3dObject();
    public native static int getObjectType(int objectId);
    public static class Vector3 {
        public float x;
        public float y;
        public float z;
        public Vector3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
    public native static float getSavedTransformValue(int objectId, int type);
    public native static void transformSimpleReset();
    public native static void setSavedTransformValue(int objectId, int type, float val);
    public native static void clearSavedTransformValue();
    public native static void setPluginFuncForWithoutAR();
    public native static void onClickMotionSelector(int objectId, int index);
    public native static boolean isReadyForDrawBody(int objectId);

    public interface OnClickScan3dObjectListener {
        void onClick(int screenX, int screenY);
    }
    /**
     * One slot per listener type, and the same holds for every listener field below, so a second
     * set call drops the earlier listener.
     */
    private static OnClickScan3dObjectListener sClickScan3dObjectListener;

    public static void setOnClickScan3dObjectListener(OnClickScan3dObjectListener listener) {
        sClickScan3dObjectListener = listener;
    }

    public static void removeOnClickScan3dObjectListener() {
        sClickScan3dObjectListener = null;
    }

    public interface OnClickBackgroundListener {
        void onClick();
    }
    private static OnClickBackgroundListener sClickBackgroundListerner;

    public static void setOnClickBackgroundListener(OnClickBackgroundListener listener) {
        sClickBackgroundListerner = listener;
    }

    public static void removeOnClickBackgroundListener() {
        sClickBackgroundListerner = null;
    }

    public interface OnLoadScan3dObjectListener {
        void onError(int errorType);
    }
    private static OnLoadScan3dObjectListener sOnLoadScan3dObjectListener;

    public static void setOnLoadScan3dObjectListener(OnLoadScan3dObjectListener listener) {
        sOnLoadScan3dObjectListener = listener;
    }

    public static void removeOnLoadScan3dObjectListener() {
        sOnLoadScan3dObjectListener = null;
    }

    public interface OnUpdateMotionListener {
        void onUpdate(int[] motionId, int[] poseId, int mapped, int[] status);
    }
    private static OnUpdateMotionListener sUpdateMotionListener;
    public static void setOnUpdateMotionListener(OnUpdateMotionListener listener) {
        sUpdateMotionListener = listener;
    }

    public static void removeOnUpdateMotionListener() {
        sUpdateMotionListener = null;
    }

    public interface OnDrawSelectImageListener {
        void onDraw(int x, int y);
    }
    private static OnDrawSelectImageListener sOnDrawSelectImageListener;

    public static void setOnDrawSelectImageListener(OnDrawSelectImageListener listener) {
        sOnDrawSelectImageListener = listener;
    }

    public static void removeOnDrawSelectImageListener() {
        sOnDrawSelectImageListener = null;
    }

    public interface OnClickFaceListener {
        void onClick(int faceId);
    }
    private static OnClickFaceListener sOnClickFaceListener;

    public static void setOnClickFaceListener(OnClickFaceListener listener) {
        sOnClickFaceListener = listener;
    }

    public static void removeOnClickFaceListener() {
        sOnClickFaceListener = null;
    }

    public interface OnRender3dObjectListener {
        void onStart();
        void onComplete();
    }
    private static OnRender3dObjectListener sOnRender3dObjectListener;

    public static void setOnRender3dObjectListener(OnRender3dObjectListener listener) {
        sOnRender3dObjectListener = listener;
    }

    public static void removeOnRender3dObjectListener() {
        sOnRender3dObjectListener = null;
    }

    /**
     * Matches the exact strings only, so "application/zip" gives 0, "application/octet-stream"
     * gives 1 and anything else, including different casing, gives -1. A null argument makes the
     * String switch throw NullPointerException.
     */
    public static int getUriMimeType(String mimetype) {
        switch (mimetype) {
            case ZIP_MIMETYPE_STRING:
                return MIME_TYPE_ZIP;
            case GLTF_MIMETYPE_STRING:
                return MIME_TYPE_GLTF;
            default:
                return -1;
        }
    }

    /**
     * Any value not equal to the three KmyRender constants, including unknown ones, falls to
     * "FREE".
     */
    public static String getObjectTypeText(int objectType) {
        switch (objectType) {
            case KmyRender.OBJECT_TYPE_FACE:
                return OBJECT_TYPE_FACE;
            case KmyRender.OBJECT_TYPE_HEAD:
                return OBJECT_TYPE_HEAD;
            case KmyRender.OBJECT_TYPE_FOOD:
                return OBJECT_TYPE_FOOD;
            default:
                return OBJECT_TYPE_FREE;
        }
    }

    /**
     * The int packs x in the upper 16 bits and y in the lower 16: 0x00C80064 gives x = 200, y =
     * 100. The shift is arithmetic, so a negative packed value yields a negative x.
     */
    public static int onClickScanObject(int result) {
        if (sClickScan3dObjectListener == null) {
            return -1;
        }
        sClickScan3dObjectListener.onClick(result >> 16, result & 0xFFFF);
        return 0;
    }

    /**
     * A negative result is passed on as (-1, -1). Otherwise each 16-bit half is a coordinate on a
     * 0 to 0x8000 scale, mapped to the screen size and shifted by the screen offset.
     */
    public static int onUpdateArrowPosition(int result) {
        if (sOnDrawSelectImageListener == null) {
            return -1;
        }
        if (result < 0) {
            sOnDrawSelectImageListener.onDraw(-1, -1);
        } else {
            // Multiplication comes before division to keep precision in integer math. Example: an
            // upper half of 0x4000 with screen width 1080 and offset 0 gives 16384 * 1080 / 32768
            // = 540.
            int x = (result >> 16) * KmyRender.sScreenSize.x / 0x8000 + KmyRender.sScreenOffset.x;
            int y = (result & 0xFFFF) * KmyRender.sScreenSize.y / 0x8000 + KmyRender.sScreenOffset.y;
            sOnDrawSelectImageListener.onDraw(x, y);
        }
        return 0;
    }

    /**
     * Builds three parallel arrays with one entry per positive id, in the order plane, object 0,
     * object 1, and stores each id minus one. Example: planeId 0, objectId0 3, objectId1 5, motion
     * 7, isPrevious 1 gives motionIds {2, 4}, poseIds {7, 7} and status {1, 2}. With isPrevious 0
     * the same ids give poseIds {7, 0} and status {0, 0}.
     */
    public static int storeUnion(int planeId, int objectId0, int objectId1, int motion, int isPrevious) {
        if (sUpdateMotionListener == null) {
            return -1;
        }
        int len = 0;
        len = planeId > 0 ? len + 1 : len;
        len = objectId0 > 0 ? len + 1 : len;
        len = objectId1 > 0 ? len + 1 : len;
        final int[] motionIds = new int[len];
        final int[] poseIds = new int[len];
        final int[] status = new int[len];
        // When isPrevious is positive, every entry gets the motion as its pose; otherwise only the
        // first entry does and the rest stay 0.
        if (isPrevious > 0) {
            for (int i = 0; i < len; ++i) {
                poseIds[i] = motion;
            }
        } else {
            poseIds[0] = motion;
            for (int i = 1; i < len; ++i) {
                poseIds[i] = 0;
            }
        }

        // idx advances only for ids that are present, so absent ids leave no gaps and the arrays
        // stay exactly len long.
        int idx = 0;
        if (planeId > 0) {
            motionIds[idx] = planeId - 1;
            status[idx] = (isPrevious > 0) ? 0 : 0;
            ++idx;
        }
        if (objectId0 > 0) {
            motionIds[idx] = objectId0 - 1;
            status[idx] = (isPrevious > 0) ? 1 : 0;
            ++idx;
        }
        if (objectId1 > 0) {
            motionIds[idx] = objectId1 - 1;
            status[idx] = (isPrevious > 0) ? 2 : 0;
        }

        // isPrevious is passed through unchanged as the listener's mapped argument.
        sUpdateMotionListener.onUpdate(motionIds, poseIds, isPrevious, status);
        return 0;
    }

    public static int onError(int code) {
        if (sOnLoadScan3dObjectListener == null) {
            return -1;
        }
        sOnLoadScan3dObjectListener.onError(code);
        return 0;
    }

    /**
     * Expects "id:name,name,...". For example "3:smile,wink" stores {"smile", "wink"} for object
     * 3. Input without a colon is ignored, and parts after a second colon are dropped. A
     * non-numeric id makes Integer.parseInt throw NumberFormatException. The return value is
     * always the empty string.
     */
    public static String setFaceRigName(String result) {
        String[] s = result.split(":");
        if (s.length < 2) {
            return "";
        }
        String[] ss = s[1].split(",");
        int id = Integer.parseInt(s[0]);
        KmyScan3d.setFacerigNameList(id, ss);
        return "";
    }

    /**
     * The argument is ignored. This method reports the start of rendering through onStart, and
     * hideLoadToast reports its end through onComplete on the same listener.
     */
    public static int showLoadToast(int dummy) {
        if (sOnRender3dObjectListener == null) {
            return -1;
        }

        sOnRender3dObjectListener.onStart();
        return 0;
    }

    public static int onClickScanFace(int faceId) {
        if(sOnClickFaceListener == null) {
            return -1;
        }

        sOnClickFaceListener.onClick(faceId);
        return 0;
    }

    public static int hideLoadToast(int dummy) {
        if (sOnRender3dObjectListener == null) {
            return -1;
        }

        sOnRender3dObjectListener.onComplete();
        return 0;
    }

    public static int onClickBackground(int dummy) {

        if (sClickBackgroundListerner == null) {
            return -1;
        }
        sClickBackgroundListerner.onClick();
        return 0;
    }
}
