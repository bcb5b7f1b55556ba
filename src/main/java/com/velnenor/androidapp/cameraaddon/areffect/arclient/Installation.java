package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one persistent UUID per install in "uuid_preferences" and derives the daily request hash
 * from it.
 */
public class Installation {

    private static final String HASHING_DATE_FORMAT = "yyyyMMdd";

    // This is secret key
    private static final String API_SECRET = "YOUR_API_SECRET";
    private static final String API_SECRET_DEV = "YOUR_API_SECRET_DEV";

    private static final String HASHING_ALGORITHM = "SHA-256";

    /**
     * Creates a new UUID and save it in shared preference.
     * Do nothing if a UUID is already created.
     * @param context the Context
     */
    public static void generateUuid(Context context) {
        // Lookup order is "uuid_preferences" first, then "general_shared_preferences". A new UUID
        // is only restored or created when both are empty.
        SharedPreferences uuidSpref = context.getSharedPreferences("uuid_preferences",
                Context.MODE_PRIVATE);
        String uuid = uuidSpref.getString("PREF_UUID", null);
        if (uuid == null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "general_shared_preferences", Context.MODE_PRIVATE);
            uuid = prefs.getString("PREF_UUID", null);
            if (uuid == null) {
                if (!Util.isDeactivatedXperiaService(context)) {
                    // On Android 6.0 (level 23) or higher, only the system user restores the UUID
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                        // Non-system users skip the backup restore and get a fresh random UUID.
                        if (um.isSystemUser()) {
                            restoreUuid(context, uuidSpref);
                        } else {
                            createUuid(context, uuidSpref);
                        }
                    } else {
                        // Below M, a restore is attempted and a SecurityException falls back to a
                        // new UUID.
                        try {
                            restoreUuid(context,
                                    uuidSpref);
                        } catch (SecurityException e) {
                            Util.debugLog("AR_effect", "SecurityException occurs", e);
                            createUuid(context,
                                    uuidSpref);
                        }
                    }
                } else {
                    Util.debugLog("create new UUID because Xperia Service is deactivated");
                    createUuid(context, uuidSpref);
                }
            } else {
                // The value found in "general_shared_preferences" is removed there and saved into
                // "uuid_preferences", so later calls take the first branch.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("PREF_UUID");
                editor.apply();
                saveUuid(context, uuidSpref, uuid);
            }
        } else {
            // A stored value that fails the format check is replaced by a new random UUID.
            if (!isValidUuid(uuid)) {
                Util.debugLog("Saved UUID is invalid, recreate UUID");
                createUuid(context,
                        uuidSpref);
            }
        }
    }

    /**
     * Restores the UUID from the backup. If all goes well, the new app should have the same
     * UUID as the old. If failed, creates a new UUID.
     *
     * @param context the Context
     * @param sharedPrefs the SharedPreferences
     */
    private static void restoreUuid(final Context context, final SharedPreferences sharedPrefs) {
        Util.debugLog("run restore UUID");
        BackupManager backupManager = new BackupManager(context);
        // Runs asynchronously after requestRestore returns. On success, preferences are read again
        // because the restore may have written the UUID. A UUID is created only if it is still
        // absent.
        RestoreObserver observer = new RestoreObserver() {
            @Override
            public void restoreFinished(int error) {
                Util.debugLog("restore finished");
                super.restoreFinished(error);
                if (error == 0) {
                    Util.debugLog("restore is no error");
                    SharedPreferences sharedPrefs2 = context.getSharedPreferences("uuid_preferences",
                            Context.MODE_PRIVATE);
                    String uuidDataOfBackedUp = sharedPrefs2.getString("PREF_UUID", null);
                    if (uuidDataOfBackedUp == null) {
                        Util.debugLog("restore empty data");
                        createUuid(context, sharedPrefs2);
                    }
                } else {
                    Util.debugLog("restore error is occurred");
                    createUuid(context, sharedPrefs);
                }
            }
        };
        try {
            // A non-zero result means the restore could not be started, so a UUID is created at
            // once and the observer is not relied on.
            int restoreResult = backupManager.requestRestore(observer);
            if (restoreResult != 0) {
                Util.debugLog("backup UUID is not found");
                createUuid(context, sharedPrefs);
            }
        } catch (NullPointerException exception) {
            Log.e("AR_effect", "NullPointerException: Could not restore data");
            createUuid(context, sharedPrefs);
        }
    }

    /**
     * Creates a new UUID and save it in shared preference.
     *
     * @param context the Context
     * @param sharedPrefs the SharedPreferences
     */
    private static void createUuid(Context context, SharedPreferences sharedPrefs) {
        String uuid = UUID.randomUUID().toString();
        saveUuid(context, sharedPrefs, uuid);
    }

    /**
     * Saves the created or the backed up UUID.
     *
     * @param context the Context
     * @param sharedPrefs the SharedPreferences
     * @param uuid the UUID
     */
    private static void saveUuid(Context context, SharedPreferences sharedPrefs, String uuid) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PREF_UUID", uuid);
        editor.apply();
        // Notifies the backup manager that data changed, so the saved UUID is included in the next
        // backup and can be restored later.
        BackupManager.dataChanged(context.getPackageName());
    }

    /**
     * This method check if the format of UUID is correct.
     *
     * @param uuid the UUID to check
     * @return whether the UUID is valid
     */
    private static boolean isValidUuid(String uuid) {
        Util.debugLog("Saved UUID:" + uuid);
        // Lowercase hex only. find() accepts any string that contains such a UUID, not only an
        // exact match.
        String pattern = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(uuid);
        return m.find();
    }

    /**
     * This method converts a secret key to a hash using the UUID.
     *
     * @param uuid the UUID
     * @param isProduction Flag whether the environment is production or not. If true, create hash
     *                     with a secret key for production. Otherwise, create hash with a secret
     *                     key for development.
     * @return the hashing
     */
    static String getApiSecret(String uuid, boolean isProduction) {
        // Returns the lowercase hex SHA-256 of uuid + secret + UTC date (yyyyMMdd), 64 characters
        // long. The result changes at UTC midnight. Returns null if SHA-256 is unavailable.
        String retval = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(HASHING_DATE_FORMAT, Locale.US);
            // UTC keeps the date part independent of the device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String nowDateStr = sdf.format(new Date());

            String apiSecret;
            if (isProduction) {
                apiSecret = API_SECRET;
            } else {
                apiSecret = API_SECRET_DEV;
            }
            String origin = uuid + apiSecret + nowDateStr;

            MessageDigest md = MessageDigest.getInstance(HASHING_ALGORITHM);
            md.update(origin.getBytes(Charset.defaultCharset()));
            byte[] mdbytes = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 and dropping the first character pads each byte to two hex digits.
                // Example: 0x0a becomes 0x10a, which is "10a", which gives "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            retval = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            retval = null;
        }
        return retval;
    }
}
