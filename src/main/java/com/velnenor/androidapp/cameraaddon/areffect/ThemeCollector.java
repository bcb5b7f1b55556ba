/*
 * Fills a ThemeSelector with two kinds of entries: additional themes that the host API reports as
 * installed, and downloadable themes from a fetched theme list. fetch rebuilds the installed
 * entries synchronously, newest install first. Then, when network use is allowed, it starts a
 * download whose callback replaces the downloadable entries unless the list is unchanged. Packages
 * already in the selector are not added again as downloadable, and the comic theme package is
 * skipped. The LoadingCounter created here wraps the selector's progress bar and is shared with
 * ThemeButton icon loads.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker;
import com.velnenor.androidapp.cameraaddon.areffect.theme.Theme;
import com.velnenor.androidapp.cameraaddon.areffect.theme.ThemeListDownloader;
import com.velnenor.areffect.StandardApi;
import com.velnenor.areffect.StandardUiApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to provide installed and downloadable theme icons and names to ThemeSelector.
 */
class ThemeCollector {
    private static final String LOG_TAG = "ThemeCollector";
    private static final String COMIC_PACKAGENAME =
            "com.velnenor.areffect.comic_theme";
    private final ThemeSelector mSelector;
    private final LoadingCounter mCounter;
    private int mAdditionalThemeCount = 0;
    /**
     * Package names of the last applied downloaded list, joined with '/', used to skip rebuilding
     * for an identical list.
     */
    private String mLatestThemeNames;

    ThemeCollector(ThemeSelector selector) {
        mSelector = selector;
        mAdditionalThemeCount = 0;
        mCounter = new LoadingCounter(mSelector.getProgressBar());
    }

