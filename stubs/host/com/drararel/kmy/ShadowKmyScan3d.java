package com.drararel.kmy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for the 3D object store behind KmyScan3d (a Robolectric shadow): it keeps what is
 * set per object and hands it back, and a stored object "renders" at once (showLoadToast, then
 * hideLoadToast). The callers pass an object as (object id, body id, motion id, facerig name, ...,
 * data, mime type). tap() makes the upcall the engine makes when the user touches an object. The
 * other natives return plain defaults.
 */
@Implements(KmyScan3d.class)
public class ShadowKmyScan3d {
    private static final Map<Integer, byte[]> objects = new HashMap<>();
    private static final Map<Integer, String[]> facerigNames = new HashMap<>();
    private static final Map<Integer, String> facerig = new HashMap<>();
    private static final Map<Integer, Integer> body = new HashMap<>();
    private static final Map<Integer, Integer> motion = new HashMap<>();
    private static final Map<Integer, Float> transform = new HashMap<>();
    private static int deco;
    private static boolean stored;

    @Resetter
    public static void reset() {
        objects.clear();
        facerigNames.clear();
        facerig.clear();
        body.clear();
        motion.clear();
        transform.clear();
        deco = 0;
        stored = false;
    }

    @Implementation
    protected static void setStored3dObjectData(int objectId, int bodyId, int motionId,
            String facerigName, int unionId, int unionPositionId, byte[] data, int mimeType) {
        store(objectId, bodyId, motionId, facerigName, data);
    }

    @Implementation
    protected static void set3dObjectDataNative(int objectId, int bodyId, int motionId,
            String facerigName, byte[] data, int mimeType) {
        store(objectId, bodyId, motionId, facerigName, data);
    }

    private static void store(int objectId, int bodyId, int motionId, String facerigName,
            byte[] data) {
        objects.put(objectId, data);
        body.put(objectId, bodyId);
        motion.put(objectId, motionId);
        facerig.put(objectId, facerigName);
        stored = true;
        KmyScan3d.showLoadToast(0);
        KmyScan3d.hideLoadToast(0);
    }

    @Implementation
    protected static void delete3dObjectData(int objectId) {
        objects.remove(objectId);
        body.remove(objectId);
        motion.remove(objectId);
        facerig.remove(objectId);
    }

    @Implementation
    protected static void clearAll3dObjectData() {
        objects.clear();
        stored = false;
    }

    /** The data of an object in the scene, or null. */
    public static byte[] object(int objectId) {
        return objects.get(objectId);
    }

    /** The ids of the objects in the scene. */
    public static Set<Integer> objectIds() {
        return new TreeSet<>(objects.keySet());
    }

    /** The user touches an object: the engine reports its id and body (16 bits each). */
    public static void tap(int objectId) {
        KmyScan3d.onClickScanObject(objectId << 16 | body.getOrDefault(objectId, 0));
    }

    @Implementation
    protected static boolean isReadyForDrawBody(int objectId) {
        return stored;
    }

    @Implementation
    protected static void setFacerigNameList(int objectId, String[] names) {
        facerigNames.put(objectId, names);
    }

    @Implementation
    protected static String[] getFacerigNameList(int objectId) {
        return facerigNames.getOrDefault(objectId, new String[0]);
    }

    @Implementation
    protected static void set3dObjectFacerigName(int objectId, String name) {
        facerig.put(objectId, name);
    }

    @Implementation
    protected static String getCurrentFacerigName(int objectId) {
        return facerig.getOrDefault(objectId, "");
    }

    @Implementation
    protected static void set3dObjectBodyId(int objectId, int bodyId) {
        body.put(objectId, bodyId);
    }

    @Implementation
    protected static int getCurrentBody(int objectId) {
        return body.getOrDefault(objectId, 0);
    }

    @Implementation
    protected static void onClickMotionSelector(int objectId, int index) {
        motion.put(objectId, index);
    }

    @Implementation
    protected static int getCurrentMotion(int objectId) {
        return motion.getOrDefault(objectId, 0);
    }

    @Implementation
    protected static void set3dObjectDecorationId(int decoId) {
        deco = decoId;
    }

    @Implementation
    protected static int getCurrentDeco(int objectId) {
        return deco;
    }

    /** Slots 0/1 position, 2/3 rotation, 4 scale (1 until set). */
    @Implementation
    protected static float getSavedTransformValue(int objectId, int type) {
        return transform.getOrDefault(objectId * 8 + type, type == 4 ? 1f : 0f);
    }

    @Implementation
    protected static void setSavedTransformValue(int objectId, int type, float val) {
        transform.put(objectId * 8 + type, val);
    }

    @Implementation
    protected static void clearSavedTransformValue() {
        transform.clear();
    }

    @Implementation
    protected static void transformSimpleReset() {
        transform.clear();
    }
}
