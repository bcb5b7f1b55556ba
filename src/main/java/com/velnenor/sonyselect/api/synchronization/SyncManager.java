package com.velnenor.sonyselect.api.synchronization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnenor.sonyselect.internal.net.SyncException;
import com.velnenor.sonyselect.internal.util.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The main entry point for handling synchronizations towards the API server.
 *
 * Sync statuses broadcast by the service are handled by the {@link SyncFinishedReceiver} class.
 * When a try again time is broadcast, a re-sync is scheduled after that period, and an error
 * is passed to the listeners as a `SyncError` object.
 */
public class SyncManager {

    private final Context context;
    private final Set<SyncListener> listeners;

    private static final String LOG_TAG = SyncManager.class.getName();

    /**
     * One receiver instance, registered with the local broadcast manager only while at least one
     * listener is registered.
     */
    private BroadcastReceiver syncStatusReceiver = new SyncFinishedReceiver();
    /**
     * Single thread, so scheduled re-syncs run one after another.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public SyncManager(final Context context) {
        this.context = context;
        this.listeners = new HashSet<SyncListener>();
    }

    /**
     * Used to handle data synchronization with the server.
     *
     * @return The new sync request
     */
    public NeedsRootUrl createSyncRequest() {
        return new SyncRequest();
    }

    /**
     * Performs a synchronization with the API.
     *
     * Responses to this call will be received by any {@link SyncListener}s registered using
     * {@link SyncManager#registerSyncListener(SyncListener)}.
     *
     * @param request
     *          The request object describing the parameters for the requested synchronization.
     */
    public void perform(SyncRequest request) {
        Log.d(LOG_TAG, "Starting a synchronization of a request.");
        Intent intent = new Intent(context, SyncService.class);
        // SyncService reads the request from this key; the finish broadcast returns it under the
        // same key so it can be resent.
        intent.putExtra("com.velnenor.sonyselect.sdk.extra.SYNC_REQUEST", request);
        context.startService(intent);
    }

    /**
     * Registers a listener for receiving callbacks on sync completion.
     *
     * @param listener The listener.
     * @see SyncListener
     */
    public void registerSyncListener(SyncListener listener) {
        // Registers the receiver only for the first listener; a listener added twice is kept once
        // by the set.
        if (listeners.isEmpty()) {
            registerBroadcastListener();
        }

        listeners.add(listener);
    }

    /**
     * Unregisters a listener for receiving callbacks on sync completion.
     *
     * @param listener The listener.
     * @see SyncListener
     */
    public void unregisterSyncListener(SyncListener listener) {
        listeners.remove(listener);
        // The receiver is dropped once the last listener leaves, so later sync broadcasts are not
        // delivered here.
        if (listeners.isEmpty()) {
            unregisterBroadcastListener();
        }
    }

    /**
     * Broadcast receiver to handle sync statuses that are emitted from {@link SyncService}.
     */
    private final class SyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SyncError syncErrorObject = new SyncError();

            /**
             * Read the incoming server status code (error/success etc).
             */
            int status = intent.getIntExtra("com.velnenor.sonyselect.sdk.extra.SYNC_STATUS", SyncService.STATUS_FAILURE);
            Log.d(LOG_TAG, "SyncFinishedReceiver.OnReceive status:  " + status);
            // The delay is stored on the shared enum constant, so each broadcast overwrites the
            // value that any earlier holder of that constant sees.
            SyncResult result = SyncResult.fromServiceStatus(status);

            /**
             * If try again time is present in the broadcasted intent
             * schedule the sync request to be sent to {@link SyncService}
             * after "tryAgain" time had passed.
             */
            if (intent.hasExtra("com.velnenor.sonyselect.sdk.extra.SYNC_TRY_AGAIN_TIME")) {
                SyncRequest request = (SyncRequest) intent
                        .getSerializableExtra("com.velnenor.sonyselect.sdk.extra.SYNC_REQUEST");
                // Seconds; passed unchanged to the scheduler and reported through getDelay.
                int tryAgain = intent.getIntExtra("com.velnenor.sonyselect.sdk.extra.SYNC_TRY_AGAIN_TIME", 0);
                scheduleReSync(request, tryAgain);
                result.setDelay(tryAgain);
            } else {// server did not include delay
                // -1 marks that the server sent no retry time.
                result.setDelay(-1);
            }

