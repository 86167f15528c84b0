/*
 * One-method hook for asynchronous results, passed as Object for receivers to cast.
 */
package com.calbevik.ad;

interface Callback
{
    void onResult(Object object);
}
