/*
 * Second step of AdRequester.requestAd: once DeviceInfo supplies a DeviceId, it starts the ad HTTP
 * request with that id and the original callback.
 */
package com.calbevik.ad;

class LoadCallback implements Callback
{
    final AdRequester requester;
    final Callback callback;

    LoadCallback(AdRequester requester, Callback callback)
    {
        this.requester = requester;
        this.callback = callback;
    }

    @Override
    public void onResult(Object object)
    {
        onDeviceId((DeviceId) object);
    }

    public void onDeviceId(DeviceId deviceId)
    {
        requester.fetchAd(callback, deviceId);
    }
}
