/*
 * Apache HttpClient response handler that passes each response, with the URL it was created for,
 * to HttpFetcher.parseResponse.
 */
package com.calbevik.ad;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

final class HttpResponseReader implements ResponseHandler
{
    final String url;

    HttpResponseReader(String url)
    {
        this.url = url;
    }

    public HttpResult readResponse(HttpResponse response)
    {
        return HttpFetcher.parseResponse(url, response);
    }

    @Override
    public Object handleResponse(HttpResponse response)
    {
        return readResponse(response);
    }
}
