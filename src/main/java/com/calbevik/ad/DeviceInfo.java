/*
 * Supplies device attributes for ad requests and an identifier for the device. requestDeviceId
 * returns a cached DeviceId at once, or computes one on a new thread through DeviceInfoTask, which
 * stores it in cachedDeviceId. getDeviceId prefers the Play services advertising id and its
 * limit-tracking flag. If that is unavailable, it falls back to a UUID kept in default shared
 * preferences.
 */
package com.calbevik.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceInfo
{
    private Context context;
    /**
     * Empty until a DeviceInfoTask finishes; until then, every requestDeviceId call starts its own
     * thread.
     */
    AtomicReference cachedDeviceId = new AtomicReference();

    public DeviceInfo(Context context)
    {
        this.context = context;
    }

    /**
     * Uses the advertising id when available, otherwise a stored UUID.
     */
    final DeviceId getDeviceId()
    {
        DeviceId id = fetchAdvertisingId();
        if (id == null)
            id = loadOrCreateUuid();
        return id;
    }

    /**
     * getAdvertisingIdInfo blocks and may not run on the main thread. Returns null when the client
     * class is absent or one of the three caught exceptions occurs, which sends getDeviceId to the
     * UUID fallback.
     */
    private DeviceId fetchAdvertisingId()
    {
        try
        {
            if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") == null)
                return null;
            
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertId = idInfo.getId();
                boolean isTrackingDisabled = idInfo.isLimitAdTrackingEnabled();
                Log.d("PlayServiceUDID", advertId);
                return new DeviceId(advertId, isTrackingDisabled);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.d("GooglePlayServicesRepairableException", ""+e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.d("IOException", ""+e.getLocalizedMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d("GooglePlayServicesNotAvailableException", ""+e.getLocalizedMessage());
                }

            
            
        }
        catch (ClassNotFoundException e)
        {
        }
        return null;
    }

    /**
     * A stored value that is not a string raises ClassCastException and is treated as missing, so
     * a new id overwrites it. A new id is a random UUID with a one-letter prefix chosen by whether
     * Build.FINGERPRINT starts with "generic".
     */
    private DeviceId loadOrCreateUuid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = null;
        try {
            uuid= prefs.getString("com.calbevik.ad.uuid", null);
            
        } catch (ClassCastException e) {
            uuid= null;
        }
        DeviceId dev;
        if (uuid != null) {
            dev= new DeviceId(uuid, false);
        } else {
            uuid= UUID.randomUUID().toString();
            if (Build.FINGERPRINT.startsWith("generic"))
            {
                uuid= "e" + uuid;
            } else
            {
                uuid= "r" + uuid;
            }
            
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("com.calbevik.ad.uuid", uuid);
            // A failed commit is only logged and the new id is still returned, so a later process
            // may generate a different id.
            if (!editor.commit()) {
                Log.d("SharedPreference", "failed to commit.");
            }
            // Ids taken from preferences never set limitAdTracking.
            dev= new DeviceId(uuid, false);
        }
        return dev;
    }
    
    public String getOsVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The callback runs synchronously when an id is cached; otherwise it runs on the new thread.
     */
    public void requestDeviceId(Callback callback)
    {
        DeviceId deviceId = (DeviceId) cachedDeviceId.get();
        if (deviceId != null)
            callback.onResult(deviceId);
        else
            new Thread(new DeviceInfoTask(this, callback)).start();
    }

    /**
     * Returns an empty string when READ_PHONE_STATE is not granted or no TelephonyManager is
     * available.
     */
    public String getSimOperator()
    {

        int checkPermission = context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
                context.getPackageName());
        if (checkPermission == PackageManager.PERMISSION_GRANTED)
        {
            TelephonyManager telephonyManager = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                return telephonyManager.getSimOperatorName();
            }
        }
        return "";
    }
    
    public String getHardware() {
        return Build.HARDWARE;
    }
   
}
