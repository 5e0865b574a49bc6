/*
 * Parses a Yelp search response into a list of business records and builds the signed search Uri.
 * doYelpSearch builds the Uri from the global map center and runs a YelpSearchOperation on a fresh
 * entity. As the response is parsed, createValue turns each element of the businesses array into a
 * YelpBusiness, with getLocationJSON filling in its address and point. The filled yelpBusinessList
 * is the shared state that the operation later hands to the caller's handler.
 */
package com.jalteren.lib.search;

import android.net.Uri;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.json.JSONEntity;
import com.jalteren.lib.util.OAuthRequest;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity Class for Yelp
 *
 */

public class YelpEntity extends JSONEntity<YelpEntity.YelpKey> {

	/**
	 * SimpleDataStructure for keys
	 *
	 */
	public static enum YelpKey{
		/**
		 * Constant names match the response's JSON field names, since fields are looked up by
		 * name().
		 */
		businesses,
		name,
		address,
		display_address,
		city,
		state_code,
		postal_code,
		phone,
		latitude,
		longitude,
		mobile_url,
		review_count,
		rating_img_url,
		rating,
		distance,
		location,
		cross_streets,
		coordinate,
	}

	/**
	 * Query values sent with each search: the sort mode, the result limit and the radius filter.
	 */
	private static final String PARAM_VALUE_SORT_MODE_ON_RESULTS = "1";
	private static final String PARAM_VALUE_LIMIT_ON_RESULTS = "20";
	private static final String PARAM_VALUE_SEARCH_RADIUS = "40000";
	/**
	 * Either coordinate equal to this value makes getUri return null.
	 */
	private static final double INVALID_COORDINATE = 0.0;

	/**
	 * Filled by createValue and read directly by YelpSearchOperation when the search completes.
	 */
	ArrayList<YelpBusiness> yelpBusinessList = new ArrayList<YelpBusiness>();

	/**
	 * SimpleDataStructure for YelpBusiness
	 *
	 */
	public static class YelpBusiness {
		
		/**
		 * Values for searchType; every business parsed here is tagged SEARCH_TYPE_YELP.
		 */
		public static final int SEARCH_TYPE_GEOPOINT = 0;
		public static final int SEARCH_TYPE_YELP = 1;
		
		public GeoPoint geoPoint;
		public String address = "";
		public String name = "";
		public String mobileUrl = "";
		public String phone = "";
		public String ratingImgUrl = "";
		public double distance = 0.0;
		/**
		 * The -1 defaults mark unset values; the copy constructor copies only values above -1.
		 */
		public double rating = -1;
		public int searchType = -1;
		public int reviewCount = -1;
		
		public YelpBusiness(){
		}
		
		/**
		 * Copies field by field, keeping the defaults for a null source, a null point, invalid
		 * strings and numbers not above -1; the point is rebuilt from its coordinates, and the
		 * name and address are interned.
		 */
		public YelpBusiness(YelpBusiness copyBusiness){
			
			if ( copyBusiness != null ){
				
				if ( copyBusiness.geoPoint != null){
					geoPoint = new GeoPoint(copyBusiness.geoPoint.getLatitudeE6(), copyBusiness.geoPoint.getLongitudeE6());					
				}
				
				if ( StringUtils.isStringValid(copyBusiness.address) ){
					address = copyBusiness.address.intern();
				}
				
				if ( StringUtils.isStringValid(copyBusiness.name) ){
					name = copyBusiness.name.intern();
				}
				
				if ( StringUtils.isStringValid(copyBusiness.mobileUrl) ){
					mobileUrl = copyBusiness.mobileUrl;
				}
				
				if ( StringUtils.isStringValid(copyBusiness.phone) ){
					phone = copyBusiness.phone;
				}
				
				if ( StringUtils.isStringValid(copyBusiness.ratingImgUrl) ){
					ratingImgUrl = copyBusiness.ratingImgUrl;
				}
				
				if ( copyBusiness.reviewCount > -1 ){
					reviewCount = copyBusiness.reviewCount;
				}
				
				if ( copyBusiness.distance > -1 ){
					distance = copyBusiness.distance;
				}
				
				if ( copyBusiness.rating > -1 ){
					rating = copyBusiness.rating;
				}
				
				if ( copyBusiness.searchType > -1 ){
					searchType = copyBusiness.searchType;
				}
				
			}
			
			
		}

	}

	
	@Override
	public void createValue(YelpKey key, Object value) throws JSONException {
		// Only the businesses key is handled; the array is reparsed from the value's string form.
		if (key == YelpKey.businesses){

			JSONArray businessesJsonArr = new JSONArray(value.toString());
			String name = null;
			// Each array element becomes one record. A field is stored only when present and
			// valid; a rating or review count of exactly -1 is skipped, and distance passes
			// through Utility.returnMilesFromMeters before it is stored.
			for ( int i=0; i < businessesJsonArr.length(); i++ ){
				YelpBusiness yelpBusiness = new YelpBusiness();
				JSONObject businessJSON = businessesJsonArr.getJSONObject(i);
				if ( businessJSON != null ){
					
					if ( businessJSON.has(YelpKey.name.name()) ){
						name = businessJSON.getString(YelpKey.name.name());
						if ( StringUtils.isStringValid(name) ){
							yelpBusiness.name = name;
						}
					}
					
					if ( businessJSON.has(YelpKey.mobile_url.name()) ){
						String mobile_url = businessJSON.getString(YelpKey.mobile_url.name());
						if ( StringUtils.isStringValid(mobile_url) ){
							yelpBusiness.mobileUrl = mobile_url;
						}
					}
					
					if ( businessJSON.has(YelpKey.rating_img_url.name()) ){
						String ratingImgUrl = businessJSON.getString(YelpKey.rating_img_url.name());
						if ( StringUtils.isStringValid(ratingImgUrl) ){
							yelpBusiness.ratingImgUrl = ratingImgUrl;
						}
					}
					
					if ( businessJSON.has(YelpKey.rating.name()) ){
						double rating = businessJSON.getDouble(YelpKey.rating.name());
						if ( rating != -1 ){
							yelpBusiness.rating = rating;
						}
					}
					
					if ( businessJSON.has(YelpKey.phone.name()) ){
						String phone = businessJSON.getString(YelpKey.phone.name());
						if ( StringUtils.isStringValid(phone) ){
							yelpBusiness.phone = phone;
						}
					}
					
					if ( businessJSON.has(YelpKey.distance.name()) ){
						double distance = businessJSON.getDouble(YelpKey.distance.name());
						if ( distance != -1 ){
							yelpBusiness.distance = Utility.returnMilesFromMeters(distance);
						}
					}
					
					if ( businessJSON.has(YelpKey.review_count.name()) ){
						int reviewCount = businessJSON.getInt(YelpKey.review_count.name());
						if ( reviewCount != -1 ){
							yelpBusiness.reviewCount = reviewCount;
						}
					}
					
					// The location block is parsed last, then the record is tagged and appended;
					// an exception from any step propagates out and stops the loop.
					getLocationJSON(businessJSON,yelpBusiness);
					yelpBusiness.searchType = YelpBusiness.SEARCH_TYPE_YELP;
					yelpBusinessList.add(yelpBusiness);
				}	
			}
		}	
	}


