package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

/**
 * Helper class to show and hide dialogs with a button in ArEffect app.
 */
public class ArEffectDialog {

    /**
     * A constant value that represents empty in resource ID.
     */
    public static final int EMPTY_RES_ID = -1;

    /**
     * Tags stored on the popup view. The OK button's handler reads them to choose onAccept or
     * onCancel, so close() sets TAG_CANCELLED before clicking that button itself.
     */
    private static final String TAG_ACCEPTED = "accepted";
    private static final String TAG_CANCELLED = "cancelled";

    /**
     * Dialog type for custom dialog.
     */
    static final int TYPE_CUSTOM = 2;

    /**
     * Dialog type for guide.
     */
    static final int TYPE_GUIDE = 1;

    /**
     * Dialog type for Permission.
     */
    static final int TYPE_PERMISSION = 6;

    /**
     * Dialog type for progress.
     */
    static final int TYPE_PROGRESS = 5;

    /**
     * Dialog type for terms and condition.
     */
    static final int TYPE_TERMS = 3;

    /**
     * Dialog type for terms and condition to be redisplayed.
     */
    static final int TYPE_TERMS_REDISP = 4;

    /**
     * Dialog type for normal alert dialog.
     */
    private static final int TYPE_NORMAL = 0;

    /**
     * Dialog type for special terms and condition.
     */
    private static final int TYPE_PERSONAL_DATA = 9;

    /**
     * Dialog type for Xperia Android ID.
     */
    private static final int TYPE_XPERIA_ANDROID_ID = 10;

    /**
     * Means no dialog is shown. setType hides the navigation bar only for this value and shows it
     * for every other type.
     */
    private static final int TYPE_UNSET = -1;

    /**
     * Listener to notify Dialog's closing.
     */
    public interface OnCloseDialogListener {
        /**
         * Called on close this dialog.
         */
        void onClose();

        /**
         * Called when the dialog is skipped.
         */
        void onSkip();

        /**
         * Called when user pressed accept / confirm button.
         */
        void onAccept();

        /**
         * Called when user pressed reject / cancel button.
         */
        void onReject();

        /**
         * Called when the dialog is cancelled.
         */
        void onCancel();
    }

    /**
     * Marker interface for URLSpans that handle their own click.
     */
    public interface CustomURLSpan { }

    /**
     * Routes taps on links. CustomURLSpan spans run their own onClick, and other URL spans open
     * through Util.showLink. It keeps no per-view state, so one shared instance serves every
     * TextView.
     */
    private static class CustomLinkMovementMethod extends LinkMovementMethod {
        private static CustomLinkMovementMethod sInstance;

        public static CustomLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new CustomLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only down and up are handled here. Down highlights the link under the finger and up
            // opens it. Every other action goes straight to the superclass.
            if (action == MotionEvent.ACTION_UP || action ==
                    MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll. For example, a touch at x=120 with left padding 20 and scrollX 0 gives
                // x=100 in the layout.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-length range returns the spans that cover the character at that offset.
                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        URLSpan span = (URLSpan) link[0];
                        if (span instanceof CustomURLSpan) {
                            span.onClick(widget);
                        } else {
                            String url = span.getURL();
                            Util.showLink(widget.getContext(), url);
                        }
                    } else {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    // Consuming the event stops the superclass from handling the same link a
                    // second time.
                    return true;
                } else {
                    // A tap outside any link clears the highlight left by an earlier ACTION_DOWN.
                    Selection.removeSelection(buffer);
                }
            }

            return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * A single shared instance tracks one popup at a time. Showing a new dialog replaces the
     * listener, type and popup reference of the previous one.
     */
    private static final ArEffectDialog sDialog = new ArEffectDialog();

    /**
     * Weak references keep this static instance from holding the context or popup alive. Each use
     * checks for null and does nothing once the referent is gone.
     */
    private WeakReference<Context> mContextReference = new WeakReference<Context>(null);
    private OnCloseDialogListener mListener;
    private WeakReference<View> mPopupReference = new WeakReference<View>(null);
    private NavigationBarController mNavigationbarController;

