/*
 * Holds one balloon message: its type (UI or OBJ), balloon id, screen, target and text.
 * newInstances builds up to two messages from one server JSON response, one from msg_ui and one
 * from msg_obj, and both share the response's balloon_id and screen. The public newInstance builds
 * a single message from plain values. Getters expose the fields, and the target can be split as a
 * comma list while the text can be parsed as a JSON array.
 */
package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalloonMessage {

    public static final String SCREEN_VIEWFINDER = "viewfinder";
    public static final String SCREEN_POSTEDIT = "postedit";

    public enum Type {
        UI,
        OBJ
    }

    private final Type mType;
    private final long mBalloonId;
    private final String mScreen;
    private final String mTarget;
    private final String mText;

    /**
     * Never returns null; any parse failure returns whatever was collected so far. For example, if
     * msg_ui is valid but msg_obj is missing, getJSONObject throws after the UI message was added,
     * and the list holds only that message. An empty or missing screen gives an empty list.
     */
    public static List<BalloonMessage> newInstances(String responseJson) {
        List<BalloonMessage> messages = new ArrayList<BalloonMessage>();
        try {
            JSONObject json = new JSONObject(responseJson);
            String screen = json.getString("screen");
            if (screen == null || screen.isEmpty()) {
                throw new JSONException("screen is empty");
            }
            long balloonId = json.getLong("balloon_id");
            BalloonMessage msgUi = BalloonMessage.newInstance(Type.UI, balloonId, screen, json.getJSONObject("msg_ui"));
            if (msgUi != null) {
                messages.add(msgUi);
            }
            BalloonMessage msgObj = BalloonMessage.newInstance(Type.OBJ, balloonId, screen, json.getJSONObject("msg_obj"));
            if (msgObj != null) {
                messages.add(msgObj);
            }
        } catch (JSONException e) {
            // do nothing
        }
        return messages;
    }

    /**
     * Any type string other than "OBJ", including null, maps to UI.
     */
    public static BalloonMessage newInstance(long balloonId,
            String type,
            String screen,
            String target,
            String text) {
        final Type balloonType;
        if (Type.OBJ.toString().equals(type)) {
            balloonType = Type.OBJ;
        } else {
            balloonType = Type.UI;
        }
        return new BalloonMessage(balloonType, balloonId, screen, target, text);
    }

    /**
     * Returns null instead of throwing when target or text is empty, so the caller skips that half
     * without aborting the other.
     */
    private static BalloonMessage newInstance(Type type,
            long balloonId,
            String screen,
            JSONObject json) throws JSONException {
        String target = json.getString("target");
        String text = json.getString("text");
        if (target == null || target.isEmpty()) {
            return null;
        } else if (text == null || text.isEmpty()) {
            return null;
        } else {
            return new BalloonMessage(type, balloonId, screen, target, text);
        }
    }

    private BalloonMessage(Type type, long balloonId, String screen, String target, String text) {
        mType = type;
        mBalloonId = balloonId;
        mScreen = screen;
        mTarget = target;
        mText = text;
    }

    public Type getType() {
        return mType;
    }

    public String getTypeAsString() {
        return mType.toString();
    }

    public long getBalloonId() {
        return mBalloonId;
    }

    public String getScreen() {
        return mScreen;
    }

    public String getTarget() {
        return mTarget;
    }

    /**
     * Splits on commas and trims each part, e.g. "a, b" gives {"a", "b"}.
     */
    public String[] getTargetAsArray() {
        String[] array = mTarget.split(",");
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i].trim();
        }
        return array;
    }

    public String getText() {
        return mText;
    }

    /**
     * mText must be a JSON array of strings, e.g. ["x","y"] gives two entries. Text that is not a
     * JSON array gives an empty array rather than an exception.
     */
    public String[] getTextAsArray() {
        String[] array;
        try {
            JSONArray json = new JSONArray(mText);
            array = new String[json.length()];
            for (int i = 0; i < array.length; i++) {
                array[i] = json.getString(i);
            }
        } catch (JSONException e) {
            array = new String[0];
        }
        return array;
    }
}
