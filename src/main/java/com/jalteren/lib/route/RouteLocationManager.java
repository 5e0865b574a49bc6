/*
 * Keeps a process-wide cache of saved locations and their routes, loaded from the
 * connected-services backend, and sends location create, update and delete requests. Callers get
 * the shared instance from getInstance and must balance each call with stop. The last stop quits
 * the worker thread, cancels pending operations, and releases the provider and the database. The
 * sync methods fetch the location list and pass it through a SyncLocationTask. They then rebuild
 * the static cache with empty route slots, and may start one route find per accepted location,
 * whose result lands in the cache through mRouteRequestCallback. Route-point requests write
 * geometry through ProviderUtils on a background HandlerThread before calling back, and cache
 * freshness is judged by elapsed time and distance moved since the last sync.
 */
package com.jalteren.lib.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsOperationUtils;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.CsEntity;
import com.jalteren.lib.connectedservices.entities.CsEntityOperation;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.data.TrafficDatabase;
import com.jalteren.lib.positiondecoder.mobile.MobileGeoPosition;
import com.jalteren.lib.positiondecoder.mobile.MobileGeoPositionPoint;
import com.jalteren.lib.provider.ProviderUtils;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.util.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * At most one instance exists at a time: the constructor is private and getInstance hands out the
 * shared one until the use count reaches zero in stop.
 */
public class RouteLocationManager {

	private static final String TAG = "RouteLocationManager";
	private ProviderUtils mProviderUtils;
	/**
	 * Stays null until the first getInstance call and is set back to null when the last user calls
	 * stop, which is what isStarted reports.
	 */
	private static RouteLocationManager sRouteLocationManager = null;
	private CsEntityOperation mLocationOperation = null;
	/**
	 * Tracks route and route-point operations submitted through invokeRequest, keyed by request
	 * id. Each event handler removes its own entry when its event arrives, and stop force-cancels
	 * whatever is still listed.
	 */
	private SparseArray<CsEntityOperation> mRouteOperationList = new SparseArray<CsEntityOperation>();
	/**
	 * Time and position of the last sync. Both start at zero, so isDataExpired reports true until
	 * resetDataExpiration has run once.
	 */
	private static long sLastUpdateTime;
	private static double[] sLastUpdateLocation = new double[2];
	/**
	 * Static cache shared by every user of the class. A null value means the location is known but
	 * its routes have not been fetched yet, and lookups depend on LocationEntity equality.
	 */
	static HashMap<LocationEntity, List<RouteEntity>> sDataCache = new HashMap<LocationEntity, List<RouteEntity>>();
	private HashMap<RouteRequestListener, RequestListenerProfile> mListenerMap = new HashMap<RouteRequestListener, RequestListenerProfile>();
	/**
	 * Reusable output buffer for Location.distanceBetween; only element 0, the distance in meters,
	 * is read.
	 */
	float[] mDistCalcOutput = new float[1];
	boolean mAddtoDataCache = false;
	/**
	 * mSize is handed to listeners as the last argument of onLocationWithRoutesReceived.
	 */
	int mSize, mPosition;
	/**
	 * Number of getInstance calls not yet matched by stop.
	 */
	private static int sInstances = 0;

	/**
	 * Worker thread that stores route points and then delivers the route-point callbacks.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("RouteLocationManager");
	private Handler mHandler;
	
	/**
	 * Shared route result path: caches the list under its location, sorts it and forwards it to
	 * the request's listener, if there is one.
	 */
	final RouteRequestCallback mRouteRequestCallback = new RouteRequestCallback() {

		@Override
		public void onRoutesReceived(LocationEntity locationEntity,
				List<RouteEntity> routeList, OnRequestListener pOnRequestListener) {
			// The same list object is stored and then sorted, so the cached list ends up sorted
			// too. The reported position is the cache size after the put. For example, with 5
			// synced locations already holding null slots, filling one slot leaves the size, and
			// so the position, at 5.
			sDataCache.put(locationEntity, routeList);
			final int positon = sDataCache.size();
			Collections.sort(routeList);
			if (pOnRequestListener != null)
				pOnRequestListener.onLocationWithRoutesReceived(
						locationEntity, routeList, positon,
						mSize);
		}
	};
	
	protected TrafficDatabase mTrafficDatabase;
	
	private RouteLocationManager(Context context) {
		
		// The thread must be started before getLooper is called, because HandlerThread.getLooper
		// returns null for a thread that is not alive.
		mHandlerThread.start();
    	mHandler = new Handler(mHandlerThread.getLooper());
		
		mTrafficDatabase = TrafficDatabase.newInstance(context);
	    mTrafficDatabase.start();
	}

