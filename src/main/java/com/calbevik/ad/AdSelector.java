/*
 * Picks the next ad to show and makes sure its image bytes are loaded before reporting success.
 * selectAd serves cached eligible ads in order, and SelectionCallback advances index on each
 * success. Once the list is used up, a new response is requested. onRequestResult filters each new
 * response by restriction rules that test installed packages through not, and, and or
 * combinations.
 */
package com.calbevik.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calbevik.ad.AdListener.ErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdSelector
{
    private static final String TAG= AdSelector.class.getName();
    private Context context;
    private ArrayList ads;
    private AdRequester requester;
    /**
     * Next position to serve in ads. It advances only on success, so after a failed image download
     * the same ad is tried again.
     */
    int index;

    AdSelector(Context context, AdRequester requester)
    {
        this.context= context;
        this.requester= requester;
        this.ads= new ArrayList();
        this.index= 0;
    }

    /**
     * Already downloaded bytes skip the network, and success is reported synchronously on the
     * caller's thread.
     */
    private void loadImage(AdItem ad, Callback callback)
    {
        if (ad.imageBytes != null)
        {
            callback.onResult(AdResult.success(ad));
        }
        else
        {
            HttpFetcher.fetch(context, ad.imageUrl, new ImageDownloadCallback(this, ad, callback));
        }
    }

    final void onImageDownloaded(AdItem ad, HttpResult httpResult, Callback callback)
    {
        if (!httpResult.isSuccess())
        {
            callback.onResult(AdResult.error(ErrorCode.NETWORK_ERROR));
            return;
        }
        if (httpResult.getStatusCode() != 200)
        {
            callback.onResult(AdResult.error(ErrorCode.INTERNAL_ERROR));
            return;
        }

        String mime= httpResult.getContentType();
        byte[] bytes= httpResult.getBytes();
        if (mime == null || bytes == null)
        {
            callback.onResult(AdResult.error(ErrorCode.INTERNAL_ERROR));
            return;
        }

        // Stored on the item itself so that later selections of it skip the download.
        ad.mimeType= mime;
        ad.imageBytes= bytes;
        callback.onResult(AdResult.success(ad));
    }

    void onRequestResult(AdResult result, Callback callback)
    {
        if (!result.isSuccess())
        {
            callback.onResult(AdResult.error(result.getErrorCode()));
            return;
        }
        AdResponse response= (AdResponse)result.getData();
        // Example: with three eligible ads, this call serves ads[0] and index becomes 1. The next
        // two selectAd calls serve ads[1] and ads[2], and the fourth finds index == size and
        // requests again.
        index= 0;
        ads.clear();
        for (AdItem item : (List<AdItem>)response.ads)
        {
            if (isEligible(item))
                ads.add(item);
        }
        // An empty response, or one where every ad was filtered out, reports NO_FILL.
        if (ads.isEmpty()) {
            callback.onResult(AdResult.error(ErrorCode.NO_FILL));
            return;
        }
        loadImage((AdItem)ads.get(0), callback);
    }

    /**
     * A null restriction means the ad is eligible. A malformed rule is logged and makes only this
     * ad ineligible, not the whole response.
     */
    private boolean isEligible(AdItem item)
    {
        if (item.restriction == null)
            return true;
        try
        {
            return checkRestriction(item.restriction);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "checkRestriction failed.", e);
            return false;
        }
    };

    /**
     * A string holds when that package is installed. An object combines the rules in v by op: n
     * negates exactly one, a needs all of them (true when v is empty), and o needs any (false when
     * empty). Each loop stops at the first deciding value. Example: a over [p, {n:[q]}] holds when
     * p is installed and q is not.
     */
    private boolean checkRestriction(Object obj) throws JSONException
    {
        if (obj instanceof String)
        {
            String pkg = obj.toString();

            try
            {
                context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
            return true;
        }
        if (obj instanceof JSONObject)
        {
            JSONObject jsonObj = (JSONObject) obj;
            String op = jsonObj.getString("op");
            JSONArray values = jsonObj.getJSONArray("v");
            if (op.equals("n"))
            {
                if (values.length() != 1)
                    throw new JSONException("not operator should take exact one param");
                return !checkRestriction(values.get(0));
            }
            if (op.equals("a"))
            {
                for (int i = 0; i < values.length(); i++)
                    if (!checkRestriction(values.get(i)))
                        return false;
                return true;
            }
            if (op.equals("o"))
            {
                for (int i = 0; i < values.length(); i++)
                    if (checkRestriction(values.get(i)))
                        return true;
                return false;
            }
            throw new JSONException("Unsupported format -- json op: " + op);
        }
        throw new JSONException("checkRestriction should take String or JSONObject.");
    }

    // API
    public void selectAd(Callback callback)
    {
        SelectionCallback selection = new SelectionCallback(this, callback);

        // index == size means the list is used up, including the empty list before the first
        // request.
        if (ads.size() != index)
            loadImage((AdItem) ads.get(index), selection);
        else
            requester.requestAd(new SelectionForwarder(this, selection));
    }

   
}
