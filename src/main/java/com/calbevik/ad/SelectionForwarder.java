/*
 * Passes a freshly requested AdResult to AdSelector.onRequestResult, which rebuilds the eligible
 * list and loads the first image for the wrapped callback.
 */
package com.calbevik.ad;

class SelectionForwarder implements Callback
{
    final AdSelector selector;
    final Callback callback;

    SelectionForwarder(AdSelector selector, Callback callback)
    {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public void onResult(Object object)
    {
        onSelectionResult((AdResult) object);
    }

    public void onSelectionResult(AdResult result)
    {
        selector.onRequestResult(result, callback);
    }
}
