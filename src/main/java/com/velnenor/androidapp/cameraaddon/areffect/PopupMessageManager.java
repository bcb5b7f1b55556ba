/*
 * Fetches server-driven messages for app events, caches them, and shows them either as HTML popups
 * in a WebView or as balloons. sendRequest starts a Request, and its onResponse caches the HTML or
 * balloons, then checks the constraints against the current MainUi. Only one WebView loads at a
 * time: mCreatingWebViewHolder marks the one in progress, and later HTML waits in mQueue. When
 * loading finishes, registerWebView stores the view in mMessages and lights an indicator, shows it
 * at once, or re-files it as DIRECT. Clicking an indicator opens a Popup in mParent, which rotates
 * for orientation and covers relayouts with a snapshot image.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drararel.kmy.KmyBalloon;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.AppMessaging;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.AppMessagingFilter;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.BalloonMessage;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.MessagingJSInterface;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.MessagingResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PopupMessage Manager
 */
public class PopupMessageManager {

    /**
     * Keys read from a message's constraints string through MessagingResponse; the timeout value
     * is in seconds.
     */
    private static final String CONSTRAINTS_TIMEOUT = "timeout";
    private static final String CONSTRAINTS_THEME_OUT = "theme_out";
    private static final String CONSTRAINTS_THEME_IN = "theme_in";
    private static final String CONSTRAINTS_APP_IN = "app_in";

    /**
     * Turns the timeout constraint from seconds into milliseconds so it can be compared with
     * System.currentTimeMillis.
     */
    private static final int SECOND_TO_MILLI = 1000;

    /**
     * Event names passed to AppMessaging.request. APP_PAUSE has no entry in sEventMap, so an HTML
     * response to it is filed as DIRECT.
     */
    public static class Event {
        // Lifecycle
        public static final String APP_LAUNCH = "app_launch";
        public static final String APP_PAUSE = "app_pause";

        public static final String THEME_MENU = "theme_menu";
        public static final String THREE_D_RENDERED = "3d_rendered";
        public static final String THEME_SELECT = "theme_select";
        public static final String THEME_RESET = "theme_reset";
        public static final String SHARE_PICTURE = "share_picture";
        public static final String SHARE_VIDEO = "share_video";
        public static final String PREVIEW_PICTURE = "preview_picture";
        public static final String PREVIEW_VIDEO = "preview_video";
    }

    /**
     * Decides where a loaded HTML message goes: DIRECT opens at once, APP_LAUNCH is re-keyed to
     * DIRECT in the cache, and the other three light an indicator. Each toString value is also the
     * HTML cache key.
     */
    private static enum ViewType {
        DIRECT,
        APP_LAUNCH,
        SELECTOR,
        VIEWFINDER,
        PREVIEW
    }

    /**
     * Several events share VIEWFINDER, so they compete for one slot in mMessages, and a later load
     * replaces the earlier view.
     */
    private static final Map<String, ViewType> sEventMap;

    static {
        sEventMap = new HashMap<String, ViewType>();
        sEventMap.put(Event.APP_LAUNCH, ViewType.APP_LAUNCH);
        sEventMap.put(Event.THEME_MENU, ViewType.SELECTOR);
        sEventMap.put(Event.THREE_D_RENDERED, ViewType.VIEWFINDER);
        sEventMap.put(Event.THEME_SELECT, ViewType.VIEWFINDER);
        sEventMap.put(Event.THEME_RESET, ViewType.VIEWFINDER);
        sEventMap.put(Event.SHARE_PICTURE, ViewType.VIEWFINDER);
        sEventMap.put(Event.SHARE_VIDEO, ViewType.VIEWFINDER);
        sEventMap.put(Event.PREVIEW_PICTURE, ViewType.PREVIEW);
        sEventMap.put(Event.PREVIEW_VIDEO, ViewType.PREVIEW);
    }

