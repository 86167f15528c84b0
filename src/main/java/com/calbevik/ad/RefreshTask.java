/*
 * Timer task that, on each run, asks the given controller for the next ad through
 * requestAdSilently.
 */
package com.calbevik.ad;

import java.util.TimerTask;

class RefreshTask extends TimerTask
{
    final AdController loader;

    RefreshTask(AdController loader)
    {
        this.loader = loader;
    }

    @Override
    public void run()
    {
        loader.requestAdSilently();
    }
}