	/**
	 * The count restarts at zero only when a new instance is built, so the first caller after a
	 * full teardown brings it to 1. ProviderUtils is attached after construction, so the
	 * constructor must not use it.
	 */
	public static RouteLocationManager getInstance(Context context) {
		if (sRouteLocationManager == null) {
			sInstances = 0;
			sRouteLocationManager = new RouteLocationManager(context);
			sRouteLocationManager.mProviderUtils = new ProviderUtils(context);
		}
		sInstances++;
		return sRouteLocationManager;
	}

	/**
	 * Registering the same listener again replaces its profile. The map is guarded by its own
	 * monitor.
	 */
	public void registerListener(RouteRequestListener listener) {
		synchronized (mListenerMap) {
			RequestListenerProfile profile = new RequestListenerProfile(
					listener);
			mListenerMap.put(listener, profile);
		}
	}

	public void unregisterListener(RouteRequestListener listener) {
		synchronized (mListenerMap) {
			mListenerMap.remove(listener);
		}
	}

	public static boolean isStarted() {
		return sRouteLocationManager != null;
	}

	/**
	 * Only the call that brings the count to zero tears anything down. The looper is quit and
	 * mHandler cleared, so later postRunnableOnHandleThread calls are dropped silently. The static
	 * cache is emptied here as well.
	 */
	public void stop() {
		if (isStarted()) {
			sInstances--;
			if (sInstances <= 0) {
				mHandlerThread.getLooper().quit();
				sDataCache.clear();
				CsOperationUtils.forceCancelOperation(mLocationOperation);
				mLocationOperation = null;
				int n = mRouteOperationList.size();
				for (int i = 0; i < n; i++) {
					int key = mRouteOperationList.keyAt(i);
					CsEntityOperation op = mRouteOperationList.get(key);
					CsOperationUtils.forceCancelOperation(op);
				}
				mRouteOperationList.clear();
				mProviderUtils.release();
				
				mHandlerThread = null;
				mHandler = null;
				
				mTrafficDatabase.stop();
				
				sRouteLocationManager = null;
			}
		}
	}

	/**
	 * Empties the static cache for every holder of the instance; expiry timestamps are left as
	 * they are.
	 */
	public void clearDataCache() {
		sDataCache.clear();
	}

	/**
	 * Called at the end of each sync, so expiry is measured from the moment the cache was last
	 * rebuilt.
	 */
	void resetDataExpiration() {
		sLastUpdateTime = System.currentTimeMillis();
		sLastUpdateLocation[0] = Globals.mCurrentLatitude;
		sLastUpdateLocation[1] = Globals.mCurrentLongitude;
		TrafficDebug.logVomit("resetDataExpiration",
				"sLastUpdateTime", sLastUpdateTime, "sLastUpdateLocation",
				sLastUpdateLocation[0], sLastUpdateLocation[1]);
	}

	/**
	 * Data counts as expired when more than 3 whole minutes have passed or the device has moved
	 * more than 20 meters since the last sync. For example, 3 minutes 59 seconds and 15 meters
	 * still counts as fresh.
	 */
	public boolean isDataExpired() {
		// Integer division truncates, so 239999 ms becomes 3 minutes, which is not greater than 3.
		long minutesSinceLastReload = (System.currentTimeMillis() - sLastUpdateTime) / (60 * 1000);
		Location.distanceBetween(Globals.mCurrentLatitude, Globals.mCurrentLongitude, sLastUpdateLocation[0], sLastUpdateLocation[1], mDistCalcOutput);
		boolean hasTimeExpired = minutesSinceLastReload > 3; // expires after 3 minutes
		// distanceBetween reports meters, so this threshold is 20 meters.
		boolean hasDistanceSatisfied = mDistCalcOutput[0] > 20;
		TrafficDebug.logVomit("isDataExpired", "hasTimeExpired", minutesSinceLastReload, hasTimeExpired, "hasDistanceSatisfied", mDistCalcOutput[0],hasDistanceSatisfied);
		return hasTimeExpired || hasDistanceSatisfied;
	}

	/**
	 * A location whose slot is still null or holds an empty list reports false.
	 */
	public static boolean hasRoutesForLocation(LocationEntity pLocationEntity) {
		if (sDataCache.containsKey(pLocationEntity)) {
			List<RouteEntity> routeList = sDataCache.get(pLocationEntity);
			return routeList != null && routeList.size() > 0;
		}
		return false;
	}

