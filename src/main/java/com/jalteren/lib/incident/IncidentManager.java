package com.jalteren.lib.incident;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsBaseOperation;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

public class IncidentManager {

	/**
	 * Server ids of incidents this user reported. The list is static and plain, so it is shared by
	 * every manager. Items whose id is listed are flagged createdByUser.
	 */
	public static final List<Integer> CURRENT_USER_INCIDENTS = new ArrayList<Integer>();

	// QUICK: refresh interval used while items are still waiting on their incident data
	static final int REFRESH_INTERVAL_QUICK = 30 * 1000; // 30 seconds

	// NORMAL: the normal repeating update interval. (90 seconds)
	static final int REFRESH_INTERVAL_NORMAL = 90 * 1000; // 90 seconds

	/**
	 * Caps the in-flight box requests across both operations. sRequestCount goes up before each
	 * doExecute and down in onComplete, onCancelled or when the executor rejects it.
	 */
	private static final int MAX_REQUESTS = 4;
	
	// Request counter, so we can send up to MAX_REQUESTS Incident Requests at a time
	public static int sRequestCount;

	private static final String TAG = "IncidentManager";

	// Pending request for a new user incident id
	AsyncTask<?, ?, ?> mCsCustomOperation;

	// Main Array Container
	private Vector<IncidentOverlayItem> mOverlays = new Vector<IncidentOverlayItem>();

	// Primary Incident and UGI Array Container
	Vector<IncidentOverlayItem> mPendingOverlays = new Vector<IncidentOverlayItem>();

	/**
	 * Maps incident id to its index in mOverlays. The value -1 means the item is still queued in
	 * mPendingOverlays. Negative keys are temporary ids of locally added items that are waiting
	 * for a server id.
	 */
	ConcurrentHashMap<Integer, Integer> mIndexHash = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * Ids listed here are skipped in every later response. release() does not clear this set.
	 */
	private HashSet<Integer> mRemovedItemsHash = new HashSet<Integer>();

	private boolean mReleased = false;

	/**
	 * Serves as "now" when clearStaleData tests items for staleness. updateExpireTime sets it from
	 * the server report time.
	 */
	private long mLastResponseTime = System.currentTimeMillis();

	int mRefreshInterval = REFRESH_INTERVAL_NORMAL;

	// Values to measure against to determine whether the map center has moved too far.
	private int mLastCenterLat, mLastCenterLon, mLastLatSpan, mLastLonSpan;

	/**
	 * One operation fetches community (user) incidents and the other fetches default-source
	 * incidents.
	 */
	private IncidentBoxOperation mBoxOperation;
	private IncidentBoxOperation mAgiOperation;

	private CsRequest mUserIncidentRequest;
	private CsRequest mAgiIncidentRequest;

	/**
	 * This handler binds to the looper of the thread that constructs the manager, so the refresh
	 * timer fires there.
	 */
	final Handler mTimerHandler = new Handler();

	/**
	 * Dispatches event 2 and then re-arms itself with whatever interval is current at that moment.
	 */
	final Runnable mRefreshTimer = new Runnable() {
		@Override
		public void run() {
			TrafficDebug.LogD("Timer dispatching refresh. Next refresh in: " + mRefreshInterval / 1000 + " seconds.");
			IncidentEvent event = IncidentEvent.getInstance(IncidentEvent.TIMER_EXPIRED);
			mHandler.dispatchEvent(event);
			resetTimer(mRefreshInterval);			
		}
	};

	final CsEvent.EventHandler mHandler;

	// Constructor
	public IncidentManager(CsEvent.EventHandler handler) {
		
		mHandler = handler;

		// Both requests are built once and reused. Each map move overwrites their corners and
		// token.
		mUserIncidentRequest = new CsRequest(CsRequest.Type.IncidentsBox);

		mUserIncidentRequest.setParameter("incidentsource", "community");

		mAgiIncidentRequest = new CsRequest(CsRequest.Type.IncidentsBox);

		mAgiIncidentRequest.setParameter("incidenttype", "incidents,construction,events")
				.setParameter("incidentsource", "default");

		mBoxOperation = new IncidentBoxOperation(mHandler);
		mAgiOperation = new IncidentBoxOperation(mHandler);
	}

