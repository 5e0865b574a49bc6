/*
 * Holds connected-services session state in one lazily created instance: API and tile server paths
 * for two regions, an auth token with its expiry, and the offset between the device and server
 * clocks. The constructor seeds the token and servers from UserPreferences, and each of their
 * setters writes through to UserPreferences as well. The current region picks which server pair
 * the getters return. Expiry is judged on estimated server time, so setServerTimeOffset should run
 * before isAuthTokenExpired is relied on; until then device time is used.
 */
package com.jalteren.lib.connectedservices;

import com.jalteren.lib.BasePreferences;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

public class CsDataStore
{

	/**
	 * CS ApiServer or TileServer
	 */
	public enum ServerType
	{
		ApiServer, TileServer
	}

	public enum ServerRegion
	{
		Europe, NorthAmerica
	}

	public static final class CsStatusId
	{
		public static final int SUCCESS = 0;
		public static final int CONSUMER_ID_NOT_FOUND = 19;
		public static final int SUBSCRIPTION_EXPIRED = 13;
		public static final int USER_AUTHENTICATION_FAILED = 26;
		public static final int MISSING_PARAMETER = 56;
		public static final int BAD_TOKEN_ID = 42;
		public static final int TOKEN_EXPIRED = 43;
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

	private static CsDataStore INSTANCE = null;

	public static CsDataStore getInstance()
	{
		if ( INSTANCE == null )
		{
			INSTANCE = new CsDataStore();
		}

		return ( INSTANCE );
	}

	// ////////////////////////////////////////
	// Instance members start here.

	private ServerRegion mCurrentRegion = ServerRegion.NorthAmerica;

	private String ServerMobileNA;
	private String ServerTtsNA;
	private String ServerMobileEU;
	private String ServerTtsEU;
	private String AuthToken;
	private long AuthTokenExpireTimeMs;
	private long ServerTimeOffsetMs;

	private CsDataStore()
	{
		// If preferences are not loaded yet, the token, expiry and servers stay null or 0, so
		// hasAuthToken and isConnectedToCS report false until the setters run.
		if ( BasePreferences.loaded() )
		{
			AuthToken = UserPreferences.getAuthToken();
			AuthTokenExpireTimeMs = UserPreferences.getAuthTokenExpireTime();

			ServerMobileNA = UserPreferences.getCsApiServerNA();
			ServerTtsNA = UserPreferences.getCsTileServerNA();

			ServerMobileEU = UserPreferences.getCsApiServerEU();
			ServerTtsEU = UserPreferences.getCsTileServerEU();
		}
	}

	/**
	 * Clears only in-memory state; values saved in UserPreferences and the chosen region are left
	 * as they are.
	 */
	public void breakConnectionToCS()
	{
		AuthToken = null;
		AuthTokenExpireTimeMs = 0;

		ServerTimeOffsetMs = 0;
		ServerMobileNA = null;
		ServerTtsNA = null;

		ServerMobileEU = null;
		ServerTtsEU = null;
	}

	public String getApiServer()
	{
		// Returns null when the current region's server was never set or has been cleared.
		return ( mCurrentRegion == ServerRegion.NorthAmerica ? ServerMobileNA : ServerMobileEU );
	}

	public String getAuthToken()
	{
		return ( AuthToken );
	}

	public String getAuthTokExpireTimeAsString()
	{
		return ( Utility.getTimeFormatFromMs( "h:mm aa", AuthTokenExpireTimeMs ) );
	}

	public long getAuthTokExpireTimeMs()
	{
		return ( AuthTokenExpireTimeMs );
	}

	public String getServerTimeAsString()
	{
		return ( Utility.getTimeFormatFromMs( "h:mm aa", getServerTimeMs() ) );
	}

	public long getServerTimeMs()
	{
		// Subtracting the offset maps device time onto server time. If the device read 12:05 when
		// the server sent 12:00, the offset is 300000 ms and the result is device time minus five
		// minutes.
		return ( System.currentTimeMillis() - ServerTimeOffsetMs );
	}

	public String getTileServer()
	{
		return ( mCurrentRegion == ServerRegion.NorthAmerica ? ServerTtsNA : ServerTtsEU );
	}

	public boolean hasAuthToken()
	{
		return ( AuthToken != null && !isAuthTokenExpired() );
	}

