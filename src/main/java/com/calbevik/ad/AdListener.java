/*
 * Receives an ad view's load result, failure code or tap.
 */
package com.calbevik.ad;

public interface AdListener
{
    enum ErrorCode
    {
        NO_FILL, NETWORK_ERROR, BAD_SLOT_ID, INTERNAL_ERROR
    }

    void onAdLoaded();

    void onAdLoadFailed(ErrorCode errorCode);

    void onAdClicked();
}
