/*
 * Callback for a location encode request: encoded strings on success, or a message and optional
 * cause.
 */
package com.jalteren.lib.location.encode;

import java.util.Vector;

public interface IMobileLocationEncodeResponseListener
{
    public void onMobileLocationEncodingSuccess(Vector<String> encodedLocationData);
    public void onMobileLocationEncodingFailed(String errorMessage, Throwable throwable);
}