	/**
	 * Compare the current time to the expiration time of the auth token
	 * 
	 * The CS servers time could be different than the devices time and the device time isn't reliable. So we compare
	 * using the server time base on the difference when creating the token.
	 * 
	 * @return True if expired, false otherwise
	 */
	public boolean isAuthTokenExpired()
	{
		// An expiry of 0 or less, as after breakConnectionToCS, counts as expired. Otherwise an
		// expiry of 12:00 server time is expired once getServerTimeMs passes it. A warning is
		// logged on every call that returns true.
		boolean expired = ( AuthTokenExpireTimeMs <= 0 || AuthTokenExpireTimeMs < getServerTimeMs() );

		if ( expired )
		{
			TrafficDebug.logW( "Auth Exired!  Token Expire Time: ", AuthTokenExpireTimeMs, "Server Time: ",
					getServerTimeMs() );
		}

		return ( expired );
	}

	public boolean isConnectedToCS()
	{
		// Either region counts when both its API and tile servers are set, whatever mCurrentRegion
		// is, and an unexpired token is also required.
		boolean naConnected = ( ServerMobileNA != null && ServerTtsNA != null );
		boolean euConnected = ( ServerMobileEU != null && ServerTtsEU != null );
		boolean hasToken = hasAuthToken();

		return ( ( naConnected || euConnected ) && hasToken );
	}

	/**
	 * Each server setter rejects null with IllegalArgumentException before touching state, then
	 * updates the field and saves the path to UserPreferences under its server type and region.
	 */
	public void setApiServerEU( final String serverPath )
	{
		if ( serverPath == null )
			throw new IllegalArgumentException( "Attempt to change EU api server with null path" );

		ServerMobileEU = serverPath;
		UserPreferences.setCsServer( serverPath, ServerType.ApiServer, ServerRegion.Europe );
	}

	public void setApiServerNA( final String serverPath )
	{
		if ( serverPath == null )
			throw new IllegalArgumentException( "Attempt to change NA api server with null path" );

		ServerMobileNA = serverPath;
		UserPreferences.setCsServer( serverPath, ServerType.ApiServer, ServerRegion.NorthAmerica );
	}

	public void setAuthToken( final String token )
	{
		// Unlike the server setters, a null token throws NullPointerException.
		if ( token == null )
		{
			throw new NullPointerException( "Auth Token cannot be null" );
		}

		AuthToken = token;
		UserPreferences.setAuthToken( token );
	}

	public void setAuthTokenExpireTimeFromCsDateString( final String ticks )
	{
		// The date is parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ, and a parsed value of 0 or
		// less makes setAuthTokenExpireTimeMs throw.
		setAuthTokenExpireTimeMs( Utility.parseTimeToMs( ticks, "yyyy-MM-dd'T'HH:mm:ssZ" ) );
	}

	public void setAuthTokenExpireTimeMs( final long tickMs )
	{
		if ( tickMs <= 0 )
			throw new IllegalArgumentException( "Attemp to set auth token expiration time with invalid datetime of: "
					+ tickMs );

		AuthTokenExpireTimeMs = tickMs;
		UserPreferences.setAuthTokenExpireTime( tickMs );
	}

	public void setRegion( int longitudeE6 )
	{
		// Only values below -30000000 select NorthAmerica: -74000000 gives NorthAmerica, while
		// -30000000 itself, 0 or 2350000 give Europe.
		if ( longitudeE6 < -30000000 )
		{
			setRegion( ServerRegion.NorthAmerica );
		}
		else
		{
			setRegion( ServerRegion.Europe );
		}
	}

	public void setRegion( ServerRegion region )
	{
		// The region is kept only in memory and starts as NorthAmerica.
		mCurrentRegion = region;
	}

	public void setServerTimeOffset( final String serverDate )
	{
		long csDate = Utility.parseTimeToMs( serverDate, "yyyy-MM-dd'T'HH:mm:ssZ" );
		// The offset is positive when the device clock is ahead of the server. It is not saved to
		// preferences, so it stays 0 until this runs.
		ServerTimeOffsetMs = System.currentTimeMillis() - csDate;
	}

	public void setTileServerEU( final String serverPath )
	{
		if ( serverPath == null )
			throw new IllegalArgumentException( "Attempt to change tile server with null path" );

		ServerTtsEU = serverPath;
		UserPreferences.setCsServer( serverPath, ServerType.TileServer, ServerRegion.Europe );
	}

	public void setTileServerNA( final String serverPath )
	{
		if ( serverPath == null )
			throw new IllegalArgumentException( "Attempt to change tile server with null path" );

		ServerTtsNA = serverPath;
		UserPreferences.setCsServer( serverPath, ServerType.TileServer, ServerRegion.NorthAmerica );
	}

}
