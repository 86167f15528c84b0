/*
 * Final callback of ad selection: casts the result to AdResult and hands it to
 * AdController.onAdResult.
 */
package com.calbevik.ad;

class AdResultCallback implements Callback
{
    final AdController loader;

    AdResultCallback(AdController loader)
    {
        this.loader = loader;
    }

    @Override
    public void onResult(Object object)
    {
        onAdResult((AdResult) object);
    }

    public void onAdResult(AdResult result)
    {
        loader.onAdResult(result);
    }
}
