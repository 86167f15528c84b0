/*
 * Runs the blocking getDeviceId off the caller's thread and caches the id before calling back, so
 * later requests are answered at once.
 */
package com.calbevik.ad;

class DeviceInfoTask implements Runnable
{
    final DeviceInfo deviceInfo;
    final Callback callback;

    DeviceInfoTask(DeviceInfo deviceInfo, Callback callback)
    {
        this.deviceInfo = deviceInfo;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        DeviceId deviceId = deviceInfo.getDeviceId();
        deviceInfo.cachedDeviceId.set(deviceId);
        callback.onResult(deviceId);
    }
}
