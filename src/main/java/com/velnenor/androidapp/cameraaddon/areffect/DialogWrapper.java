/*
 * Static entry points that open ArEffectDialog variants, each choosing a layout, title, dialog
 * type and button labels. They turn the dialog's five callbacks (onSkip, onClose, onAccept,
 * onCancel, onReject) into this class's simpler listener interfaces. Each show method except the
 * private showUnityDialog first looks up Util.getCoreContext() and shows nothing when it is null,
 * so in that case the caller gets no callback. The privacy and initial-terms dialogs also record
 * the user's choice through PrivacyManager, and the guide dialog chains a second page through the
 * supplied Handler.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.velnenor.androidapp.cameraaddon.areffect.common.PrivacyManager;
import com.velnenor.areffect.StandardUiApi;

/**
 * ArEffectDialogのラッパー
 */
public class DialogWrapper {

    /**
     * The button listeners take no arguments; which of the two is called carries the result.
     */
    public interface OnClickPositiveButtonListener {
        void onClick();
    }

    public interface OnClickNegativeButtonListener {
        void onClick();
    }

    /**
     * OnCloseListenerインターフェース
     * Closeイベント時に通知
     *
     */
    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Adapter for dialogs that only need to know when they close: onClose is forwarded, a null
     * listener is allowed, and the other four callbacks are ignored.
     */
    private static class DefaultOnCloseDialogListener implements ArEffectDialog.OnCloseDialogListener {

        private final OnCloseListener mOnCloseListener;

        DefaultOnCloseDialogListener(OnCloseListener onCloseListener) {
            mOnCloseListener = onCloseListener;
        }

        @Override
        public void onSkip() {
        }

        @Override
        public void onClose() {
            if (mOnCloseListener != null) {
                mOnCloseListener.onClose();
            }
        }

        @Override
        public void onAccept() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onReject() {

        }

    }

    /**
     * Progress dialog with no title, message or listener, so nothing is notified when it goes
     * away.
     */
    public static void showProgressDialog(ViewGroup parent) {
        Context context = Util.getCoreContext();
        if (context == null) {
            return;
        }

        ArEffectDialog.showCustom(parent, R.layout.custom_dialog_progress,
                null,
                null,
                ArEffectDialog.TYPE_PROGRESS,
                null);
    }

    static void showPrivacyDialog(final Handler handler, final ViewGroup parent, final OnCloseListener onCloseListener) {
        final Context context = Util.getCoreContext();
        if (context == null) {
            return;
        }

        // Accept, cancel and reject all end in onCloseListener.onClose, so that listener must not
        // be null; the dialog's own onClose is ignored.
        ArEffectDialog.showCustom(parent, R.layout.custom_privacy_dialog,
                context.getString(R.string.labelPrivacy),
                null,
                4,
                new ArEffectDialog.OnCloseDialogListener() {
                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onAccept() {
                        // Consent is recorded only when running as the core app, but the listener
                        // is notified either way.
                        if (Util.isCoreApp()) {
                            PrivacyManager.getInstance().agree(context);
                        }
                        onCloseListener.onClose();
                    }

                    @Override
                    public void onCancel() {
                        onCloseListener.onClose();
                    }

                    @Override
                    public void onReject() {
                        if (Util.isCoreApp()) {
                            // The handler is passed on to PrivacyManager for the decline.
                            PrivacyManager.getInstance().decline(context, handler);
                        }
                        onCloseListener.onClose();
                    }
                },
                android.R.string.ok,
                ArEffectDialog.EMPTY_RES_ID,
                ArEffectDialog.EMPTY_RES_ID);
    }

    /**
     * ライセンス情報表示
     */
    static void showLicenseDialog(final ViewGroup parent, final OnCloseListener onCloseListener) {
        // The default listener accepts a null onCloseListener.
        DefaultOnCloseDialogListener listener = new DefaultOnCloseDialogListener(onCloseListener);
        Context context = Util.getCoreContext();
        if (context == null) {
            return;
        }

        ArEffectDialog.showCustom(parent, R.layout.custom_license_dialog,
                                  context.getString(R.string.licence_dialog_title),
                                  null,
                                  ArEffectDialog.TYPE_CUSTOM,
                                  listener);
    }

    /**
     * Needs both the api from AREffectUiFragment and a core context; if either is missing, no
     * dialog opens and the listener is never called.
     */
    static void showUnityTermsDialog(final ViewGroup parent, final OnCloseListener onCloseListener) {
        StandardUiApi api = AREffectUiFragment.getApi();
        Context context = Util.getCoreContext();
        if (api == null || context == null) {
            return ;
        }
        // The body text is whatever getTermsOfUse returns.
        showUnityDialog(parent,
                        context.getString(R.string.labelTermsAndConditions),
                        api.getTermsOfUse(),
                        onCloseListener);
    }

