/*
 * Keeps the device's latest known location for other code to read through getLocation. start picks
 * a provider from the location permission that was granted, seeds the value with the last known
 * fix and registers this object for updates; stop unregisters it. getLocation returns null until a
 * fix arrives, and it stays null if start returned early.
 */
package com.calbevik.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class LocationProvider implements LocationListener
{
    private Context context;
    private LocationManager locationManager;
    /**
     * volatile so that a read on another thread sees the fix most recently written by
     * onLocationChanged.
     */
    private volatile Location location;

    LocationProvider(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private String getProvider()
    {
        String packageName = context.getPackageName();
        // Fine location is checked first, so an app holding both permissions uses GPS. With
        // neither permission, start does nothing.
        if (context.getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED)
            return LocationManager.GPS_PROVIDER;
        if (context.getPackageManager().checkPermission("android.permission.ACCESS_COARSE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED)
            return LocationManager.NETWORK_PROVIDER;
        return null;
    }

    void start()
    {
        String provider = getProvider();
        if (provider == null || locationManager == null)
            return;
        Location lastKnown = locationManager.getLastKnownLocation(provider);
        if (lastKnown != null)
            location = lastKnown;
        // Asks for updates roughly every 60000 ms (one minute), with no minimum distance moved.
        locationManager.requestLocationUpdates(provider, 60000, 0, this);
    }

    void stop()
    {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    Location getLocation()
    {
        return location;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