	/**
	 * Returns the live key view of the static map, so later cache changes show through it.
	 */
	public static Set<LocationEntity> getLocationsFromCache() {
		return sDataCache.keySet();
	}

	public static List<RouteEntity> getRoutesForLocation(
			LocationEntity pLocationEntity) {
		return sDataCache.get(pLocationEntity);
	}

	public boolean hasCachedData() {
		return !sDataCache.isEmpty();
	}

	/**
	 * True only when the cache has entries and neither the time nor the distance limit has been
	 * passed.
	 */
	public boolean shouldLoadFromCache() {
		return hasCachedData() && !isDataExpired();
	}

	/**
	 * Replays the cache to the listener without a location request. Each location the listener
	 * accepts is counted. If it has cached routes, they are sorted and delivered with i as a
	 * 1-based position; an empty slot starts a fresh route find instead. Completion is reported
	 * with the accepted count right away, before any of those route finds return. With a null
	 * listener nothing is reported and no requests are made.
	 */
	public void getRoutesFromCache(OnRequestListener pOnRequestListener) {
		Set<LocationEntity> cachedLocations = sDataCache.keySet();
		OnRequestListener onRequestListener = pOnRequestListener;

		int i =0;
		for (LocationEntity locEnt : cachedLocations) {
			if(onRequestListener != null)
			{
				if(onRequestListener.onLocationReceived(locEnt))
				{
					List<RouteEntity> cachedRoutes = sDataCache.get(locEnt);
					i++;
					if(cachedRoutes != null && cachedRoutes.size() > 0)
					{
						Collections.sort(cachedRoutes);
						onRequestListener.onLocationWithRoutesReceived(locEnt,
								cachedRoutes, i, mSize);
					}
					else
					{
						// A departure time of 0 leaves out the departure time parameter, and up to
						// 2 alternate routes are asked for; the answer arrives later through
						// mRouteRequestCallback.
						requestRouteFind(locEnt, mRouteRequestCallback, 0, pOnRequestListener, 2, null);
					}
				}
			}
			
		}
		if(onRequestListener != null)
		{
			onRequestListener.onLocationRequestComplete(i);
			onRequestListener.onLocationsRetrievedFromCache(i);
		}
	}

	/**
	 * Cancels any earlier location request, so only one is in flight. The callback's onError is
	 * reached when submit is refused or the response failed; other statuses are only logged, and
	 * an answer without locations is passed on as an empty list.
	 */
	private void requestLocationEntities(LocationRequestCallback callback) {
		final LocationRequestCallback mLocationCallback = callback;
		CsEvent.EventHandler csEventhandler = new CsEvent.EventHandler() {

			@SuppressWarnings("unchecked")
			@Override
			public void onCsEvent(CsEvent csEvent) {
				switch (csEvent.EventStatus) {
				case Success:
					if (csEvent.obj != null) {
						List<LocationEntity> locationList = (List<LocationEntity>) csEvent.obj;
						if (mLocationCallback != null) {
							mLocationCallback.onLocationsReceived(locationList);

						}
					} else if (mLocationCallback != null) {
						// an answer without any location: the user has none saved
						mLocationCallback.onLocationsReceived(new ArrayList<LocationEntity>());
					}
					break;

				case Fail:
					if (mLocationCallback != null) {
						mLocationCallback.onError(csEvent.toString());
					}
					break;

				default:
					TrafficDebug.LogE(csEvent.toString());
					break;
				}
			}
		};

		// Cancelling before replacing keeps only the newest location request able to deliver its
		// result.
		CsOperationUtils.forceCancelOperation(mLocationOperation);
		mLocationOperation = new CsEntityOperation(
				LocationEntity.LocationXmlParser.class, csEventhandler);
		mLocationOperation.setProviderUtils(mProviderUtils);
		boolean submited = mLocationOperation.submit(new CsRequest(
				CsRequest.Type.LocationGet));
		if (!submited) {
			callback.onError(
					"Location Operation Request was denied in RouteLocationManager.requestLocationEntities()");
		}
	}
	
