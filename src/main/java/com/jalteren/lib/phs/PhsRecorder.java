/*
 * Collects location samples into a shared list and uploads them in batches to connected services.
 * One lazily created instance owns the list: record() throttles by time since the last accepted
 * call and by distance from the last kept sample, while a self-reposting Handler runnable fires
 * every 60 seconds, sends any batch and clears the list. Turbo mode shortens the minimum gap
 * between samples and switches off 120 seconds after the latest startTurboMode call. start() must
 * be called to begin the send cycle; stop() cancels it and drops unsent samples.
 */
package com.jalteren.lib.phs;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class PhsRecorder
{
	public static final String TAG = "PhsRecorder";

	private static PhsRecorder mPhsRecorder = null;
	private String mLastSendStatus = "No PHS has been sent.";
	private Phs mLastRecordedPhs = null;
	private static final long TURBO_TIMEOUT_MS = 120000L;
	private static final long NORMAL_SEND_WAIT_MS = 60000L;
	private static final long NORMAL_COLLECT_WAIT_MS = 5000L;
	private static final long TURBO_SEND_WAIT_MS = 2000L;
	/**
	 * In meters, compared against the distance Location.distanceBetween writes to index 0.
	 */
	private static final double MIN_COLLECT_DIST = 10;

	/**
	 * Samples are kept in insertion order; the last element is the reference point for the
	 * distance check and the whole list forms one upload.
	 */
	Vector<Phs> mPhsList = new Vector<Phs>();
	boolean mTurboModeEnabled = false;
	/**
	 * Set at construction, so the first sample is accepted only once 5 seconds have passed.
	 */
	private long mLastRecordTimeMs;
	/**
	 * Reused output array for distanceBetween; only index 0 is read.
	 */
	private float[] mDistanceCalcResults = new float[] { (float) (MIN_COLLECT_DIST + .1) };

	/**
	 * Handler used to receive the Phs response from the server.
	 * 
	 */
	class PhsHandler extends CsQuickOperation.CsQuickOpHandler
	{
		@Override
		public void onReponse(CsEvent response, String rawReponse)
		{
			// The server reply is only logged.
			TrafficDebug.LogD(rawReponse);
		}
	}

	// Used to process send timer responses
	private PhsHandler mPhsHandler = new PhsHandler();
	/**
	 * A Handler created this way binds to the Looper of the constructing thread, so getInstance
	 * must first run on a thread with a Looper, and every timer runnable runs there.
	 */
	private Handler mTimerHandler = new Handler();

	private Runnable mExpireTurboModeTimer = new Runnable()
	{
		@Override
		public void run()
		{
			TrafficDebug.LogD("PHS Turbo-mode is now disabled");
			// Only the flag is cleared; an already posted send keeps its delay.
			mTurboModeEnabled = false;
		}
	};

	private Runnable mSendTimer = new Runnable()
	{
		public void run()
		{
			TrafficDebug.logVomit("Executing PHS Send! Collection size",
					mPhsList.size());

			if (mPhsList.size() > 0)
			{
				sendPhs();

				// Cleared whether or not sendPhs issued a request, so samples gathered while not
				// connected are discarded.
				clearRecordedData();
			}

			// Reposting here makes the send repeat; if posting fails, sending stops until start()
			// or takeAll() posts again.
			if (!startSendTimer())
			{
				Log.e(TAG,
						"Error starting the PHS sending timer! Next recorded PHS may not be transmitted to CS");
			}
		}
	};
	/**
	 * Runs during construction, so the id is read or regenerated once and stays fixed for the
	 * recorder's lifetime.
	 */
	public final String ANONYMOUS_VEHICLE_ID = getAnonymousVehicleId();

	private PhsRecorder()
	{
		mLastRecordTimeMs = System.currentTimeMillis();
	}

	static public PhsRecorder getInstance()
	{
		if (mPhsRecorder == null)
		{
			mPhsRecorder = new PhsRecorder();
		}

		return mPhsRecorder;
	}

	public boolean start()
	{
		boolean result = startSendTimer();

		if (!result)
		{
			Log.e(TAG, "Failed to start PhsRecorder!");
		}

		return result;
	}

	public void stop()
	{
		stopSendTimer();
		// Samples not yet sent are dropped.
		clearRecordedData();
	}

	/**
	 * Attempts to record a PHS with the given location parameter.
	 * 
	 * @param location
	 *            Location object to create PHS. Ensure that the location object
	 *            is correctly set up before calling record.
	 * @return true if the given location was recorded
	 */
	public boolean record(Location location)
	{
		boolean result = false;

		// The time check updates the last record time before the distance check, so a sample
		// rejected for distance still delays the next attempt.
		if (isCollectAllowed())
		{
			// The Phs constructor converts speed from meters per second to miles per hour and
			// truncates the bearing to an int.
			Phs phs = new Phs(location, ANONYMOUS_VEHICLE_ID);

			if (hasMinDistance(phs))
			{
				TrafficDebug.LogD("***** adding phs: "
						+ phs.toPhsXQueryValue());
				mPhsList.add(phs);

				result = true;
			}
			else
			{
				TrafficDebug
						.LogD("Collection allowed but min distance not satisfied");
			}
		}

		return result;
	}

	public Phs take()
	{
		Phs result = null;

		if (!mPhsList.isEmpty())
		{
			// Removes the oldest sample first.
			result = mPhsList.remove(0);
		}

		return result;
	}

	public List<Phs> takeAll()
	{
		ArrayList<Phs> result = new ArrayList<Phs>(mPhsList);

		// Restarting gives the next automatic send a full 60 seconds after this manual drain.
		restartSendTimer();
		mPhsList.clear();

		return result;
	}

	public boolean hasRecords()
	{
		return mPhsList.size() > 0;
	}

	public int recordCount()
	{
		return mPhsList.size();
	}

	public String getStatusMessage()
	{
		return mLastSendStatus;
	}

	/**
	 * starts turbo mode
	 */
	public void startTurboMode()
	{
		// Cancelling the pending expiry first means repeated calls extend turbo mode to 120
		// seconds after the latest call.
		stopTurboModeTimer();
		startTurboModeTimer();
	}

	public boolean isTurboEnabled()
	{
		return mTurboModeEnabled;
	}

	/**
	 * Static check for callers; record() does not call it.
	 */
	public static boolean isLocationRecordable(Location location)
	{
		// TODO Double check these parameters as being needed for recording
		return location != null && location.hasSpeed()
				&& location.hasBearing() && location.hasAccuracy();
	}

	private boolean hasMinDistance(Phs phs)
	{
		boolean result = false;

		if (!mPhsList.isEmpty())
		{
			// Compared with the most recently kept sample: a point 9.5 m away is rejected, one 10
			// m away is kept.
			mLastRecordedPhs = mPhsList.get(mPhsList.size() - 1);

			Location.distanceBetween(phs.mLatitude, phs.mLongitude,
					mLastRecordedPhs.mLatitude, mLastRecordedPhs.mLongitude,
					mDistanceCalcResults);

			if (mDistanceCalcResults[0] >= MIN_COLLECT_DIST)
			{
				TrafficDebug.LogD("Min Distance Satisfied: "
						+ mDistanceCalcResults[0]);

				result = true;
			}
		}
		else
		{
			// An empty list, as right after a send, accepts any sample.
			result = true;
		}

		return result;
	}

	private boolean isCollectAllowed()
	{
		boolean result = false;
		long now = System.currentTimeMillis();

		if (!mTurboModeEnabled)
		{
			// Normal mode needs 5000 ms since the last accepted call, turbo 2000 ms. Example: last
			// accepted at 0; a call at 4000 is refused and leaves the time at 0; a call at 5000 is
			// allowed and sets it to 5000.
			if (now - mLastRecordTimeMs >= NORMAL_COLLECT_WAIT_MS)
			{
				mLastRecordTimeMs = now;
				result = true;
			}
		}
		else
		{
			if (now - mLastRecordTimeMs >= TURBO_SEND_WAIT_MS)
			{
				mLastRecordTimeMs = now;
				result = true;
			}
		}

		return result;
	}

	private void restartSendTimer()
	{
		stopSendTimer();
		startSendTimer();
	}

	boolean startSendTimer()
	{
		boolean result;

		if (!mTurboModeEnabled)
		{
			TrafficDebug.logVomit("Begin PHS Normal Mode");
			// Both branches post the send with the 60-second delay; only the log line differs.
			result = mTimerHandler.postDelayed(mSendTimer, NORMAL_SEND_WAIT_MS);
		}
		else
		{
			TrafficDebug.logVomit("Begin PHS Turbo Mode");
			result = mTimerHandler.postDelayed(mSendTimer, NORMAL_SEND_WAIT_MS);
		}

		return result;
	}

	private boolean startTurboModeTimer()
	{
		TrafficDebug.logVomit("Begin PHS Turbo Mode!");

		mTurboModeEnabled = true;

		return mTimerHandler.postDelayed(mExpireTurboModeTimer,
				TURBO_TIMEOUT_MS);
	}

	private void stopSendTimer()
	{
		TrafficDebug.logVomit("Ending PHS Normal Mode");
		// Removes only a pending send, not the turbo expiry.
		mTimerHandler.removeCallbacks(mSendTimer);
	}

	private void stopTurboModeTimer()
	{
		if (mTurboModeEnabled)
			TrafficDebug.logVomit("Ending PHS Turbo Mode");

		mTurboModeEnabled = false;
		mTimerHandler.removeCallbacks(mExpireTurboModeTimer);
	}

	void clearRecordedData()
	{
		mPhsList.clear();
	}

	private String getAnonymousVehicleId()
	{
		String vehicleInfo = UserPreferences.getVehicleId();
		long expirationTime = UserPreferences.getVehicleIdExpirationDate();

		TrafficDebug.logVomit("***** vehicle id", vehicleInfo, "expirdate",
				expirationTime);

		// Check if the ID is set, or if it is still considered valid within the
		// month long window
		if (vehicleInfo.length() < 3 || expirationTime < 0
				|| expirationTime < Calendar.getInstance().getTime().getTime())
		{
			// Reached when the stored id is shorter than 3 characters or its expiration is
			// negative or past; 2592000 seconds is 30 days, so the new random id lasts a month.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 2592000);
			expirationTime = cal.getTime().getTime();

			// Reset the vehicle ID with a new GUID
			vehicleInfo = UUID.randomUUID().toString();
			UserPreferences.setVehicleId(vehicleInfo);
			UserPreferences.setVehicleIdExpirationDate(expirationTime);
		}

		TrafficDebug.logVomit("**** *NEW  vehicle id", vehicleInfo,
				"expirdate", expirationTime);

		return vehicleInfo;
	}

	private String getPhsQuery()
	{
		// The list must be non-empty, or deleting the trailing comma at index -1 throws; the send
		// timer checks the size first. Samples are comma-joined and the vehicle id travels as a
		// separate request parameter.
		StringBuilder out = new StringBuilder(mPhsList.size() * 64);

		for (Phs phs : mPhsList)
		{
			out.append(phs.toSendPointHeadingSpeedFormat()).append(',');
		}

		// trim trailing comma
		out.deleteCharAt(out.length() - 1);

		return out.toString();
	}

	void sendPhs()
	{
		// When not connected, no request is made.
		if (CsDataStore.getInstance().isConnectedToCS())
		{
			CsRequest request = new CsRequest(CsRequest.Type.SendPHS).setParameter("phs",
					getPhsQuery()).setParameter("anonymousvehicleid",
					ANONYMOUS_VEHICLE_ID);

			new CsQuickOperation(mPhsHandler).setCollectPhsEnabled(false)
					.execute(request);

			TrafficDebug.logVomit("***** SENDING PHS URI: "
					+ request.getUri().toString());
		}
	}

	/**
	 * Maintains statistics about a list of recorded PHS.
	 * 
	 */
	static class Status
	{
		private static long sTotTime;
		private static int sDataPointSize;
		private static float sAvgSpeed;
		private static float sTotDistance;
		private static float sInitialBearing;
		private static float sFinalBearing;
		private static float sAvgDistance;

		/**
		 * Results go into static fields, so each call overwrites the figures getStatusMessage
		 * reports.
		 */
		public static void recordStatistics(List<Phs> phsList)
		{
			float cumulSpeed = 0;
			long startTime = 0, endTime = 0;
			float[] results = new float[3];
			sTotDistance = 0;

			sDataPointSize = phsList.size();

			for (int i = 1; i < sDataPointSize; i++)
			{
				Phs prevPhs = phsList.get(i - 1);
				Phs phs = phsList.get(i);

				Location.distanceBetween(prevPhs.mLatitude, prevPhs.mLongitude,
						phs.mLatitude, phs.mLongitude, results);

				sTotDistance += results[0];
				// Adds each earlier point's speed, and the last point's speed once at the end; for
				// speeds 10, 20, 30 the sum is 60, averaged over 3 points to 20.
				cumulSpeed += prevPhs.mSpeed;

				if (i == 1)
				{
					// The first segment gives the starting bearing and time; the last segment
					// gives the final bearing and end time.
					sInitialBearing = results[1];
					startTime = prevPhs.mTime;
				}
				if (i == sDataPointSize - 1)
				{
					sFinalBearing = results[2];
					endTime = phs.mTime;
					cumulSpeed += phs.mSpeed;
				}
			}

			// With one point the loop does not run, giving 0; with none, 0 divided by 0 gives NaN.
			sAvgSpeed = cumulSpeed / sDataPointSize;
			// Divides by the point count, not the segment count: 3 points spanning 20 m give about
			// 6.67.
			sAvgDistance = sTotDistance / sDataPointSize;
			sTotTime = endTime - startTime;
		}

		public static String getStatusMessage()
		{
			StringBuilder status = new StringBuilder();

			status.append("Data size: ").append(sDataPointSize)
					.append("\n");
			status.append("Average Speed: ").append(sAvgSpeed).append("\n");
			status.append("Average Distance: ").append(sAvgDistance)
					.append("\n");
			status.append("Total Distance: ").append(sTotDistance)
					.append("\n");
			// Converts milliseconds to whole seconds by integer division.
			status.append("Total Time: ").append(sTotTime / 1000).append(
					"\n");
			status.append("Initial Bearing: ").append(sInitialBearing)
					.append("\n");
			status.append("Final Bearing: ").append(sFinalBearing).append(
					"\n");
			status.append("\n");

			return status.toString();
		}
	}
}
