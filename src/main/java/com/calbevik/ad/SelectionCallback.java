package com.calbevik.ad;

/**
 * Wraps the caller's callback for one selectAd call and advances the selector's index only on
 * success, so after a failure the same ad stays next in line.
 */
class SelectionCallback implements Callback
{
    final AdSelector selector;
    final Callback callback;

    SelectionCallback(AdSelector selector, Callback callback)
    {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public void onResult(Object object)
    {
        onSelected((AdResult)object);
    }
    
    public void onSelected(AdResult result)
    {
        if (result.isSuccess()){
            selector.index++;
        }
        callback.onResult(result);
    }
}
