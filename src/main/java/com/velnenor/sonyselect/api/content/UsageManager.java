package com.velnenor.sonyselect.api.content;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Utility class for sending intents to the {@link UsageService}.
 *
 * An instance of this class can be obtained by creating a instance
 * of this class with a reference to a context and then calling
 * the method {@link #createSetAcceptRequest()} or {@link #createCheckAcceptRequest()}.
 *
 * <pre>
 * UsageManager accepter = new UsageManager(MyActivity.this.getApplicationContext());
 * </pre>
 *
 * Preparing a request involves calling the following methods
 * in order: <ol>
 *   <li>{@link AcceptRequest#withRootUrl(String)}</li>
 *   <li>{@link AcceptRequest#withApiKey(String)}</li>
 *   <li>{@link AcceptRequest#asClient(String, String)}</li>
 *   <li>{@link AcceptRequest#setAcceptUsage(boolean)}</li>
 * </ol>
 * The request is then passed to {@link #perform(AcceptRequest)}.
 *
 * Example of creating a request to enable usage:
 * <pre>
 * UsageManager usage = new UsageManager(this);
 * AcceptRequest request = usage.createSetAcceptRequest()
 * .withRootUrl("http://api.example/")
 * .withApiKey("&lt;my_api_key&gt;")
 * .asClient("myApp", "1.0")
 * .setAcceptUsage(true);
 * usage.perform(request);
 * </pre>
 */
public class UsageManager {

    /** Action for the intent type used to set accept/decline usage. */
    public static final String ACTION_SET = "com.velnenor.sonyselect.action.USAGE_SET";

    /** Action for the intent type used to check existing accept/decline state. */
    public static final String ACTION_CHECK = "com.velnenor.sonyselect.action.USAGE_CHECK";

    /** Action of reports following a set request. */
    public static final String ACTION_REPORT_SET = "com.velnenor.sonyselect.action.USAGE_REPORT_SET";

    /** Action of reports following a check request. */
    public static final String ACTION_REPORT_CHECK = "com.velnenor.sonyselect.action.USAGE_REPORT_CHECK";

    /* Keys to indicate usage status */
    /** Usage is accepted **/
    public static final int ACCEPTED = 1;
    /** Usage is declined **/
    public static final int DECLINED = 2;
    /** A setting was made (accepted or declined)*/
    public static final int SET = 0;
    /** An error occurred */
    public static final int ERROR = -1;

    public static final String RESULT = "com.velnenor.sonyselect.AcceptUsageService.action.USAGE_RESULT";

    /**
     * The one Intent is reused for every request from this instance. Each create call overwrites
     * its action, so the last create call before perform decides whether a set or a check is sent.
     */
    private final Context context;
    private final Intent requestIntent;

    public UsageManager(Context context) {
        this.context = context;
        requestIntent = new Intent(context, UsageService.class);
    }

    /**
     * Creates a request to set accept/decline usage.
     *
     * @return instance for chaining.
     */
    public NeedsRootUrl createSetAcceptRequest() {
        requestIntent.setAction(ACTION_SET);
        return new AcceptRequest();
    }

    /**
     * Creates a request to check accept/decline usage.
     *
     * @return instance for chaining.
     */
    public NeedsRootUrl createCheckAcceptRequest() {
        requestIntent.setAction(ACTION_CHECK);
        return new AcceptRequest();
    }

    /**
     * Performs the request by sending an intent containing it to the usage service.
     *
     * @see UsageManager
     */
    public void perform(AcceptRequest request) {
        // Repeated perform calls replace the extra under the same key. The same category is added
        // again, which leaves the category set unchanged.
        requestIntent.putExtra("com.velnenor.sonyselect.AcceptUsageService.EXTRA_ACCEPT", request);
        requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startService(requestIntent);
    }

    /**
     * Each step returns the next interface, so the compiler enforces root URL, then API key, then
     * client info. The class is Serializable so it can travel as an intent extra, and the fixed
     * serialVersionUID keeps the sender and the service reading the same form.
     */
    public static final class AcceptRequest implements
            NeedsRootUrl, NeedsApiKey,  NeedsClientInfo, Serializable {

        private static final long serialVersionUID = -5962989684059483358L;

        String rootUrl;
        String apiKey;
        String clientName;
        String clientVersion;
        /**
         * Stays null unless setAcceptUsage is called, as happens for a check request.
         */
        Boolean doAccept = null;

        AcceptRequest() {
        }

        @Override
        public NeedsApiKey withRootUrl(String url) {
            this.rootUrl = url;
            return this;
        }

        @Override
        public AcceptRequest asClient(String name, String version) {
            this.clientName = name;
            this.clientVersion = version;
            return this;
        }

        @Override
        public NeedsClientInfo withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Only reachable after asClient, because the earlier steps return interfaces without this
         * method.
         */
        public AcceptRequest setAcceptUsage(boolean doAccept) {
            this.doAccept = doAccept;
            return this;
        }
    }

    public interface NeedsRootUrl {
        NeedsApiKey withRootUrl(String url);
    }

    public interface NeedsApiKey {
        NeedsClientInfo withApiKey(String key);
    }

    public interface NeedsClientInfo {
        AcceptRequest asClient(String name, String version);
    }

}
