/*
 * Runnable that reports an ad click to the controller's listener, which is looked up only when it
 * runs.
 */
package com.calbevik.ad;

class AdClickNotifier implements Runnable
{
    final AdController loader;

    AdClickNotifier(AdController loader)
    {
        this.loader = loader;
    }

    @Override
    public void run()
    {
        AdListener listener = (AdListener) loader.listener.get();
        // A null listener means the click is silently dropped.
        if (listener != null)
            listener.onAdClicked();
    }
}
