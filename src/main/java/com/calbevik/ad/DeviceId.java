/*
 * Immutable pair of an identifier and its limit-ad-tracking flag, sent with requests and beacons.
 */
package com.calbevik.ad;

class DeviceId {
    private String id;
    private boolean limitAdTracking;

    public DeviceId(String id, boolean limitAdTracking) {
        this.id= id;
        this.limitAdTracking= limitAdTracking;
    }
    public String getId() {
        return this.id;
    }
    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
