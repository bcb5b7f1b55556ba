package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Button which represent a remote theme.
 */
public class ThemeButtonRemote extends LinearLayout {

    private boolean mInited = false;
    private Context mContext;
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mDeveloperTextView;
    private TextView mCaptionTextView;
    private ThemeSelector.ThemeItem mInfo = null;
    private ThemeSelector.OnSelectThemeListener mListener;

    /**
     * The Constructor of ThemeButtonRemote.
     *
     * @param context
     *            Current activity context
     */
    public ThemeButtonRemote(Context context) {
        super(context);
        init(context);
    }

    /**
     * The Constructor of ThemeButtonRemote.
     *
     * @param context
     *            Current activity context
     * @param attrs
     *            The xml attributes set in the xml file.
     * @param defStyle
     *            The default style.
     */
    public ThemeButtonRemote(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The Constructor of ThemeButtonRemote.
     *
     * @param context
     *            Current activity context
     * @param attrs
     *            The xml attributes set in the xml file.
     */
    public ThemeButtonRemote(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        // The two-argument constructor chains to the three-argument one, which already ran init(),
        // and then calls init() again. This guard stops a second inflation.
        if (!mInited) {
            mContext = context;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.theme_button_remote, null);
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mImageView = (ImageView) findViewById(R.id.themeIconButton);
            mTextView = (TextView) findViewById(R.id.themeNameText);
            mDeveloperTextView = (TextView) findViewById(R.id.themeIconDeveloperText);
            mCaptionTextView = (TextView) findViewById(R.id.themeCaptionText);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setInfo() must run before the view can be tapped, because mInfo and
                    // mListener are null until then.
                    mListener.onSelectTheme(mInfo.id);
                }
            });
            mInited = true;
        }
    }

    /**
     * Set information for rendering this view.
     *
     * @param info
     *            Information which is held in ThemeItem.
     * @param counter
     *            Counter of pending icon loads.
     * @param listener
     *            Listener notified when this button is tapped.
     */
    public void setInfo(ThemeSelector.ThemeItem info, final AdditionalThemeCatalog.LoadingCounter counter,
            final ThemeSelector.OnSelectThemeListener listener) {
        mInfo = info;
        mListener = listener;

        // A cached icon is used directly. Otherwise the placeholder shows while the icon loads,
        // and each load pairs one inc() with one dec().
        if (mInfo.icon != null) {
            mImageView.setImageDrawable(mInfo.icon);
        } else {
            counter.inc();
            mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_placeholder));

            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return Util.createRemoteDrawable(mInfo.path);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // dec() runs even if decoding returned null, so the count stays balanced. The
                    // bitmap is not stored in mInfo.icon here.
                    mImageView.setImageBitmap(result);
                    counter.dec();
                }
            };
            task.execute(null, null, null);
        }
        mTextView.setText(mInfo.name);
        mDeveloperTextView.setText(mInfo.name_en);
        // The caption is visible when any flag is set. Installed wins over new, so flag 3 shows
        // the check mark and installed label.
        mCaptionTextView.setVisibility((mInfo.flag != 0) ? View.VISIBLE : View.GONE);
        if ((mInfo.flag & AdditionalThemeCatalog.FLAG_INSTALLED) != 0) {
            mCaptionTextView.setText("\u2714" + Util.getCoreContext().getResources().getString(R.string.label_installed_themes_indicator));
        } else 
        if ((mInfo.flag & AdditionalThemeCatalog.FLAG_NEW) != 0) {
            mCaptionTextView.setText(Util.getCoreContext().getResources().getString(R.string.label_new_themes_indicator));
        }
        mImageView.setContentDescription(mInfo.name);
    }
}
