/*
 * Immutable holder for one additional theme entry: the constructor stores a title, developer, URI,
 * icon URI and package name, and each getter returns its field unchanged.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

class AdditionalThemeItem {
    private final String mTitle;
    private final String mDeveloper;
    private final String mUri;
    private final String mIconUri;
    private final String mPackage;

    /**
     * Arguments are stored exactly as given, with no null or format check.
     */
    AdditionalThemeItem(final String title, final String developer, final String uri,
                        final String iconUri, final String packageName) {
        mTitle = title;
        mDeveloper = developer;
        mUri = uri;
        mIconUri = iconUri;
        mPackage = packageName;
    }

    public String getTitle() {
        return mTitle;
    }

    String getDeveloper() {
        return mDeveloper;
    }

    public String getUri() {
        return mUri;
    }

    String getIconUri() {
        return mIconUri;
    }

    public String getPackageName() {
        return mPackage;
    }
}