            /**
             * When a {@link SyncException} is received from the
             * service, copy its representation into SyncError object
             * that will be returned to the callers.
             */
            if (intent.hasExtra("com.velnenor.sonyselect.sdk.extra.SYNC_ERROR")) {
                SyncException errorObject = (SyncException) intent
                        .getSerializableExtra("com.velnenor.sonyselect.sdk.extra.SYNC_ERROR");
                // Copies the internal exception into the public SyncError so listeners never
                // handle SyncException.
                syncErrorObject.setSystemShutdown(errorObject.getSystemShutdown());
                syncErrorObject.setErrorMessage(errorObject.getErrorMessage());
                syncErrorObject.setEndUserTitle(errorObject.getEndUserTitle());
                syncErrorObject.setEndUserMessage(errorObject.getEndUserMessage());
                syncErrorObject.setLinks(errorObject.getLinks());
            }

            for (SyncListener listener : listeners) {
                // if there was error we run a different callback
                if (intent.hasExtra("com.velnenor.sonyselect.sdk.extra.SYNC_ERROR")) {
                    listener.onSyncError(syncErrorObject);
                } else {
                    listener.onSyncFinished(result);
                }
            }
        }
    }

    /**
     * Schedule re-sync for request after certain delay, if any listener is registered.
     *
     * @param request The request object describing the parameters for the requested re-synchronization
     * @param delay Time in seconds after which sync will be executed.
     */
    public void scheduleReSync(SyncRequest request, int delay) {
        // With no listener left nobody would receive the outcome, so no retry is scheduled.
        if (!listeners.isEmpty()) {
            executor.schedule(new ReSyncTask(request), delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Callable task to start sync request.
     */
    private class ReSyncTask implements Callable<Void> {
        private final SyncRequest request;

        public ReSyncTask(SyncRequest request) {
            this.request = request;
        }

        @Override
        public Void call() {
            // Runs on the executor thread and starts SyncService again with the same request.
            perform(request);
            return null;
        }
    }

    private void registerBroadcastListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.sonyselect.sdk.action.SYNC_FINISH");
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
        localBroadcast.registerReceiver(syncStatusReceiver, filter);
    }

    private void unregisterBroadcastListener() {
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
        localBroadcast.unregisterReceiver(syncStatusReceiver);
    }

    /**
     * Steps of the chained sync request builder.
     */
    public interface NeedsRootUrl {
        /**
         * Each step returns the next interface, so the compiler enforces the order: root URL, API
         * key, client, authority, channel, content types.
         */
        NeedsApiKey withRootUrl(String rootUrl);
    }

    public interface NeedsApiKey {
        NeedsClientInfo withApiKey(String apiKey);
    }

    public interface NeedsClientInfo {
        NeedsAuthority asClient(String clientName, String clientVersion);
    }

    public interface NeedsAuthority {
        NeedsChannel withAuthority(String authority);
    }

    public interface NeedsChannel {
        NeedsContentTypes withChannel(String channel);

    }

    public interface NeedsContentTypes {
        /**
         * Last step; only it returns a SyncRequest that perform accepts.
         */
        SyncRequest withContentTypes(String... contentTypes);
    }

    /**
     * SDK-level API for sync requests.
     */
    public static final class SyncRequest implements NeedsRootUrl, NeedsApiKey, NeedsClientInfo,
            NeedsAuthority, NeedsChannel, NeedsContentTypes, Serializable {

        /**
         * The request travels as a Serializable intent extra, so field changes must stay
         * compatible with this version number.
         */
        private static final long serialVersionUID = 1;
        String rootUrl;
        String apiKey;
        String clientName;
        String clientVersion;
        String authority;
        String channel;
        String[] contentTypes;

        /**
         * Package-private, so callers get a request only through createSyncRequest and the builder
         * chain.
         */
        SyncRequest() { }

        @Override
        public NeedsApiKey withRootUrl(String rootUrl) {
            this.rootUrl = rootUrl;
            return this;
        }

        @Override
        public NeedsClientInfo withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        @Override
        public NeedsAuthority asClient(String clientName, String clientVersion) {
            this.clientName = clientName;
            this.clientVersion = clientVersion;
            return this;
        }

        @Override
        public NeedsChannel withAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        @Override
        public NeedsContentTypes withChannel(String channel) {
            this.channel = channel;
            return this;
        }

        @Override
        public SyncRequest withContentTypes(String... contentTypes) {
            this.contentTypes = contentTypes;
            return this;
        }
    }

}