	// DO NOT! USE THIS FUNCTION UNLESS YOU KNOW
	// WHAT IS CONSEQUENCES MIGHT BE. THREAD SAFETY
	// IS ALMOST NOT IMPLIED WITH THIS FUNCTION

	// Returns number of incidents currently known
	public int getIncidentListSize() {
		return mOverlays.size();
	}

	// DO NOT! USE THIS FUNCTION UNLESS YOU KNOW
	// WHAT IS CONSEQUENCES MIGHT BE. THREAD SAFETY
	// IS ALMOST NOT IMPLIED WITH THIS FUNCTION

	// Returns Item by the index. Index may change, inappropriate use of this
	// function may cause unexpected results
	public IncidentOverlayItem getIncidentItem(int index) {
		return mOverlays.get(index);
	}

	// Returns Item by item ID
	public IncidentOverlayItem getIncidentItemById(int id) {
		// The id must map to an item already merged into mOverlays. An unknown id fails on
		// unboxing, and the pending marker -1 is not a valid index.
		return getIncidentItem(mIndexHash.get(id));
	}

	// Adds incident item to incident manager, recalculates the hash table
	// ATTENTION!
	// The function does NOT synchronize functions itself and provides no
	// concurrency guaranty

	// ADDS Incident Item to the Hash
	public void addIncidentItem(IncidentOverlayItem item) {
		TrafficDebug.LogLineNumber();
		// a temporary (negative) id that is already taken moves down to the next free one
		int id = item.getId();
		if (mIndexHash.containsKey(id)) {
			if (id < 0) {
				while (mIndexHash.containsKey(id)) {
					--id;
				}
				item.mId = id;
			} else {
				TrafficDebug.LogE("HASH COLLISION? Adding new overlay that with registered id: " + id);
			}
		}
		// The index is the current size because the item is appended on the next line.
		mIndexHash.put(id, mOverlays.size());
		TrafficDebug.LogD("Adding new Incident Item: " + id);
		mOverlays.add(item);
	}

	// Returns all items in the container
	public List<IncidentOverlayItem> getAllItems() {
		return mOverlays;
	}

	// Does Data Update
	public void updateMapValues(GeoPoint centerGeo, int latitudeSpan, int longitudeSpan) {
		int centerLat = centerGeo.getLatitudeE6();
		int centerLon = centerGeo.getLongitudeE6();

		int latDelta = Math.abs(centerLat - mLastCenterLat);
		int lonDelta = Math.abs(centerLon - mLastCenterLon);

		// A move counts only if it exceeds 20% of the span. Example: a latitude span of 100000
		// (E6) gives a threshold of 20000, so a center shift of 25000 triggers a fetch.
		mLastLatSpan = (int) (0.2 * latitudeSpan);
		mLastLonSpan = (int) (0.2 * longitudeSpan);

		if ((latDelta > mLastLatSpan) || (lonDelta > mLastLonSpan)) {

			// The last center is stored before the range check, so a box rejected below is not
			// retried until the map moves again.
			mLastCenterLat = centerLat;
			mLastCenterLon = centerLon;

			// Half spans give the box corners. Example: center 47600000 with span 100000 gives
			// latitudes 47.55 and 47.65.
			latitudeSpan = latitudeSpan / 2;
			longitudeSpan = longitudeSpan / 2;

			double lat1 = (centerLat - latitudeSpan) / 1E6;
			double lon1 = (centerLon - longitudeSpan) / 1E6;
			double lat2 = (centerLat + latitudeSpan) / 1E6;
			double lon2 = (centerLon + longitudeSpan) / 1E6;

			if (Math.abs(lat1) > 90 || Math.abs(lat2) > 90 || Math.abs(lon1) > 180 || Math.abs(lon2) > 180)
				return;

			mUserIncidentRequest.setParameter("corner1", new double[] { lat1, lon1 })
					.setParameter("corner2", new double[] { lat2, lon2 })
					.setParameter("token", CsDataStore.getInstance().getAuthToken());

			mAgiIncidentRequest.setParameter("corner1", new double[] { lat1, lon1 })
					.setParameter("corner2", new double[] { lat2, lon2 })
					.setParameter("token", CsDataStore.getInstance().getAuthToken());

			// Schedule a Box Operation on each Map Move
			try {
				// Each request gets a new operation. An earlier one keeps running, and its
				// completion still frees its slot.
				if (sRequestCount < MAX_REQUESTS && UserPreferences.getShowUGIFlags()) {
					mBoxOperation = new IncidentBoxOperation(mHandler);
					sRequestCount++;
					mBoxOperation.doExecute(mUserIncidentRequest);
				}
			} catch (RejectedExecutionException ex) {
				// The operation was dropped by the executor.
				Log.e(TAG, "Incident Request Rejected: " + ex.getMessage());
				sRequestCount--;
			}

			try {
				// Default-source incidents are requested only when the center lies west of
				// longitude 30° W (-30000000 in E6).
				if (sRequestCount < MAX_REQUESTS && centerLon < -30000000 && UserPreferences.getShowIncidentFlags()) {
					mAgiOperation = new IncidentBoxOperation(mHandler); 
					sRequestCount++;
					mAgiOperation.doExecute(mAgiIncidentRequest);
				}
			} catch (RejectedExecutionException ex) {
				// The operation was dropped by the executor.
				Log.e(TAG, "Incident Request Rejected: " + ex.getMessage());
				sRequestCount--;
			}
		}
	}

