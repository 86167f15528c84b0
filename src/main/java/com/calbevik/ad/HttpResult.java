/*
 * Holds the outcome of one HTTP GET: whether a response arrived, its status, its content type and
 * its raw body.
 */
package com.calbevik.ad;

import java.nio.charset.StandardCharsets;

class HttpResult
{
    private boolean success;
    private int statusCode;
    private String contentType;
    private byte[] bytes;

    HttpResult(boolean success, int statusCode, String contentType, byte[] bytes)
    {
        this.success = success;
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public String getBody()
    {
        // Decodes the bytes as UTF-8 whatever the content type says, and returns null when there
        // was no body.
        if (bytes == null)
            return null;
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
