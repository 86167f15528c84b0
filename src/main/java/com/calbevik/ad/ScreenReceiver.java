/*
 * Forwards screen state from broadcasts to the AdView's loader. SCREEN_OFF marks the screen off
 * and USER_PRESENT, sent after the device is unlocked, marks it on; every other action is ignored.
 */
package com.calbevik.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenReceiver extends BroadcastReceiver
{
    final AdView adView;

    ScreenReceiver(AdView adView)
    {
        this.adView = adView;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            adView.adLoader.setScreenOn(false);
        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            adView.adLoader.setScreenOn(true);
    }
}