	/**
	 * Fetches the location list, passes it through a SyncLocationTask, and rebuilds the cache with
	 * empty route slots from the result. Locations flagged for deletion are dropped, deleted on
	 * the server and reported as removed. The listener then gets the count of locations it
	 * accepted, followed by onAllLocationsSynched.
	 */
	public void requestLocationsServerSynched(final OnRequestListener requestListener)	{
		final OnRequestListener onRequestListener = requestListener;
		LocationRequestCallback locationCallback = new LocationRequestCallback() {
            
            @Override
            public void onLocationsReceived(List<LocationEntity> locations) {
                new SyncLocationTask(){
                    @Override
                    protected void onPostExecute(ArrayList<LocationEntity> locationsSynched) {
                        int i =0;
                        if((locationsSynched != null) && (!locationsSynched.isEmpty()))
                        {
                        	// The cache is rebuilt from scratch, so locations no longer returned
                        	// by the server disappear from it.
                        	sDataCache.clear();
                            for (LocationEntity locEnt : locationsSynched) {
                            	// Adding and then removing a flagged location leaves it out of the
                            	// cache; the server delete is sent without a listener.
                            	sDataCache.put(locEnt, null);
                            	if(locEnt.mMarkedForDelete)
                            	{
                            		sDataCache.remove(locEnt);
                            		requestDeleteLocation(locEnt);
                            		if(onRequestListener != null)
                            			onRequestListener.onLocationRemoved(locEnt);
                            		continue;
                            	}
                                if(onRequestListener != null)
                                {
                                	// Only locations the listener accepts are counted in the
                                	// completion total.
                                	if(onRequestListener.onLocationReceived(locEnt))
                                		i++;
                                	
                                }
                            }                            
                        }
                        else
                        {
                        	sDataCache.clear();
                        	if(onRequestListener != null)
                        		onRequestListener.onNoLocationsReceived();
                        }
                        // Expiry is reset even when no locations came back, so the empty result
                        // counts as the latest sync.
                        resetDataExpiration();
                        if(onRequestListener != null)
                        {
                        	onRequestListener.onLocationRequestComplete(i);
                        	onRequestListener.onAllLocationsSynched();
                        }
                        
                    }
                    
                } .execute(locations);
            }
            
            @Override
            public void onError(String msg) {
                TrafficDebug.LogE(msg);
                if(onRequestListener != null)
                	onRequestListener.onLocationRequestComplete(0);
            }
            
        };
        requestLocationEntities(locationCallback);
	}
	
	/**
	 * Same sync as requestLocationsServerSynched, except that each accepted location also gets a
	 * route find for the given departure time with up to 2 alternates. Completion is reported as
	 * soon as those finds are submitted, before their routes arrive.
	 */
	public void requestRoutesServerSynched(OnRequestListener pOnRequestListener,
			final long departureTime)	{
		final OnRequestListener onRequestListener = pOnRequestListener;
		LocationRequestCallback locationCallback = new LocationRequestCallback() {
            
            @Override
            public void onLocationsReceived(List<LocationEntity> locations) {
                new SyncLocationTask(){
                    @Override
                    protected void onPostExecute(ArrayList<LocationEntity> locationsSynched) {
                        int i =0;
                        
                        if((locationsSynched != null) && (locationsSynched.size() >= 1))
                        {
                        	sDataCache.clear();
                            for (LocationEntity locEnt : locationsSynched) {
                            	sDataCache.put(locEnt, null);
                            	if(locEnt.mMarkedForDelete)
                            	{
                            		sDataCache.remove(locEnt);
                            		requestDeleteLocation(locEnt);
                            		if(onRequestListener != null)
                            			onRequestListener.onLocationRemoved(locEnt);
                            		continue;
                            	}
                            	if(onRequestListener != null)
                            	{
                            		if(onRequestListener.onLocationReceived(locEnt))
                            		{
                            			i++;
                            			requestRouteFind(locEnt, mRouteRequestCallback, departureTime, onRequestListener, 2, null);
                            		}
                            	}
                            }                           
                        }
                        else
                        {
                        	sDataCache.clear();
                        	if(onRequestListener != null)
                        		onRequestListener.onNoLocationsReceived();
                        }
                        resetDataExpiration();                        
                        if(onRequestListener != null)
                        {
                        	onRequestListener.onLocationRequestComplete(i);
                        	onRequestListener.onAllLocationsSynched();
                        }
                    }
                    
                } .execute(locations);
            }

			@Override
			public void onError(String msg) {
				TrafficDebug.LogE(msg);
				if(onRequestListener != null)
					onRequestListener.onLocationRequestComplete(0);
			}
		};
        requestLocationEntities(locationCallback);
	}

	public void requestRouteFind(LocationEntity pLocationEntity, OnRequestListener pOnRequestListener,
	        int maximumAlternateRoutes, MobileGeoPosition startingGeoPosition)	{		
	    // A departure time of 0 means the request carries no departure time parameter.
	    requestRouteFind(pLocationEntity, mRouteRequestCallback, 0, pOnRequestListener, maximumAlternateRoutes, startingGeoPosition);
	}	
	
