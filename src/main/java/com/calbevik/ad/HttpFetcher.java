/*
 * Runs HTTP GETs with the Apache client and turns each outcome into an HttpResult. fetch starts a
 * new thread with an AdFetchTask so the caller does not wait, while fetchSync blocks and reads the
 * response through an HttpResponseReader. An I/O failure yields the shared NO_RESPONSE result: not
 * a success, status 0 and no body.
 */
package com.calbevik.ad;

import android.content.Context;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class HttpFetcher
{
    private static final HttpResult NO_RESPONSE = new HttpResult(false, 0, null, null);

    static void fetch(Context context, String url, Callback callback)
    {
        new Thread(new AdFetchTask(context, url, callback)).start();
    }

    static HttpResult fetchSync(Context context, String url)
    {
        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            // Each call makes its own client and shuts its connection manager down in finally,
            // whether the call succeeds or fails.
            return (HttpResult) client.execute(new HttpGet(url), new HttpResponseReader(url));
        }
        catch (IOException e)
        {
            return NO_RESPONSE;
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }

    static HttpResult parseResponse(String url, HttpResponse response)
    {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // A response without a body still counts as a success and carries only its status code.
        if (entity == null)
            return new HttpResult(true, statusCode, null, null);
        Header contentType = entity.getContentType();
        try
        {
            return new HttpResult(true, statusCode, contentType == null ? null : contentType.getValue(),
                    EntityUtils.toByteArray(entity));
        }
        catch (IOException e)
        {
            // If the body cannot be read, the status code is discarded too.
            return NO_RESPONSE;
        }
    }
}
