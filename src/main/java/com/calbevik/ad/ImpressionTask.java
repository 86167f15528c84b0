/*
 * Runnable posted on the handler thread. It passes the ad to AdTracker.trackAd, then sends its
 * impression beacon with an ImpressionLogger as the callback.
 */
package com.calbevik.ad;

class ImpressionTask implements Runnable
{
    final AdController loader;
    final AdItem ad;

    ImpressionTask(AdController loader, AdItem ad)
    {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public void run()
    {
        loader.tracker.trackAd(ad);
        loader.requester.sendImpression(ad, new ImpressionLogger(this));
    }
}