	private void getLocationJSON(JSONObject parentJSONObj, YelpBusiness yelpBusiness) throws JSONException {
		// getString throws when the location field is absent, so a business without one makes
		// createValue throw.
		String locationString = parentJSONObj.getString(YelpKey.location.name());
		if ( StringUtils.isStringValid(locationString) ){
			JSONObject locationJSON = new JSONObject(locationString);
			if ( locationJSON != null ){
				String state = null;
				String postalCode = null;
				String city = null;
				String crossStreets = null;
				ArrayList<String> addressList = new ArrayList<String>();
				ArrayList<String> displayAddressList = new ArrayList<String>();
				StringBuilder addressBuilder = new StringBuilder();
				
				if ( locationJSON.has(YelpKey.state_code.name())){
					state = locationJSON.getString(YelpKey.state_code.name());		
				}
				
				if ( locationJSON.has(YelpKey.postal_code.name())){
					postalCode = locationJSON.getString(YelpKey.postal_code.name());		
				}
				
				if ( locationJSON.has(YelpKey.city.name())){
					city = locationJSON.getString(YelpKey.city.name());		
				}
				
				if ( locationJSON.has(YelpKey.cross_streets.name())){
					crossStreets = locationJSON.getString(YelpKey.cross_streets.name());		
				}
				
				// Address lines come from a JSON array, and empty entries are dropped.
				if ( locationJSON.has(YelpKey.address.name())){
					String addressJSONString = locationJSON.getString(YelpKey.address.name());		
					
					if ( StringUtils.isStringValid(addressJSONString) ){
						JSONArray addressArr = new JSONArray(addressJSONString);
						
						if ( addressArr != null ){
							for (int i=0; i<addressArr.length();i++){
								String s = addressArr.get(i).toString();
								if ( StringUtils.isStringValid(s) ){
									addressList.add(s);
								}
							}
						}
					}
				}
				
				if ( locationJSON.has(YelpKey.display_address.name())){
					String displayAddressJSONString = locationJSON.getString(YelpKey.display_address.name());		
					
					if ( StringUtils.isStringValid(displayAddressJSONString) ){
						JSONArray displayAddressArr = new JSONArray(displayAddressJSONString);
						
						if ( displayAddressArr != null ){
							for (int i=0; i<displayAddressArr.length();i++){
								String s = displayAddressArr.get(i).toString();
								if ( StringUtils.isStringValid(s) ){
									displayAddressList.add(s);
								}
							}
						}
					}
				}				
						
				//Format address String
				if ( !addressList.isEmpty() ){
					// Example: address lines ["12 Main St"], cross streets "Oak & Elm", city
					// "Springfield", state "IL" and postal code "62701" give "12 Main St , Oak &
					// Elm, Springfield, IL 62701"; each line is followed by a space, and cross
					// streets, city and state are each preceded by ", " while the postal code gets
					// only a space.
					for ( String s : addressList ){
						addressBuilder.append(s);
						addressBuilder.append(' ');
					}
				}
				
				if ( StringUtils.isStringValid(crossStreets) ){
					addressBuilder.append(',');
					addressBuilder.append(' ');
					addressBuilder.append(crossStreets);
				}
				
				if ( StringUtils.isStringValid(city) ){
					addressBuilder.append(',');
					addressBuilder.append(' ');
					addressBuilder.append(city);
				}
				
				if ( StringUtils.isStringValid(state) ){
					addressBuilder.append(',');
					addressBuilder.append(' ');
					addressBuilder.append(state);				
				}
				
				if ( StringUtils.isStringValid(postalCode) ){
					addressBuilder.append(' ');
					addressBuilder.append(postalCode);				
				}
				
				// The address is always set once the location parses, possibly to an empty string
				// when no part is present.
				yelpBusiness.address = addressBuilder.toString();
				
				//geoPoint
				if (locationJSON.has(YelpKey.coordinate.name())){
					String coordinatesJSONString = locationJSON.getString(YelpKey.coordinate.name());
					JSONObject coordinateJSON = new JSONObject(coordinatesJSONString); 
					double latitude = coordinateJSON.getDouble(YelpKey.latitude.name());
					double longitude = coordinateJSON.getDouble(YelpKey.longitude.name());
					yelpBusiness.geoPoint = new GeoPoint( (int)( latitude * 1E6),(int)( longitude * 1e6));							
				}
			}
		}
		
	}

