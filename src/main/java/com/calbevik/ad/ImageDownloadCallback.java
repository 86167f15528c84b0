/*
 * Carries the AdItem and the final callback across an asynchronous image download. It then hands
 * the HttpResult to AdSelector.onImageDownloaded, which stores the bytes on that item.
 */
package com.calbevik.ad;

class ImageDownloadCallback implements Callback
{
    final AdSelector selector;
    final AdItem ad;
    final Callback callback;

    ImageDownloadCallback(AdSelector selector, AdItem ad, Callback callback)
    {
        this.selector = selector;
        this.ad = ad;
        this.callback = callback;
    }

    @Override
    public void onResult(Object object)
    {
        onImageResponse((HttpResult) object);
    }

    public void onImageResponse(HttpResult response)
    {
        selector.onImageDownloaded(ad, response, callback);
    }
}
