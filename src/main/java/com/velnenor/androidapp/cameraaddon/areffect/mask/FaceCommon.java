package com.velnenor.androidapp.cameraaddon.areffect.mask;

/**
 * This class stores common values to crop, get position, and get selected face.
 */
class FaceCommon {
    /**
     * Length of face data included in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_DATA_LENGTH = 117;
    /**
     * Length of face data included in response data of getDetectResult from native(Illusion).
     */
    static final int FACE_PARTS_NUMBER = 55;
    /**
     * Dimension 3
     */
    static final int DEMENSION_3D = 3;
    /**
     * Dimension 2
     */
    static final int DEMENSION_2D = 2;
    /**
     * Index of a number of face in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_NUMBER_INDEX = 0;
    /**
     * Index of face ID in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_ID_INDEX = 1;
    /**
     * Index of X-coordinate of a tracking center in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_X_INDEX = 2;
    /**
     * Index of Y-coordinate of a tracking center in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_Y_INDEX = 3;
    /**
     * Index of a value of a tracking width in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_WIDTH_INDEX = 4;
    /**
     * Index of a value of a tracking height in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_HEIGHT_INDEX = 5;
    /**
     * Index of a value of rotation in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_ROLL_INDEX = 6;
    /**
     * Index of the number of face parts information in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_PARTS_NUMBER_INDEX = 7;
    /**
     * Index of first element of X-coordinate of parts of tracking in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_PARTSX_INDEX = 8;
    /**
     * Index of first element of Y-coordinate of parts of tracking in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_PARTSY_INDEX = 9;
    /**
     * The first index 0 of a set of contour points in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_OUTLINE_FIRST_INDEX = 0;
    /**
     * The last index 11 of a set of contour points in response data of getImageMaskAreaInfo from native(Illusion).
     */
    static final int FACE_OUTLINE_LAST_INDEX = 11;
}
