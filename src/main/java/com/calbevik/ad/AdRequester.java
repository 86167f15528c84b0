/*
 * Builds ad-request and beacon URLs and turns HTTP results into AdResult or Boolean values.
 * requestAd first gets a DeviceId through DeviceInfo; LoadCallback then calls fetchAd. The HTTP
 * result comes back through ResponseCallback to onResponse and parseResponse, and then to the
 * caller's Callback. Impression beacons go out through sendImpression and return through
 * BeaconCallback into notifyResult. Click URLs are only built here, not sent.
 */
package com.calbevik.ad;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.calbevik.ad.AdListener.ErrorCode;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequester
{
    private Context context;
    private LocationProvider locationProvider;
    private DeviceInfo deviceInfo;
    private String slotId;
    private boolean testMode;

    AdRequester(Context context, DeviceInfo deviceInfo, LocationProvider locationProvider, String slotId, boolean testMode)
    {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.locationProvider = locationProvider;
        this.slotId = slotId;
        this.testMode = testMode;
    }

    /**
     * Uri.Builder percent-encodes every value. Optional parameters appear only when they apply:
     * the no-track flag when the DeviceId limits ad tracking, coordinates when a location is
     * known, and the test flag in test mode.
     */
    private String buildRequestUrl(DeviceId deviceId)
    {
        String hardware = deviceInfo.getHardware();
        String version = deviceInfo.getOsVersion();
        String carier = deviceInfo.getSimOperator();
        String packageName = context.getPackageName();
        String locale = Locale.getDefault().toString();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("ad.adnetwork.example");
        builder.path("ad");

        builder.appendQueryParameter("sv", "2");
        // os data
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("dv", version);
        builder.appendQueryParameter("hw", hardware);

        // device id
        builder.appendQueryParameter("ty", deviceId.getId());
        if (deviceId.isLimitAdTracking())
        {
            builder.appendQueryParameter("nt", "1"); // is no track
        }

        // operator
        builder.appendQueryParameter("cr", carier);

        // application data
        builder.appendQueryParameter("s", packageName);
        builder.appendQueryParameter("l", locale);
        builder.appendQueryParameter("i", slotId);

        Location location = locationProvider.getLocation();
        if (location != null)
        {
            builder.appendQueryParameter("la", "" + location.getLatitude());
            builder.appendQueryParameter("lo", "" + location.getLongitude());
        }
        if (testMode)
            builder.appendQueryParameter("test", "1");
        return builder.toString();
    }

    /**
     * The checks run in order, so a transport failure wins over any status. Failed transport gives
     * NETWORK_ERROR, 403 gives BAD_SLOT_ID, and any other non-200 gives INTERNAL_ERROR. With a
     * 200, a null body gives INTERNAL_ERROR and an empty body gives NO_FILL.
     */
    private AdResult parseResponse(DeviceId deviceId, HttpResult httpResult)
    {
        if (!httpResult.isSuccess())
            return AdResult.error(ErrorCode.NETWORK_ERROR);
        if (httpResult.getStatusCode() == 403)
            return AdResult.error(ErrorCode.BAD_SLOT_ID);
        if (httpResult.getStatusCode() != 200)
            return AdResult.error(ErrorCode.INTERNAL_ERROR);

        String body = httpResult.getBody();
        if (body == null)
            return AdResult.error(ErrorCode.INTERNAL_ERROR);
        if (body.isEmpty())
        {
            return AdResult.error(ErrorCode.NO_FILL);
        }
        try
        {
            // A missing required key or a wrong type makes getString, getInt or getJSONArray throw
            // JSONException. That turns the whole response into INTERNAL_ERROR, and no partial
            // list is returned.
            JSONObject jsonObject = new JSONObject(body);
            AdResponse response = new AdResponse();
            // Kept so that beacons for these ads carry the same id the request used.
            response.source = deviceId;
            response.type = jsonObject.getString("t");
            response.timestamp = jsonObject.getString("ots");
            response.width = jsonObject.getInt("w");
            response.height = jsonObject.getInt("h");
            response.ads = new ArrayList();
            JSONArray ads = jsonObject.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++)
            {
                JSONObject jsonAd = ads.getJSONObject(i);
                AdItem item = new AdItem();
                item.response = response;
                // Position in the server's array, taken before any eligibility filtering.
                item.index = i;
                item.contentMeta = jsonAd.getString("cm");
                item.contentMetaVersion = jsonAd.getString("cmv");
                item.creativeType = jsonAd.getString("cr");
                item.imageUrl = jsonAd.getString("img");
                // opt returns null when the key is absent, and AdSelector treats null as
                // unrestricted.
                item.restriction = jsonAd.opt("r");
                response.ads.add(item);
            }
            return AdResult.success(response);
        }
        catch (JSONException exception)
        {
            return AdResult.error(ErrorCode.INTERNAL_ERROR);
        }
    }

    void fetchAd(Callback callback, DeviceId deviceId)
    {
        String url = buildRequestUrl(deviceId);
        HttpFetcher.fetch(context, url, new ResponseCallback(this, callback, deviceId));
    }

    final void onResponse(Callback callback, DeviceId deviceId, HttpResult response)
    {
        callback.onResult(parseResponse(deviceId, response));
    }

    /**
     * Collapses a beacon response to a Boolean: true only for transport success with status 200.
     */
    void notifyResult(HttpResult result, Callback callback)
    {
        if (result.isSuccess() && result.getStatusCode() == 200)
            callback.onResult(true);
        else
            callback.onResult(false);
    }

    /**
     * Reads item.response and its source, so both must be set, as parseResponse does. The action
     * string becomes the URL path.
     */
    private String buildBeaconUrl(String action, AdItem item)
    {
        String packageName = context.getPackageName();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("bc.adnetwork.example");
        builder.path(action);

        builder.appendQueryParameter("t", item.response.timestamp);
        builder.appendQueryParameter("a", item.contentMeta);
        builder.appendQueryParameter("av", item.contentMetaVersion);
        builder.appendQueryParameter("c", item.creativeType);

        builder.appendQueryParameter("ty", item.response.source.getId());

        builder.appendQueryParameter("s", packageName);
        builder.appendQueryParameter("i", slotId);
        builder.appendQueryParameter("at", item.response.type);

        builder.appendQueryParameter("dt", "Android");

        return builder.toString();
    }

    private String buildImpressionUrl(AdItem item)
    {
        return buildBeaconUrl("imp", item);

    }

    /**
     * Same beacon query as an impression under a different path; this only returns the URL.
     */
    public String buildClickUrl(AdItem item)
    {
        return buildBeaconUrl("r", item);
    }

    public void sendImpression(AdItem item, Callback callback)
    {
        String url = buildImpressionUrl(item);
        HttpFetcher.fetch(context, url, new BeaconCallback(this, callback));
    }

    /**
     * The device id lookup may start a background thread, so the rest of the chain can run there
     * rather than on the caller's thread.
     */
    public void requestAd(Callback callback)
    {
        deviceInfo.requestDeviceId(new LoadCallback(this, callback));
    }
}