	public void requestRouteFind(LocationEntity pLocationEntity,
			long departureTime, OnRequestListener pOnRequestListener,
			int maximumAlternateRoutes, MobileGeoPosition startingGeoPosition) {
		requestRouteFind(pLocationEntity, mRouteRequestCallback, departureTime,
				pOnRequestListener, maximumAlternateRoutes, startingGeoPosition);
	}

	/**
	 * Builds a RouteFind from a start point to the location, with departure time and alternate
	 * count added only when greater than 0. On success it stamps the location id onto each route
	 * and hands the list to routeCallback. Failures and empty answers are only logged, so the
	 * listener hears nothing in those cases.
	 */
	public void requestRouteFind(final LocationEntity locationEntity,
			final RouteRequestCallback routeCallback, long departureTime,
			final OnRequestListener pOnRequestListener,
		    int maximumAlternateRoutes, MobileGeoPosition startingGeoPosition) {
		final RouteRequestCallback mRouteCallback = routeCallback;

		CsRequest routeFindRequest = new CsRequest(CsRequest.Type.RouteFind);

		CsEvent.EventHandler csEventhandler = new CsEvent.EventHandler() {

			@SuppressWarnings("unchecked")
			@Override
			public void onCsEvent(CsEvent csEvent) {

				switch (csEvent.EventStatus) {
				case Success:
					if (csEvent.obj != null) {
						List<RouteEntity> routeList = (List<RouteEntity>) csEvent.obj;
						// Routes are tagged with the id of the location they were requested for
						// before anyone sees them.
						setRouteLocationIds(routeList,
								locationEntity.getLocationId());
						mRouteCallback.onRoutesReceived(locationEntity,
								routeList, pOnRequestListener);
					} else {
						TrafficDebug
								.LogE("CsEvent.obj is null for CsEvent.Status.Success");
					}
					break;

				case Fail:
					TrafficDebug.LogE(csEvent.toString());
					break;

				default:
					break;
				}
				// The tracking entry for the event's id is dropped whatever the status, so the
				// list holds only operations still waiting.
				mRouteOperationList.remove(csEvent.id);
			}
		};

		String startingLat = "";
		String startingLon = "";
		if (startingGeoPosition != null) {
			final MobileGeoPositionPoint geoPoint = startingGeoPosition
					.getGeoPositionPoint();
			if (geoPoint != null) {
				startingLat = geoPoint.getLatitude();
				startingLon = geoPoint.getLongitude();
			}
		}
		// fall back to the current position when no usable starting point was given
		if (!StringUtils.isStringValid(startingLat)
				|| !StringUtils.isStringValid(startingLon)) {
			startingLat = String.valueOf(Globals.mCurrentLatitude);
			startingLon = String.valueOf(Globals.mCurrentLongitude);
		}

		// Waypoints are sent as "lat,lon", wp_1 as the start and wp_2 as the destination.
		routeFindRequest.setParameterSeparated("wp_1",
				',', new String[] { startingLat, startingLon });
		routeFindRequest
		        .setParameterSeparated("wp_2",
				',', new double[] { locationEntity.getLatitude(),
				locationEntity.getLongitude() });

		if (departureTime > 0)
			routeFindRequest.setParameter("departuretime",
					Utility.getCsTimeFormatFromMs(departureTime));
		if (maximumAlternateRoutes > 0)
			routeFindRequest.setParameter("maxalternates",
					String.valueOf(maximumAlternateRoutes));
		invokeRequest(RouteEntity.RouteXmlParser.class, csEventhandler,
				routeFindRequest);
	}
	
	/**
	 * Requests only the point geometry of one route, with no alternates, from the current position
	 * to the given map point. The result goes through the shared route-points handler with
	 * location id -1.
	 */
	public void requestRoutePoints(GeoPoint geoPoint,
			final OnRequestRoutePointsHandler routeCallback) {
		CsRequest routeFindRequest = new CsRequest(CsRequest.Type.RouteFind);
		routeFindRequest.setParameter("routeoutputfields", "points");
		routeFindRequest.setParameter("maxalternates", 0);
		routeFindRequest.setParameter("geometrytolerance", 100);
		
		CsEvent.EventHandler csEventhandler = getRequestRoutePointsEventHandler(-1, routeCallback);

		// GeoPoint stores microdegrees, so 37422006 becomes 37.422006 degrees.
		double latitude = (double) geoPoint.getLatitudeE6() / 1000000;
		double longitude = (double) geoPoint.getLongitudeE6() / 1000000;
		routeFindRequest.setParameterSeparated("wp_1",
				',', new double[] { Globals.mCurrentLatitude.doubleValue(),
				Globals.mCurrentLongitude.doubleValue() });
		routeFindRequest.setParameterSeparated("wp_2",
				',', new double[] { latitude,
				longitude });
		invokeRequest(RouteEntity.RouteXmlParser.class, csEventhandler,
				routeFindRequest);
	}
	
