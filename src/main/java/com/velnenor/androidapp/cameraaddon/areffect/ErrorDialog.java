package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * An error dialog class.
 */
public class ErrorDialog {
    /** Constants represents specific type of Dialog. Default value(not set type). */
    public static final int TYPE_UNSET = -1;

    /** Constants represents specific type of Dialog. Normal type.  */
    public static final int TYPE_NORMAL = 0;
    
    /** Constants represents specific type of Dialog. Normal type with yes and no buttons.  */
    public static final int TYPE_NORMAL_YESNO = 6;

    /** Constants represents specific type of Dialog. Destroy type. */
    public static final int TYPE_DESTROY = 1;

    /** Constants represents specific type of Dialog. Guide type. */
    public static final int TYPE_GUIDE = 2;

    /**
     * Constants represents specific type of Dialog.
     * It inflates the given layout resource as the dialog.
     */
    public static final int TYPE_CUSTOM = 3;

    /** Constants represents specific type of Dialog. Terms type. */
    public static final int TYPE_TERMS = 4;

    /** Constants represents specific type of Dialog. TermsRedispMessage type. */
    public static final int TYPE_TERMS_REDISP = 5;

    /**
     * Only one popup is tracked for all instances. It is held weakly so a removed view can be
     * collected; close, refresh, isVisible and setOrientation all act through it.
     */
    private static WeakReference<View> sPopup = new WeakReference<View>(null);
    /** The alert window of the current normal dialog, so forceClose can dismiss it. */
    private static WeakReference<Dialog> sDialog = new WeakReference<Dialog>(null);
    /**
     * Stays -1 until setOrientation is called. Since -1 is not ORIENTATION_PORTRAIT, sizing then
     * takes the landscape branch.
     */
    private static int sCurrentOrientation = -1;

    private Context mContext;
    /**
     * Static, so one type is shared by every instance: the most recently set type decides sizing
     * in setOrientation and the branches taken in listeners of earlier dialogs.
     */
    private static int mType;
    private View mPopup;
    private ViewGroup mParent;

    private OnCloseDialogListener mListener;
    /**
     * Field initializers run before any constructor body, so this is non-null when constructors
     * pass it on. Callbacks can then be invoked without null checks.
     */
    private OnCloseDialogListener mDummyListener = new OnCloseDialogListener() {
        @Override
        public void onClose() {

        }

        @Override
        public void onAccept() {

        }
    };

    public Dialog mDialog;

    /** Listener for close event. */
    public interface OnCloseDialogListener {
        /** For accept event. */
        void onAccept();

        /** For close event or clicking OK button. */
        void onClose();
    }

    /**
     * One shared instance, created on first use.
     */
    static class CustomLinkMovementMethod extends LinkMovementMethod {
        private static CustomLinkMovementMethod sInstance;

