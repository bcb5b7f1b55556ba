// Stand-in for the vendor GA v2 helper (not served): analytics send nothing here.
package com.velnenor.gahelper;

import android.content.Context;

public class GaHelper {
    public static void readAndSetGaEnabled(Context context) {
    }
}