    void fetch() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }

        mAdditionalThemeCount = api.getNumberOfThemes();
        // Old additional entries are removed first, so themes uninstalled since the last fetch
        // disappear.
        mSelector.removeThemesByType(ThemeSelector.TYPE_ADDITIONAL_THEME);

        // Get all entries and sort by install time
        List<AdditionalTheme> additionalThemes = new ArrayList<>(mAdditionalThemeCount);
        // Each entry keeps its API index i, because after sorting, the list position no longer
        // matches it; null entries are skipped.
        for (int i = 0; i < mAdditionalThemeCount; i++) {
            StandardApi.ThemeEntry entry = api.getThemeEntry(i);
            if (entry != null) {
                additionalThemes.add(new AdditionalTheme(i, entry));
            }
        }
        Collections.sort(additionalThemes);

        // Add items
        for (int i = 0; i < additionalThemes.size(); i++) {
            AdditionalTheme addTheme = additionalThemes.get(i);
            StandardApi.ThemeEntry entry = addTheme.mThemeEntry;
            int index = addTheme.mIndex;
            int themeId = mSelector.getThemeId(entry.mPackageName);
            // getThemeId returns 0 when the package is absent; any existing entry for it is
            // removed so the installed version takes its place.
            if (themeId != 0) {
                mSelector.removeTheme(themeId);
            }
            // The API index goes as a decimal string, for example "2", in the argument position
            // that downloadable items use for their URI.
            mSelector.addThemeItem(entry.mLabel,
                                   entry.mPackageName,
                                   entry.mIcon,
                                   "" + index,
                                   entry.mPackageName,
                                   ThemeSelector.TYPE_ADDITIONAL_THEME);
        }
        mSelector.sort();

        mSelector.setupItems();

        MainUi instance = MainUi.getSelf();
        Context ctx = Util.getCoreContext();
        // No download without a core context or MainUi, on the China version, without WAN, or
        // before CTAChecker reports network use accepted.
        if (ctx == null || (Util.isChinaVersion() || !Util.isWanAvailable(ctx)
                || instance == null || !CTAChecker.isAcceptedToUseNetwork(api.getActivity()))) {
            return;
        }
        Util.debugLog(LOG_TAG,"start download theme list");
        new ThemeListDownloader().download(Util.getActivity().getApplicationContext(), (list, result) -> {
            Util.debugLog(LOG_TAG, "onDownload(), result = " + result);
            if (!result) {
                Util.debugLog(LOG_TAG, "onDownload(), result:false , RETURN");
                return;
            }
            // The callback expects a non-null list whenever result is true.
            if (list.size() == 0) {
                Util.debugLog(LOG_TAG,"onDonwload(), list == null || list.size() == 0 , RETURN");
                return;
            }
            // Packages a and b give "a/b/". Order matters, so the same themes in a different order
            // count as a change.
            StringBuilder sb = new StringBuilder();
            for (Theme t : list) {
                sb.append(t.getPackageName());
                sb.append("/");
            }
            String names = sb.toString();
            // The unchanged-list shortcut applies only while downloadable items exist; if they
            // were removed, the same list is applied again.
            if (0 != mSelector.countThemesByType(ThemeSelector.TYPE_DOWNLOADABLE_THEME)) {
                if (mLatestThemeNames != null && mLatestThemeNames.equals(names)) {
                    Util.debugLog(LOG_TAG, "onDownload(), mLatestThemeNames == themeNames , RETURN");
                    return;
                }
            }
            Util.debugLog(LOG_TAG, "onDownload(), Loop over items, addThemeItem and setupItems");
            mLatestThemeNames = names;
            mSelector.removeThemesByType(ThemeSelector.TYPE_DOWNLOADABLE_THEME);
            for (Theme theme : list) {
                String packageName = theme.getPackageName();
                if (!COMIC_PACKAGENAME.equals(packageName)) {
                    String title = theme.getTitle();
                    String uri = theme.getUri();
                    String iconUri = theme.getIconUri();
                    if (!isValidItem(title, uri, iconUri, packageName)) {
                        Log.e("AR_effect", "ignore invalid theme");
                        continue;
                    }
                    // Skips packages already present, such as the installed additional themes
                    // added earlier.
                    if (0 == mSelector.getThemeId(packageName)) {
                        //not get item -> add item
                        mSelector.addThemeItem(title, packageName,
                                iconUri, uri, packageName,
                                ThemeSelector.TYPE_DOWNLOADABLE_THEME);
                    }
                }
            }
            mSelector.setupItems();
        });
    }

    /**
     * Scans the API entries linearly and returns false when no API is available.
     */
    boolean isInstalled(String packageName) {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return false;
        }

        int count = api.getNumberOfThemes();
        for (int i = 0; i < count; i++) {
            StandardApi.ThemeEntry entry = api.getThemeEntry(i);
            if (entry != null && entry.mPackageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    LoadingCounter getLoadingCounter() {
        return mCounter;
    }

    /**
     * Counts pending loads and shows the progress bar while the count is positive; ImageViewTask
     * increments it when constructed and decrements it in onPostExecute.
     */
    public static class LoadingCounter {
        private int mCount;
        private final ProgressBar mProgress;

        LoadingCounter(ProgressBar progress) {
            mProgress = progress;
            reset();
        }

        public void inc() {
            ++mCount;
            if (0 < mCount) {
                mProgress.setVisibility(View.VISIBLE);
            }
            Util.debugLog(LOG_TAG, "Now Count : " + mCount);
        }

        void dec() {
            --mCount;
            // Clamped at zero, so a surplus dec after reset cannot leave the count negative, where
            // the next inc would stay at 0 and never show the bar.
            if (mCount <= 0) {
                mCount = 0;
                mProgress.setVisibility(View.INVISIBLE);
            }
            Util.debugLog(LOG_TAG, "Now Count : " + mCount);
        }

        public void reset() {
            mCount = 0;
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    private static class AdditionalTheme implements Comparable<AdditionalTheme>{
        final int mIndex;
        final StandardApi.ThemeEntry mThemeEntry;
        AdditionalTheme(int index, StandardApi.ThemeEntry entry) {
            mIndex = index;
            mThemeEntry = entry;
        }

        @Override
        public int compareTo(@NonNull AdditionalTheme addTheme) {
            // Sorts in descending mInstallTime, so the newest install comes first; for example,
            // times 100 and 200 are ordered 200, then 100.
            if (mThemeEntry.mInstallTime == addTheme.mThemeEntry.mInstallTime) {
                return 0;
            } else if (mThemeEntry.mInstallTime < addTheme.mThemeEntry.mInstallTime) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * All four values must be non-null and non-empty for the item to be added.
     */
    private boolean isValidItem(String name, String uri, String icon, String pkgName) {
        return !(name == null || "".equals(name)
                || uri == null || "".equals(uri)
                || icon == null || "".equals(icon)
                || pkgName == null || "".equals(pkgName));
    }
}
