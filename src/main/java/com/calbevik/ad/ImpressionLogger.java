/*
 * Receives the Boolean result of an impression beacon and only logs a failure; the beacon is not
 * retried and nothing else is told.
 */
package com.calbevik.ad;

import android.util.Log;

class ImpressionLogger implements Callback
{
    final ImpressionTask task;

    ImpressionLogger(ImpressionTask task)
    {
        this.task = task;
    }

    @Override
    public void onResult(Object object)
    {
        onImpressionSent((Boolean) object);
    }

    public void onImpressionSent(Boolean success)
    {
        if (!success)
        {
            Log.d(AdController.TAG, "failed to send impression beacon.");
        }
    }

}
