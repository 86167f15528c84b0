/*
 * Runnable that calls onAdLoaded on the listener set at run time; if no listener is set, nothing
 * happens.
 */
package com.calbevik.ad;

class AdLoadedNotifier implements Runnable
{
    final AdController loader;

    AdLoadedNotifier(AdController loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        AdListener listener = (AdListener) loader.listener.get();
        if (listener != null)
            listener.onAdLoaded();
    }
}