	@Override
	protected EnumSet<YelpKey> getKeys() {
		// businesses is the only key listed, matching the single branch in createValue.
		return EnumSet.of(YelpKey.businesses);
	}

	/**
	 * Starts a Yelp search around the current map center
	 * @param trimmedSearchTerm the search term
	 * @param yelpOpHandler handler receiving the search result
	 */
	public static void doYelpSearch(String trimmedSearchTerm, Handler yelpOpHandler){
		// A new entity per search, so results from earlier searches are not mixed into its list.
		YelpEntity yelpFetchEntity = new YelpEntity();		
		YelpSearchOperation yelpSearchOp = new YelpSearchOperation(yelpFetchEntity);
		yelpSearchOp.setHandler(yelpOpHandler);

		// The center comes from global map state read at call time.
		Uri uri = getUri(trimmedSearchTerm, Globals.sMapCenterLatitude, Globals.sMapCenterLongitude);
		
		yelpSearchOp.execute(uri);
	}

	/**
	 * Return the Uri for Yelp query
	 * @param trimmedSearchTerm the search term
	 * @param latitude latitude of the search center
	 * @param longitude longitude of the search center
	 * @return the signed query Uri, or null when the coordinates are invalid
	 */
	public static Uri getUri(			 
			String trimmedSearchTerm, 
			double latitude, 
			double longitude) {
		
		Uri httpsUri = null;

		// Exactly 0.0 on either axis counts as invalid; for example (0.0, -122.25) yields null and
		// an assertion log.
		if ( (latitude != INVALID_COORDINATE ) && (longitude != INVALID_COORDINATE) ){
			Uri.Builder builder = new Uri.Builder();
			String searchParam = trimmedSearchTerm;

			// ll is built as "latitude,longitude", so 37.5 and -122.25 give "37.5,-122.25".
			StringBuilder latLongBuilder = new StringBuilder(String.valueOf(latitude));

			OAuthRequest oAuthRequest = new OAuthRequest(1, "http://api.yelp.com/v2/search");

			//required query string keys & values
			String consumerKey = "YOUR_YELP_CONSUMER_KEY";
			String consumerSecret = "YOUR_YELP_CONSUMER_SECRET";
			String token = "YOUR_YELP_TOKEN";
			String tokenSecret = "YOUR_YELP_TOKEN_SECRET";

			// The request is initialized with the consumer and token credentials before any
			// parameter is added.
			oAuthRequest.initialize(consumerKey, consumerSecret, token, tokenSecret);

			oAuthRequest.appendQueryParameter("term", searchParam);
			latLongBuilder.append(",");
			latLongBuilder.append(String.valueOf(longitude));
			oAuthRequest.appendQueryParameter("ll", latLongBuilder.toString());

			//optional query keys
			oAuthRequest.appendQueryParameter("limit", PARAM_VALUE_LIMIT_ON_RESULTS);
			oAuthRequest.appendQueryParameter("sort", PARAM_VALUE_SORT_MODE_ON_RESULTS);
			oAuthRequest.appendQueryParameter("radius_filter", PARAM_VALUE_SEARCH_RADIUS);

			// The final Uri is the search path plus "?" and the query string produced by the OAuth
			// request, parsed back into a Uri.
			Uri uri = builder.encodedPath("http://api.yelp.com/v2/search").build();
			String uriWithParams = uri.toString() + "?" + oAuthRequest.getQueryString();
			httpsUri = Uri.parse(uriWithParams);	

		}else{
			// Invalid coordinates are logged as an assertion and the method falls through to
			// return null.
			TrafficDebug.LogAssert("Latitude/longitude is invalid.", new Exception("Latitude/longitude is invalid."));
		}
		
		return httpsUri;
	}
	
}
