/*
 * Checks two content providers by writing an integer through the application's resolver and
 * reading it back: the preferences provider through the Util helpers on its general URI, and the
 * state provider through raw update and query calls.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void preferencesProviderServesAStoredGeneralParameter() {
        Util.setIntegerFromPreferencesProvider(mResolver, PreferencesProvider.GENERAL_CONTENT_URI,
                "terms_confirmed_for_privacy", 1);
        assertEquals(1, Util.getIntegerFromPreferencesProvider(mResolver,
                PreferencesProvider.GENERAL_CONTENT_URI, "terms_confirmed_for_privacy"));
    }

    @Test
    public void stateProviderReturnsAStateWrittenThroughIt() {
        // The same calls Util.setState/getState make for a client app.
        mResolver.update(StateProvider.CONTENT_URI, new ContentValues(), "TutorialCompleted",
                new String[] {"1", "Integer"});
        // The update names the key as its selection and passes the value and its type name as
        // args; the query projects that key and repeats the type as its only selection arg, so
        // column 0 of the first row holds the value.
        try (Cursor cursor = mResolver.query(StateProvider.CONTENT_URI,
                new String[] {"TutorialCompleted"}, null, new String[] {"Integer"}, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
    }
}
