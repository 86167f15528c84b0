/*
 * Receives the HttpResult of an impression beacon and lets AdRequester.notifyResult reduce it to a
 * Boolean for the wrapped callback.
 */
package com.calbevik.ad;

class BeaconCallback implements Callback
{
    final AdRequester requester;
    final Callback callback;

    BeaconCallback(AdRequester requester, Callback callback)
    {
        this.requester = requester;
        this.callback = callback;
    }

    @Override
    public void onResult(Object object)
    {
        onImpressionResponse((HttpResult) object);
    }

    public void onImpressionResponse(HttpResult response)
    {
        requester.notifyResult(response, callback);
    }
}
