/*
 * Runnable that reports one finished load to the listener set at run time: onAdLoaded on success,
 * otherwise onAdLoadFailed with the error code. AdController posts one per waiting caller.
 */
package com.calbevik.ad;

class AdResultNotifier implements Runnable
{
    final AdController loader;
    final AdResult result;

    AdResultNotifier(AdController loader, AdResult result)
    {
        this.loader = loader;
        this.result = result;
    }

    public void run()
    {
        AdListener listener = (AdListener) loader.listener.get();
        if (listener != null)
        {
            if (result.isSuccess())
                listener.onAdLoaded();
            else
                listener.onAdLoadFailed(result.getErrorCode());
        }
    }
}
