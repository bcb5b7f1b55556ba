// Stand-in for the vendor GA v2 exception parser (not served).
package com.velnenor.gahelper;

import android.content.Context;

public class GaHelperExceptionParser {
    public static void enableExceptionParsingEasyTracker(Context context) {
    }
}