    /**
     * Stands in when callers pass a null listener, so the click handlers can always call
     * mListener.
     */
    private final OnCloseDialogListener EMPTY_LISTENER = new OnCloseDialogListener() {

        @Override
        public void onSkip() {

        }

        @Override
        public void onReject() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onAccept() {

        }
    };
    private int mType = TYPE_UNSET;
    /**
     * Remembered so each newly shown popup gets the orientation last passed to setOrientation.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Hide constructor. Always use {@link #getInstance()}.
     */
    private ArEffectDialog() {
    }

    /**
     * Initialize this class. The parameter must not be null
     * @param navigationbarController Navigation controller
     * @param context Context
     */
    public static void init(NavigationBarController navigationbarController,
            Context context) {
        // The context is held weakly. If it is collected, later show calls return without showing
        // anything.
        sDialog.setContext(context);
        sDialog.setNavigationbarController(navigationbarController);
    }

    /**
     * Show Normal Alert Dialog.
     *
     * @param view the base parent view to show dialogs
     * @param title resource ID of title
     * @param text resource ID of text
     */
    public static void showNormal(ViewGroup view, @StringRes int title, @StringRes int text) {
        sDialog.showDialog(view, title, text, TYPE_NORMAL, null, EMPTY_RES_ID, EMPTY_RES_ID);
    }

    /**
     * Show Normal Alert Dialog.
     *
     * @param view the base parent view to show dialogs
     * @param title title string
     * @param text text string
     */
    public static void showNormal(ViewGroup view, String title, String text) {
        sDialog.showDialog(view, title, text, TYPE_NORMAL, null, EMPTY_RES_ID, EMPTY_RES_ID);
    }

    /**
     * Show Normal Alert Dialog.
     *
     * @param view the base parent view to show dialogs
     * @param title resource ID of title
     * @param text resource ID of text
     * @param listener close listener
     * @param resOk resource ID of button text
     * @param resCancel resource ID of optional cancel button text
     */
    public static void showNormal(ViewGroup view, @StringRes int title, @StringRes int text,
            OnCloseDialogListener listener, @StringRes int resOk, @StringRes int resCancel) {
        sDialog.showDialog(view, title, text, TYPE_NORMAL, listener, resOk, resCancel);
    }

    /**
     * Show Normal Alert Dialog.
     *
     * @param view the base parent view to show dialogs
     * @param title title string
     * @param text text string
     * @param listener close listener
     * @param resOk resource ID of button text
     * @param resCancel resource ID of optional cancel button text
     */
    public static void showNormal(ViewGroup view, String title, String text,
            OnCloseDialogListener listener, @StringRes int resOk, @StringRes int resCancel) {
        sDialog.showDialog(view, title, text, TYPE_NORMAL, listener, resOk, resCancel);
    }

    /**
     * Show custom dialog.
     *
     * @param view the base parent view to show dialogs
     * @param layout resource ID of {@link View} to show
     * @param title title string
     * @param text text string
     * @param dialogType type of dialog
     */
    static void showCustom(
            ViewGroup view,
            int layout,
            String title,
            String text,
            int dialogType,
            OnCloseDialogListener listener) {
        sDialog.showDialog(view, layout, title, text, dialogType, listener);
    }

    /**
     * Show custom dialog.
     *
     * @param homeView the base parent view to show dialogs
     * @param layout resource ID of {@link View} to show
     * @param title title string
     * @param text text string
     * @param dialogType type of dialog
     * @param listener close listener
     */
    static void showCustom(ViewGroup homeView, int layout, String title, String text, int dialogType,
            OnCloseDialogListener listener, @StringRes int resOk, @StringRes int resCancel) {
        sDialog.showDialog(
                homeView, layout, title, text, dialogType, listener, resOk, resCancel, EMPTY_RES_ID);
    }