	// Reports a user incident; the returned id is registered under the given key.
	// A still running report request is cancelled first.
	void invokeNewUgiRequestOperation(IncidentOverlayItem item, int key) {
		CsRequest request = getUserIncidentRequest(item.mIncidentType, item.getPoint());
		if (mCsCustomOperation != null && !mCsCustomOperation.isCancelled()
				&& mCsCustomOperation.getStatus() != AsyncTask.Status.FINISHED) {
			mCsCustomOperation.cancel(true);
		}
		try {
			// The handler carries the item's temporary key, so the server id can replace that key
			// in mIndexHash.
			mCsCustomOperation = new CsCustomOperation(new UgiRequestHandler(key), "Incident", "id").doExecute(request);
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "No dice grandma.", e);
		}
	}

	// Builds an incident report request; type 4 and all other types map to different event codes
	public static CsRequest getUserIncidentRequest(int type, GeoPoint geoPoint) {
		CsRequest request = new CsRequest(CsRequest.Type.IncidentReport);
		// Both event codes produced here, 201 and 1477, are in isUserGeneratedEvent, so the
		// reports return as UGI items.
		if (type == IncidentOverlayItem.ACCIDENT) {
			request.setParameter("incidenttype", "4");
			request.setParameter("eventcode", "201");
		} else {
			request.setParameter("incidenttype", "6");
			request.setParameter("eventcode", "1477");
		}
		double lat = geoPoint.getLatitudeE6() / 1E6;
		double lon = geoPoint.getLongitudeE6() / 1E6;
		request.setParameter("location", new double[] { lat, lon });
		return request;
	}

	// Forces the next updateMapValues call to request data again
	public void resetDrawConstraints() {
		// A zero center makes the next move delta large, unless the real center lies within 20% of
		// the span of 0,0.
		mLastCenterLon = 0;
		mLastCenterLat = 0;
	}

	// Operation fetching the incidents inside a map box.
	class IncidentBoxOperation extends IncidentOperation {

		public IncidentBoxOperation(CsEvent.EventHandler handler) {
			super(handler);
		}

		// Returns the same event whatever the result of this operation.
		@Override
		protected CsEvent onComplete(List<IncidentObject> result, CsEvent event) {
			// Frees a request slot whatever the outcome. onCancelled frees it as well.
			--sRequestCount;
			if (event.EventStatus == CsEvent.Status.Success) {
				TrafficDebug.LogD("UGI Request Success");
			} else {
				TrafficDebug.LogD("UGI Request failed");
			}
			return IncidentEvent.getInstance(IncidentEvent.DATA_CHANGED);
		}

		@Override
		protected void onCancelled(CsBaseOperation.OpStatus pOpStatus) {
			--sRequestCount;
		}

		// Processes a response from the server for Incident data.
		@Override
		protected void processIncidentsInBackground(List<IncidentObject> incidentList) {

			// For Each new IncidentObject we've been given.  This handles both AGI and UGI.
			for (IncidentObject obj : incidentList) {

				TrafficDebug.logD(obj.id, obj.type, mRemovedItemsHash.contains(obj.id));

				// Items are created through handler posts, so the -1 entry appears only later.
				// Duplicate ids in one response can therefore be queued twice, and
				// flushPendingOverlays drops the extra copy.
				if (isValidIncidentType(obj.type) && isNotMarkedForRemoval(obj.id)) {
					if (isAlreadyIndexed(obj.id)) {
						if (indexedItemNeedsIncidentObject(obj.id)) {
							addIncidentObject(obj);
						} else {
							updateExpireTime(obj.id, obj.reportedTime);
						}
					} else {
						// UGI event codes are accepted for any valid type. Other incidents are
						// accepted only with types below 6.
						if (isUserGeneratedEvent(obj.eventCodeInt)) {
							createNewUgiItem(obj);
						} else if (obj.type < 6) {
							createNewIncidentItem(obj);
						}
					}
				}
			}

			// Refresh quickly while any item still lacks its incident data
			boolean waitingOnUserIncidents = false;
			for (IncidentOverlayItem item : mOverlays) {
				if (!item.hasIncidentObject()) {
					waitingOnUserIncidents = true;
					break;
				}
			}

			// Items still lacking data trigger the 30 second refresh. Otherwise the timer returns
			// to 90 seconds.
			if (waitingOnUserIncidents)
				resetTimer(REFRESH_INTERVAL_QUICK);
			else
				resetTimer(REFRESH_INTERVAL_NORMAL);
		}

		// Accepted types are up to 7, except 3 and 5
		private boolean isValidIncidentType(int type) {
			// Negative types pass this check too.
			return (type <= 7) && (type != 3) && (type != 5);
		}

		// An incident is only drawable if it is not marked for removal
		private boolean isNotMarkedForRemoval(int id) {
			return !mRemovedItemsHash.contains(id);
		}

		// Event Codes that we recognize as UGI.
		private boolean isUserGeneratedEvent(int eventCode) {
			return (eventCode == 201) || (eventCode == 1477) || (eventCode == 1971);
		}

		private boolean isAlreadyIndexed(int id) {
			return mIndexHash.containsKey(id);
		}

		// An index outside the list drops the id from the hash
		private boolean indexedItemNeedsIncidentObject(int id) {
			// A pending item's -1 also counts as out of range. Its id is dropped, so the following
			// updateExpireTime finds nothing.
			int index = mIndexHash.get(id);
			boolean needsObject;

			if (index < 0 || index >= mOverlays.size()) {
				mIndexHash.remove(id);
				needsObject = false;
			} else {
				IncidentOverlayItem item = mOverlays.get(index);
				needsObject = !item.hasIncidentObject();
			}
			return needsObject;
		}

		// Adds Incident Object data to an existing overlay.
		private void addIncidentObject(IncidentObject obj) {
			int index = mIndexHash.get(obj.id);
			IncidentOverlayItem item = mOverlays.get(index);
			// Only community items take their expiry from endTime. Other items keep the
			// mExpireTime they already had.
			if (item.isCommunityIncident) {
				obj.createdByUser = true;
				item.mExpireTime = Utility.parseTimeToMs(obj.endTime, "yyyy-MM-dd'T'HH:mm:ssZ");
			}

			TrafficDebug.LogD("Registering item " + item.getStatus().name() + ", id: " + obj.id + " of type " + obj.type + ", event code: " + obj.eventCode + ", expires: " + item.mExpireTime);

			item.addIncidentObject(obj);
		}

		// Marks the item expired when its expiry lies before the report time
		private void updateExpireTime(int id, String reportTime) {
			if (mIndexHash.containsKey(id)) {
				int index = mIndexHash.get(id);
				IncidentOverlayItem item = mOverlays.get(index);
				// A missing report time falls back to the device clock.
				mLastResponseTime = reportTime == null ? System.currentTimeMillis() : Utility.parseTimeToMs(reportTime, "yyyy-MM-dd'T'HH:mm:ssZ");
				// An expiry of 0 or less means none is known, so such an item is never expired
				// here.
				if ((item.mExpireTime > 0) && (item.mExpireTime < mLastResponseTime)) {
					item.mStatus = IncidentOverlayItem.Status.EXPIRED;
				}
				TrafficDebug.LogD("Item: " + id + " registered, expiration: " + item.mExpireTime + ", report time: " + mLastResponseTime + ", status: " + item.mStatus.name());
			}
		}
	}

	class UgiRequestHandler extends CsQuickOperation.CsQuickOpHandler {
		private final int mKey;

		public UgiRequestHandler(int key) {
			mKey = key;
		}

		@Override
		public void onReponse(CsEvent csEvent, String response) {
			TrafficDebug.logD(response, mIndexHash.containsKey(mKey));
			// A key that has since left the hash, for example after release(), makes the response
			// be ignored.
			if (mIndexHash.containsKey(mKey)) {
				int index = mIndexHash.remove(mKey);
				IncidentOverlayItem item = mOverlays.get(index);
				try {

					// The response body must be the new numeric id. The item is then re-indexed
					// from its temporary key to that id at the same position.
					final int id = Integer.parseInt(response);
					item.mId = id;
					mIndexHash.put(id, index);

					if (!CURRENT_USER_INCIDENTS.contains(id)) {
						CURRENT_USER_INCIDENTS.add(id);
					}

				} catch (NumberFormatException ex) {
					TrafficDebug.LogE(ex.toString());
					// The temporary key is already removed, so a non-numeric response leaves the
					// item released and unindexed.
					item.setStatus(IncidentOverlayItem.Status.RELEASED);
				}
				// A quick refresh fetches the data for the newly assigned id soon.
				resetTimer(REFRESH_INTERVAL_QUICK);
			}
		}
	}

	/* Please, avoid using of these MISTERIOUS functions unless you are 100% sure you understand
	 * all the consequences, because there are complex links to be considered and many fields
	 * to synchronize. 
	 * 
	 * CreateNewUgiItem Creates new UGI traffic item
	 * CreateNewIncidentItem Creates new Incident Traffic Item
	 * ATTENTION! The following functions do NOT support any sort of synchronization or 
	 * concurrency locks. In case of inappropriate call will cause data corruption
	 * and unexpected results
	 */
	void createNewUgiItem(final IncidentObject incidentObject) {
		// Posted to the handler so the item is built and queued on its thread rather than in the
		// background parse.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				UgiOverlayItem item = new UgiOverlayItem(incidentObject);
				if (IncidentManager.CURRENT_USER_INCIDENTS.contains(incidentObject.id)) {
					incidentObject.createdByUser = true;
				}
				mPendingOverlays.add(item);
				// -1 marks the id as known but not yet in mOverlays. It stops later responses from
				// queuing the id again.
				mIndexHash.put(incidentObject.id, -1);
			}
		});
	}

	void createNewIncidentItem(final IncidentObject incidentObject) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IncidentOverlayItem item = new IncidentOverlayItem(incidentObject);
				mPendingOverlays.add(item);
				mIndexHash.put(incidentObject.id, -1);
			}
		});
	}

	/* Merges empty added overlays that is PRIMARY/UGI items
	 * which in principle were added only with id into main array
	 */
	void flushPendingOverlays() {
		if (mPendingOverlays.size() > 0) {
			for (IncidentOverlayItem item : mPendingOverlays) {
				boolean addOk = true;
				// Each added item joins mOverlays before the next pending item is checked, so
				// duplicates within the pending list are also caught.
				for (IncidentOverlayItem overItem : mOverlays) {
					if (item.mId == overItem.mId) {
						addOk = false;
						TrafficDebug.logD("New Overlay NOT ADDED: " + item.mId + ", " + item.getStatus().name(), overItem.mId, !overItem.hasIncidentObject(), overItem.getStatus().name());
						// A duplicate is discarded. Its data is used only if the existing item has
						// none yet.
						if (!overItem.hasIncidentObject()) {
							overItem.addIncidentObject(item.mIncidentObject);
						}
						break;
					}
				}
				if (addOk) {
					TrafficDebug.LogD("New Overlay Added: " + item.mId + ", " + item.getStatus().name());
					mIndexHash.put(item.mId, mOverlays.size());
					mOverlays.add(item);
				}
			}
			mPendingOverlays.clear();
		}
	}

	void clearStaleData() {
		ArrayList<IncidentOverlayItem> staleList = new ArrayList<IncidentOverlayItem>();
		// After 60 seconds without a response, staleness is measured against the current time
		// instead of the last report time.
		if (System.currentTimeMillis() - mLastResponseTime > 60 * 1000) {
			mLastResponseTime = System.currentTimeMillis();
		}

		for (IncidentOverlayItem item : mOverlays) {
			if (item.isStale(mLastResponseTime)) {
				TrafficDebug.LogD("Item marked for deletion: " + item.mId + ", expires: " + item.mExpireTime + ", status: " + item.mStatus.name());
				staleList.add(item);
				item.setStatus(IncidentOverlayItem.Status.DRAW_DISABLED);
				// The id is recorded so later responses do not recreate the disabled item.
				mRemovedItemsHash.add(item.mId);
			}
		}
		staleList.clear();
	}

	/**
	 * Returns the items that still need a marker. Items whose data has arrived are promoted to
	 * DRAW_READY.
	 */
	List<IncidentOverlayItem> updateDrawableStatus() {
		ArrayList<IncidentOverlayItem> updateList = new ArrayList<IncidentOverlayItem>();
		for (IncidentOverlayItem item : mOverlays) {
			if (item.getStatus() == IncidentOverlayItem.Status.NEEDS_MARKER) {
				updateList.add(item);
			} else if (item.getStatus() == IncidentOverlayItem.Status.REQUEST_PENDING && item.hasIncidentObject()) {
				item.setStatus(IncidentOverlayItem.Status.DRAW_READY);
				item.currentBitset = IncidentOverlayItem.BITSET_DEFAULT;
			}
		}
		return updateList;
	}

	/**
	 * Posted so it can be called from background threads. The pending callback is removed first,
	 * so only one timer is ever queued.
	 */
	void resetTimer(final int refreshTimeInterval) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mReleased) {
					return;
				}
				TrafficDebug.LogD("Resetting update timer: " + refreshTimeInterval / 1000);
				mRefreshInterval = refreshTimeInterval;
				mTimerHandler.removeCallbacks(mRefreshTimer);
				mTimerHandler.postDelayed(mRefreshTimer, mRefreshInterval);				
			}
		});
	}

	public ArrayList<IncidentOverlayItem> getPrematureUgiItems() {
		ArrayList<IncidentOverlayItem> items = new ArrayList<IncidentOverlayItem>();

		for (Integer key : mIndexHash.keySet()) {
			// Negative keys are temporary ids of user items still waiting for their server id.
			if (key < 0) {
				IncidentOverlayItem item = mOverlays.get(mIndexHash.get(key));
				item.getMarker().setAlpha(255);
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Drops all items and the index. mRemovedItemsHash and CURRENT_USER_INCIDENTS are kept.
	 */
	public void release() {
		mReleased = true;
		mTimerHandler.removeCallbacks(mRefreshTimer);
		mPendingOverlays.clear();
		mOverlays.clear();
		mIndexHash.clear();
	}

	/**
	 * Keeps all items and only stops the timer. Setting mReleased lets start() re-arm it.
	 */
	public void pause() {
		mReleased = true;
		mTimerHandler.removeCallbacks(mRefreshTimer);
	}

	public void start() {
		// A new instance starts with mReleased false, so start() arms the timer only after pause()
		// or release().
		if (mReleased) {
			mReleased = false;
			resetTimer(REFRESH_INTERVAL_NORMAL);
		}
	}
}
