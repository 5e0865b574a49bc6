/*
 * Callback pair through which a position decode reports its parsed position or a failure.
 */
package com.jalteren.lib.positiondecoder.mobile;

public interface IMobilePositionDecodeResponseListener 
{
	void onMobilePositionDecodingSuccess( MobileGeoPosition mobileGeoPosition );
	void onMobilePositionDecodingFailed  ( String nsErrorDescription, Throwable throwable );
}