    private final ViewGroup mParent;
    private final LayoutInflater mCoreInflater;

    /**
     * HTML waiting while a WebView loads. Insertion order makes the oldest entry load first.
     * Putting a type that is already queued replaces its HTML but keeps its place in line.
     */
    private final Map<ViewType, String> mQueue;
    /**
     * Loaded root views that are not yet shown. show() removes the entry, so each loaded view is
     * opened at most once.
     */
    private final Map<ViewType, View> mMessages;
    private final Listener mListener;
    private final AppMessageCacheProvider mCacheProvider;

    private final IconBalloon mIconBalloon;

    private final Animation mAnimation;
    private final ViewGroup mSelectorIndicator;
    private final ViewGroup mViewfinderIndicator;
    private final ViewGroup mPreviewIndicator;

    private final AppMessaging mAppMessaging;

    /**
     * The popup currently on screen, or null. isShown, onBackPressed and show's single-popup rule
     * all depend on it.
     */
    private Popup mPopup;
    /**
     * Starts as UNDEFINED so the first setOrientation call with a real orientation always applies
     * rotation.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Set by createWebView and cleared by the runnable posted from onPageFinished or by cancel;
     * while it is set, new HTML goes to mQueue.
     */
    private WebViewHolder mCreatingWebViewHolder;

    /**
     * Host callbacks. onClosePopupMessage also fires when cancel drops a DIRECT load that was
     * never shown.
     */
    public interface Listener {

        public void onOpenTheme(final String packageName, final String themeName);

        public void onShowBalloonMessage();

        public void onShowPopupMessage();

        public void onClosePopupMessage();
    }

    public PopupMessageManager(
            final Context context,
            final LayoutInflater coreInflater,
            final ViewGroup coreRoot,
            final ViewGroup parent,
            final ViewGroup selectorIndicator,
            final ViewGroup viewfinderIndicator,
            final ViewGroup previewIndicator,
            final Listener listener) {

        mCoreInflater = coreInflater;
        mParent = parent;
        mSelectorIndicator = selectorIndicator;
        mViewfinderIndicator = viewfinderIndicator;
        mPreviewIndicator = previewIndicator;
        mListener = listener;

        // retryShow reruns the whole balloon cache through loadIconBalloon. onShow deletes the UI
        // balloon cache for that screen, so a balloon that has been shown is not replayed.
        mIconBalloon = new IconBalloon(coreRoot, new IconBalloon.Callback() {
            @Override
            public void retryShow() {
                final MainUi mainUi = MainUi.getSelf();
                if (mainUi != null) {
                    loadIconBalloon(mainUi);
                }
            }

            @Override
            public void onShow(String screen) {
                mCacheProvider.deleteBalloonCache(
                        BalloonMessage.Type.UI.toString(), screen);
            }
        });

        mQueue = new LinkedHashMap<ViewType, String>();
        mMessages = new HashMap<ViewType, View>();

        // The animation and AppMessaging use the parent view's context, while the cache provider
        // uses the context passed in.
        Context coreContext = parent.getContext();
        mAnimation = AnimationUtils.loadAnimation(
                coreContext, R.anim.new_message_indicator);

        this.mAppMessaging = new AppMessaging(
                coreContext, context,
                AppMessagingParameterGetterImpl.getInstance());

        mCacheProvider = new AppMessageCacheProvider(context);

        // The preview indicator skips the UI lock check on click; the other two must first pass
        // Util.checkAndLockUI.
        setupIndicator(mSelectorIndicator, ViewType.SELECTOR, true);
        setupIndicator(mViewfinderIndicator, ViewType.VIEWFINDER, true);
        setupIndicator(mPreviewIndicator, ViewType.PREVIEW, false);
    }