	/**
	 * Receives the stored route's id, or -1 when the request failed or returned nothing.
	 */
	public interface OnRequestRoutePointsHandler{
		void onRequestRoutePoints(int routeId);
	}

	/**
	 * Fetches the geometry of an existing route by id, simplified by geometryTolerance, and stores
	 * it under locationId.
	 */
	public void requestRoutePoints(int locationId, final int routeId, int geometryTolerance,
			final OnRequestRoutePointsHandler routeCallback) {
		CsRequest routeGetRequest = new CsRequest(CsRequest.Type.RouteGet);
		
		routeGetRequest.setParameter("routeoutputfields",
				"points");
		routeGetRequest.setParameter("routeid", routeId);
		routeGetRequest.setParameter("maxalternates", 0);
		routeGetRequest.setParameter("geometrytolerance", geometryTolerance);
		
		CsEvent.EventHandler csEventhandler = getRequestRoutePointsEventHandler(locationId, routeCallback);

        invokeRequest(RouteEntity.RouteXmlParser.class, csEventhandler,
				routeGetRequest);
	}

	/**
	 * Shared by both requestRoutePoints overloads. Only the first returned route is stored. The
	 * store and the callback run in order on the worker thread, so the callback fires only after
	 * the points are in the provider. Failures call back with -1 right away on the thread that
	 * delivered the event.
	 */
	CsEvent.EventHandler getRequestRoutePointsEventHandler(final int locationId,
			final OnRequestRoutePointsHandler routeCallback) {
		
		
		return new CsEvent.EventHandler() {
			@Override
			public void onCsEvent(CsEvent csEvent) {

				switch (csEvent.EventStatus) {
				case Success:
					if (csEvent.obj != null) {
						TrafficDebug
								.logVomit("Route Points returned. prepare to insert");
						@SuppressWarnings("unchecked")
						List<RouteEntity> routeList = (List<RouteEntity>) csEvent.obj;
						if (routeList != null && !routeList.isEmpty()) {

							TrafficDebug
									.logVomit("Setting RoutePoints locationids");
							setRouteLocationIds(routeList, locationId);

							TrafficDebug.logVomit("Begin bulk insert");
							// Removing index 0 takes the first route out of the returned list; any
							// further routes are ignored.
							final RouteEntity route = routeList.remove(0);
							// If stop has already cleared mHandler, this runnable is dropped, and
							// the caller is never called back.
							postRunnableOnHandleThread(new Runnable() {

								@Override
								public void run() {
									storeRoutePoints(route);
									postOnRequestRoutePoints(route.getRouteId(), routeCallback);							
								}
							});	
						} else {
							TrafficDebug.LogE("returned route list failed");
							routeCallback.onRequestRoutePoints(-1);
						}
					} else {
						TrafficDebug
								.LogE("CsEvent.obj is null for CsEvent.Status.Success");
						routeCallback.onRequestRoutePoints(-1);
					}
					break;

				case Fail:
					TrafficDebug.LogE(csEvent.toString());
					routeCallback.onRequestRoutePoints(-1);
					break;

				default:
					break;
				}
				mRouteOperationList.remove(csEvent.id);
			}
		};
	}
	
	/**
	 * Posting the callback keeps it on the worker thread, after the storage work queued before it.
	 */
	void postOnRequestRoutePoints(final int routeId, 
			final OnRequestRoutePointsHandler routeCallback) {

		postRunnableOnHandleThread(new Runnable() {
			@Override
			public void run() {
				routeCallback.onRequestRoutePoints(routeId);	
			}
		});
	}

