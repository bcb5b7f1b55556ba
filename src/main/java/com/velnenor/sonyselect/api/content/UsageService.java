/*
 * Serves usage-consent requests for personal data on the IntentService worker thread. Each intent
 * carries a serialized UsageManager.AcceptRequest, and its key and client fields build a
 * ServerConnection. The intent's action then picks one server call: store the accept flag or read
 * it back. The outcome goes out as a local broadcast whose report action matches the request
 * action and whose int extra holds one of the RESULT codes.
 */
package com.velnenor.sonyselect.api.content;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnenor.sonyselect.internal.util.Log;

public final class UsageService extends IntentService {

    /**
     * Request actions; only these two are acted on, and any other action produces no broadcast.
     */
    static final String ACTION_USAGE_SET = "com.velnenor.sonyselect.action.USAGE_SET";
    static final String ACTION_USAGE_CHECK = "com.velnenor.sonyselect.action.USAGE_CHECK";

    /**
     * Report actions sent back, each paired with one request action: SET with REPORT_SET, CHECK
     * with REPORT_CHECK.
     */
    static final String ACTION_USAGE_REPORT_SET = "com.velnenor.sonyselect.action.USAGE_REPORT_SET";
    static final String ACTION_USAGE_REPORT_CHECK = "com.velnenor.sonyselect.action.USAGE_REPORT_CHECK";

    private static final String LOG_TAG = UsageService.class.getName();
    static final String EXTRA_REQUEST = "com.velnenor.sonyselect.AcceptUsageService.EXTRA_ACCEPT";

    static final String EXTRA_RESULT = "com.velnenor.sonyselect.AcceptUsageService.action.USAGE_RESULT";

    /**
     * RESULT_SET marks a stored choice, ACCEPTED and DECLINED answer a check, and ERROR can come
     * with either report action.
     */
    static final int RESULT_SET = 0;
    static final int RESULT_ACCEPTED = 1;
    static final int RESULT_DECLINED = 2;
    static final int RESULT_ERROR = -1;

    public UsageService() {
        super("SonySelectAcceptUsageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            UsageManager.AcceptRequest request =
                    (UsageManager.AcceptRequest) intent.getSerializableExtra(EXTRA_REQUEST);

            // A missing request extra yields a null connection, so performRequest returns null and
            // nothing is broadcast.
            ServerConnection serverConnection = createServerConnection(request);
            String action = intent.getAction();

            Intent resultIntent = performRequest(request, serverConnection, action);
            // Null means no connection or an unrecognized action; callers then hear nothing back.
            if (resultIntent != null) {
                LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(this);
                localBroadcast.sendBroadcast(resultIntent);
            }
        } else {
            Log.e(LOG_TAG, "Unable to parse null intent in onHandleIntent().");
        }
    }

    private ServerConnection createServerConnection(UsageManager.AcceptRequest request) {
        ServerConnection con = null;
        if (request != null) {
            String apiKey = request.apiKey;
            String clientName = request.clientName;
            String clientVersion = request.clientVersion;
            con = new ServerConnection(this, apiKey, clientName, clientVersion);
        }
        return con;
    }

    private Intent performRequest(UsageManager.AcceptRequest request, ServerConnection serverConnection,
            String action) {
        String rootUrl = request != null ? request.rootUrl : null;
        Intent reportIntent = null;

        // The connection exists only when the request was non-null, so request.doAccept below
        // cannot dereference null.
        if (serverConnection == null) {
            return reportIntent;
        }

        try {
            if (ACTION_USAGE_SET.equals(action)) {
                serverConnection.setPersonalDataAllowed(rootUrl, request.doAccept);
                reportIntent = createReportSetIntent();
            } else if (ACTION_USAGE_CHECK.equals(action)) {
                boolean accepted = serverConnection.isPersonalDataAllowed(rootUrl);
                reportIntent = createReportCheckIntent(accepted);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't perform request: " + action, e);
            reportIntent = createErrorIntent(action);
        }
        return reportIntent;
    }

    private Intent createReportSetIntent() {
        Intent reportIntent = new Intent(ACTION_USAGE_REPORT_SET);
        reportIntent.putExtra(EXTRA_RESULT, RESULT_SET);
        return reportIntent;
    }

    private Intent createReportCheckIntent(final boolean doAccept) {
        int result;
        // A server answer of true maps to 1 (ACCEPTED) and false maps to 2 (DECLINED).
        if (doAccept) {
            result = RESULT_ACCEPTED;
        } else {
            result = RESULT_DECLINED;
        }
        Intent reportIntent = new Intent(ACTION_USAGE_REPORT_CHECK);
        reportIntent.putExtra(EXTRA_RESULT, result);
        return reportIntent;
    }

    private Intent createErrorIntent(final String action) {
        // Stays null for an unknown action, so a failure there is only logged.
        Intent reportIntent = null;
        if (ACTION_USAGE_SET.equals(action)) {
            reportIntent = new Intent(ACTION_USAGE_REPORT_SET);
            reportIntent.putExtra(EXTRA_RESULT, RESULT_ERROR);
        } else if (ACTION_USAGE_CHECK.equals(action)) {
            reportIntent = new Intent(ACTION_USAGE_REPORT_CHECK);
            reportIntent.putExtra(EXTRA_RESULT, RESULT_ERROR);
        }
        return reportIntent;
    }
}
