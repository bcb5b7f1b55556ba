// Stand-in for the vendor GA/GTM exception parser (not served).
package com.velnenor.gagtmhelper;

import android.content.Context;

public class GaGtmExceptionParser {
    public static void enableExceptionParsing(Context context) {
    }
}