	/**
	 * Creates the location on the server. On HTTP 200 the body is read as the new id, for example
	 * "1234" sets mLocationId to 1234. A body that is not a number, or any other status, calls the
	 * listener with null. The listener must not be null.
	 */
	public void requestCreateLocation(final LocationEntity locationEntity,
			final LocationRequestListener locationRequestListener) {
		CsRequest locationCreateRequest = new CsRequest(
				CsRequest.Type.LocationCreate);

		locationCreateRequest.setParameter("name",
				locationEntity.mName);
		locationCreateRequest.setParameter("address",
				locationEntity.mAddress);
		locationCreateRequest.setParameter("point", new double[] {
						locationEntity.getLatitude(),
						locationEntity.getLongitude() });
		locationCreateRequest.setParameter("externalid",
				locationEntity.getExternalId());

		String pointType = null;
		int locationType = LocationEntity.getLocationType(locationEntity);
		// Previous destinations and web points are sent as type "D", gas stations as "G"; any
		// other type sends no pointtype parameter.
		switch(locationType)	{
		case LocationEntity.LOCATION_TYPE_PREVIOUS_DESTINATIONS:
			pointType = "D";
			break;
		case LocationEntity.LOCATION_TYPE_WEB_POINT:
			// Web points are created with server-side validation turned off.
			locationCreateRequest.setParameter("runvalidation", "false");
			pointType = "D";
			break;
		case LocationEntity.LOCATION_TYPE_GAS_STATION:
			pointType = "G";
			break;
		}
		if(StringUtils.isStringValid(pointType))	{
			locationCreateRequest.setParameter("pointtype", pointType);
		}

		CsCustomOperation csQuickOperation = new CsCustomOperation(
				new CsQuickOperation.CsQuickOpHandler() {

					@Override
					public void onReponse(CsEvent csEvent, String rawReponse) {
						TrafficDebug
								.logVomit(csEvent.HttpResponseCode, rawReponse);
						if (csEvent.HttpResponseCode == HttpURLConnection.HTTP_OK
								&& rawReponse != null) {
							try {
								int locationId = Integer.parseInt(rawReponse);
								locationEntity.mLocationId = locationId;
							} catch (NumberFormatException e) {
								locationRequestListener.onLocationUpdated(null);
								return;
							}
							locationRequestListener
									.onLocationUpdated(locationEntity);
						} else {
							locationRequestListener.onLocationUpdated(null);
						}
					}

				}, "Location",
				"locationId");
		csQuickOperation.execute(locationCreateRequest);
	}

	/**
	 * Sends the new name, address and external id for an existing location id. The listener gets
	 * the same entity back on HTTP 200 and null otherwise, and it must not be null.
	 */
	public void requestUpdateLocation(final LocationEntity locationEntity,
			final LocationRequestListener locationRequestListener) {
		CsRequest locationUpdateRequest = new CsRequest(
				CsRequest.Type.LocationUpdate);

		locationUpdateRequest.setParameter("locationid",
				locationEntity.getLocationId());
		locationUpdateRequest.setParameter("name",
				locationEntity.mName);
		locationUpdateRequest.setParameter("address",
				locationEntity.mAddress);
		locationUpdateRequest.setParameter("externalid",
				locationEntity.getExternalId());
		
		TrafficDebug.LogI("Updating location = " + locationEntity.mName + " new external Id = " + locationEntity.mExternalId);
		
		CsQuickOperation csQuickOperation = new CsQuickOperation(
				new CsEvent.EventHandler() {

					@Override
					public void onCsEvent(CsEvent csEvent) {
						TrafficDebug.logVomit(csEvent.HttpResponseCode);
						if (csEvent.HttpResponseCode == HttpURLConnection.HTTP_OK) {
							locationRequestListener
									.onLocationUpdated(locationEntity);
						} else {
							locationRequestListener.onLocationUpdated(null);
						}
					}
				});
		csQuickOperation.execute(locationUpdateRequest);
	}

	/**
	 * Fire-and-forget delete used by the sync flows; the result is not reported to anyone.
	 */
	protected void requestDeleteLocation(LocationEntity locationEntity) {
		requestDeleteLocation(locationEntity, null);
	}

	/**
	 * Deletes by mLocationId. The listener may be null; when given, it receives the entity on HTTP
	 * 200 and null otherwise.
	 */
	public void requestDeleteLocation(final LocationEntity locationEntity,
			final LocationRequestListener locationRequestListener) {
		CsRequest locationDeleteRequest = new CsRequest(
				CsRequest.Type.LocationDelete);

		locationDeleteRequest.setParameter("locationid",
				locationEntity.mLocationId);
		CsQuickOperation csQuickOperation = new CsQuickOperation(
				new CsEvent.EventHandler() {
					@Override
					public void onCsEvent(CsEvent csEvent) {
						if (locationRequestListener != null) {
							if (csEvent.HttpResponseCode == HttpURLConnection.HTTP_OK) {
								locationRequestListener
										.onLocationUpdated(locationEntity);
							} else {
								locationRequestListener.onLocationUpdated(null);
							}
						}
					}
				});
		csQuickOperation.execute(locationDeleteRequest);
	}

