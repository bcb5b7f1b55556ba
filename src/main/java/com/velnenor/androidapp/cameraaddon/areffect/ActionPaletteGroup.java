package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.kmy.KmyArFun;
import com.drararel.kmy.KmyRender;

import java.util.ArrayList;
import java.util.List;

/**
 * The class for managing a set of {@link ActionPalette}, {@link #mEditBox}
 * and  {@link Hint}.
 */
class ActionPaletteGroup {

    /**
     * Every registered button shows the icon of the palette's current selection and is updated
     * together whenever the selection changes.
     */
    private final List<ImageView> mActionPaletteButtonList = new ArrayList<>();

    private View mTextContainer;

    /**
     * The {@link android.widget.EditText} to show when a keyboard is available
     * for a user to input his/her text values.
     */
    private EditText mEditBox;

    /**
     * The {@link ActionPalette} to manage the state of the AR Effect app.
     */
    private ActionPalette mActionMenu;

    /**
     * Whether {@link #mEditBox} is being used for editing.
     */
    private boolean mEditing = false;

    /**
     * Whether user interface rotation is locked when an editing is running.
     */
    private boolean mUiRotationLock = false;

    /**
     * The {@link Hint} to show hints on how to use AR Effect app.
     */
    private Hint mHint;

    /**
     * The listener to be set to a view object related to {@link ActionPalette}.
     */
    private View.OnClickListener mListener;

