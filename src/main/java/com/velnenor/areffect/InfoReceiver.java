package com.velnenor.areffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers the ACTION_CORE_INFO and ACTION_THEME_INFO queries. Clients find the core and its themes
 * through this receiver's manifest entry and meta-data, so a broadcast has nothing to do.
 */
public class InfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
