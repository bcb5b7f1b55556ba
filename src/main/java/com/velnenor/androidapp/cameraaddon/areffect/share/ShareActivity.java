/*
 * Shows a custom chooser that lists the activities able to handle a share intent handed in by the
 * caller, sorted by display name, and launches the one the user taps. The static getIntent builds
 * the explicit intent that opens this screen, wrapping the share intent as Intent.EXTRA_INTENT
 * beside a preview type and several counts and names. onCreate copies the wrapped intent, queries
 * matching activities and preselects the choice remembered for that preview type. onItemClick
 * points the copy at the tapped activity, starts it, stores the choice and then closes this
 * screen.
 */
package com.velnenor.androidapp.cameraaddon.areffect.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.common.BaseActivity;

import java.util.Collections;
import java.util.List;

public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ShareActivity.class.getSimpleName();
    /**
     * Sentinel for a missing preview type; onCreate finishes when it sees this value, so callers
     * must pass any other int.
     */
    private static final int DEFAULT_PREVIEW_TYPE = -1;

    private static final String ACTION_SHARE = "com.velnenor.androidapp.cameraaddon.areffect.action.SHARE";
    private static final String PACKAGE_NAME = "com.velnenor.androidapp.cameraaddon.areffect";

    private static final String EXTRA_PREVIEW_TYPE = PACKAGE_NAME + ".extra.PREVIEW_TYPE";
    private static final String EXTRA_SMILE_SCORE = "smile_score";
    private static final String EXTRA_FACE_NUMBER = "face_number";
    private static final String EXTRA_HAND_NUMBER = "hand_number";
    private static final String EXTRA_FACE_NAME = "face_name";
    private static final String EXTRA_HAND_NAME = "hand_name";
    private static final String EXTRA_FACE_GENDER = "face_gender";
    private static final String EXTRA_FACE_AGE = "face_age";
    private static final String EXTRA_SURFACE_RECOGNIZED = "surface_recognized";

    public static final String EXTRA_OBJECT_TYPE_NAME = "object_type_name";
    public static final String EXTRA_MOTION_NAME = "motion_name";
    public static final String EXTRA_STYLE_NAME = "style_name";
    public static final String EXTRA_FACE_ANIMATION_NAME = "face_animation_name";

    private static final String PREFIX_KEY_LAST_SELECTED_PACKAGE_NAME = "key_last_selected_package_name_";
    /**
     * Unlike the package prefix this has no trailing underscore, so preview type 3 gives the key
     * "key_last_selected_name3".
     */
    private static final String PREFIX_KEY_LAST_SELECTED_NAME = "key_last_selected_name";

    /**
     * Built in onCreate from the preview type, so each preview type remembers its own last choice;
     * onItemClick reads them.
     */
    private String mKeyLastSelectedPackageName;
    private String mKeyLastSelectedName;

    /**
     * Holds only the action, type and extras of the caller's share intent; onItemClick sets its
     * component before launching.
     */
    private Intent mTargetIntent;
    private int mPreviewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy drops the original's data URI, flags, categories and component, keeping only
        // action, type and extras.
        mTargetIntent = copyShareIntent(getIntent().getParcelableExtra(Intent.EXTRA_INTENT));
        mPreviewType = getIntent().getIntExtra(EXTRA_PREVIEW_TYPE, DEFAULT_PREVIEW_TYPE);

        //Only show share dialog
        //when both intent and preview type are valid.
        if (mTargetIntent == null || mPreviewType == DEFAULT_PREVIEW_TYPE) {
            finish();
            return;
        }

        PackageManager packageManager = getPackageManager();
        // MATCH_DEFAULT_ONLY restricts results to activities declaring CATEGORY_DEFAULT, the ones
        // an implicit startActivity could reach.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mTargetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no handler there is nothing to list, so the screen closes without showing anything.
        if (resolveInfoList.size() == 0) {
            finish();
            return;
        }

        // List.sort is only available from API 24; both branches give the same label order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resolveInfoList.sort(new ResolveInfo.DisplayNameComparator(packageManager));
        } else {
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));
        }

        setContentView(R.layout.share_activity);
        ListView listView = findViewById(R.id.share_list);
        ListAdapter adapter = new ShareListAdapter(resolveInfoList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // For preview type 2 the keys become "key_last_selected_package_name_2" and
        // "key_last_selected_name2".
        mKeyLastSelectedPackageName = PREFIX_KEY_LAST_SELECTED_PACKAGE_NAME + mPreviewType;
        mKeyLastSelectedName = PREFIX_KEY_LAST_SELECTED_NAME + mPreviewType;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        String packageName = pref.getString(mKeyLastSelectedPackageName, "");
        String name = pref.getString(mKeyLastSelectedName, "");

        // An empty string means nothing was stored for this preview type yet, so no row is
        // preselected.
        if (packageName.length() == 0 || name.length() == 0) {
            return;
        }

        // Both package and class must match, since one package can expose several share targets;
        // the first match is checked and scrolled to, and if the remembered app is gone nothing is
        // marked.
        for (int i = 0; i < resolveInfoList.size(); i++) {
            ResolveInfo resolveInfo = resolveInfoList.get(i);
            ActivityInfo activityInfo = resolveInfo.activityInfo;

            if (!packageName.equals(activityInfo.packageName) || !name.equals(activityInfo.name)) {
                continue;
            }

            listView.setItemChecked(i, true);
            listView.setSelection(i);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,  long l) {
        String packageName = "";
        String name = "";

        try {
            // getItemAtPosition returns the adapter's getItem result, which is the ResolveInfo at
            // that row.
            ResolveInfo info = (ResolveInfo)adapterView.getItemAtPosition(position);
            if (info == null) {
                return;
            }

            packageName = info.activityInfo.packageName;
            name = info.activityInfo.name;

            // Making the copy explicit sends it straight to the tapped activity instead of
            // resolving it again.
            mTargetIntent.setClassName(packageName, name);
            startActivity(mTargetIntent);
            // Runs only after startActivity returns without throwing, so a failed launch keeps the
            // earlier remembered choice.
            getPreferences(MODE_PRIVATE).edit()
                .putString(mKeyLastSelectedPackageName, packageName)
                .putString(mKeyLastSelectedName, name)
                .apply();
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Could not launch: packageName=" + packageName + ", name=" + name);
        } finally {
            // Finishing in finally closes the chooser on every path: successful launch, null item
            // or caught launch error.
            finish();
        }
    }

    /**
     * Builds an explicit intent for this activity inside the caller's own package. The counts and
     * the surface flag are stored as strings, for example 2 faces becomes "2" and true becomes
     * "true"; the string parameters are put as given.
     */
    public static Intent getIntent(Context context,
                                   Intent shareIntent,
                                   int previewType,
                                   int faces,
                                   int hands,
                                   String smileScore,
                                   boolean isSurfaceRecognized,
                                   String faceGender,
                                   String faceAge,
                                   String faceName,
                                   String handName,
                                   String objectTypeName,
                                   String motionName,
                                   String styleName,
                                   String faceAnimationName) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), ShareActivity.class.getName());
        intent.setAction(ACTION_SHARE);
        intent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        intent.putExtra(EXTRA_PREVIEW_TYPE, previewType);
        intent.putExtra(EXTRA_FACE_NUMBER, String.valueOf(faces));
        intent.putExtra(EXTRA_HAND_NUMBER, String.valueOf(hands));
        intent.putExtra(EXTRA_SURFACE_RECOGNIZED, String.valueOf(isSurfaceRecognized));

        // A smile score is only attached when at least one face is counted, so with faces 0 the
        // smile_score extra is absent.
        if (faces > 0) {
            intent.putExtra(EXTRA_SMILE_SCORE, smileScore);
        }

        intent.putExtra(EXTRA_FACE_NAME, faceName);
        intent.putExtra(EXTRA_HAND_NAME, handName);
        intent.putExtra(EXTRA_OBJECT_TYPE_NAME, objectTypeName);
        intent.putExtra(EXTRA_MOTION_NAME, motionName);
        intent.putExtra(EXTRA_STYLE_NAME, styleName);
        intent.putExtra(EXTRA_FACE_ANIMATION_NAME,faceAnimationName);

        return intent;
    }

    /**
     * Backs the list with the already sorted ResolveInfo list; the item id is simply the row
     * position.
     */
    private class ShareListAdapter extends BaseAdapter {
        private final List<ResolveInfo> mResolveInfoList;

        private ShareListAdapter(List<ResolveInfo> resolveInfoList) {
            mResolveInfoList = resolveInfoList;
        }

        @Override
        public int getCount() {
            return mResolveInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mResolveInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row is rebound in place, and a new resolve_list_item row is inflated only
         * when the list offers none.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                View view = getLayoutInflater().inflate(R.layout.resolve_list_item, parent, false);
                bindView(view, mResolveInfoList.get(position));
                return view;
            }

            bindView(convertView, mResolveInfoList.get(position));
            return convertView;
        }

        private void bindView(View view, ResolveInfo info) {
            // Icon and label are loaded through the PackageManager for every bind.
            PackageManager packageManager = getPackageManager();

            ImageView imageView = view.findViewById(R.id.icon);
            imageView.setImageDrawable(info.loadIcon(packageManager));

            CharSequence label = info.loadLabel(packageManager);

            // Falls back to the activity's class name so a row never shows an empty label.
            if (label == null) {
                label = info.activityInfo.name;
            }

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(label);
        }
    }

    /**
     * Returning null when there is no wrapped intent makes onCreate finish. The copy starts from
     * an empty Intent, so no component or data from the caller survives.
     */
    private static Intent copyShareIntent(Intent baseShareIntent) {
        if (baseShareIntent == null) {
            return null;
        }

        Intent copiedShareIntent = new Intent();
        copiedShareIntent.setAction(baseShareIntent.getAction());
        copiedShareIntent.setType(baseShareIntent.getType());
        Bundle extras = baseShareIntent.getExtras();

        if (extras != null) {
            copiedShareIntent.putExtras(extras);
        }

        return copiedShareIntent;
    }
}