    /**
     * Returns true only when showPopup is set and a valid DIRECT cache entry was handed on for
     * loading, not when it has appeared. The cached APP_LAUNCH message is then loaded, which
     * becomes DIRECT once its page finishes, and a fresh request is sent.
     */
    public boolean sendRequestForAppLaunch(final boolean showPopup) {
        boolean showIndicator = false;

        final MainUi mainUi = MainUi.getSelf();
        if (mainUi == null) {
            return showIndicator;
        }

        if (showPopup) {
            showIndicator = loadHtmlMessage(mainUi, ViewType.DIRECT);
        }
        loadHtmlMessage(mainUi, ViewType.APP_LAUNCH);
        sendRequest(Event.APP_LAUNCH, mainUi.getThemeNameEn());
        return showIndicator;
    }

    public void sendRequest(final String event, final String themeName) {
        new Request(event, themeName).send();
    }

    /**
     * Drops every loaded view and hides all indicators, then rebuilds from the cache. Indicators
     * reappear only as each WebView finishes loading.
     */
    public void updateAllIndicators() {
        mMessages.clear();
        setVisibility(mSelectorIndicator, false);
        setVisibility(mViewfinderIndicator, false);
        setVisibility(mPreviewIndicator, false);

        final MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            loadHtmlMessage(mainUi, ViewType.SELECTOR);
            loadHtmlMessage(mainUi, ViewType.VIEWFINDER);
            loadHtmlMessage(mainUi, ViewType.PREVIEW);
        }
    }

    /**
     * Shows the preview indicator again only if a loaded preview view still waits in mMessages; it
     * loads nothing new.
     */
    public void updatePreviewIndicator() {
        if (mMessages.get(ViewType.PREVIEW) != null) {
            setVisibility(mPreviewIndicator, true);
        }
    }

    /**
     * Splits cached balloons into those that are expired or fail constraints, which are deleted in
     * one batch, and live ones. onGetBalloonMessage then filters the live ones further by screen.
     */
    public void loadIconBalloon(final MainUi mainUi) {
        final List<BalloonMessage> balloonMessages = new ArrayList<BalloonMessage>();
        final List<BalloonMessage> messagesToRemove = new ArrayList<BalloonMessage>();
        final List<AppMessageCacheProvider.BalloonCache> caches = mCacheProvider.getBalloonCache();
        for (final AppMessageCacheProvider.BalloonCache cache : caches) {
            final BalloonMessage balloonMessage = cache.getBalloonMessage();
            final String constraints = cache.getConstraints();
            if (isCacheExpired(cache.getReceivedTime(), constraints)
                    || !checkConstraints(mainUi, constraints)) {
                messagesToRemove.add(balloonMessage);
            } else {
                balloonMessages.add(balloonMessage);
            }
        }

        if (messagesToRemove.size() > 0) {
            onDeleteBalloonMessage(messagesToRemove);
        }
        onGetBalloonMessage(mainUi, balloonMessages);
    }

    public boolean isShown() {
        return (mPopup != null);
    }

    /**
     * Returns true when an open popup took the back key; the popup traces its back_key option and
     * closes.
     */
    public boolean onBackPressed() {
        boolean ret = false;

        if (mPopup != null) {
            mPopup.onBackPressed();
            ret = true;
        }
        return ret;
    }

    /**
     * Acts only on a change of orientation. The rotation value is applied to the indicators and
     * icon balloon, while the popup picks its own angle from mOrientation.
     */
    public void setOrientation(final int rotation, final int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;

            if (mPopup != null) {
                mPopup.updateOrientation();
            }

            mSelectorIndicator.setRotation(rotation);
            mViewfinderIndicator.setRotation(rotation);
            mPreviewIndicator.setRotation(rotation);
            mIconBalloon.setRotation(rotation);
        }
    }

    /**
     * Abandons only a DIRECT page that is still loading. Detaching the client before destroy keeps
     * onPageFinished from registering it. Clearing the holder lets the next HTML build at once,
     * while mQueue entries wait for a later page to finish.
     */
    public void cancel() {
        if (mCreatingWebViewHolder == null || mCreatingWebViewHolder.mViewType != ViewType.DIRECT) {
            return;
        }

        final WebView webView = (WebView) mCreatingWebViewHolder.mRootView
                .findViewById(R.id.popup_webview);
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.destroy();

        mListener.onClosePopupMessage();
        mCreatingWebViewHolder = null;
    }

    private void setupIndicator(
            final ViewGroup indicator,
            final ViewType viewType,
            final boolean checkUiLock) {

        // When checkUiLock is set and Util.checkAndLockUI returns true, the click does nothing and
        // the indicator stays visible.
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkUiLock && Util.checkAndLockUI()) {
                    return;
                }
                show(viewType);
                setVisibility(indicator, false);
            }
        });

        setVisibility(indicator, false);
    }

    /**
     * Expects the indicator to have at least one child, which carries the blinking animation.
     * INVISIBLE keeps the indicator's layout space.
     */
    private void setVisibility(final ViewGroup indicator, final boolean visible) {
        if (visible) {
            indicator.setVisibility(View.VISIBLE);
            indicator.getChildAt(0).setAnimation(mAnimation);

        } else {
            indicator.setVisibility(View.INVISIBLE);
            indicator.getChildAt(0).clearAnimation();
        }
    }

    private void show(final ViewType viewType) {
        // The entry is removed before the mPopup check, so a call made while another popup is open
        // discards the stored view.
        final View rootView = mMessages.remove(viewType);
        if (rootView == null || mPopup != null) {
            return;
        }

        // Options are read before the HTML cache entry is deleted, so the message does not come
        // back after this popup. An "open" option gives two strings that are passed to trace.
        String options = "";
        final AppMessageCacheProvider.HtmlCache cache = mCacheProvider.getHtmlCache(viewType.toString());
        if (cache != null) {
            options = cache.getOptions();
        }
        mCacheProvider.deleteHtmlCache(viewType.toString());

        mPopup = new Popup(rootView, options);
        String openOption[] = MessagingResponse.getOption(options, "open");
        if (openOption != null) {
            mAppMessaging.trace(openOption[0], openOption[1]);
        }
    }

    /**
     * The identity check keeps a late close of an older popup from clearing a newer one.
     */
    private void onDismissed(final Popup popup) {
        if (mPopup == popup) {
            mPopup = null;
            mListener.onClosePopupMessage();
        }
    }

    /**
     * Runs when an APP_LAUNCH page finishes loading. Its cache entry is re-keyed to DIRECT, so the
     * next sendRequestForAppLaunch(true) opens it.
     */
    private void changeToDirectMessage(final ViewType viewType) {
        mMessages.remove(viewType);
        mCacheProvider.changeEvent(viewType.toString(), ViewType.DIRECT.toString());
    }

    /**
     * Returns true when a valid cache entry was handed on. An expired or constraint-failing entry
     * is deleted and its indicator hidden.
     */
    private boolean loadHtmlMessage(final MainUi mainUi, final ViewType viewType) {
        final AppMessageCacheProvider.HtmlCache cache
                = mCacheProvider.getHtmlCache(viewType.toString());
        if (cache != null) {
            if (isCacheExpired(cache.getReceivedTime(), cache.getConstraints())
                    || !checkConstraints(mainUi, cache.getConstraints())) {
                onDeleteHtmlMessage(viewType);

            } else {
                onGetHtmlMessage(viewType, cache.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing without a live activity. Only one WebView is built at a time, so later HTML
     * waits in mQueue.
     */
    private void onGetHtmlMessage(final ViewType viewType, final String html) {
        final Activity activity = Util.getActivity();
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        if (mCreatingWebViewHolder != null) {
            mQueue.put(viewType, html);
        } else {
            createWebView(activity, viewType, html);
        }
    }

    private void onGetBalloonMessage(
            final MainUi mainUi,
            final List<BalloonMessage> balloonMessages) {

        // Only "viewfinder" and "postedit" balloons are shown, and only while that screen is
        // showing; others are skipped but stay cached. Only non-UI balloons set shown, so icon
        // balloons alone never call onShowBalloonMessage.
        boolean shown = false;
        for (BalloonMessage balloonMessage : balloonMessages) {
            final String screen = balloonMessage.getScreen();

            if ("viewfinder".equals(screen)) {
                if (!mainUi.isShowViewfinder()) {
                    continue;
                }

            } else if ("postedit".equals(screen)) {
                if (!mainUi.isShowPostEdit()) {
                    continue;
                }

            } else {
                continue;
            }

            if (balloonMessage.getType() == BalloonMessage.Type.UI) {
                mIconBalloon.show(mCoreInflater, screen, balloonMessage.getTarget(),
                        balloonMessage.getTextAsArray());

            } else {
                showCharacterBalloon(balloonMessage);
                shown = true;
            }
        }

        if (shown) {
            mListener.onShowBalloonMessage();
        }
    }

    /**
     * KmyBalloon is used only when Util.isCoreApp is true, but the cache entry is deleted either
     * way, so the balloon is not retried.
     */
    private void showCharacterBalloon(final BalloonMessage balloonMessage) {
        if (Util.isCoreApp()) {
            KmyBalloon.showBalloon(balloonMessage.getTextAsArray(), balloonMessage.getTargetAsArray());
        }
        mCacheProvider.deleteBalloonCache(
                balloonMessage.getTypeAsString(), balloonMessage.getScreen());
    }

    /**
     * DIRECT and APP_LAUNCH have no indicator, so for them only the cache and mMessages are
     * cleared.
     */
    private void onDeleteHtmlMessage(final ViewType viewType) {
        mCacheProvider.deleteHtmlCache(viewType.toString());
        mMessages.remove(viewType);

        switch (viewType) {
            case SELECTOR :
                setVisibility(mSelectorIndicator, false);
                break;

            case VIEWFINDER :
                setVisibility(mViewfinderIndicator, false);
                break;

            case PREVIEW :
                setVisibility(mPreviewIndicator, false);
                break;

            default :
                // ignore
                break;
        }
    }

    private void onDeleteBalloonMessage(final List<BalloonMessage> balloonMessages) {
        mCacheProvider.deleteBalloonCache(balloonMessages);
    }

    /**
     * A missing or empty timeout leaves -1, meaning the entry never expires; a timeout that cannot
     * be parsed counts as expired. Example: timeout "60" received at T expires once now is at
     * least T+60000, and "0" expires at once.
     */
    private boolean isCacheExpired(final long receivedTime, final String constraints) {
        long timeout = -1;
        try {
            final String timeoutS = MessagingResponse.getConstraint(
                    constraints, CONSTRAINTS_TIMEOUT);
            if (timeoutS != null && !timeoutS.isEmpty()) {
                timeout = Long.parseLong(timeoutS) * SECOND_TO_MILLI;
            }

        } catch (NumberFormatException e) {
            Log.e("AR_effect", "timeout in response is invalid: " + e.getMessage());
            return true;
        }

        return (timeout >= 0) && (System.currentTimeMillis() >= (receivedTime + timeout));
    }

    /**
     * Null or empty constraints pass. Otherwise theme_in, theme_out, app_in and then each filter
     * are checked in order, and the first failure returns false. With no activity, the app and
     * filter checks are skipped and the result is true.
     */
    private boolean checkConstraints(final MainUi mainUi, final String constraints) {
        if (constraints == null || constraints.length() == 0) {
            return true;
        }

        final String[] themesIn = MessagingResponse.getConstraintArray(
                constraints, CONSTRAINTS_THEME_IN);
        if (themesIn != null && !mainUi.checkInstalledThemes(themesIn)) {
            return false;
        }

        final String[] themesOut = MessagingResponse.getConstraintArray(
                constraints, CONSTRAINTS_THEME_OUT);
        if (themesOut != null && !mainUi.checkNotInstalledThemes(themesOut)) {
            return false;
        }

        final Activity activity = Util.getActivity();
        if (activity == null) {
            return true;
        }

        final String[] appsIn = MessagingResponse.getConstraintArray(
                constraints, CONSTRAINTS_APP_IN);
        if (appsIn != null && !checkInstalledPackages(activity.getPackageManager(), appsIn)) {
            return false;
        }

        final Context context = activity.getApplicationContext();
        final AppMessagingFilter[] filters = AppMessagingFilter.getFilterArray(constraints);
        if (filters != null) {
            for (final AppMessagingFilter filter : filters) {
                if (!filter.check(context, AppMessagingParameterGetterImpl.getInstance())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The first package that is not installed throws and the method returns false; an empty array
     * returns true.
     */
    private boolean checkInstalledPackages(
            final PackageManager pm, final String[] packageNames) {

        try {
            for (String packageName : packageNames) {
                pm.getApplicationInfo(packageName, 0);
            }
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            // a required package is not installed
        }
        return false;
    }

    /**
     * Builds a transparent WebView with JavaScript and an "AppCall" bridge, then loads the HTML
     * with no base URL. Cached resources are used before the network.
     */
    @SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    private void createWebView(
            final Activity activity, final ViewType viewType, final String html) {

        // CHECKSTYLE IGNORE 1 LINE
        final View rootView = mCoreInflater.inflate(R.layout.popup_webview, null);
        WebView webView = (WebView) rootView.findViewById(R.id.popup_webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // WebView runs bridge methods off the UI thread, so both openTheme and close post to
        // runOnUiThread before touching mPopup or the listener.
        webView.addJavascriptInterface(
                new MessagingJSInterface(activity, mAppMessaging) {
                    @Override
                    @JavascriptInterface
                    public void openTheme(
                            final String packageName, final String themeName) {

                        Activity activity = Util.getActivity();
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onOpenTheme(packageName, themeName);
                                if (mPopup != null) {
                                    mPopup.close();
                                }
                            }
                        });
                    }

                    @Override
                    @JavascriptInterface
                    public void close() {
                        Activity activity = Util.getActivity();
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mPopup != null) {
                                    mPopup.close();
                                }
                            }
                        });
                    }
                }, "AppCall");

        webView.setWebViewClient(new WebViewClientImpl());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A transparent background lets the drawable that showPopupWindow sets on mParent show
        // through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "UTF-8", null);

        // Set after loading starts; the runnable posted from WebViewClientImpl reads it later on
        // the main looper.
        mCreatingWebViewHolder = new WebViewHolder(viewType, rootView);
    }

    /**
     * Stores the view before dispatching, because the DIRECT case then calls show, which takes it
     * back out of mMessages.
     */
    private void registerWebView(final ViewType viewType, final View rootView) {
        mMessages.put(viewType, rootView);

        switch (viewType) {
            case SELECTOR :
                setVisibility(mSelectorIndicator, true);
                break;

            case VIEWFINDER :
                setVisibility(mViewfinderIndicator, true);
                break;

            case PREVIEW :
                setVisibility(mPreviewIndicator, true);
                break;

            case DIRECT :
                show(viewType);
                break;

            case APP_LAUNCH :
                changeToDirectMessage(viewType);
                break;

            default :
                break;
        }
    }

    /**
     * Holds the open popup. As a Runnable it hides the snapshot INVISIBLE_INTERVAL_MS after the
     * last orientation update.
     */
    private class Popup implements Runnable {

        private final static long INVISIBLE_INTERVAL_MS = 300;

        private final View mRootView;
        private final ImageView mCacheView;
        private final Handler mHandler;
        private final String mOptions;

        public Popup(final View rootView, final String options) {
            mRootView = rootView;

            Context context = mCoreInflater.getContext();
            mCacheView = new ImageView(context);

            // new Handler() binds to the looper of the thread that builds the popup; delayed hides
            // and close run there.
            mHandler = new Handler();
            mOptions = options;

            showPopupWindow();
        }

        public void onBackPressed() {
            final String options[] =
                    MessagingResponse.getOption(mOptions, "back_key");
            if (options != null) {
                mAppMessaging.trace(options[0], options[1]);
            }
            close();
        }

        /**
         * Acts only while the root view is attached; removeAllViews detaches it, so later calls do
         * nothing. The pending hide is cancelled and the snapshot bitmap released before the
         * listener is told.
         */
        public void close() {
            if (mRootView.getParent() != null) {
                mHandler.removeCallbacks(this);

                mCacheView.setImageBitmap(null);

                mParent.setBackground(null);
                mParent.removeAllViews();
                onDismissed(this);
            }
        }

        /**
         * A snapshot is placed first to cover the relayout. In portrait the width and height are
         * swapped and the view rotated 270 degrees. Example: a 1080x1920 parent gives a 1920x1080
         * root turned upright.
         */
        public void updateOrientation() {
            showCacheView();

            int width;
            int height;

            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = mParent.getHeight();
                height = mParent.getWidth();
                mRootView.setRotation(270.0f);

            } else {
                width = mParent.getWidth();
                height = mParent.getHeight();
                mRootView.setRotation(0.0f);
            }

            mRootView.setLayoutParams(new FrameLayout.LayoutParams(
                    width, height, Gravity.CENTER));
        }

        @Override
        public void run() {
            hideCacheView();
        }

        /**
         * Any earlier child of mParent is removed before the root is added.
         */
        private void showPopupWindow() {
            mListener.onShowPopupMessage();

            mParent.removeAllViews();
            mParent.addView(mRootView);
            mParent.setBackgroundResource(R.drawable.bg);

            updateOrientation();
        }

        /**
         * The root is hidden and its drawing cache copied, because disabling the cache frees its
         * bitmap. If no bitmap exists, for instance before first layout, no snapshot is added and
         * the root stays hidden until the timer fires. Each call restarts the 300 ms timer.
         */
        @SuppressWarnings("deprecation")
        private void showCacheView() {
            mHandler.removeCallbacks(this);

            if (mParent.indexOfChild(mCacheView) < 0) {
                mRootView.setVisibility(View.INVISIBLE);
                mRootView.setDrawingCacheEnabled(true);

                Bitmap bitmap = mRootView.getDrawingCache();
                if (bitmap != null) {
                    bitmap = Bitmap.createBitmap(bitmap);
                }
                mRootView.setDrawingCacheEnabled(false);

                if (bitmap != null) {
                    mCacheView.setImageBitmap(bitmap);
                    mCacheView.setRotation(mRootView.getRotation());
                    mParent.addView(mCacheView, new FrameLayout.LayoutParams(
                            mRootView.getWidth(), mRootView.getHeight(), Gravity.CENTER));
                }
            }

            mHandler.postDelayed(this, INVISIBLE_INTERVAL_MS);
        }

        /**
         * Removes the snapshot and shows the real view again after the delay.
         */
        private void hideCacheView() {
            mParent.removeView(mCacheView);
            mCacheView.setImageBitmap(null);

            mRootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One instance per sendRequest, acting as its own callback; failures are ignored.
     */
    private class Request implements AppMessaging.MessagingCallback {

        private final String mEvent;
        private final String mThemeName;

        public Request(final String event, final String themeName) {
            mEvent = event;
            mThemeName = themeName;
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onResponse(final MessagingResponse response) {

            // Responses are ignored unless alive is true. HTML takes priority, so a response with
            // both HTML and balloons shows only the HTML.
            boolean isAlive = false;

            if ((response != null) && (response.getAlive() != null)) {
                isAlive = response.getAlive();
            }

            if (!isAlive) {
                return;
            }

            final String html = response.getHtml();
            final String balloon = response.getBalloon();
            final String constraints = response.getConstraints();
            final String options = response.getOptions();

            if (html != null && !html.isEmpty()) {
                onResponseHtmlMessage(html, constraints, options);

            } else if (balloon != null && !balloon.isEmpty()) {
                onResponseBalloonMessage(balloon, constraints, options);
            }
        }

        public void send() {
            mAppMessaging.request(mEvent, mThemeName, this);
        }

        private void onResponseHtmlMessage(
                final String html, final String constraints, final String options) {

            // The message is cached before its constraints are checked, so a rejected one is
            // removed again through onDeleteHtmlMessage. Without a MainUi it stays cached for a
            // later loadHtmlMessage.
            ViewType viewType = sEventMap.get(mEvent);
            if (viewType == null) {
                viewType = ViewType.DIRECT;
            }

            mCacheProvider.addHtmlCache(viewType.toString(), constraints, html, options);

            final MainUi mainUi = MainUi.getSelf();
            if (mainUi != null) {
                if (checkConstraints(mainUi, constraints)) {
                    onGetHtmlMessage(viewType, html);
                } else {
                    onDeleteHtmlMessage(viewType);
                }
            }
        }

        private void onResponseBalloonMessage(
                final String balloon, final String constraints, final String options) {

            // An empty parse is dropped without touching the cache.
            final List<BalloonMessage> balloonMessages = BalloonMessage.newInstances(balloon);
            if (balloonMessages.size() == 0) {
                return;
            }

            mCacheProvider.addBalloonCache(balloonMessages, constraints, options);

            final MainUi mainUi = MainUi.getSelf();
            if (mainUi != null) {
                if (checkConstraints(mainUi, constraints)) {
                    onGetBalloonMessage(mainUi, balloonMessages);
                } else {
                    onDeleteBalloonMessage(balloonMessages);
                }
            }
        }
    }

    /**
     * Pairs a loading root view with the view type it was built for.
     */
    private static class WebViewHolder {
        private final ViewType mViewType;
        private final View mRootView;

        public WebViewHolder(final ViewType viewType, final View rootView) {
            mViewType = viewType;
            mRootView = rootView;
        }

        public ViewType getViewType() {
            return mViewType;
        }

        public View getView() {
            return mRootView;
        }
    }

    /**
     * One instance per WebView, so the finished and error flags belong to that page only.
     */
    private class WebViewClientImpl extends WebViewClient {

        private boolean mIsFinished;
        private boolean mReceivedError;

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // onPageFinished may run more than once per load, and this flag ensures only the first
            // run registers the view and starts the next queued one.
            if (!mIsFinished) {
                mIsFinished = true;
                // onPageFinished may be called more than once.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The holder is cleared before the activity check so that a destroyed
                        // activity does not leave loading stuck.
                        WebViewHolder webViewHolder = mCreatingWebViewHolder;
                        mCreatingWebViewHolder = null;
                        Activity activity = Util.getActivity();
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }

                        if (!mReceivedError && webViewHolder != null) {
                            registerWebView(webViewHolder.getViewType(), webViewHolder.getView());
                        }

                        // The oldest queued entry is loaded next. createWebView sets a new holder,
                        // so the queue drains one entry per finished page.
                        if (!mQueue.isEmpty()) {
                            final Map.Entry<ViewType, String> entry =
                                    mQueue.entrySet().iterator().next();
                            final ViewType viewType = entry.getKey();

                            createWebView(activity, viewType, entry.getValue());
                            mQueue.remove(viewType);
                        }
                    }
                });
            }
        }

        @Override
        public void onReceivedError(
                final WebView view, int errorCode, final String description,
                final String failingUrl) {

            // An error only blocks registering this page; the queue still moves on to the next
            // entry.
            mReceivedError = true;
        }
    }
}
