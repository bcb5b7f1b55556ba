package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The class which manages icons
 */
class IconCache {

    private static final String CACHE_SUBDIR_NAME = "areffect_sdk";
    private static final String ETAG_SHARED_PREFERENCES_NAME = "etag_shared_preferences";
    /**
     * 7 days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private static final long CACHE_EXPIRARION_INTERVAL = 7l * 24l * 60l * 60l * 1000l; // 7days
    private static final int REMOTE_DRAWABLE_TIMEOUT = 30 * 1000;

    /**
     * Holds the hashes the server confirmed with 200 or 304 in this instance. It decides when all
     * icons are done and which files survive a sweep.
     */
    private final Map<String, Boolean> mCachedIconMap = new HashMap<>();
    /**
     * At most three downloads run at once; further callers block in acquire.
     */
    private final Semaphore mSemaphore = new Semaphore(3);

    /**
     * Deletes all cached icons and the cache directory.
     *
     * @param context Android context
     */
    public static void clear(Context context) {
        File dir = getCacheDir(context);
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            return;
        }
        if (!dir.isDirectory()) {
            return;
        }

        // Only direct children are deleted. If a child cannot be deleted, the directory delete
        // fails too, and this is only logged.
        File[] caches = dir.listFiles();
        if (caches != null) {
            for (File cache : caches) {
                boolean result = cache.delete();
                if (!result) {
                    Util.debugLog("Failed to delete icon cache file");
                }
            }
        }

