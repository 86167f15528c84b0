/*
 * Runnable that calls HttpFetcher.fetchSync for one URL and hands the HttpResult straight to the
 * callback on the same thread.
 */
package com.calbevik.ad;

import android.content.Context;

final class AdFetchTask implements Runnable
{
    final Context context;
    final String url;
    final Callback callback;

    AdFetchTask(Context context, String url, Callback callback)
    {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        HttpResult result = HttpFetcher.fetchSync(context, url);
        callback.onResult(result);
    }
}