        public static MovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new CustomLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Maps the touch into text coordinates. Example: x=50 with left padding 10 and scrollX
            // 0 gives x=40.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                // Both down and up on a link are consumed; the link is only opened on up, and down
                // merely highlights it.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        String url = ((URLSpan) link[0]).getURL();
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        PackageManager pm = Util.getActivity().getPackageManager();
                        // The link is opened only if some activity resolves the intent, so
                        // startActivity cannot fail with ActivityNotFoundException.
                        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                        if (list.size() > 0) {
                            Util.getActivity().startActivity(intent);
                        }

                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                } else {
                    // A touch off any link drops the highlight and falls through to the default
                    // handling, such as scrolling.
                    Selection.removeSelection(buffer);
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
    /**
     * Creates new ErrorDialog class and show it.
     * @param activity The context of the application.
     * @param titleId The title text resource id of the dialog.
     * @param contentId The content text resource id of the dialog.
     * @param type The type of the dialog.
     * @note The closed listener is made a mistake
     * by the following constructer when this use.
     * If you need closed listener, please use the following constructor.
     * public ErrorDialog(Context context, ViewGroup parent,
     * int titleId, int contentId, int type, OnCloseDialogListener listener)
     */
    public ErrorDialog(Activity activity, int titleId, int contentId, int type) {
        showDialog(activity, (ViewGroup) activity.findViewById(R.id.popup_container),
                titleId, contentId, type, mDummyListener);
    }
    
    /**
     * Creates new ErrorDialog class and show it.
     * @param activity The context of the application.
     * @param title The title text resource id of the dialog.
     * @param content The content text resource id of the dialog.
     * @param close The close button text resource id of the dialog.
     * @param accept The accept button text resource id of the dialog.
     * @param type The type of the dialog.
     * @param listener The listener of button click and dialog close.
     */
    public ErrorDialog(Activity activity, int title, int content, int close, int accept, int type,
            OnCloseDialogListener listener) {
        mListener = listener;
        mContext = activity;
        setType(type);
        mParent = (ViewGroup) activity.findViewById(R.id.popup_container);

        showNormalYesNo(title, content, close, accept);
    }

    /**
     * Creates new ErrorDialog class and show it.
     * @param activity The context of the application.
     * @param title_str The title text string of the dialog.
     * @param content_str The content text string of the dialog.
     * @param type The type of the dialog.
     */
    public ErrorDialog(Activity activity, String title_str, String content_str, int type) {
        mListener = mDummyListener;
        mContext = activity;
        setType(type);
        mParent = (ViewGroup) activity.findViewById(R.id.popup_container);
        showNormal(title_str, content_str);
    }
    /**
     * Creates new ErrorDialog class and show it.
     * @param context The context of the application.
     * @param parent The parent view for this layout.
     * @param titleId The title text resource id of the dialog.
     * @param contentId The content text resource id of the dialog.
     * @param type The type of the dialog.
     * @note The closed listener is made a mistake
     * by the following constructer when this use.
     * If you need closed listener, please use the following constructor.
     * public ErrorDialog(Context context, ViewGroup parent,
     * int titleId, int contentId, int type, OnCloseDialogListener listener)
     */
    public ErrorDialog(Context context, ViewGroup parent, int titleId, int contentId, int type) {
        showDialog(context, parent, titleId, contentId, type, mDummyListener);
    }
    /**
     * Creates new ErrorDialog class and show it.
     * @param context The context of the application.
     * @param parent The parent view for this layout.
     * @param titleId The title text resource id of the dialog.
     * @param contentId The content text resource id of the dialog.
     * @param type The type of the dialog.
     * @param listener Listener for closing event.
     */
    public ErrorDialog(Context context, ViewGroup parent, int titleId, int contentId, int type,
                OnCloseDialogListener listener) {
        showDialog(context, parent, titleId, contentId, type, listener);
    }

    /**
     * Creates new ErrorDialog class and show it.
     * same as ErrorDialog(Context context, ViewGroup parent,
     * int titleId, int contentId, int type, OnCloseDialogListener listener)
     * but it set additional text.
     * @param context The context of the application.
     * @param parent The parent view for this layout.
     * @param titleId The title text resource id of the dialog.
     * @param contentId The content text resource id of the dialog.
     * @param addText The additional text strings of the dialog.
     * @param type The type of the dialog.
     * @param listener Listener for closing event.
     */
    public ErrorDialog(Context context, ViewGroup parent, int titleId, int contentId,
            String addText, int type, OnCloseDialogListener listener) {
        // mPopup is assigned only by showCustomDialog, so this constructor expects a type that
        // inflates a layout (GUIDE, CUSTOM, TERMS or TERMS_REDISP).
        showDialog(context, parent, titleId, contentId, type, listener);

        TextView textview = (TextView) mPopup.findViewById(R.id.addText);
        if (textview != null) {
            // Text containing a closing anchor tag is parsed as HTML. Otherwise it is set as plain
            // text, and URLs, emails, phone numbers and addresses are linked.
            if (addText.indexOf("</a>") != -1) {
                Spanned spt = Html.fromHtml(addText);
                textview.setText(spt);
            } else {
                textview.setText(addText);
                Linkify.addLinks(textview, Linkify.ALL);
            }
            textview.setVisibility(View.VISIBLE);
        }

        textview = (TextView) mPopup.findViewById(R.id.title);
        if (textview != null) {
            String title = mContext.getResources().getString(titleId);
            textview.setText(title);
        }
        modifyURLSpan((ViewGroup)  mPopup);
    }

    /**
     * Creates new ErrorDialog class and show it.
     * @param context The context of the application.
     * @param parent The parent view for this layout.
     * @param title_str The title text string of the dialog.
     * @param content_str The content text string of the dialog.
     * @param type The type of the dialog.
     */
    public ErrorDialog(Context context, ViewGroup parent, String title_str,
            String content_str, int type) {
        mListener = mDummyListener;
        mContext = context;
        setType(type);
        mParent = parent;
        showNormal(title_str, content_str);
    }

    private void showDialog(Context activity, ViewGroup parent, int titleId,
            int contentId, int type, OnCloseDialogListener listener) {
        mListener = listener;
        mContext = activity;
        setType(type);
        mParent = parent;

        switch (mType) {
        case TYPE_NORMAL:
        case TYPE_DESTROY:
        case TYPE_NORMAL_YESNO:
            String title_str = null;
            if (titleId >= 0) { // A negative titleId means no title
                title_str = mContext.getString(titleId);
            }
            String content_str = mContext.getString(contentId);
            showNormal(title_str, content_str);
            break;
        case TYPE_GUIDE:
            showCustomDialog(contentId);
            break;
        case TYPE_CUSTOM:
            showCustomDialog(contentId);
            break;
        case TYPE_TERMS:
            showCustomDialog(contentId);
            mPopup.findViewById(R.id.dataChargeText).setVisibility(
                    Util.isShowAdviceCharge() ? View.VISIBLE : View.GONE);
            // The terms accept button starts disabled; the checkbox handlers below enable it only
            // while the box is checked.
            mPopup.findViewById(R.id.button).setEnabled(false);
            break;
        case TYPE_TERMS_REDISP:
            showCustomDialog(contentId);
            mPopup.findViewById(R.id.dataChargeText).setVisibility(
                    Util.isShowAdviceCharge() ? View.VISIBLE : View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Any real type turns on hiding of the system UI; TYPE_UNSET turns it off.
     */
    private static void setType(int type) {
        if (type == TYPE_UNSET) {
            Util.addSystemUiHide(false);
        } else {
            Util.addSystemUiHide(true);
        }
        mType = type;
    }

    private void showCustomDialog(int contentId) {
        Util.debugLog("Show dialog");

        LayoutInflater inflater = (LayoutInflater) Util.getCoreContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root params are dropped; setOrientation replaces them
        // anyway.
        mPopup = inflater.inflate(contentId, null);
        // The container holds a single popup, so any previous one is removed first.
        mParent.removeAllViews();
        // The inflated layout's root must be a RelativeLayout, or this cast throws.
        mParent.addView((RelativeLayout) mPopup);

        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in);
        mParent.startAnimation(anim);

        // Defaults to "accepted"; close() sets "cancelled" before simulating the tap, so onAccept
        // is skipped then while onClose still runs.
        mPopup.setTag("accepted");
        mPopup.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeThis runs first, so the popup reference and type are already reset when the
                // listener callbacks run.
                closeThis();
                if (mPopup.getTag().equals("accepted")) {
                    mListener.onAccept();
                }
                mListener.onClose();
            }
        });

        if (mType == TYPE_TERMS) {
            mPopup.findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeThis();
                    mListener.onClose();
                }
            });
            // TERMS layouts must contain views tagged "checkbox" and "checkboxtext", and
            // R.id.button2.
            mPopup.findViewWithTag("checkbox").setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CheckBox chkBox = (CheckBox) mPopup.findViewWithTag("checkbox");
                    mPopup.findViewById(R.id.button).setEnabled(chkBox.isChecked());
                }
            });
            // Tapping the label toggles the checkbox too, keeping the accept button in step.
            mPopup.findViewWithTag("checkboxtext").setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CheckBox chkBox = (CheckBox) mPopup.findViewWithTag("checkbox");
                    chkBox.setChecked(!chkBox.isChecked());
                    mPopup.findViewById(R.id.button).setEnabled(chkBox.isChecked());
                }
            });
        }

        // Register first, because setOrientation only sizes the registered popup.
        setPopup(mPopup);
        setOrientation(sCurrentOrientation);
        modifyURLSpan((ViewGroup)  mPopup);
    }

    /**
     * Walks the tree recursively; only TextViews that carry URL spans get the custom movement
     * method.
     */
    private void modifyURLSpan(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof TextView) {
                TextView textview = (TextView) view;
                int links = textview.getUrls().length;
                if (links > 0) {
                    textview.setMovementMethod(CustomLinkMovementMethod.getInstance());
                }
            } else if (view instanceof ViewGroup) {
                modifyURLSpan((ViewGroup) view);
            }
        }
    }

    /**
     * Null means the dialog is gone: system UI hiding stops and the reference is cleared.
     */
    private static void setPopup(View popup) {
        if (popup == null) {
            Util.addSystemUiHide(false);
            sPopup.clear();
        } else {
            sPopup = new WeakReference<View>(popup);
        }
    }

    private void closeThis() {
        Util.debugLog("Close dialog");
        // Cleared at once, so isVisible() is false during the fade-out even though the views stay
        // attached until the animation ends.
        sPopup.clear();

        setType(TYPE_UNSET);
        Animation anim = AnimationUtils.loadAnimation(mContext,
                R.anim.dialog_fade_out);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted rather than done inside onAnimationEnd, so the view tree is
                // not changed from within the animation callback. The Handler binds to the calling
                // thread's looper.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) mPopup).removeAllViews();

                        if (mPopup.getParent() != null) {
                            ((ViewGroup) mPopup.getParent()).removeView(mPopup);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        mParent.startAnimation(anim);
        // Detaching the listener keeps a second tap during the fade-out from closing and notifying
        // twice.
        mPopup.findViewById(R.id.button).setOnClickListener(null);
    }

    /** Set orientation to dialog. */
    public static void setOrientation(int orientation) {
        // Stored even with no popup, so the next dialog opens with the last known orientation.
        sCurrentOrientation = orientation;
        View popup = sPopup.get();

        if (popup != null) {
            LinearLayout layout = (LinearLayout) popup.findViewById(R.id.layout);
            // The guide type needs R.id.layout because its orientation is switched below; other
            // types are sized without it.
            if (mType != ErrorDialog.TYPE_GUIDE || layout != null) {

                Point screen = Util.getScreenSize();
                Point popupSize = new Point();

                // In portrait the popup is later rotated 270 degrees, so its width spans the
                // screen's height and its height spans the screen's width. Example with dpToPx
                // scaling by 3 on a 1080x1920 screen: x = 1920 - 120 = 1800, capped at 1440; y =
                // 1080 - 360 = 720, under the 1800 cap.
                if (sCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    popupSize.x = screen.y - Util.dpToPx(20) * 2;
                    popupSize.y = screen.x - Util.dpToPx(60) * 2;

                    if (popupSize.x > Util.dpToPx(480)) {
                        popupSize.x = Util.dpToPx(480);
                    }
                    if (mType == ErrorDialog.TYPE_GUIDE) {
                        if (popupSize.y > Util.dpToPx(480)) {
                            popupSize.y = Util.dpToPx(480);
                        }
                    } else {
                        if (popupSize.y > Util.dpToPx(600)) {
                            popupSize.y = Util.dpToPx(600);
                        }
                        // Terms dialogs get a tighter 420dp height cap.
                        if ((mType == ErrorDialog.TYPE_TERMS)
                                || (mType == ErrorDialog.TYPE_TERMS_REDISP)) {
                            if (popupSize.y > Util.dpToPx(420)) {
                                popupSize.y = Util.dpToPx(420);
                            }
                        }
                    }
                } else {
                    // Landscape keeps 80dp side margins and 10dp top and bottom margins, capped at
                    // 640dp wide and 480dp high (340dp for guides).
                    popupSize.x = screen.x - Util.dpToPx(80) * 2;
                    popupSize.y = screen.y - Util.dpToPx(10) * 2;

                    if (popupSize.x > Util.dpToPx(640)) {
                        popupSize.x = Util.dpToPx(640);
                    }
                    if (mType == ErrorDialog.TYPE_GUIDE) {
                        if (popupSize.y > Util.dpToPx(340)) {
                            popupSize.y = Util.dpToPx(340);
                        }
                    } else {
                        if (popupSize.y > Util.dpToPx(480)) {
                            popupSize.y = Util.dpToPx(480);
                        }
                    }
                }
                int height = popupSize.y;
                if (mType == ErrorDialog.TYPE_NORMAL || mType == ErrorDialog.TYPE_NORMAL_YESNO) {
                    // Normal dialogs wrap their content vertically
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(popupSize.x,
                        height, Gravity.CENTER);
                popup.setLayoutParams(params);

                if (sCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    popup.setRotation(270);
                    if (mType == ErrorDialog.TYPE_GUIDE) {
                        layout.setOrientation(LinearLayout.VERTICAL);
                    }
                } else {
                    popup.setRotation(0);
                    if (mType == ErrorDialog.TYPE_GUIDE) {
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                    }
                }
                refresh();
            }
        }
    }

    private void showNormal(String title_str, String content_str) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Util.getActivity());
        if (title_str != null) {
            alert.setTitle(title_str);
        }
        alert.setMessage(content_str);
        final int type = mType;
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A destroy-type dialog finishes the activity whether it is cancelled or
                // confirmed.
                if (type == TYPE_DESTROY) {
                    Util.getActivity().finish();
                }
                setPopup(null);
                mListener.onClose();
            }
        });
        // Yes/no dialogs label the positive button with the confirm string instead of OK.
        alert.setPositiveButton(mType == TYPE_NORMAL_YESNO ?
                mContext.getString(R.string.cam_strings_file_delete_confirm_title_txt)
                : mContext.getString(R.string.error_dialog_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (type == TYPE_DESTROY) {
                    Util.getActivity().finish();
                }

                setPopup(null);
                mListener.onAccept();
            }
        });
        if (mType == TYPE_NORMAL_YESNO) {
            alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (mType == TYPE_DESTROY) {
                        Util.getActivity().finish();
                    }

                    setPopup(null);
                    mListener.onClose();
                }
            });
        }
        mDialog = alert.create();
        showNormalDialog(mDialog);
    }

    /**
     * Here the listeners run before setPopup(null), so isVisible() is still true inside them.
     * showNormal clears the popup first.
     */
    private void showNormalYesNo(int title, int content, int close, int accept) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Util.getActivity());

        Resources res = Util.getCoreContext().getResources();
        alert.setTitle(res.getText(title));
        alert.setMessage(res.getText(content));
        alert.setPositiveButton(res.getText(accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                mListener.onAccept();
                mListener.onClose();
                setPopup(null);
            }
        });
        alert.setNegativeButton(res.getText(close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                mListener.onClose();
                setPopup(null);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onClose();
                setPopup(null);
            }
        });
        
        mDialog = alert.create();
        showNormalDialog(mDialog);
    }
    
    private void showNormalDialog(Dialog dialog) {
        // The window is sized after show(), which is when the layout is applied, and it is made to
        // match the popup container.
        dialog.show();
        sDialog = new WeakReference<Dialog>(dialog);
        dialog.setOwnerActivity(Util.getActivity());
        dialog.getWindow().setLayout(mParent.getWidth(), mParent.getHeight());
        ((ViewGroup) dialog.getWindow().getDecorView()).setClipChildren(false);
        ((ViewGroup) dialog.getWindow().getDecorView()).setClipToPadding(false);
        // The dialog's content view becomes the tracked popup, so setOrientation sizes and rotates
        // it like a custom popup.
        setPopup(((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0));
        setOrientation(sCurrentOrientation);
    }

    /** Simulate tapping OK button. */
    public static boolean close() {
        // Returns true whenever a popup is tracked, even if it has no R.id.button to tap.
        boolean result = false;
        View popup = sPopup.get();
        if (popup != null) {
            popup.setTag("cancelled");
            Util.addSystemUiHide(false);
            View button = popup.findViewById(R.id.button);
            if (button != null) {
                button.callOnClick();
            }
            result = true;
        }
        return result;
    }

    /** Clear the dialog. */
    public static void forceClose() {
        // Detaches at once, with no animation and no listener callbacks.
        View popup = sPopup.get();
        if (popup != null && popup.getParent() != null) {
            Util.addSystemUiHide(false);
            ((ViewGroup) popup.getParent()).removeView(popup);
            View button = popup.findViewById(R.id.button);
            if (button != null) {
                button.findViewById(R.id.button).setOnClickListener(null);
            }
            mType = TYPE_UNSET;
            Dialog dialog = sDialog.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            sDialog.clear();
        }
        sPopup.clear();
    }

    /** Return if this class is opened. */
    public static boolean isVisible() {
        View popup = sPopup.get();
        return popup != null;
    }

    /** Make layout be drawn. */
    public static void refresh() {
        View popup = sPopup.get();
        if (popup != null) {
            popup.invalidate();
        }
    }

    /** Overwrite type. */
    public static void overwriteType(int type) {
        // Unlike setType, this leaves system UI hiding untouched.
        mType = type;
    }
}
