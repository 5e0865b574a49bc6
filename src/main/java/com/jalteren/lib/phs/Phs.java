package com.jalteren.lib.phs;

import android.location.Location;

import com.jalteren.lib.util.Utility;
import com.jalteren.lib.xml.NamedFields;

import java.util.ArrayList;

/**
 * 
 * This class encapsulates a point heading speed sample. This is the object to
 * be used to collect speed, point and time data at any given moment.
 * 
 */
public class Phs
{
	/**
	 * Multiplier from metres per second, the unit Location.getSpeed reports, to miles per hour.
	 * For example, 10 m/s is stored as about 22.37.
	 */
	private static final float METERS_PER_SEC_OVER_MPH = 2.2369363f;

	double mLatitude;
	double mLongitude;
	int mHeading;
	float mSpeed;
	float mHorizontalAccuracy;
	long mTime;
	String mAnonymousVehicleId;

	/**
	 * Initializes a new PHS object using the location object.
	 * 
	 * @param location
	 */
	public Phs(Location location, String anonymousVehicleId)
	{
		this(location.getLatitude(), location.getLongitude(),
				location.getBearing(), location.getSpeed(),
				location.getAccuracy(), location.getTime(), anonymousVehicleId);
	}

	/**
	 * Initializes a new point heading sample object with the given parameters.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param heading
	 * @param speed
	 * @param horizontalAccuracy
	 * @param dateTime
	 *            UTC milliseconds since midnight, January 1, 1970
	 * @param anonymousVehicleId
	 */
	public Phs(double latitude, double longitude, float heading, float speed,
			float horizontalAccuracy, long dateTime, String anonymousVehicleId)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		// The cast truncates toward zero, so a bearing of 359.9 degrees is stored as 359.
		mHeading = (int) heading;
		// Speed is converted once, here. Callers pass metres per second, and every later reader
		// sees the converted value.
		mSpeed = speed * METERS_PER_SEC_OVER_MPH;
		mHorizontalAccuracy = horizontalAccuracy;
		mTime = dateTime;
		mAnonymousVehicleId = anonymousVehicleId;
	}

	/**
	 * Formats the object properties to a string ready to send to connected
	 * services.
	 * 
	 * @return
	 */
	public String toPhsXQueryValue()
	{
		// The receiver reads fields by position, in the order
		// lat|lon|heading|speed|time|vehicleId|accuracy. Reordering or adding fields changes their
		// meaning.
		StringBuilder out = new StringBuilder(64);

		out.append(mLatitude).append('|').append(mLongitude).append('|');
		out.append(mHeading).append('|').append(mSpeed).append('|');

		String timeStr = Utility.getCsTimeFormatFromMs(mTime);

		out.append(timeStr).append('|');
		// A null vehicle id is appended as the text "null".
		out.append(mAnonymousVehicleId).append('|');
		out.append(mHorizontalAccuracy);

		return out.toString();
	}

	/**
	 * Formats the contents of the Phs object into a string format suitable for
	 * the CS SendPointHeadingSpeed xquery.
	 * 
	 * @return String in format ready for sending to CS
	 */
	public String toSendPointHeadingSpeedFormat()
	{
		// Same layout without the vehicle id: lat|lon|heading|speed|time|accuracy. sendPhs sends
		// the id once as its own request parameter.
		StringBuilder out = new StringBuilder(64);

		out.append(mLatitude).append('|').append(mLongitude).append('|');
		out.append(mHeading).append('|').append(mSpeed).append('|');

		String timeStr = Utility.getCsTimeFormatFromMs(mTime);

		out.append(timeStr).append('|');
		out.append(mHorizontalAccuracy);

		return out.toString();
	}

	/**
	 * Encapsulates the PHS name - value pairs to both report status and be able
	 * to validate them.
	 * 
	 */
	public static class PhsResponseObject extends NamedFields
	{

		/**
		 * Both counts stay 0 until the response sets them, so a response without PHSDataReceived
		 * and without BadPHS entries reports no errors.
		 */
		int mAccepted = 0;
		int mReceived = 0;
		private ArrayList<String> mRejectedPhsQueryList = new ArrayList<String>();

		/**
		 * Based on the number Point-Heading-Speeds sent and received, does this
		 * object contain any errors.
		 * 
		 * @return true is there are any errors
		 */
		public boolean hasErrors()
		{
			// There is an error when the server accepted fewer samples than it received, or when
			// it listed any rejected sample.
			return (mAccepted != mReceived || !mRejectedPhsQueryList.isEmpty());
		}

		/**
		 * Returns a list of all the queries rejected by CS.
		 * 
		 * @return Rejected query string list
		 */
		public ArrayList<String> getRejectedQueries()
		{
			// This returns the live list, not a copy, so changing it changes what hasErrors
			// reports.
			return mRejectedPhsQueryList;
		}

		/**
		 * Returns a detailed description of the errors found with the xquery.
		 * The result depends on proper xquery formatting.
		 * 
		 * @return Human readable error messages.
		 */
		public String getErrorMessage()
		{
			StringBuilder errorMessage = new StringBuilder();

			// If there are no rejected queries, the result is an empty string.
			for (String query : mRejectedPhsQueryList)
			{
				boolean errorFound = false;

				errorMessage.append("Query: ").append(query).append(" ");

				String[] queryParams;

				try
				{
					queryParams = query.split("\\|");
				}
				catch (NullPointerException e)
				{
					errorMessage.append("Missing separator: ").append(query)
							.append("; ");
					continue;
				}

				try
				{
					Double.parseDouble(queryParams[0]);
				}
				catch (NumberFormatException e)
				{
					errorFound = true;
					errorMessage.append("Bad latitude format: ")
							.append(queryParams[0].toString()).append(", ");
				}

				try
				{
					Double.parseDouble(queryParams[1]);
				}
				catch (NumberFormatException e)
				{
					errorFound = true;
					errorMessage.append("Bad longitude format: ")
							.append(queryParams[1].toString()).append(", ");
				}

				try
				{
					Integer.parseInt(queryParams[2]);
				}
				catch (NumberFormatException e)
				{
					errorFound = true;
					errorMessage.append("Bad heading format: ")
							.append(queryParams[2].toString()).append(", ");
				}

				try
				{
					Float.parseFloat(queryParams[3]);
				}
				catch (NumberFormatException e)
				{
					errorFound = true;
					errorMessage.append("Bad speed format: ")
							.append(queryParams[3].toString()).append(", ");
				}

				// accuracy is optional
				if (queryParams.length == 6)
				{
					try
					{
						Float.parseFloat(queryParams[5]);
					}
					catch (NumberFormatException e)
					{
						errorFound = true;
						errorMessage.append("Bad accuracy format: ")
								.append(queryParams[5].toString()).append(", ");
					}
				}

				if (!errorFound)
				{
					errorMessage
							.append("Standard params OK. Check Time: ")
							.append(queryParams[queryParams.length == 6 ? 4 : queryParams.length - 1])
							.append("; ");
				}
			}

			return errorMessage.toString();
		}

		/**
		 * For Phs responses the only name-value pairs are located in attribute
		 * fields.
		 */
		@Override
		public boolean setValueFromAttribute(String nodePath,
				String attributeName, String attributeValue)
		{
			// Only BadPHS values return true. The accepted and received counts return false even
			// when they are stored. Nodes and attributes that are not matched are ignored.
			boolean result = false;

			if (nodePath.equals("Jalteren.PHSDataReceived"))
			{
				if (attributeName.equals("accepted"))
				{
					// A non-numeric count throws NumberFormatException to the caller.
					mAccepted = Integer.parseInt(attributeValue);
				}
				else if (attributeName.equals("received"))
				{
					mReceived = Integer.parseInt(attributeValue);
				}
			}
			else if (nodePath.equals("Jalteren.BadPHSs.BadPHS")
					&& attributeName.equals("value"))
			{
				mRejectedPhsQueryList.add(attributeValue);
				result = true;
			}

			return result;
		}

	}
}
