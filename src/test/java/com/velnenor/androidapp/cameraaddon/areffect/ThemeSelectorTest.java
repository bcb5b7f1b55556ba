/*
 * Tests ThemeSelector's ThemeComparator on items that differ only in their flag, both pairwise and
 * by sorting a list and checking its order.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectorTest {
    private static ThemeSelector.ThemeItem item(int flag) {
        return new ThemeSelector.ThemeItem("t" + flag, "t" + flag, null, "p", "pkg", flag, null);
    }

    @Test
    public void themesSortByKindWithTheMaskThemeAmongThePreinstalledOnes() {
        ThemeSelector.ThemeComparator comparator = new ThemeSelector.ThemeComparator();
        // Flags 3 and 4 compare as equal in both directions.
        assertEquals(0, comparator.compare(item(3), item(4)));
        assertEquals(0, comparator.compare(item(4), item(3)));

        // Enough themes for the sort to check the comparator's contract.
        List<ThemeSelector.ThemeItem> themes = new ArrayList<>();
        // 6 - i % 6 yields flags 6, 5, 4, 3, 2, 1 over and over; with 64 items TimSort merges runs
        // rather than only insertion-sorting, which it does below 32 elements.
        for (int i = 0; i < 64; i++) {
            themes.add(item(6 - i % 6));
        }
        themes.sort(comparator);
        // Each adjacent pair must be in non-decreasing order.
        for (int i = 1; i < themes.size(); i++) {
            assertTrue(comparator.compare(themes.get(i - 1), themes.get(i)) <= 0);
        }
    }
}
