/*
 * Outcome of a load step. A success carries data with a null error code; an error carries a code
 * with null data. data is an AdResponse from AdRequester and an AdItem after AdSelector loads the
 * image.
 */
package com.calbevik.ad;

import com.calbevik.ad.AdListener.ErrorCode;

class AdResult
{
    private boolean success;
    private ErrorCode errorCode;
    private Object data;

    public AdResult(boolean success, ErrorCode errorCode, Object data)
    {
        this.success= success;
        this.errorCode= errorCode;
        this.data= data;
    }
    public static AdResult error(ErrorCode errorCode) {
        return new AdResult(false, errorCode, null);
    }
    public static AdResult success(Object obj) {
        return new AdResult(true, null, obj);
    }
    public boolean isSuccess()
    {
        return success;
    }
    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
    public Object getData()
    {
        return data;
    }
}
