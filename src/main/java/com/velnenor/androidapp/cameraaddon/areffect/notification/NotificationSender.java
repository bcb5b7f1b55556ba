/*
 * Fetches a JSON message description over HTTP(S), downloads its picture and icon, and posts a
 * big-picture notification whose tap and dismiss actions start NotificationService. send() starts
 * a SendTask: its background step loads and validates the message and both bitmaps, and
 * onPostExecute, on the main thread, posts the notification directly or, for sticker messages,
 * first asks PackageSetDownloader which packages need updating and passes that list through the
 * notification's intents. A missing field, non-200 response, undecodable image or collected
 * context ends the task without posting anything. The task holds its context weakly and builds one
 * pinned SSLSocketFactory, reused for all of its HTTPS connections.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.PackageSetDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NotificationSender {
    /**
     * msg_type value that selects the sticker path; it is package-private so NotificationService
     * compares against the same constant.
     */
    static final String TYPE_STICKER = "sticker";

    /**
     * Keys of the top-level JSON object; TITLE and DESCRIPTION are instead read inside the
     * per-language object found under MESSAGE.
     */
    private static final String ID = "id";
    private static final String IMAGE_URL = "image_url";
    private static final String ICON_URL = "icon_url";
    private static final String PCKG_ID = "pckg_id";
    private static final String DL_PCKG_ID = "dl_pckg_id";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String DESCRIPTION = "description";

    private static final String MSG_TYPE = "msg_type";

    /**
     * Used for both the connect and the read timeout, in milliseconds (30 seconds each).
     */
    private static final int REMOTE_TIMEOUT = 30000;
    /**
     * Language key used when the device language is empty, and the fallback entry inside the
     * message object.
     */
    private static final String DEFAULT = "default";

    /**
     * Added to twice the notification id to form the request code, and used to choose which action
     * extra the intent carries.
     */
    private static final int CONTENT_INTENT = 0;
    private static final int DELETE_INTENT = 1;

    private final Context mContext;
    private final String mUrl;

    NotificationSender(Context context, String url) {
        // Keeping the application context means the sender does not retain whatever shorter-lived
        // context was passed in.
        mContext = context.getApplicationContext();
        mUrl = url;
    }

    public void send() {
        // AsyncTask.execute must be called on the main thread. Each call starts an independent
        // task, so two calls fetch and post two separate notifications.
        new SendTask(mContext, mUrl).execute();
    }

    /**
     * Used only before Lollipop, where the large icon is scaled to the platform's large-icon
     * dimensions.
     */
    static Bitmap resizeToLargeIcon(Context context, Bitmap original) {
        Resources resources = context.getResources();
        int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        return resizeBitmap(original, width, height);
    }

    /**
     * One uniform factor, the smaller of the two ratios, is applied so the result fits inside
     * width x height and keeps its aspect ratio. Example: 200x100 into 64x64 gives ratioH 0.32 and
     * ratioV 0.64, so 0.32 is used and the result is 64x32.
     */
    private static Bitmap resizeBitmap(Bitmap original, int width, int height) {
        final int originWidth = original.getWidth();
        final int originHeight = original.getHeight();

        float ratioH = (float) width/originWidth;
        float ratioV = (float) height/originHeight;
        Matrix matrix = new Matrix();
        if (ratioH > ratioV) {
            matrix.postScale(ratioV, ratioV);
        } else {
            matrix.postScale(ratioH, ratioH);
        }
        return Bitmap.createBitmap(original, 0, 0, originWidth, originHeight, matrix, false);
    }

    /**
     * Runs the network work off the main thread and posts from onPostExecute; it holds the context
     * weakly, so every later step checks whether the context is still available.
     */
    private static class SendTask extends AsyncTask<Void, Void, NotificationParams> {

        private final WeakReference<Context> mContext;
        private final String mUrl;
        /**
         * Created lazily by connect on the first HTTPS connection and reused for the message,
         * picture and icon requests.
         */
        private SSLSocketFactory mSSLSocketFactory;

        SendTask(Context context, String url) {
            mContext = new WeakReference<>(context);
            mUrl = url;
        }

        @Override
        protected NotificationParams doInBackground(Void... params) {
            return createNotificationParams();
        }

        @Override
        protected void onPostExecute(NotificationParams params) {
            // A null result means validation or a download failed, and nothing is posted.
            if (params != null) {
                if (TYPE_STICKER.equals(params.mMsgType)) {
                    // Sticker messages are posted only after the package check finishes; a failed
                    // check still posts, with an empty update list.
                    downloadStickerResource((List<Tuple<String, Boolean>> list) -> sendNotification(params, list));
                } else {
                    sendNotification(params, Collections.emptyList());
                }
            }
        }

        /**
         * Fetches the JSON, validates it, then downloads the picture and then the icon, stopping
         * at the first failure, so the icon is never fetched when the picture fails.
         */
        private NotificationParams createNotificationParams() {
            MessageEntity entity = loadMessageEntity();
            if (entity == null) {
                return null;
            }
            Util.debugLog("id = " + entity.mId);
            Util.debugLog("image_url = " + entity.mImageUrl);
            Util.debugLog("icon_url = " + entity.mIconUrl);
            Util.debugLog("pckg_id = " + entity.mPckgId);
            Util.debugLog("title = " + entity.mTitle);
            Util.debugLog("description = " + entity.mDescription);

            // These fields are required for every message type; an empty string fails the check
            // just as a missing key does.
            if (TextUtils.isEmpty(entity.mId)
                    || TextUtils.isEmpty(entity.mImageUrl)
                    || TextUtils.isEmpty(entity.mIconUrl)
                    || TextUtils.isEmpty(entity.mTitle)
                    || TextUtils.isEmpty(entity.mDescription)) {
                return null;
            }
            // A sticker message must carry dl_pckg_id, which the tap opens in the sticker screen;
            // any other type needs pckg_id, from which NotificationService builds the store link.
            if (TYPE_STICKER.equals(entity.mMsgType)) {
                if (TextUtils.isEmpty(entity.mDlPckgId)) {
                    return null;
                }
            } else {
                if (TextUtils.isEmpty(entity.mPckgId)) {
                    return null;
                }
            }

            NotificationParams notificationParams = new NotificationParams();
            notificationParams.mMsgType = entity.mMsgType;
            notificationParams.mTitle = entity.mTitle;
            notificationParams.mDescription = entity.mDescription;
            notificationParams.mId = entity.mId;
            notificationParams.mPckgId = entity.mPckgId;
            notificationParams.mDlPckgId = entity.mDlPckgId;

            notificationParams.mImage = loadBitmap(entity.mImageUrl, "image");
            if (notificationParams.mImage == null) {
                return null;
            }
            notificationParams.mIcon = loadBitmap(entity.mIconUrl, "icon");
            if (notificationParams.mIcon == null) {
                return null;
            }
            return notificationParams;
        }

        /**
         * Returns null if the connection cannot be made, the response is not 200 (the entity is
         * never read), or an exception is logged. The stream and the connection are closed in the
         * finally block on every path.
         */
        private MessageEntity loadMessageEntity() {
            MessageEntity entity = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                URL url = new URL(mUrl);
                conn = connect(url);
                if (conn == null) {
                    return null;
                }
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    entity = readMessageEntity(is);
                }
            } catch (MalformedURLException e) {
                Log.e("AR_effect", "Invalid url", e);
            } catch (IOException e) {
                Log.e("AR_effect", "Failed to load message on S3", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("AR_effect", "Failed to close network stream", e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return entity;
        }

        /**
         * Reads one top-level object. Unknown keys are skipped, absent keys stay null, and a
         * repeated key keeps its last value. A read error or malformed JSON returns null rather
         * than a partly filled entity.
         */
        private MessageEntity readMessageEntity(InputStream is) {
            MessageEntity entity = new MessageEntity();
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    switch (name) {
                        case MSG_TYPE:
                            entity.mMsgType = nextStringOrNull(jsonReader);
                            break;
                        case ID:
                            entity.mId = nextStringOrNull(jsonReader);
                            break;
                        case IMAGE_URL:
                            entity.mImageUrl = nextStringOrNull(jsonReader);
                            break;
                        case ICON_URL:
                            entity.mIconUrl = nextStringOrNull(jsonReader);
                            break;
                        case PCKG_ID:
                            entity.mPckgId = nextStringOrNull(jsonReader);
                            break;
                        case DL_PCKG_ID:
                            entity.mDlPckgId = nextStringOrNull(jsonReader);
                            break;
                        case MESSAGE:
                            readMessage(jsonReader, entity);
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
                jsonReader.endObject();

            } catch (IOException e) {
                Log.e("AR_effect", "Failed to read message from the server", e);
                return null;
            } finally {
                // Closing the reader also closes the wrapped stream.
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    } catch (IOException e) {
                        Log.e("AR_effect", "Failed to close network stream", e);
                    }
                }
            }
            return entity;
        }

        /**
         * A JSON null becomes a Java null; nextString also returns numbers in their string form,
         * so a numeric id is accepted.
         */
        private static String nextStringOrNull(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            return reader.nextString();
        }

        /**
         * The object for the device language wins over "default". For language "ja",
         * {"default":{...},"ja":{...}} reads default first and then lets ja overwrite it, while
         * {"ja":{...},"default":{...}} skips default once ja is found. A field missing from the
         * winning object keeps the value default already set.
         */
        private void readMessage(JsonReader reader, MessageEntity entity)
                throws IOException {
            boolean foundMessage = false;
            // getLanguage gives a lowercase code such as "en", which must match the JSON key
            // exactly.
            String locale = Locale.getDefault().getLanguage();
            if (TextUtils.isEmpty(locale)) {
                locale = DEFAULT;
            }
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!foundMessage && locale.equals(name)) {
                    readTitleAndDescription(reader, entity);
                    foundMessage = true;
                } else if (!foundMessage && DEFAULT.equals(name)) {
                    readTitleAndDescription(reader, entity);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        /**
         * Fills only the title and description; other keys inside the language object are skipped.
         */
        private void readTitleAndDescription(JsonReader reader, MessageEntity entity)
                throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case TITLE:
                        entity.mTitle = nextStringOrNull(reader);
                        break;
                    case DESCRIPTION:
                        entity.mDescription = nextStringOrNull(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }

        /**
         * The request code (twice the notification's id, plus 0 for tap or 1 for dismiss) keeps
         * each notification's two PendingIntents distinct from each other and from those of other
         * notifications. Intent equality ignores extras, so two intents with one code would be one
         * PendingIntent, and FLAG_CANCEL_CURRENT would void the earlier one.
         */
        private PendingIntent createPendingIntent(String msgType,
                                                  String notificationId,
                                                  String pckgId,
                                                  String dlPckgId,
                                                  ArrayList<String> packageNames,
                                                  ArrayList<Boolean> updatePackageFlags,
                                                  int notifyId,
                                                  int id) {
            // Returns null when the context has been collected, so the builder then gets no intent
            // for this action.
            Context context = mContext.get();
            if (context == null) {
                return null;
            }
            // An explicit intent to NotificationService, so taps and dismissals are handled by the
            // service rather than by an activity.
            Intent intent = new Intent(context, NotificationService.class);
            // An id other than CONTENT_INTENT or DELETE_INTENT leaves out the action extra; the
            // service then reads -1 and does nothing.
            if (id == CONTENT_INTENT) {
                intent.putExtra(NotificationService.ACTION, NotificationService.ACTION_TAP);
            } else if (id == DELETE_INTENT) {
                intent.putExtra(NotificationService.ACTION, NotificationService.ACTION_DISMISS);
            }
            intent.putExtra(NotificationService.MESSAGE_TYPE, msgType);
            intent.putExtra(NotificationService.NOTIFICATION_ID, notificationId);
            intent.putExtra(NotificationService.PACKAGE_ID, pckgId);
            intent.putExtra(NotificationService.DL_PACKAGE_ID, dlPckgId);
            intent.putExtra(NotificationService.UPDATE_PACKAGE_NAMES, packageNames);
            intent.putExtra(NotificationService.UPDATE_PACKAGE_FLAGS, updatePackageFlags);
            return PendingIntent.getService(context, 2 * notifyId + id, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /**
         * Returns the decoded bitmap, or null on a bad URL, an I/O error, a non-200 response or
         * undecodable data (decodeStream returns null). The caller treats null as failure.
         */
        private Bitmap loadBitmap(String urlStr, String resourceType) {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                URL url = new URL(urlStr);
                conn = connect(url);
                if (conn == null) {
                    return null;
                }
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                } else {
                    Log.e("AR_effect", "Cannot load " + resourceType
                            + " from the server. ResponseCode=" + responseCode);
                }
            } catch (MalformedURLException e) {
                Log.e("AR_effect", "Invalid " + resourceType + " url", e);
                return null;
            } catch (IOException e) {
                Log.e("AR_effect", "Failed to load " + resourceType + " from the server", e);
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("AR_effect", "Failed to close network stream", e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }

        /**
         * HTTPS connections get the pinned socket factory; plain HTTP connections are opened
         * without it. Returns null when the context is gone or no factory can be built, and
         * callers treat that as a failed load. On IOException it disconnects before rethrowing,
         * because the caller's conn is still null at that point.
         */
        private HttpURLConnection connect(URL url) throws IOException {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                if (conn instanceof HttpsURLConnection) {
                    if (mSSLSocketFactory == null) {
                        Context context = mContext.get();
                        if (context == null) {
                            return null;
                        }
                        mSSLSocketFactory = CertificatePinningHelper.getSSLSocketFactory(context);
                        if (mSSLSocketFactory == null) {
                            return null;
                        }
                    }
                    ((HttpsURLConnection) conn).setSSLSocketFactory(mSSLSocketFactory);
                }
                conn.setConnectTimeout(REMOTE_TIMEOUT);
                conn.setReadTimeout(REMOTE_TIMEOUT);
                // connect() performs the connection and any TLS handshake now, so pinning and
                // timeout failures surface here as IOException.
                conn.connect();
                return conn;
            } catch (IOException e) {
                if (conn != null) {
                    conn.disconnect();
                }
                throw e;
            }
        }

        /**
         * The progress callback ignores progress. Exactly one of onCompleted and onFailed forwards
         * a list to the listener; only updatePackages is used, not the version information.
         */
        private void downloadStickerResource(
                @NonNull OnDownloadResourceListener downloadResourceListener) {
            PackageSetDownloader downloader =
                    new PackageSetDownloader(mContext.get(), progress -> null);
            downloader.checkPackageSet(new PackageSetDownloader.PackageSetCheck() {
                @Override
                public void onCompleted(boolean isLatest,
                                        @NonNull ArrayList<Tuple<String, Boolean>> updatePackages,
                                        String latestVersionName) {
                    downloadResourceListener.onDownload(updatePackages);
                }

                @Override
                public void onFailed() {
                    downloadResourceListener.onDownload(Collections.emptyList());
                }
            });
        }

        /**
         * Builds and posts the notification on the main thread; it returns without posting if the
         * context is gone or there is no NotificationManager.
         */
        private void sendNotification(NotificationParams params,
                                      List<Tuple<String, Boolean>> updatePackages) {
            Util.debugLog("sendNotification");

            Context context = mContext.get();
            if (context == null) {
                return;
            }
            Bitmap largeIcon = null;

            // In the expanded view, the picture is shown with the title as the big title and the
            // description as the summary.
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
            bigPictureStyle.bigPicture(params.mImage);
            bigPictureStyle.bigLargeIcon(largeIcon);
            bigPictureStyle.setBigContentTitle(params.mTitle);
            bigPictureStyle.setSummaryText(params.mDescription);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            Notification.Builder notificationBuilder;
            // From O on, a notification needs a channel. Creating an existing channel again does
            // not reset the user's settings for it, so doing this on every post is harmless.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        "channel1", context.getString(R.string.text_notification_channel),
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Private visibility hides the content of the notification on a secure lock
                // screen.
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mChannel.setLightColor(Color.RED);
                notificationManager.createNotificationChannel(mChannel);
                notificationBuilder = new Notification.Builder(context, "channel1");
            } else {
                notificationBuilder = new Notification.Builder(context);
            }
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            // setColor tints the small icon's background and exists only from Lollipop on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setColor(ResourceUtil.
                        getColor(context, R.color.notification_small_icon_bg_color));
            }
            Bitmap icon = params.mIcon;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                icon = resizeToLargeIcon(context, icon);
                // Recycle the downloaded icon only when resizing returned a different bitmap;
                // recycling the same object would break the icon that is about to be shown.
                if (icon != params.mIcon) {
                    params.mIcon.recycle();
                }
            }
            notificationBuilder.setLargeIcon(icon);
            notificationBuilder.setContentTitle(params.mTitle);
            notificationBuilder.setContentText(params.mDescription);
            // Splits the (name, flag) pairs into two parallel ArrayLists, index for index, so they
            // can travel as serializable intent extras and be rebuilt in NotificationService.
            ArrayList<String> packageNames = new ArrayList<>();
            ArrayList<Boolean> updatePackageFlags = new ArrayList<>();
            for (Tuple<String, Boolean> p : updatePackages) {
                packageNames.add(p.first());
                updatePackageFlags.add(p.second());
            }

            // The id is the low 32 bits of the current time, so each message gets its own entry
            // instead of replacing the previous one, and its own tap and dismiss intents.
            int notifyId = (int) Calendar.getInstance().getTimeInMillis();
            final PendingIntent pendingIntent =
                    createPendingIntent(params.mMsgType,
                            params.mId,
                            params.mPckgId,
                            params.mDlPckgId,
                            packageNames,
                            updatePackageFlags,
                            notifyId,
                            CONTENT_INTENT);
            notificationBuilder.setContentIntent(pendingIntent);

            final PendingIntent deletePendingIntent =
                    createPendingIntent(params.mMsgType,
                            params.mId,
                            params.mPckgId,
                            params.mDlPckgId,
                            packageNames,
                            updatePackageFlags,
                            notifyId,
                            DELETE_INTENT);
            notificationBuilder.setDeleteIntent(deletePendingIntent);

            // hide notification after user input
            notificationBuilder.setAutoCancel(true);

            notificationBuilder.setStyle(bigPictureStyle);
            Notification notification = notificationBuilder.build();

            // The same notifyId also gives this notification's tap and dismiss intents their own
            // request codes.
            notificationManager.notify(notifyId, notification);
        }

        /**
         * Raw strings from the JSON; any field may be null until createNotificationParams
         * validates it.
         */
        private static class MessageEntity {
            String mMsgType;
            String mId;
            String mPckgId;
            String mDlPckgId;
            String mImageUrl;
            String mIconUrl;
            String mTitle;
            String mDescription;
        }
    }

    /**
     * Validated message data and both decoded bitmaps, handed from the background step to
     * onPostExecute.
     */
    private static class NotificationParams {
        String mMsgType;
        String mId;
        String mPckgId;
        String mDlPckgId;
        Bitmap mImage;
        Bitmap mIcon;
        String mTitle;
        String mDescription;
    }

    /**
     * Receives (package name, flag) pairs from the package check, or an empty list when the check
     * fails.
     */
    private interface OnDownloadResourceListener {
        void onDownload(@NonNull List<Tuple<String, Boolean>> updatedStickers);
    }
}
