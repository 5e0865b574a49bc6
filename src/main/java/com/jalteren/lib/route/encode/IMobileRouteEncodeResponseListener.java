package com.jalteren.lib.route.encode;

import java.util.Vector;

/**
 * Interface for listening for the result of a Route.Encode.Request.
 * @see com.jalteren.lib.route.encode.MobileRouteEncodeRequestor
 */
public interface IMobileRouteEncodeResponseListener {
    /**
     * Called when Route.Encode response from server returns a list of encoded route data.
     * <p>A list of encoded route data strings MUST be passed if the request is successful.</p>
     * @param encodedRouteData A list (vector) of encoded route data strings.
     */
    void onMobileRouteEncodingSuccess(Vector<String> encodedRouteData);
    /**
     * Called when Route.Encode response from server fails.
     * <p>A message MUST be passed if the request fails.</p>
     * @param message message indicating why the Route.Encode failed
     * @param throwable throwable for the Route.Encode failure, may be null
     */
    void onMobileRouteEncodingFailed(String message, Throwable throwable);
}
