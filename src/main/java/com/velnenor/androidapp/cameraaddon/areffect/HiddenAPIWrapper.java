/*
 * Reads values that Android does not expose publicly, using reflection. getLaunchedFromPackage
 * gets the activity's token, fetches the default activity manager, and asks it which package
 * launched that activity. getMediaVibrationId reads a static int field from AudioManager. The two
 * methods share no state, and when one of the caught reflection errors occurs, each logs a warning
 * and returns a fallback value.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class HiddenAPIWrapper {

    static String getLaunchedFromPackage(Activity activity){
        // On API level P (28) and later, the method returns null at once without trying any
        // reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }
        try {
            Method methodGetActivityToken = Activity.class.getDeclaredMethod("getActivityToken");
            methodGetActivityToken.setAccessible(true);
            IBinder binder = (IBinder)methodGetActivityToken.invoke(activity);
            Class<?> classActivityManager = Class.forName("android.app.ActivityManagerNative");
            Method methodGetDefault = classActivityManager.getDeclaredMethod("getDefault");
            methodGetDefault.setAccessible(true);
            // The target is static, so the receiver argument passed to invoke is ignored.
            Object activityManager = methodGetDefault.invoke(classActivityManager);
            Class<?> cClassIActivityManager = Class.forName("android.app.IActivityManager");
            Method methodGetLaunchedFromPackage = cClassIActivityManager.getDeclaredMethod("getLaunchedFromPackage", IBinder.class);
            methodGetLaunchedFromPackage.setAccessible(true);
            // The method is looked up on the interface class but invoked on the manager instance,
            // passing the token that identifies this activity.
            return (String) methodGetLaunchedFromPackage.invoke(activityManager, binder);
        } catch (ClassNotFoundException e) {
            Log.w("AR_effect", "Class not found. " + e.getMessage());
        } catch (NoSuchMethodException e) {
            // getDeclaredMethod
            Log.w("AR_effect", "No Such method. " + e.getMessage());
        } catch (IllegalAccessException e) {
            // method.invoke
            Log.w("AR_effect", "Illegal Access. " + e.getMessage());
        } catch (InvocationTargetException e) {
            // method.invoke
            Log.w("AR_effect", "Invocation Target. " + e.getMessage());
        }
        // This line is reached only after one of the caught exceptions, so null stands for both a
        // lookup failure and a skipped lookup.
        return null;
    }


    static int getMediaVibrationId() {
        try {
            Class<?> cClassAM = Class.forName("android.media.AudioManager");
            Field fieldMediaVibration = cClassAM.getDeclaredField("STREAM_MEDIA_VIBRATION");
            fieldMediaVibration.setAccessible(true);
            // The receiver is null because the field is static.
            return fieldMediaVibration.getInt(null);
        } catch (ClassNotFoundException e) {
            Log.w("AR_effect", "Class not found. " + e.getMessage());
        } catch (NoSuchFieldException e) {
            // getDeclaredField
            Log.w("AR_effect", "No such field. " + e.getMessage());
        } catch (IllegalAccessException e) {
            // Field.getInt
            Log.w("AR_effect", "Illegal Access. " + e.getMessage());
        }
        // Callers must treat -1 as meaning the constant could not be read.
        return -1;
    }
}