	<T extends CsEntity.EntityXmlParser> void invokeRequest(Class<T> clas,
			CsEvent.EventHandler pEventHandler, CsRequest pCsRequest) {
		CsEntityOperation routeOperation = new CsEntityOperation(clas,
				pEventHandler);
		boolean submited = routeOperation.submit(pCsRequest.clone());
		if (submited)
			mRouteOperationList.append(CsEntityOperation.getRequestId(),
					routeOperation);
	}

	/**
	 * Overwrites the location id on every route in the list; an empty list does nothing.
	 */
	void setRouteLocationIds(List<RouteEntity> routeList, int pLocationId) {
		for (RouteEntity route : routeList) {
			route.setLocationId(pLocationId);
		}
	}

	/**
	 * Replaces any points already stored for the route id, so repeated requests for the same route
	 * do not leave duplicate rows.
	 */
	void storeRoutePoints(RouteEntity route) {
		boolean hasPoints = mProviderUtils.hasRoutePoints(route.getRouteId());
		if (hasPoints) {
			int rows = mProviderUtils.deleteRoutePoints(route.getRouteId());
			TrafficDebug.logVomit("Routes already stored for routeId: ",
					route.getRouteId(), "deleting rows:", rows);
		}
		
		TrafficDebug.logVomit("inserting rows for routeId", route.getRouteId());
		mProviderUtils.bulkInsertRoutePoints(route);
	}
	
	/**
	 * Does nothing once stop has cleared the handler, so work posted after teardown is discarded.
	 */
	void postRunnableOnHandleThread(Runnable runnable) {
		if (mHandler != null) {
			mHandler.post(runnable);
		}
	}
	
	interface LocationRequestCallback {
		public void onLocationsReceived(List<LocationEntity> locationList);

		public void onError(String msg);
	}

	/**
	 * Receives a finished route list together with the listener passed to the originating request,
	 * which may be null.
	 */
	public interface RouteRequestCallback {
		public void onRoutesReceived(LocationEntity locationEntity,
				List<RouteEntity> routeList, OnRequestListener requestListener);
	}

	public interface LocationRequestListener {
		public void onLocationUpdated(LocationEntity locEnt);
	}

	public interface RouteRequestListener extends LocationRequestListener {
		public void onRouteUpdate(RouteEntity route);
	}

	public static class RouteRequestEvent extends CsEvent.EventHandler {
		@Override
		public void onCsEvent(CsEvent csEvent) {
		}
	}

	/**
	 * Holds the registered listener as the value in mListenerMap.
	 */
	static class RequestListenerProfile {
		final RouteRequestListener listener;

		public RequestListenerProfile(RouteRequestListener pListener) {
			listener = pListener;
		}
	}

	class RequestEventHandler extends CsEvent.EventHandler {
		@Override
		public void onCsEvent(CsEvent csEvent) {

			switch (csEvent.EventStatus) {
			default:
				break;
			}
		}
	}

	/**
	 * Removes the location from the database through its current instance, then drops it from the
	 * cache. A null entity is ignored.
	 */
	public void removeLocationLocally(LocationEntity locationEntity)	{
		if(locationEntity != null)
		{
			mTrafficDatabase.getCurrentInstance().blockedRemoveLocationEntity(locationEntity);
			if(sDataCache != null)
			{
				if(sDataCache.containsKey(locationEntity))
				{
					sDataCache.remove(locationEntity);
				}
			}
		}
	}
	
	/**
	 * Returning true from onLocationReceived accepts a location: it is counted in completion
	 * totals and, in getRoutesFromCache and requestRoutesServerSynched, gets its routes delivered
	 * or fetched.
	 */
	public interface OnRequestListener {
		public boolean onLocationReceived(LocationEntity locationEntity);

		public void onLocationWithRoutesReceived(LocationEntity locationEntity,
				List<RouteEntity> routeList, int i, int mSize);

		public void onLocationRequestComplete(int count);

		public void onLocationsRetrievedFromCache(int count);

		public void onNoLocationsReceived();

		public void onLocationRemoved(LocationEntity ent);

		public void onAllLocationsSynched();
	}

	public interface IRouteFindHandler {
		public void onRouteFindResult(List<RouteEntity> routes);
	}
	
	
	
}