    /**
     * Show custom dialog.
     *
     * @param homeView the base parent view to show dialogs
     * @param layout resource ID of {@link View} to show
     * @param title title string
     * @param text text string
     * @param dialogType type of dialog
     */
    static void showCustom(ViewGroup homeView, int layout, String title, String text, int dialogType,
            OnCloseDialogListener listener, @StringRes int resOk, @StringRes int resCancel, int resOption) {
        sDialog.showDialog(
                homeView, layout, title, text, dialogType, listener, resOk, resCancel, resOption);
    }

    /**
     * Show unity dialog.
     *
     * @param view the base parent view that contain the dialog
     * @param layout layout resource id
     * @param title title string
     * @param text text string
     * @param dialogType dialog type in {@link ArEffectDialog}.
     * @param listener close listener
     */
    @SuppressLint("InlinedApi")
    /* package */ static void showUnityDialog(
            ViewGroup view,
            int layout,
            String title,
            String text,
            int dialogType,
            OnCloseDialogListener listener) {
        sDialog.showDialog(view, layout, title, text, dialogType, listener);
        // Runs after showDialog, so the popup reference already points to the view just inflated.
        // It replaces the plain text set there with linked text.
        sDialog.setLink(title, text);
    }

    /**
     * Get the dialog instance.
     * @return instance of this class
     */
    public static ArEffectDialog getInstance() {
        return sDialog;
    }