    /**
     * Initializes members dependent on {@link Activity} and the base view.
     *
     * @param activity The current activity of the AR Effect app.
     * @param view     The base view of the AR Effect app.
     */
    @SuppressLint("ClickableViewAccessibility")
    ActionPaletteGroup(final Activity activity, final View view) {
        // When this is not the core app, the constructor stops here and every field stays null.
        // That is why most methods below check for null first.
        if (!Util.isCoreApp()) {
            return;
        }

        mTextContainer = view.findViewById(R.id.texting_container);
        mHint = new Hint(activity);

        // The callbacks below read mEditBox, which is only assigned further down. They must not
        // fire before that assignment.
        mActionMenu = new ActionPalette(Util.getActivity(), new ActionPalette.OnMenuActionListener() {

            @Override
            public void onClickButton(final int faceAction, final int mode) {
                mActionMenu.clearFocus();

                for (ImageView button : mActionPaletteButtonList) {
                    // The icon is refreshed on every registered button, not only the one that was
                    // tapped.
                    button.setImageDrawable(mActionMenu.getSelectedItemIcon());
                }

                KmyRender.setNowFaceAction(faceAction);
                KmyArFun.setToolMode(mode);
                mHint.showHint((FrameLayout)view.findViewById(R.id.hint_container),
                        mode, mActionMenu.getSelectedItem());
                mHint.setChecked(mActionMenu.getSelectedItem());
                mEditBox.setVisibility(mActionMenu.getSelectedItem() == 5 ?
                        View.VISIBLE : View.INVISIBLE);

                // Item 5 is the only selection that shows the edit box. Selecting it also closes
                // the palette and opens the keyboard.
                if (mActionMenu.getSelectedItem() == 5) {
                    mActionMenu.close();
                    showSoftKeyBoard();
                }
            }

            @Override
            public void onClose() {
                mEditBox.setVisibility(mActionMenu.getSelectedItem() == 5 ?
                        View.VISIBLE : View.INVISIBLE);
            }
        });

        mEditBox = (EditText)view.findViewById(R.id.editText);
        // Rejects input typed while the current input method subtype's locale starts with one of
        // the listed codes. In that case the text is put back to what it was before the change.
        mEditBox.addTextChangedListener(new TextWatcher() {
            private boolean mThrough = false;
            private CharSequence mBackup = "";
            private final String[] UNSUPPORTED_LOCALE_LIST = {"ar","bn","fa","hi","hy","iw","ka","kn","ml","mr","ta","te","th"};

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Nothing to do.
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) {
                // Keeps the text as it was before this change, so afterTextChanged can restore it.
                if (!mThrough) mBackup = sequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty text is never checked, and it also clears the re-entry flag. The
                // clear() call below produces exactly this empty case.
                if (mThrough || editable.toString().equals("")) {
                    mThrough = false;
                    return;
                }

                Activity activity = Util.getActivity();
                if(activity == null) return;

                InputMethodManager imm =
                                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm == null || imm.getCurrentInputMethodSubtype() == null) return;

                String locale = imm.getCurrentInputMethodSubtype().getLocale();
                Util.debugLog("Locale : " + locale);

                boolean supported = true;
                for (String localeCode : UNSUPPORTED_LOCALE_LIST) {
                    // This is a prefix match, so a locale such as "hi_IN" matches "hi".
                    if (locale.startsWith(localeCode)) {
                        supported = false;
                    }
                }

                if (supported) return;

                Context context = Util.getCoreContext();
                if (context != null) {
                    Toast toast = Toast.makeText(activity,
                            context.getResources().getString(R.string.error_unsupported_char_toast_text),
                            Toast.LENGTH_LONG);
                    toast.show();
                }

                // Restores the text from before the change.
                // Set before clear() and append() below, because those edits call afterTextChanged
                // again.
                mThrough = true; // Avoid re-entry
                editable.clear();
                mThrough = true;
                editable.append(mBackup);
                mThrough = false;
            }
        });

        mEditBox.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainUi instance = MainUi.getSelf();
                if (instance == null) return;

                // A tap, a long press and a touch release each apply the same rotation and set the
                // editing and lock flags.
                instance.rotateAllControl(0, Configuration.ORIENTATION_LANDSCAPE);
                instance.mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                mEditing = true;
                mUiRotationLock = true;
            }
        });

        mEditBox.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                MainUi instance = MainUi.getSelf();
                if (instance == null) return false;

                instance.rotateAllControl(0, Configuration.ORIENTATION_LANDSCAPE);
                instance.mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                mEditing = true;
                mUiRotationLock = true;
                // Returning false lets the EditText carry on with its default long-press handling.
                return false;
            }
        });

        mEditBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // performClick also runs the click listener above, so a tap applies the
                    // rotation and flags twice. Returning false leaves cursor and focus handling
                    // to the EditText.
                    view.performClick();
                    MainUi instance = MainUi.getSelf();
                    if (instance == null) return false;

                    instance.rotateAllControl(0, Configuration.ORIENTATION_LANDSCAPE);
                    instance.mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    mEditing = true;
                    mUiRotationLock = true;

                }
                return false;
            }
        });

        mEditBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter is consumed, so no newline reaches the text; it only hides the keyboard.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideSoftKeyBoard();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows a soft keyboard for a user to input letters.
     */
    private void showSoftKeyBoard() {
        // Focus, keyboard and rotation are applied only when editing starts. The flags are set
        // either way.
        if (!mEditing) {
            Activity activity = Util.getActivity();
            if (activity != null) {
                InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    mEditBox.requestFocus();
                    imm.showSoftInput(mEditBox, 0);
                }
            }
            MainUi instance = MainUi.getSelf();
            if (instance != null) {
                instance.rotateAllControl(0, Configuration.ORIENTATION_LANDSCAPE);
                instance.mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        mEditing = true;
        mUiRotationLock = true;
    }

    /**
     * Hides {@link #mEditBox} and close {@link #mActionMenu}.
     */
    void hide() {
        hideSoftKeyBoard();

        // hideSoftKeyBoard() needs no null check: mEditBox is only touched there when mEditing is
        // true, and mEditing is only set once mEditBox exists.
        if (mEditBox != null) {
            mEditBox.setVisibility(View.INVISIBLE);
        }

        if (mActionMenu != null) {
            mActionMenu.close();
        }
    }

    /**
     * Shows {@link #mEditBox} if {@link #mActionMenu}'s selected item is
     * the message item.
     */
    void show() {
        if (mEditBox != null && mActionMenu != null) {
            mEditBox.setVisibility(mActionMenu.getSelectedItem() == 5 ?
                    View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Rotates components of {@link ActionPaletteGroup}.
     *
     * @param rotation The rotation to use.
     * @param orientation The orientation to use.
     */
    void rotate(int rotation, int orientation) {
        if (mEditBox != null) {
            // mTextContainer is assigned together with mEditBox, so the check on mEditBox covers
            // both.
            mTextContainer.setRotation(rotation);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mEditBox.getLayoutParams();

            // Portrait uses the portrait top margin; every other value uses the landscape one.
            layoutParams.topMargin = mEditBox.getContext().getResources()
                    .getDimensionPixelSize((orientation == Configuration.ORIENTATION_PORTRAIT) ?
                                            R.dimen.edit_box_portrait_top_margin : R.dimen.edit_box_landscape_top_margin);

            mEditBox.setLayoutParams(layoutParams);
        }

        if (mActionMenu != null) {
            mActionMenu.setOrientation(orientation);
        }

        if (mHint != null) {
            mHint.setOrientation(orientation);
        }
    }

    /**
     * Sets tool item.
     *
     * @param item The palette item to select.
     * @param subItem The sub-item of that item to select.
     */
    void setPaletteItem(final int item, final int subItem) {
        // Does nothing until at least one button is registered.
        if (mActionMenu == null || mActionPaletteButtonList.isEmpty() || mEditBox == null) return;
        Activity activity = Util.getActivity();
        if(activity == null) return;

        // Posted to the UI thread, so this may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActionMenu.setToolItem(item, subItem);
                for (ImageView button : mActionPaletteButtonList) {
                    button.setImageDrawable(mActionMenu
                            .getSelectedItemIcon());
                }
                // Setting empty text passes through the watcher's empty-text branch and clears its
                // re-entry flag.
                mEditBox.setText("", TextView.BufferType.NORMAL);
                mEditBox.setVisibility(mActionMenu.getSelectedItem() == 5 ?
                        View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * @return Whether the move item is selected in {@link #mActionMenu}.
     */
    boolean isSelectedActionPaletteMoveItem() {
        // Requires the constructor to have run past the core-app check, because mActionMenu is not
        // null-checked here.
        return mActionMenu.getSelectedItem() == ActionPalette.MOVE_ITEM;
    }

    /**
     * Handles a back button event.
     *
     * @return Whether the event was consumed by closing {@link #mActionMenu}.
     */
    boolean onBackPressed() {
        // True only when the palette was closed by this call, so the back press is consumed.
        return mActionMenu != null && mActionMenu.close();
    }

    /**
     * Registers the argument view to {@link #mActionPaletteButtonList}.
     *
     * @param button The view to register.
     */
    void registerActionPaletteButton(ImageView button) {
        mActionPaletteButtonList.add(button);
        // mClickListener is a field initializer, so it is set before any button can be registered.
        button.setOnClickListener(mClickListener);
        button.setImageDrawable(mActionMenu.getSelectedItemIcon());
    }

    /**
     * Closes {@link #mHint}.
     *
     * @param isAdjustment Whether to apply the selection of {@link #mActionMenu}.
     */
    void closeHint(boolean isAdjustment) {
        if (mHint != null) {
            // Apply runs only when isAdjustment is true. Nothing happens when the hint was never
            // created.
            mHint.setUnChecked(mActionMenu.getSelectedItem());
            if (isAdjustment) {
                mActionMenu.apply();
            }
        }
    }

    /**
     * Hides a soft keyboard.
     */
    void hideSoftKeyBoard() {
        if (mEditing) {
            mEditBox.clearFocus();
            Activity activity = Util.getActivity();
            if (activity != null) {
                InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEditBox.getWindowToken(), 0);
                }
            }
        }
        mEditing = false;
        mUiRotationLock = false;
    }

    /**
     * Closes {@link #mActionMenu} and sets {@link #mUiRotationLock} to false.
     */
    void onPause() {
        if (mActionMenu != null) {
            mActionMenu.close();
        }
        // Clears the rotation lock but leaves mEditing as it is.
        mUiRotationLock = false;
    }

    /**
     * @return Whether rotation is locked.
     */
    boolean isRotationLock() {
        return mUiRotationLock;
    }

    /**
     * This a convenience method for obtaining the value of {@link #mEditing}.
     *
     * @return Whether user interface is in editing.
     */
    boolean isEditing() {
        return mEditing;
    }

    /**
     * Sets a click listener to React when a user select a view corresponding to
     * {@link ActionPalette}.
     *
     * @param listener The instance of {@link android.view.View.OnClickListener}.
     */
    void setOnActionPaletteButtonListener(final View.OnClickListener listener) {
        mListener = listener;
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored while the UI lock is held.
            if(Util.checkAndLockUI()){
                return;
            }
            // The external listener runs before the palette is shown and before editing is ended.
            if (mListener != null) {
                mListener.onClick(view);
            }

            mActionMenu.clearFocus();
            Activity activity = Util.getActivity();
            if (activity != null) {
                mActionMenu.showMenu((FrameLayout)activity.findViewById(R.id.popup_container));
            }
            mEditBox.setVisibility(View.INVISIBLE);
            hideSoftKeyBoard();
        }
    };
}