    static void showUnityLicenseDialog(final ViewGroup parent, final OnCloseListener onCloseListener) {
        StandardUiApi api = AREffectUiFragment.getApi();
        Context context = Util.getCoreContext();
        if (api == null || context == null) {
            return ;        }
        showUnityDialog(parent,
                        context.getString(R.string.licence_dialog_title),
                        api.getEula(),
                        onCloseListener);
    }

    /**
     * Shared by the terms and license variants: the custom layout, TYPE_CUSTOM, and a default
     * listener that reports only onClose.
     */
    private static void showUnityDialog(ViewGroup parent, String title, String message, OnCloseListener onCloseListener) {
        ArEffectDialog.showUnityDialog(parent,
                                       R.layout.custom_dialog,
                                       title,
                                       message,
                                       ArEffectDialog.TYPE_CUSTOM,
                                       new DefaultOnCloseDialogListener(onCloseListener));
    }

    /**
     * Unlike showPrivacyDialog, this records consent regardless of Util.isCoreApp; both accept and
     * reject continue through positiveListener, and only cancel reaches negativeListener. Each
     * listener must be non-null when its button fires.
     */
    static void showInitTermsDialog(final Handler handler, ViewGroup parent, final OnClickPositiveButtonListener positiveListener, final OnClickNegativeButtonListener negativeListener) {

        final Context context = Util.getCoreContext();
        if (context == null) {
            return;
        }

        ArEffectDialog.showCustom(parent, R.layout.custom_init_terms_dialog,
                null,
                null,
                ArEffectDialog.TYPE_TERMS,
                new ArEffectDialog.OnCloseDialogListener() {
                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onClose() {
                    }

                    /**
                     * OKボタン
                     */
                    @Override
                    public void onAccept() {
                        PrivacyManager.getInstance().agree(context);
                        positiveListener.onClick();
                    }

                    @Override
                    public void onCancel() {
                        negativeListener.onClick();
                    }

                    @Override
                    public void onReject() {
                        // Declining still calls positiveListener, so the caller proceeds after
                        // either choice.
                        PrivacyManager.getInstance().decline(context, handler);
                        positiveListener.onClick();
                    }
                },
                android.R.string.ok,
                ArEffectDialog.EMPTY_RES_ID,
                ArEffectDialog.EMPTY_RES_ID);
    }

    /**
     * Two-page guide: accepting the first page opens the second, and onCloseListener is reached by
     * cancelling the first page or through the second page's onClose.
     */
    static void showGuideDialog(final ViewGroup parent, final OnCloseListener onCloseListener, final Handler handler) {
        final Context context = Util.getCoreContext();
        if (context == null) {
            return;
        }
        // Both pages reuse the app-name title captured here.
        final String title = context.getString(R.string.app_name);

        ArEffectDialog.showCustom(parent,
                R.layout.custom_guide_dialog,
                title,
                null,
                ArEffectDialog.TYPE_GUIDE,
                new ArEffectDialog.OnCloseDialogListener() {
                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onAccept() {
                        // Posting lets the first page's accept callback return before the second
                        // page opens on the same parent.
                        handler.post(() ->
                            ArEffectDialog.showCustom(parent,
                                    R.layout.custom_guide_dialog_2,
                                    title,
                                    null,
                                    ArEffectDialog.TYPE_GUIDE,
                                    new ArEffectDialog.OnCloseDialogListener() {
                                        @Override
                                        public void onSkip() {
                                        }

                                        @Override
                                        public void onClose() {
                                            onCloseListener.onClose();
                                        }

                                        @Override
                                        public void onAccept() {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onReject() {
                                        }
                                    }));
                    }

                    @Override
                    public void onCancel() {
                        onCloseListener.onClose();
                    }

                    @Override
                    public void onReject() {
                    }
                },
                R.string.error_dialog_next,
                ArEffectDialog.EMPTY_RES_ID);
    }

    /**
     * The caller supplies the title, message and both button text ids; accept maps to
     * positiveListener, while cancel and reject both map to negativeListener.
     */
    static void showPermissionDialog(final ViewGroup parent, final String title, final String message, final int positiveTextId, final int negativeTextId, final OnClickPositiveButtonListener positiveListener, final OnClickNegativeButtonListener negativeListener) {
        Context context = Util.getCoreContext();
        if (context == null) {
            return;
        }

        ArEffectDialog.showCustom(parent, R.layout.custom_permission_dialog,
                title,
                message,
                ArEffectDialog.TYPE_PERMISSION,
                new ArEffectDialog.OnCloseDialogListener() {
                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onAccept() {
                        positiveListener.onClick();
                    }

                    @Override
                    public void onCancel() {
                        negativeListener.onClick();
                    }

                    @Override
                    public void onReject() {
                        negativeListener.onClick();
                    }
                },
                positiveTextId,
                negativeTextId
        );

    }
}
