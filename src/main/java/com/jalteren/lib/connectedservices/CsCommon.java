package com.jalteren.lib.connectedservices;

import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

/**
 * Process-wide connection state: auth token, server clock offset and the per-region server
 * addresses.
 */
public class CsCommon {

	public enum ServerRegion { NorthAmerica, Europe }
	public enum ServerType { TileServer, ApiServer }

	private static ServerRegion mCurrentRegion = ServerRegion.NorthAmerica;

	public static String AuthToken;
	public static long AuthTokenExpireTimeMs;
	public static long ServerTimeOffsetMs;
	public static String ServerMobileNA;
	public static String ServerTtsNA;
	public static String ServerMobileEU;
	public static String ServerTtsEU;

	private static void setRegion(ServerRegion pRegion){
		mCurrentRegion = pRegion;
	}
	
	public static void setRegion(int pGeoCoordE6){
		
		// Coordinate in millionths of a degree. Below -30000000 (-30.0) means NorthAmerica, e.g.
		// -122300000. Anything else, including 2350000, means Europe.
		if (pGeoCoordE6 < -30000000)
			setRegion(ServerRegion.NorthAmerica);
		else
			setRegion(ServerRegion.Europe);
	}
		
	public static String getTileServer(){
		return (mCurrentRegion == ServerRegion.NorthAmerica) ? ServerTtsNA : ServerTtsEU;
	}
	
	public static String getApiServer(){
		return (mCurrentRegion == ServerRegion.NorthAmerica) ? ServerMobileNA : ServerMobileEU;
	}
	
	public static boolean hasAuthToken(){
		return (AuthToken != null) && !isAuthTokenExpired();
	}
	
	public static boolean isConnectedToCS(){
		// Needs at least one API server address plus a present, unexpired token.
		return ((ServerMobileNA != null || ServerMobileEU != null) && hasAuthToken()); 
	}

	public static void breakConnectionToCS(){

		AuthToken = null;
		AuthTokenExpireTimeMs = 0;
		ServerTimeOffsetMs = 0;
		ServerMobileNA = null;
		ServerTtsNA = null;
		ServerMobileEU = null;
		ServerTtsEU = null;
	}
	
	public static boolean isAuthTokenExpired(){
		// An expire time of 0 means none is known, so the token is not treated as expired.
		// Comparison uses server time, not the local clock.
		boolean retValue = (AuthTokenExpireTimeMs > 0) && (AuthTokenExpireTimeMs < getServerTimeMs());

		if (retValue){
			TrafficDebug.logVomit("AUTH_EXPIRE", "Auth Exired!  Token Expire Time: ",  
					AuthTokenExpireTimeMs, "Server Time: ", getServerTimeMs());
		}
		
		return retValue;
	}
	
	/**
	 * Sets {@link CsCommon#AuthTokenExpireTimeMs} based on the
	 * expire time sent to us by the server.
	 */
	public static void setAuthTokenExpireTimeMs(final String expireTimeAttribute){
		
		// Expects an ISO-style timestamp with a numeric zone offset, matching the pattern here.
		AuthTokenExpireTimeMs = Utility.parseTimeToMs(expireTimeAttribute, "yyyy-MM-dd'T'HH:mm:ssZ");
	}
	
	/**
	 * Sets the offset between local time and the time the data was created or sent by the CS.
	 */
	public static void setServerTimeOffset(final String createDateAttribute){
		
		long serverTime = Utility.parseTimeToMs(createDateAttribute, "yyyy-MM-dd'T'HH:mm:ssZ");
		// Offset is local minus server: local 1000000 ms and server 995000 ms give 5000, and
		// getServerTimeMs subtracts it back.
		ServerTimeOffsetMs = System.currentTimeMillis() - serverTime;
	}
	
	/**
	 * Returns the server time by adjusting this phone's local time value.
	 */
	public static long getServerTimeMs(){

		return System.currentTimeMillis() - ServerTimeOffsetMs; 
	}
	
	/**
	 * Outputs the server time in human readable format to hour:minute am/pm,
	 * for example: (9:42 PM)
	 */
	public static String getServerTimeAsString(){
		
		return Utility.getTimeFormatFromMs("h:mm aa", getServerTimeMs());
	}
	
	public static String getAuthTokExpireTimeAsString(){
		return Utility.getTimeFormatFromMs("h:mm aa", AuthTokenExpireTimeMs);
	}
	
	/**
	 * Status ids sent by the server; the values are fixed by the server and are not sequential.
	 */
	public static final class CsStatusId {
		/**
		 * The operation was performed successfully
		 */
		public static final int SUCCESS = 0;

		/**
		 * The consumer id was not found
		 */
		public static final int CONSUMER_ID_NOT_FOUND = 19;

		/**
		 * The subscription has expired
		 */
		public static final int SUBSCRIPTION_EXPIRED = 13;

		/**
		 * General authentication error
		 */
		public static final int USER_AUTHENTICATION_FAILED = 26;

		/**
		 * A required parameter was not supplied
		 */
		public static final int MISSING_PARAMETER = 56;

		/**
		 * The authtoken is no longer valid.
		 */
		public static final int TOKEN_EXPIRED = 43;

		/**
		 * An invalid authtoken was supplied
		 */
		public static final int BAD_TOKEN_ID = 42;
		
		
		public static final int TOO_MANY_POINTS = 301;
		
		public static final int BAD_POINT_NAME = 302;
		
		public static final int DUPLICATE_POINT_NAME = 303;
		
		public static final int BAD_ADDRESS = 304;
		
		public static final int BAD_LABEL = 305;
		
		public static final int UNUSABLE_VOICE_LABEL = 306;
		
		public static final int CONFLICTING_VOICE_LABEL = 307;
		
		public static final int NO_POINT_NAME = 308;
		
		public static final int BAD_PARAMETERIZED_VOICE_TAG = 309;
		
		public static final int BAD_DESCRIPTION = 310;
		
		public static final int NO_POINT_ID = 311;

		public static final int BAD_POINT_ID = 312;
		
		public static final int POINT_ID_NOT_FOUND = 313;
		
		public static final int BAD_POINT = 314;
		
		public static final int NO_POINT = 315;
		
		public static final int VOICE_LABEL_RESERVED = 316;
		
		public static final int NO_POINT_NO_LOCATION = 317;
		
		public static final int LOCATION_NAME_IN_USE = 318;
		
	}
}
