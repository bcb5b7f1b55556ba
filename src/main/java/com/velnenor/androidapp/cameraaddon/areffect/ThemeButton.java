/*
 * A square grid cell for the theme picker: it inflates an icon-plus-label layout, sizes itself
 * from the display, and binds one ThemeSelector.ThemeItem together with a click handler. init runs
 * once per instance and fixes the cell width at 270 px on tablets, or a third of the shorter
 * screen side on phones. When that width is under the minimum icon size, it shrinks the icons.
 * setInfo then either shows the item's icon directly, or shows a placeholder while ImageViewTask
 * reads the icon from the preferences provider in the background. Each pending task holds the
 * collector's shared LoadingCounter, so the progress bar stays visible until the counter returns
 * to zero.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ThemeButton extends LinearLayout  {

    private Context mContext;
    private ImageView mImageView;
    private TextView mTextView;
    private ThemeSelector.OnSelectThemeListener mListener;
    private int mCalcedWidth;

    /**
     * Set only at the end of a complete init; an early return when a system service is missing
     * leaves it false.
     */
    private boolean mInited = false;

    private static final int GRID_DIV_NUM_SMARTPHONE = 3;
    private static final int GRID_DIV_NUM_TABLET = 4;

    private static final int TABLET_SCREEN_WIDTH = 1080;

    public ThemeButton(Context context) {
        super(context);
        init(context);
    }

    public ThemeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The chained constructor already runs init, so this second call returns at the mInited guard
     * once the first call has completed.
     */
    public ThemeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    @SuppressLint("InflateParams")
    private void init(Context context) {

        if (mInited) {
            // Nothing to do if init() has been done
            return;
        }

        mContext = context;
        Resources res = context.getResources();

        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        // Inflated without a parent, so the root's layout params are set explicitly further down.
        View v = inflater.inflate(R.layout.theme_button, null);
        addView(v);

        mImageView = (ImageView) findViewById(R.id.themeIconButton);
        mTextView = (TextView) findViewById(R.id.themeIconText);
        // On tablets the label width is the expanded-text dimension capped at 270 px, the same as
        // the fixed tablet cell width.
        if (Util.isTablet()) {
            int maxTextWidth = res.getDimensionPixelSize(R.dimen.theme_button_expanded_text_width);
            LayoutParams textLp = (LayoutParams)mTextView.getLayoutParams();
            textLp.width = Math.min(maxTextWidth, 270);
            mTextView.setLayoutParams(textLp);
        }

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        disp.getSize(p);
        // Using the shorter side keeps the cell size the same in both orientations; for example, a
        // 1080x2340 display gives 1080 / 3 = 360 px on a phone.
        int min = p.x > p.y ? p.y : p.x;
        // Tablets use a fixed button width
        int width = 270;
        if (!Util.isTablet()) {
            width = min / GRID_DIV_NUM_SMARTPHONE;
        }
        LayoutParams lp = new LayoutParams(width, width);
        v.setLayoutParams(lp);
        mCalcedWidth = width;

        // If the button width is below the minimum icon size, the icons need to be zoomed out

        int min_size = res.getDimensionPixelSize(R.dimen.theme_button_min_icon_size);
        // Example: width 180 and min_size 240 reduce the icon's width and height by 60 px each.
        // The download badge is scaled by 180/240 = 0.75, so a 48 px badge becomes 36 px.
        if (width < min_size) {

            FrameLayout.LayoutParams theme_element = (FrameLayout.LayoutParams)
             mImageView.getLayoutParams();
            theme_element.width = theme_element.width - (min_size - width);
            theme_element.height = theme_element.height - (min_size - width);
            mImageView.setLayoutParams(theme_element);

            float zoom_rate = (float)width / (float)min_size;
            ImageView download_element = (ImageView) findViewById(R.id.themeIconDownload);
            FrameLayout.LayoutParams lp_element = (FrameLayout.LayoutParams)
                    download_element.getLayoutParams();
            lp_element.width = (int)((float)lp_element.width * zoom_rate);
            lp_element.height = (int)((float)lp_element.height * zoom_rate);
            download_element.setLayoutParams(lp_element);
        }

        mInited = true;
    }

    /**
     * position is captured by the click listener and passed to onSelectTheme unchanged; arAppCount
     * and cacheDate only become path segments of the icon URI.
     */
    public void setInfo(final int position, ThemeSelector.ThemeItem item, ThemeSelector.OnSelectThemeListener l, int arAppCount, long cacheDate) {
        mListener = l;
        // INVISIBLE rather than GONE keeps the badge's space, so every cell lays out the same.
        if (item.flag == ThemeSelector.TYPE_DOWNLOADABLE_THEME) {
            findViewById(R.id.themeIconDownload).setVisibility(android.view.View.VISIBLE);
        } else {
            findViewById(R.id.themeIconDownload).setVisibility(android.view.View.INVISIBLE);
        }
        if (item.icon != null) {
            mImageView.setImageDrawable(item.icon);
        } else {
            Resources res = mContext.getResources();
            mImageView.setImageDrawable(ResourceUtil.getDrawable(res, R.drawable.icon_placeholder));

            // Without a running MainUi or its collector, the method returns here, leaving the
            // placeholder in place and skipping the label and the click handler.
            if (item.icon_uri != null) {
                MainUi instance = MainUi.getSelf();
                if (instance == null) {
                    return;
                }
                if (instance.mCollector == null) {
                    return;
                }
                String lang_en = instance.getThemeNameEn();
                // Path segments in order: encoded icon URI, app count, cache date, encoded English
                // theme name; for example, .../<icon>/3/<cacheDate>/<name>.
                Uri uri = Uri.parse("content://com.velnenor.androidapp.cameraaddon.areffect.preferencesprovider/"
                        + Uri.encode(item.icon_uri) + "/" + arAppCount + "/" + cacheDate + "/" + Uri.encode(lang_en));
                new ImageViewTask(mContext, mImageView, item, uri).execute((Void) null, null, null);
            }
        }
        mTextView.setText(item.name);
        mImageView.setContentDescription(item.name);

        // Set Listener
        mImageView.setOnClickListener(v -> {
            mListener.onSelectTheme(position);
        });
    }

    public int getCalcedWidth() {
        return mCalcedWidth;
    }

    /**
     * Weak references let the context and the view be collected while the read is in flight; a
     * collected view simply receives nothing.
     */
    private static class ImageViewTask extends AsyncTask<Void,Void,Bitmap> {
        private final WeakReference<Context> mContext;
        private final WeakReference<ImageView> mImageView;
        private final ThemeSelector.ThemeItem mItem;
        private final Uri mUri;
        private final ThemeCollector.LoadingCounter mCounter;

        ImageViewTask(Context context, ImageView imageView, ThemeSelector.ThemeItem item, Uri uri) {
            mContext = new WeakReference<>(context);
            mImageView = new WeakReference<>(imageView);
            mItem = item;
            mUri = uri;

            // The counter is incremented at construction, and onPostExecute decrements it whether
            // or not a bitmap was decoded.
            MainUi mainUi = MainUi.getSelf();
            if (mainUi != null && mainUi.mCollector != null) {
                mCounter = mainUi.mCollector.getLoadingCounter();
                mCounter.inc();
            } else {
                mCounter = null;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap b = null;
            ParcelFileDescriptor fd = null;
            try {
                Context context = mContext.get();
                if (context == null) {
                    return null;
                }
                // Opened read-only through the content resolver; a missing file or an undecodable
                // stream leaves b null, so the placeholder stays.
                fd = context.getContentResolver().openFileDescriptor(mUri,"r");
                if (fd != null) {
                    b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                }
            } catch (FileNotFoundException e) {
                Log.e("AR_effect", "Failed to get " + mItem.name + " theme icon.");
            } finally {
                try {
                    if (fd != null) {
                        fd.close();
                    }
                } catch (IOException e) {
                    Log.e("AR_effect", "Failed to close icon file");
                }
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            if (b != null) {
                ImageView imageView = mImageView.get();
                if (imageView != null) {
                    imageView.setImageBitmap(b);
                }
            }
            if (mCounter != null) {
                mCounter.dec();
            }
        }
    }
}
