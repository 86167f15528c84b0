/*
 * Keeps the caller's callback and the request's DeviceId, so that when the HTTP result arrives
 * AdRequester.onResponse can parse it and attach that id.
 */
package com.calbevik.ad;

class ResponseCallback implements Callback
{
    final AdRequester requester;
    final Callback callback;
    final DeviceId device;

    ResponseCallback(AdRequester requester, Callback callback, DeviceId device)
    {
        this.requester = requester;
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(Object object)
    {
        onAdResponse((HttpResult) object);
    }

    public void onAdResponse(HttpResult response)
    {
        requester.onResponse(callback, device, response);
    }
}