        boolean result = dir.delete();
        if (!result) {
            Util.debugLog("Failed to delete icon cache directory");
        }
    }

    /**
     * The method which returns cache directory.
     *
     * @param context Android context.
     * @return The File object of Cache.
     */
    private static File getCacheDir(Context context) {
        if (context == null) {
            return null;
        }

        File dir = context.getCacheDir();

        if (dir == null) {
            return null;
        }
        return new File(dir.getPath() + File.separator + CACHE_SUBDIR_NAME);
    }

    /**
     * The method which creates Remote Drawable
     *
     * @param context   Android Context
     * @param url       the String of icon url
     * @param cacheDate The currenttime
     * @param arAppCount the number of app count
     * @return An instance of File object, which its icon has created,.
     */
    File createRemoteDrawable(Context context, String url, int arAppCount, long cacheDate) {
        // The cache file name is the SHA-256 of the URL as 64 hex characters.
        String hash = getHash(url);
        if (hash == null) {
            return null;
        }
        return createRemoteDrawableImpl(context, url, hash, arAppCount, cacheDate);
    }

    /**
     * The implement of creating Remote Drawable
     *
     * @param context Android Context
     * @param url The String type url data.
     * @param name The String of icon hash.
     * @param arAppCount the number of app count
     * @param cacheDate The current time of checking cache.
     * @return The File object of Drawable Icon.
     */
    private File createRemoteDrawableImpl(Context context, String url, String name, int arAppCount, long cacheDate) {
        // not expired case
        if (!checkExpired(context, cacheDate)) {
            // Inside the expiry window, a cached file is returned without any network access.
            File file = readFromCache(context, name);
            if (file != null) {
                return file;
            }
        }

        // expired or not cached case
        String etag = null;
        // An ETag is sent only when a cached file exists, because a 304 reply falls back to that
        // file.
        if (readFromCache(context, name) != null) {
            SharedPreferences sp = context.getSharedPreferences(ETAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            etag = sp.getString(name, null);
        }
        return loadIconFromServer(context, url, name, etag, arAppCount);
    }

    /**
     * The method which actually loading icon from server.
     *
     * @param url    the String of icon URL
     * @param hash   the String of icon file name
     * @param etag   The Etag.
     * @param arAppCount the number of app count
     * @return The File of the icon.
     */
    private File loadIconFromServer(Context context, String url, String hash, String etag, int arAppCount) {
        InputStream is = null;
        BitmapRegionDecoder decoder = null;
        HttpURLConnection urlc = null;
        boolean acquired = false;
        Util.debugLog("start : " + url);
        try {
            mSemaphore.acquire();
            acquired = true;
            URL drawableUrl = new URL(url);
            urlc = (HttpURLConnection) drawableUrl.openConnection();
            if (etag != null) {
                urlc.setRequestProperty("Cache-Control", "max-age=0");
                urlc.setRequestProperty("If-None-Match", etag);
            }
            urlc.setConnectTimeout(REMOTE_DRAWABLE_TIMEOUT);
            urlc.setReadTimeout(REMOTE_DRAWABLE_TIMEOUT);
            urlc.connect();

            // The ETag is stored whatever the status code, whenever the header is present.
            String responseEtag = urlc.getHeaderField("ETag");
            saveEtag(context, hash, responseEtag);
            // Both 200 and 304 count as confirmed for the cache date and the sweep.
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK
                    || urlc.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                updateCacheDate(context, hash, arAppCount);
            }
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = urlc.getInputStream();
            } else {
                // Any status other than 200, including 304, returns the existing cached file, or
                // null if there is none.
                return readFromCache(context, hash);
            }
            decoder = BitmapRegionDecoder.newInstance(is, true);
        } catch (UnknownHostException e) {
            Util.debugLog("missing : " + url);
        } catch (SocketTimeoutException e) {
            Util.debugLog("timeout : " + url);
        } catch (MalformedURLException e) {
            Util.debugLog("Invalid icon url");
        } catch (IOException e) {
            Log.e("AR_effect", "Failed to load icon from the server");
        } catch (InterruptedException e) {
            Util.debugLog("Interrupted loading icon from the server");
            Thread.currentThread().interrupt();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("AR_effect", "Failed to close newtork stream");
                }
            }
            if (urlc != null) {
                urlc.disconnect();
            }
            if (acquired) {
                mSemaphore.release();
            }
        }
        if (null == decoder) {
            return null;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A sample size of 2 halves each side; a 200x200 icon is stored as 100x100.
        option.inSampleSize = 2;

        // The region covers the whole image; the region decoder is used only to apply the sample
        // size.
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = decoder.getWidth();
        rect.bottom = decoder.getHeight();

        Bitmap bitmap = decoder.decodeRegion(rect, option);
        File file = setToCache(context, hash, bitmap);
        decoder.recycle();
        return file;
    }

    /**
     * The method which reads from Cache
     *
     * @param name the String of icon file name
     * @return the cached File, or null if it does not exist
     */
    private File readFromCache(Context context, String name) {
        File dir = getCacheDir(context);
        if (dir == null) {
            return null;
        }
        // Creates the directory as a side effect and returns null if that fails.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        File file = new File(dir.getPath() + File.separator + name);
        return file.exists() ? file : null;
    }

    /**
     * The method which stores the Icon cache.
     *
     * @param context Android context
     * @param name Cached file name
     * @param bitmap The bitmap of Icon thumbnail
     */
   private File setToCache(Context context, String name, Bitmap bitmap) {

        try {
            File dir = getCacheDir(context);
            if (dir == null) {
                return null;
            }

            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // Overwrites any existing file with the same name. PNG is lossless, so the quality
            // value of 100 has no effect.
            FileOutputStream fos = new FileOutputStream(dir.getPath() + File.separator + name);

            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }

            Util.debugLog("IC: Icon has written to cache.");

            return new File(dir.getPath() + File.separator + name);

        } catch (FileNotFoundException e) {
            Log.e("AR_effect", "Can't open icon cache file");
        } catch (IOException e) {
                Log.e("AR_effect", "Can't close icon cache file");
        }
        return null;
    }

    /**
     * The method which checks whether Icon cache is expired.
     *
     * @param context Android Context
     * @param currentTimeMills   Current time (MilliSec)
     * @return true type for expired, false type for not expired.
     */
    private boolean checkExpired(Context context, long currentTimeMills) {

        SharedPreferences prefs = context.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE);
        long cacheUpdateDate = prefs.getLong("icon_cache_date", 0L);

        // A date that was never set counts as not expired, so existing files are used on first
        // run.
        if (cacheUpdateDate == 0) {
            return false;
        }
        // Example: with a stored date of 1,000,000,000,000, the cache is expired once the current
        // time exceeds 1,000,604,800,000.
        return currentTimeMills > cacheUpdateDate + CACHE_EXPIRARION_INTERVAL;
    }

    /**
     * The method which deletes unused cache.
     *
     * @param context Android Context
     */
    @SuppressLint("ApplySharedPref")
    private void sweepUnusedCache(Context context) {
        Util.debugLog("IC: Start the clear cache.");

        File dir = getCacheDir(context);
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            return;
        }
        if (!dir.isDirectory()) {
            return;
        }
        File[] caches = dir.listFiles();
        if (caches == null) {
            return;
        }

        for (File cache : caches) {
            // Files whose hash was not confirmed in this instance are deleted along with their
            // stored ETag.
            if (mCachedIconMap.get(cache.getName()) == null) {
                SharedPreferences.Editor editor =
                        context.getSharedPreferences(ETAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                editor.remove(cache.getName());
                editor.commit();

                // Stops at the first failed delete; the remaining files stay until the next sweep.
                if (!cache.delete()) {
                    return;
                }
                Util.debugLog("IC: Cache deleted / " + cache);
            }
        }
    }

    /**
     * The method which converts the plain text to hash.
     *
     * @param text The String of plian text
     * @return The String typed hash data.
     */
    private String getHash(String text) {

        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Characters outside US-ASCII encode as '?' before hashing.
            digest.update(text.getBytes(Charset.forName("US-ASCII")));
            byte[] digestBytes = digest.digest();

            StringBuilder builder = new StringBuilder();
            for (byte b : digestBytes) {
                // Each byte becomes two lowercase hex digits, with negative bytes printed as ff
                // and similar, so 32 bytes give 64 characters.
                builder.append(String.format("%02x", b));
            }
            hash = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("AR_effect", "No such message digest algorithm");
            return null;
        }
        return hash;
    }

    /**
     * The method which updates the icon Cache date.
     *
     * @param context Android Context
     * @param hash The String of hash
     * @param arAppCount the number of app count
     */
    @SuppressLint("ApplySharedPref")
    private synchronized void updateCacheDate(Context context, String hash, int arAppCount) {
        // Synchronized because up to three downloads can confirm icons at the same time, and the
        // map is a plain HashMap.
        mCachedIconMap.put(hash, true);

        // Runs once the number of distinct confirmed hashes equals arAppCount. For example, with 5
        // apps it fires on the fifth distinct icon. Repeated URLs add only one entry.
        if (arAppCount == mCachedIconMap.size()) {
            Util.debugLog("Last icon update is finished");

            Long currentTimeMills = System.currentTimeMillis();
            SharedPreferences.Editor editor = context.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit();

            editor.putLong("icon_cache_date", currentTimeMills);
            editor.commit();

            sweepUnusedCache(context);
        }
    }

    /**
     * The method which saves Etag of icon.
     *
     * @param context Android Context
     * @param key the String of key
     * @param etag the String of Etag header
     */
    @SuppressLint("ApplySharedPref")
    private void saveEtag(Context context, String key, String etag) {
        // A missing header leaves any previously stored ETag in place.
        if (etag != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(ETAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                            .edit();
            editor.putString(key, etag);
            editor.commit();
        }
    }
}
