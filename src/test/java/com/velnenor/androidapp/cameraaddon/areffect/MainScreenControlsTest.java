package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drararel.kmy.ShadowKmyRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's controls, behind the signature check, for a user past the first start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainScreenControlsTest {
    private MainScreen mScreen;
    private AREffectApp mApp;
    private MainUi mUi;

    @Before
    public void start() {
        MainScreen.returningUser();
        mScreen = MainScreen.launch();
        mApp = mScreen.app;
        mUi = mScreen.startCore();
    }

    /** The icon of the theme named name in the open theme selector, or null. */
    private View themeIcon(String name) {
        ViewGroup grid = mApp.findViewById(R.id.themeGrid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View button = grid.getChildAt(i);
            if (name.equals(((TextView) button.findViewById(R.id.themeIconText)).getText().toString())) {
                return button.findViewById(R.id.themeIconButton);
            }
        }
        return null;
    }

    @After
    public void end() {
        mScreen.destroy();
    }

    @Test
    public void choosingABuiltInThemeReloadsTheDrawerWithItsPath() {
        // Past the first start the screen opens on the theme selector.
        View comic = themeIcon(mApp.getString(R.string.theme_comic));
        assertNotNull(comic);
        mScreen.click(comic);
        mScreen.idle(1000);
        mScreen.frames(20);
        assertEquals("-root cmc001", ShadowKmyRender.scene);
        assertTrue(mUi.getView().findViewById(R.id.ui_root).isShown());
    }
}