    private void setLink(String title, String text) {
        View view = mPopupReference.get();
        if (view == null) {
            return;
        }

        TextView textView = (TextView) view.findViewById(R.id.text);
        if (textView != null) {
            // Text that contains anchor tags is parsed as HTML, so the markup becomes URL spans.
            // Plain text gets its links detected by Linkify instead.
            if (text.contains("</a>")) {
                Spanned spanned;
                // FROM_HTML_MODE_LEGACY exists only from API 24. Older releases use the
                // one-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(text);
                }
                textView.setText(spanned);
            } else {
                textView.setText(text);
                Linkify.addLinks(textView, Linkify.ALL);
            }
            textView.setVisibility(View.VISIBLE);
        }

        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }

        // Must run after the text is set, because modifyURLSpan attaches the movement method only
        // to TextViews that already hold URLs.
        modifyURLSpan((ViewGroup) view);
    }

    /**
     * Show dialog.
     *
     * @param parentView the base parent view that contain the dialog
     * @param titleRes resource ID of the title
     * @param textRes resource ID of the text
     */
    private void showDialog(
            ViewGroup parentView, int titleRes, int textRes, int dialogType,
            OnCloseDialogListener listener, int resOk, int resCancel) {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }

        String title = null;
        // EMPTY_RES_ID becomes a null string. For the title, showNormal treats null as no title
        // and hides the title area.
        if (titleRes != EMPTY_RES_ID) {
            title = context.getString(titleRes);
        }
        String text = null;
        if (textRes != EMPTY_RES_ID) {
            text = context.getString(textRes);
        }
        showDialog(parentView, title, text, dialogType, listener, resOk, resCancel);
    }

    private void showDialog(
            ViewGroup parentView, String title, String text, int dialogType,
            OnCloseDialogListener listener, int resOk, int resCancel) {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }

        if (listener == null) {
            mListener = EMPTY_LISTENER;
        } else {
            mListener = listener;
        }

        // Must run before the popup is built. setOrientation and getDialogSize read the stored
        // type.
        setType(dialogType);

        showNavigationbar();

        showNormal(context, parentView, title, text, resOk, resCancel);
    }

    /**
     * Show dialog.
     *
     * @param parentView the base parent view that contain the dialog
     * @param res resource ID of layout
     * @param title string to show to user
     * @param dialogType type of the dialog from {@link ArEffectDialog}.
     * @param listener callback listener when the dialog is interacted
     */
    private void showDialog(
            ViewGroup parentView, int res, String title, String text, int dialogType,
            OnCloseDialogListener listener) {
        showDialog(parentView, res, title, text, dialogType, listener,
                EMPTY_RES_ID, EMPTY_RES_ID, EMPTY_RES_ID);
    }

    /**
     * Show dialog.
     *
     * @param parentView the base parent view that contain the dialog
     * @param res resource ID of layout
     * @param title string to show to user
     * @param dialogType type of the dialog from {@link ArEffectDialog}.
     * @param listener callback listener when the dialog is interacted
     */
    private void showDialog(
            ViewGroup parentView, int res, String title, String text, int dialogType,
            OnCloseDialogListener listener, int resOk, int resCancel, int resOption) {
        if (listener == null) {
            mListener = EMPTY_LISTENER;
        } else {
            mListener = listener;
        }

        // Stores the type first, because the button wiring and sizing in showCustomDialog read
        // mType.
        setType(dialogType);

        showNavigationbar();

        showCustomDialog(parentView, res, title, text, resOk, resCancel, resOption);
    }

    private void setType(int dialogType) {
        if (mNavigationbarController != null) {
            if (dialogType == TYPE_UNSET) {
                mNavigationbarController.hide();
            } else {
                mNavigationbarController.show();
            }
        }

        // Read by setOrientation, getDialogSize and the button wiring in showCustomDialog.
        mType = dialogType;
    }

    @SuppressLint("CutPasteId")
    private View showCustomDialog(
            final ViewGroup parentView,
            int res,
            String title,
            String text,
            int resOk,
            int resCancel,
            int resOption) {
        Util.debugLog("Show dialog");
        Context context = mContextReference.get();
        if (context == null) {
            return null;
        }

        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return null;
        }

        // Inflated without a parent, so the root's layout_ attributes are ignored. setOrientation
        // sets FrameLayout params explicitly afterwards.
        final View popup = layoutInflater.inflate(res, null);
        mPopupReference = new WeakReference<View>(popup);
        // Any previous popup in this container is dropped, so a parent shows only one dialog.
        parentView.removeAllViews();
        parentView.addView(popup);

        Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(resources.getDimensionPixelSize(R.dimen.dialog_elevation));
        }
        View divider = popup.findViewById(R.id.titleDividerNoCustom);
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }

        // A clickable popup consumes touches so they do not reach the views beneath it.
        popup.setClickable(true);
        // The default tag makes a user tap on the OK button report onAccept. close() swaps it to
        // TAG_CANCELLED so the same handler reports onCancel.
        popup.setTag(TAG_ACCEPTED);

        Button okButton = (Button) popup.findViewById(R.id.button);
        if (okButton != null) {
            okButton.setOnClickListener(v -> {
                // The popup is removed before the listener runs, so a callback that shows another
                // dialog is not removed by this close.
                closeThis(parentView);
                if (TAG_ACCEPTED.equals(popup.getTag())) {
                    mListener.onAccept();
                } else {
                    mListener.onCancel();
                }
                mListener.onClose();
            });
        }
        // For these types the second button reports a rejection, not a cancel.
        if (mType == TYPE_PERMISSION || mType ==
                TYPE_TERMS || mType ==
                TYPE_TERMS_REDISP) {
            Button button = popup.findViewById(R.id.button2);
            button.setOnClickListener(v -> {
                closeThis(parentView);
                mListener.onReject();
                mListener.onClose();
            });
        }

        // A label given here replaces the layout's text. EMPTY_RES_ID keeps the label from the
        // layout.
        if (resOk != EMPTY_RES_ID) {
            Button button = (Button) popup.findViewById(R.id.button);
            button.setText(resOk);
        }

        Button button2 = (Button) popup.findViewById(R.id.button2);
        if (button2 != null) {
            // Without a label the second button is hidden, even for types that wired a reject
            // handler above.
            if (resCancel != EMPTY_RES_ID) {
                button2.setText(resCancel);
            } else {
                button2.setVisibility(View.GONE);
            }
        }

        Button button3 = (Button) popup.findViewById(R.id.button3);
        if (button3 != null) {
            if (resOption != EMPTY_RES_ID) {
                button3.setVisibility(View.VISIBLE);
                button3.setText(resOption);
            } else {
                button3.setVisibility(View.GONE);
            }
        }

        if (title != null) {
            TextView textView = (TextView) popup.findViewById(R.id.title);
            if (textView != null) {
                textView.setText(title);
            }
        }
        if (text != null) {
            TextView textView = (TextView) popup.findViewById(R.id.text);
            if (textView != null) {
                textView.setText(text);
            }
        }

        // Applies size and rotation for the new popup, using the type that setType has already
        // stored.
        setOrientation(mCurrentOrientation);
        modifyURLSpan((ViewGroup) popup);

        return popup;
    }

    /**
     * Set a movement method that opens links through {@link Util#showLink} on every
     * {@link TextView} containing URLs.
     * @param parentView Parent view
     */
    public static void modifyURLSpan(ViewGroup parentView) {
        // Walks the whole view tree recursively. A TextView is changed only if it currently holds
        // URL spans.
        for (int i = 0; i < parentView.getChildCount(); ++i) {
            View child = parentView.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getUrls().length > 0) {
                    textView.setMovementMethod(CustomLinkMovementMethod.getInstance());
                }
            } else if (child instanceof ViewGroup) {
                modifyURLSpan((ViewGroup) child);
            }
        }
    }

    private void showNavigationbar() {
        if(mNavigationbarController != null) {
            mNavigationbarController.show();
        }
    }

    private void closeThis(ViewGroup parentView) {
        Context context = mContextReference.get();
        View popup = mPopupReference.get();
        if (context == null || popup == null) {
            return;
        }

        Util.debugLog("Close dialog");
        // Resetting to TYPE_UNSET also hides the navigation bar.
        setType(TYPE_UNSET);

        // Undoes the setClickable(true) from showNormal, so the empty container stops swallowing
        // touches.
        parentView.setClickable(false);
        View button = popup.findViewById(R.id.button);
        if (button != null) {
            // Detaching the listener means a second tap during removal cannot notify the listener
            // again.
            button.setOnClickListener(null);
        }
        removePopup(popup);
    }

    /**
     * Set the dialogs orientation.
     * @param newOrientation new Orientation
     */
    public void setOrientation(int newOrientation) {
        mCurrentOrientation = newOrientation;
        View popup = mPopupReference.get();
        if (popup == null) {
            return;
        }

        // Only TYPE_GUIDE uses this layout. A guide popup without it returns early, because the
        // orientation switch below would dereference it.
        LinearLayout layout = (LinearLayout) popup.findViewById(R.id.layout);
        if (mType == TYPE_GUIDE && layout == null) {
            return;
        }

        // Null when the screen size is unknown. In that case the popup keeps its existing layout
        // params.
        Point size = getDialogSize(mType, mCurrentOrientation, popup.getResources());
        if (size != null) {
            popup.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
        }

        // Portrait is shown by rotating the popup 270 degrees. getDialogSize swaps width and
        // height to match.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            popup.setRotation(270.0f);
            if (mType == TYPE_GUIDE) {
                layout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            popup.setRotation(0);
            if (mType == TYPE_GUIDE) {
                layout.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
        refresh();
    }

    /**
     * Size is the screen size minus padding on both sides, capped at a maximum. For example, width
     * 1080 with side padding 60 and max 900 gives 1080 - 120 = 960, which is capped to 900.
     */
    private static Point getDialogSize(int type, int orientation, Resources resources) {
        Point ret = Util.getScreenSize();
        if (ret == null) {
            return null;
        }
        // Swaps x and y for portrait, matching the 270-degree rotation applied in setOrientation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = ret.x;
            ret.x = ret.y;
            ret.y = tmp;
        }

        int maxWidth;
        int maxHeight = -1;
        int sidePadding = 0;
        int topBottomPadding = 0;
        if (type == TYPE_NORMAL || type == TYPE_PROGRESS) {
            sidePadding = resources.getDimensionPixelSize(R.dimen.normal_dialog_side_padding);
            maxWidth = resources.getDimensionPixelSize(R.dimen.normal_dialog_width);
            maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                sidePadding = resources.getDimensionPixelSize(R.dimen.large_dialog_side_padding_portrait);
                topBottomPadding = resources.getDimensionPixelSize(R.dimen.large_dialog_top_bottom_padding_portrait);
                maxWidth = resources.getDimensionPixelSize(R.dimen.large_dialog_width_portrait);
                if (type == TYPE_GUIDE) {
                    maxHeight = resources.getDimensionPixelSize(R.dimen.guide_dialog_height_portrait);
                } else if (type == TYPE_TERMS ||
                        type == TYPE_TERMS_REDISP ||
                        type == TYPE_PERSONAL_DATA ||
                        type == TYPE_XPERIA_ANDROID_ID) {
                    maxHeight = resources.getDimensionPixelSize(R.dimen.terms_dialog_height_portrait);
                } else {
                    maxHeight = resources.getDimensionPixelSize(R.dimen.large_dialog_height_portrait);
                }
            } else {
                sidePadding = resources.getDimensionPixelSize(R.dimen.large_dialog_side_padding_landscape);
                topBottomPadding = resources.getDimensionPixelSize(R.dimen.large_dialog_top_bottom_padding_landscape);
                maxWidth = resources.getDimensionPixelSize(R.dimen.large_dialog_width_landscape);
                if (type == TYPE_GUIDE) {
                    maxHeight = resources.getDimensionPixelSize(R.dimen.guide_dialog_height_landscape);
                } else {
                    maxHeight = resources.getDimensionPixelSize(R.dimen.large_dialog_height_landscape);
                }
            }
        }

        Point size = new Point();
        size.x = ret.x - sidePadding * 2;
        if (size.x > maxWidth) {
            size.x = maxWidth;
        }

        // WRAP_CONTENT is negative, so normal and progress dialogs skip the padding and cap and
        // keep WRAP_CONTENT as their height.
        if (maxHeight > 0) {
            size.y = ret.y - topBottomPadding * 2;
            if (size.y > maxHeight) {
                size.y = maxHeight;
            }
        } else {
            size.y = maxHeight;
        }
        return size;
    }

    public void setNavigationbarController(NavigationBarController navigationBarController) {
        mNavigationbarController = navigationBarController;
    }

    private void setContext(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    @SuppressLint("InflateParams")
    private void showNormal(
            Context context,
            ViewGroup parentView,
            String title,
            String text,
            int resOk,
            int resCancel) {
        Util.debugLog("Show dialog");

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.alert_dialog_material, null);
        mPopupReference = new WeakReference<View>(popup);
        Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View parent = popup.findViewById(R.id.parentPanel);
            parent.setElevation(resources.getDimensionPixelSize(R.dimen.dialog_elevation));
        }
        View customPanel = popup.findViewById(R.id.customPanel);
        customPanel.setVisibility(View.GONE);
        if (title == null) {
            popup.findViewById(R.id.title_template).setVisibility(View.GONE);
            popup.findViewById(R.id.textSpacerNoTitle).setVisibility(View.VISIBLE);
        } else {
            ((TextView) popup.findViewById(R.id.title)).setText(title);
            popup.findViewById(R.id.titleDividerNoCustom).setVisibility(View.VISIBLE);
        }
        ((TextView) popup.findViewById(R.id.text)).setText(text);

        parentView.removeAllViews();
        parentView.addView(popup);

        // The container consumes taps outside the dialog while it is shown. closeThis, close and
        // forceClose reset this.
        parentView.setClickable(true);
        popup.setTag(TAG_ACCEPTED);
        // The default tag means a user tap reports onAccept. close() changes the tag so the same
        // handler reports onCancel.
        Button button1 = popup.findViewById(R.id.button);
        button1.setOnClickListener((v -> {
            closeThis(parentView);
            if (TAG_ACCEPTED.equals(popup.getTag())) {
                mListener.onAccept();
            } else {
                mListener.onCancel();
            }
            mListener.onClose();
        }));

        if (resOk != EMPTY_RES_ID) {
            Button button = (Button) popup.findViewById(R.id.button);
            button.setText(resOk);
        }

        // Without a cancel label only one button remains. With a label, the second button always
        // reports onCancel, never onReject.
        if (resCancel != EMPTY_RES_ID) {
            Button button = (Button) popup.findViewById(R.id.button2);
            button.setText(resCancel);
            button.setOnClickListener(v -> {
                closeThis(parentView);
                mListener.onCancel();
                mListener.onClose();
            });
        } else {
            popup.findViewById(R.id.button2).setVisibility(View.GONE);
        }

        // Applies the current orientation and size to the freshly added popup.
        setOrientation(mCurrentOrientation);
    }

    /**
     * Close dialog.
     *
     * @return true if the dialog is closed, false if there are no dialog opened
     */
    public boolean close() {
        View popup = mPopupReference.get();
        if (popup == null || popup.getVisibility() == View.GONE) {
            return false;
        }

        if (mNavigationbarController != null) {
            mNavigationbarController.hide();
        }

        // Marks the popup as cancelled, so the OK button handler invoked below reports onCancel
        // and then onClose instead of onAccept.
        popup.setTag(TAG_CANCELLED);
        setType(TYPE_UNSET);

        View parentView = (View) popup.getParent();
        if (parentView != null) {
            parentView.setClickable(false);
        }

        View v = popup.findViewById(R.id.button);
        if (v != null) {
            // Reuses the OK handler, so a programmatic close goes through closeThis and the same
            // listener sequence as a user tap.
            v.callOnClick();
        }
        return true;
    }

    /**
     * Close dialog without notifying the listener.
     */
    public void forceClose() {
        // Same teardown as close(), but the popup is removed directly, so no listener callback
        // runs.
        View popup = mPopupReference.get();
        if (popup == null || popup.getVisibility() == View.GONE) {
            return;
        }

        if (mNavigationbarController != null) {
            mNavigationbarController.hide();
        }

        setType(TYPE_UNSET);

        View parentView = (View) popup.getParent();
        if (parentView != null) {
            parentView.setClickable(false);
        }

        removePopup(popup);
    }

    /**
     * Check is dialog visible.
     *
     * @return true if visible, false if not
     */
    public boolean isVisible() {
        // removePopup sets GONE before detaching, so a removed popup that is still referenced
        // counts as not visible.
        View popup = mPopupReference.get();
        if (popup == null || popup.getVisibility() ==
                View.GONE) {
            return false;
        } else {
            return true;
        }
    }

    void refresh() {
        View popup = mPopupReference.get();
        if (popup == null || popup.getVisibility() ==
                View.GONE) {
            return;
        }

        popup.invalidate();
    }

    /**
     * Update the dialog progress
     *
     * @param progress value of the progress indicator
     */
    public void updateProgressDialog(int progress) {
        View v = mPopupReference.get();
        if (v == null) {
            return;
        }
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.downloadProgressBar);
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Clears the popup's children, then hides and detaches it. The popup must be a ViewGroup.
     */
    private void removePopup(View popup) {
        ((ViewGroup) popup).removeAllViews();
        // A popup that is already detached keeps its visibility.
        if (popup.getParent() != null) {
            popup.setVisibility(View.GONE);
            ((ViewGroup) popup.getParent()).removeView(popup);
        }
    }
}
