/*
 * Static helpers for an Android app: hashed device IDs, version strings, date parsing and
 * formatting around the UTC format CS_DATE_FORMAT, durations in words, bearings, unit conversions,
 * map point conversions, thread lookup, address strings, and bitmap and view cleanup. The class
 * keeps no mutable state of its own; getDistanceInMilesFromMapCenterLatLong reads the map centre
 * from Globals. Related methods chain together: the getFormattedDate overloads end in the Date
 * version, parseTimeToDate calls parseTimeToMs, which calls fixReturnedCSFormatTime, and the
 * getFormattedPoint overloads end in the double version.
 */
package com.jalteren.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalteren.lib.R;
import com.jalteren.lib.core.Globals;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Utility {

	private static final String TAG = "Utility";

	/**
	 * example: 2010-11-29T12:30:52Z
	 */
	public static final String CS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * same format as CS_DATE_FORMAT but with a 'z' time zone and 'kk' hours.
	 */
	private static final String CS_DATE_FORMAT_ANDROID = "yyyy-MM-dd'T'kk:mm:ssz";
	
	private static final String US = "US";
	private static final String USA = "USA";
	
	private Utility() {
	}


	/**
	 * Appends the character 9 to the telephony device ID (a null ID becomes "null9") and hashes it
	 * with MD5 in the default charset. BigInteger drops leading zeros, so the loop pads them back:
	 * a digest whose first byte is 0x0A prints as 31 hex digits and gains one "0".
	 */
	public static String getDeviceIDAsMD5(Context oContext) throws NoSuchAlgorithmException {

		TelephonyManager manager = (TelephonyManager) oContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		String deviceID = manager.getDeviceId() + "9";

		MessageDigest m = MessageDigest.getInstance("MD5");
		byte[] messageDigest = m.digest(deviceID.getBytes());
		BigInteger number = new BigInteger(1, messageDigest);
		String md5String = number.toString(16);
		//md5String should be 32 digits

		while (md5String.length() < 32) {
			md5String = "0" + md5String;
		}

		return md5String;
	}

	//Returns the string SHA-1 representation of the passed in parameter.
	//Return null if something goes wrong
	public static String getSha1String(String stringToEncode) {

		String resultSHA = null;

		try {

			MessageDigest m = MessageDigest.getInstance("SHA1");
			// Hashes the UTF-8 bytes; the 20-byte digest is padded to 40 hex digits for the same
			// leading-zero reason as the MD5 helper.
			byte[] messageDigest = m.digest(stringToEncode.getBytes("UTF-8"));

			BigInteger number = new BigInteger(1, messageDigest);
			resultSHA = number.toString(16);

			//String stringified hash should be 40 digits.
			while (resultSHA.length() < 40) {
				resultSHA = "0" + resultSHA;
			}

		} catch (NoSuchAlgorithmException e) {
			Log.e("SHA1", e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e("SHA1", e.getMessage());
		}

		return resultSHA;
	}


	/**
	 * Returns "<app_name> <versionName>", or "-1" when the package manager cannot find this
	 * package.
	 */
	public static String getAppVersion(Context pContext) {

		String version = "-1";

		// Get the app's version name
		try {
			PackageInfo pi = pContext.getPackageManager().getPackageInfo(
					pContext.getPackageName(),
					PackageManager.GET_META_DATA);
			
			String appName = pContext.getString(R.string.app_name);

			version = appName + " " + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}


	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static void deleteRegisteredDeviceID() {
	}


	public static String getDeviceModel() {
		return "android";
	}

	/**
	 * The 12/24 setting defaults to 12 when unset. Any other stored value selects "kk:mm", while
	 * 12 selects "h:mm aa" with an AM/PM marker.
	 */
	public static String getSystemTimeFormat(Context context) {
		int timeFormat = Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24, 12);

		return timeFormat == 12 ? "h:mm aa" : "kk:mm";
	}
	

	public static String getFormattedDate(Activity activity) {
		return getFormattedDate(activity, Calendar.getInstance().getTime());
	}


	/**
	 * Uses the device DATE_FORMAT setting, or "M/d/yyyy" when that setting is null or empty, and
	 * formats in the default time zone.
	 */
	public static String getFormattedDate(Activity activity, Date date) {

		String dateFormat = android.provider.Settings.System.getString(activity.getContentResolver(),
				android.provider.Settings.System.DATE_FORMAT);

		if (dateFormat == null || dateFormat.length() < 1)
			dateFormat = "M/d/yyyy";

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone(TimeZone.getDefault());

		String time = sdf.format(date);

		return time;
	}

	/**
	 * Parses dateStr as UTC with the given pattern, then reformats it in the device date format.
	 * Null or empty input and parse failures both return the literal "NULL".
	 */
	public static String getFormattedDate(Activity activity, String dateStr, String format) {
		String strDate = "NULL";

		if (dateStr != null && dateStr.length() >= 1) {

			SimpleDateFormat sdf1 = new SimpleDateFormat(format);
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {
				Date date = sdf1.parse(dateStr);
				strDate = getFormattedDate(activity, date);

			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}

		}

		return strDate;
	}

	public static String dateToTimeString(Date date, boolean use24clock, String format24clock, String format12clock) {

		String fmt = use24clock ? format24clock : format12clock;

		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		sdf.setTimeZone(TimeZone.getDefault());

		String time = sdf.format(date);

		return time;
	}

	public static String dateToTimeString(Date date, boolean use24clock, String format12clock) {
		return dateToTimeString(date, use24clock, "HH:mm", format12clock);
	}

	/**
	 * The 12-hour default "h:mm" has no AM/PM marker.
	 */
	public static String dateToTimeString(Date date, boolean use24clock) {
		return dateToTimeString(date, use24clock, "HH:mm", "h:mm");
	}

	/**
	 * Inserts a colon before the last two characters of the result, so output ending in +0530 ends
	 * in +05:30.
	 */
	public static String getCsTimeFormatFromMs(long ms) {
		String out = getTimeFormatFromMs(CS_DATE_FORMAT_ANDROID, ms);

		int n = out.length() - 2;

		out = out.substring(0, n) + ":" + out.substring(n);

		return out;
	}

	public static String getTimeFormatFromMs(final String format, long ms) {
		CharSequence time = DateFormat.format(format, ms);
		return time.toString();
	}

	private static final String HOUR = "hour";
	private static final String HOURS = "hours";
	private static final String MINUTES = "minutes";
	private static final String MINUTE = "minute";
	private static final String DAY = "day";
	private static final String DAYS = "days";

	/**
	 * Up to 60 the value stays in minutes ("60 minutes"). Up to 1440 it becomes hours and minutes:
	 * 125 gives "2 hours, 5 minutes" and 1440 gives "24 hours, 0 minutes". Above 1440 only whole
	 * days remain, so 3000 gives "2 days". Zero and negative values take the first branch.
	 */
	public static String getHumanReadableTimeBrief(int timeMinutes) {
		StringBuilder sb = new StringBuilder();

		String out;

		if (timeMinutes <= 60) {
			sb.append(timeMinutes).append(' ');

			if (timeMinutes == 1)
				sb.append(MINUTE);
			else
				sb.append(MINUTES);

			out = sb.toString();

		} else if (timeMinutes <= 1440) {
			int hours = timeMinutes / 60;
			int minutes = timeMinutes % 60;

			sb.append(hours).append(' ');

			if (hours == 1)
				sb.append(HOUR);
			else
				sb.append(HOURS);

			sb.append(',').append(' ').append(minutes).append(' ');

			if (minutes == 1)
				sb.append(MINUTE);
			else
				sb.append(MINUTES);

			out = sb.toString();
		} else {
			int days = timeMinutes / 1440;
			sb.append(days).append(' ');

			if (days == 1)
				sb.append(DAY);
			else
				sb.append(DAYS);

			out = sb.toString();
		}

		return out;
	}


	/**
	 * Same first two bands as getHumanReadableTimeBrief, but above 1440 it keeps hours and
	 * minutes. For 1505: days is 1, hours is 65 / 60 = 1 and minutes is 1505 % 60 = 5, giving "1
	 * day, 1 hour, 5 minutes".
	 */
	public static String getHumanReadableTime(int timeMinutes) {
		StringBuilder sb = new StringBuilder();

		String out;

		if (timeMinutes <= 60) {
			sb.append(timeMinutes).append(' ');

			if (timeMinutes == 1)
				sb.append(MINUTE);
			else
				sb.append(MINUTES);

			out = sb.toString();

		} else if (timeMinutes <= 1440) {
			int hours = timeMinutes / 60;
			int minutes = timeMinutes % 60;

			sb.append(hours).append(' ');

			if (hours == 1)
				sb.append(HOUR);
			else
				sb.append(HOURS);

			sb.append(',').append(' ').append(minutes).append(' ');

			if (minutes == 1)
				sb.append(MINUTE);
			else
				sb.append(MINUTES);

			out = sb.toString();
		} else {
			int days = timeMinutes / 1440;
			int hours = timeMinutes % 1440;
			// Taking the total modulo 60 gives the correct minute remainder because a day is a
			// whole number of hours.
			int minutes = timeMinutes % 60;

			hours /= 60;

			sb.append(days).append(' ');

			if (days == 1)
				sb.append(DAY);
			else
				sb.append(DAYS);
			sb.append(',').append(' ').append(hours).append(' ');

			if (hours == 1)
				sb.append(HOUR);
			else
				sb.append(HOURS);
			sb.append(',').append(' ').append(minutes).append(' ');

			if (minutes == 1)
				sb.append(MINUTE);
			else
				sb.append(MINUTES);
			out = sb.toString();
		}

		return out;
	}


	/**
	 * Parses in UTC after fixReturnedCSFormatTime and returns milliseconds since the epoch, or -1
	 * when parsing fails.
	 */
	public static long parseTimeToMs(String pTimeString, final String format) {
		long timeMs = -1;

		String timeString = fixReturnedCSFormatTime(pTimeString, format);

		SimpleDateFormat dateformat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();

		dateformat.applyPattern(format);

		TimeZone tz = TimeZone.getTimeZone("UTC");

		dateformat.setTimeZone(tz);

		try {

			Date date = dateformat.parse(timeString);

			timeMs = date.getTime();

		} catch (ParseException exx) {
			Log.e(TAG, exx.getMessage());
			exx.printStackTrace();
		}

		return timeMs;
	}

	/**
	 * A failed parse gives new Date(-1), one millisecond before the epoch, not null.
	 */
	public static Date parseTimeToDate(String pTimeString, final String format) {

		long timeMs = parseTimeToMs(pTimeString, format);

		return new Date(timeMs);
	}

	/**
	 * Acts only when format equals CS_DATE_FORMAT, ignoring case, and then replaces every Z. For
	 * example, "12:30:52Z" becomes "12:30:52+0000", which the Z pattern letter parses as a numeric
	 * offset.
	 */
	private static String fixReturnedCSFormatTime(String pTimeString, final String format) {
		String timeString = pTimeString;

		//Replace the 'Z' UTC designator with a numeric offset the parser accepts.
		if (format.equalsIgnoreCase(CS_DATE_FORMAT)) {

			timeString = pTimeString.replace("Z", "+0000");
		}

		return timeString;
	}

	/**
	 * Treats longitude as x and latitude as y on a flat plane and picks one of eight names from
	 * the slope dY/dX; the sign of dY or dX chooses between opposite directions. Example: dX 1 and
	 * dY -1 give a slope of -1, which lies between -2.414 and -0.414, and since dY < 0 the result
	 * is "Southeast". Equal points give "North".
	 */
	public static String getBearingString(double latA, double lonA, double latB, double lonB) {

		String ret;

		double dX = lonB - lonA;
		double dY = latB - latA;

		if (dX == 0) {
			if (dY < 0)
				ret = "South";
			else
				ret = "North";
		}
		else {
			double dd = dY / dX;

			if (dd < -2.414) {

				if (dY < 0)
					ret = "South";
				else
					ret = "North";
			}
			else if (dd < -0.414) {
				if (dY < 0)
					ret = "Southeast";
				else
					ret = "Northwest";
			}
			else if (dd < 0.414) {
				if (dX > 0)
					ret = "East";
				else
					ret = "West";
			}
			else if (dd < 2.414) {
				if (dY < 0)
					ret = "Southwest";
				else
					ret = "Northeast";
			}
			else {//dd >= 2.414
				if (dY > 0)
					ret = "North";
				else
					ret = "South";
			}
		}


		return ret;
	}

	/**
	 * The factor is applied in both directions: mphToMetersPerSecond divides by it, so 22.369 mph
	 * gives 10 m/s.
	 */
	private static final double metersPerSecondInMPH = 2.2369;

	public static double metersPerSecondToMPH(double metersPerSecond) {
		return metersPerSecond * metersPerSecondInMPH;
	}

	public static double mphToMetersPerSecond(double metersPerSecond) {
		return metersPerSecond / metersPerSecondInMPH;
	}


	public static boolean isBitmapRecycled(Bitmap pBitmap) {

		boolean recycled = true;

		if (pBitmap != null)
			recycled = pBitmap.isRecycled();

		return recycled;
	}


	/**
	 * Joins the Double.toString forms with "|"; for example, 40.5 and -3.25 give "40.5|-3.25".
	 */
	public static String getFormattedPoint(double lat, double lon) {
		return String.format("%s|%s", lat, lon);
	}

	public static String getFormattedPoint(double lat, double lon, String separator) {
		return String.format("%s%s%s", lat, separator, lon);
	}

	/**
	 * Inputs are in microdegrees, so 40500000 becomes 40.5.
	 */
	public static String getFormattedPoint(int lat, int lon) {

		double d1 = lat / 1000000.;
		double d2 = lon / 1000000.;

		return getFormattedPoint(d1, d2);
	}

	public static String getFormattedPoint(GeoPoint p) {
		return getFormattedPoint(p.getLatitudeE6(), p.getLongitudeE6());
	}

	public static String getFormattedPoint(Location p) {
		return getFormattedPoint(p.getLatitude(), p.getLongitude());
	}

	/**
	 * Scales degrees to microdegrees and truncates toward zero, so 12.3456789 gives 12345678.
	 */
	public static GeoPoint createGeoPoint(double dlat, double dlon) {

		int lat = (int) (dlat * 1000000);
		int lon = (int) (dlon * 1000000);

		GeoPoint gp = new GeoPoint(lat, lon);

		return gp;
	}

	/**
	 * Returns null when either string is not a valid double.
	 */
	public static GeoPoint createGeoPoint(String slat, String slon) {

		GeoPoint gp = null;

		try {

			double lat = Double.parseDouble(slat);
			double lon = Double.parseDouble(slon);

			gp = createGeoPoint(lat, lon);
		}
		catch (NumberFormatException exx) {
			Log.e(TAG, exx.getMessage());
		}

		return gp;
	}


	/**
	 * x receives the latitude and y the longitude. outP is filled and returned when given;
	 * otherwise a new PointF is created.
	 */
	public static PointF geoPointToFloatPoint(GeoPoint pGeoPoint, PointF outP) {
		if (outP == null)
			outP = new PointF();
		outP.x = (float) (pGeoPoint.getLatitudeE6() / 1.e6);
		outP.y = (float) (pGeoPoint.getLongitudeE6() / 1.e6);
		return outP;
	}

	public static Location createLocation(GeoPoint p) {

		Location result = new Location("");

		double dLat = p.getLatitudeE6() / 1.e6;
		double dLon = p.getLongitudeE6() / 1.e6;

		result.setLatitude(dLat);
		result.setLongitude(dLon);

		return result;

	}

	/**
	 * Thread.enumerate fills the array with live threads from the current thread group and its
	 * subgroups. Slots beyond those found stay null, which is why the null check is needed.
	 */
	public static boolean hasThreadRunned(String name) {

		boolean result = false;

		Thread allThreads[] = new Thread[Thread.activeCount()];

		Thread.enumerate(allThreads);

		for (Thread thread : allThreads) {
			if (thread != null && thread.getName().equals(name)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Same scan as hasThreadRunned, but returns the first thread with that name, or null.
	 */
	public static Thread findThread(String pThreadName) {
		Thread result = null;

		Thread allThreads[] = new Thread[Thread.activeCount()];

		Thread.enumerate(allThreads);

		for (Thread thread : allThreads) {
			if (thread != null && thread.getName().equals(pThreadName)) {
				result = thread;
				break;
			}
		}

		return result;
	}

	public static int parseIntSafe(String s, int defVal) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// ignore
		}

		return defVal;
	}

	//Default Address object contain raw text.
	//We can lose some important data. We can try to get it.
	public static String buildSmrSafeAddress(Address addressRequest) {

		String addr1 = addressRequest.getFeatureName();
		String addr2 = "";
		String addr3 = addressRequest.getThoroughfare();
		String addr4 = addressRequest.getLocality();
		String addr5 = addressRequest.getAdminArea();


		// Five comma-terminated slots: feature name, an always-empty second slot, thoroughfare,
		// locality and admin area. A null field leaves its slot empty.
		String[] addrValues = new String[]{
				addr1,
				addr2,
				addr3,
				addr4,
				addr5
		};

		StringBuilder sb = new StringBuilder();

		for (String addr : addrValues) {
			if (addr != null)
				sb.append(addr);
			sb.append(',');
		}

		//US addresses end with the postal code, others with the country code
		String countryStr = addressRequest.getCountryCode();
		// For US or USA (in any case) with no valid postal code, nothing is appended and the
		// trailing comma stays. Example: "10,,Main St,Springfield,IL," with zip 62701 becomes
		// "10,,Main St,Springfield,IL,62701".
		if (StringUtils.isStringValid(countryStr)) {
			if (US.equalsIgnoreCase(countryStr) || USA.equalsIgnoreCase(countryStr)) {
				String zipStr = addressRequest.getPostalCode();
				if (StringUtils.isStringValid(zipStr))
					sb.append(zipStr);
			} else {
				sb.append(countryStr);
			}
		} else {
			//No country code - drop the trailing separator
			int len = sb.length();
			int i = len - 1;
			if (i >= 0 && sb.charAt(i) == ',') {
				sb.deleteCharAt(i);
			}
		}
		String resultStr = sb.toString();

		return resultStr;
	}


	//Helper method to avoid leaks
	// make sure you call this BEFORE imageView.setImageDrawable(null);
	public static void destroyImageView(ImageView imageView) {
		// The drawable must be a BitmapDrawable, or the cast throws. Its bitmap is recycled and
		// must not be drawn afterwards.
		destroyBitmapDrawable((BitmapDrawable) imageView.getDrawable());
	}


	public static void destroyBitmapDrawable(BitmapDrawable bitmapDrawable) {
		Bitmap bm = bitmapDrawable.getBitmap();
		bm.recycle();
	}

	/**
	 * Clears each background callback and recurses into every child before removeAllViews empties
	 * the group; removing the children first would leave them unvisited.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Native heap bytes in whole MiB by integer division; 5,500,000 bytes gives 5.
	 */
	public static int getMemoryAlloc() {
		return (int) (Debug.getNativeHeapAllocatedSize() / (1024 * 1024));
	}

	/**
	 * Builds a box of centre plus or minus half the spans, in degrees: left and right are
	 * longitudes, up is the lower latitude and down the higher. Halving uses integer division, so
	 * a centre latitude of 40000000 with span 2000001 gives up 39.0 and down 41.0.
	 */
	public static RectF getMapViewRectF(MapView mapView) {

		GeoPoint centerGp = mapView.getMapCenter();

		int lat = centerGp.getLatitudeE6();
		int lon = centerGp.getLongitudeE6();

		//get Lat/Lon span and convert it to float
		int latSpan = mapView.getLatitudeSpan();
		int lonSpan = mapView.getLongitudeSpan();
		final float left, up, right, down;

		left = (float) (lon - (lonSpan / 2)) / 1e6f;
		up = (float) (lat - (latSpan / 2)) / 1e6f;
		right = (float) (lon + (lonSpan / 2)) / 1e6f;
		down = (float) (lat + (latSpan / 2)) / 1e6f;

		RectF viewRect = new RectF(left, up, right, down);
		return viewRect;
	}

	/**
	 * Same box as getMapViewRectF, in microdegree ints, with x as longitude and y as latitude.
	 */
	public static Rect getMapViewRect(MapView mapView) {

		int w = mapView.getLongitudeSpan();
		int h = mapView.getLatitudeSpan();

		int cx = mapView.getMapCenter().getLongitudeE6();
		int cy = mapView.getMapCenter().getLatitudeE6();


		Rect result = new Rect(cx - (w / 2),
				cy - (h / 2),
				cx + (w / 2),
				cy + (h / 2));

		return result;
	}

 

	/**
	 * Copies the stream to its end one byte at a time and decodes it with the platform default
	 * charset. Closing the buffered wrapper also closes io. An IOException is logged and yields
	 * null.
	 */
	public static String getHttpResponseAsString(InputStream io) {
		String resultString = null;

		BufferedInputStream bis = new BufferedInputStream(io);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {

			int result = bis.read();
			while (result != -1) {
				byte b = (byte) result;
				buf.write(b);
				result = bis.read();
			}
			resultString = buf.toString();

			buf.close();
			bis.close();

		} catch (IOException e) {
			Log.e("JALTEREN", "getHttpResponseAsString()", e);
		}
		return resultString;
	}

	 
	/**
	 * Returns true only when this call did the recycling; null or already recycled bitmaps return
	 * false.
	 */
	public static boolean destroyBitmap(Bitmap bmp) {
		boolean result = false;

		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			result = true;
		}
		return result;
	}


	/**
	 * Returns UTF-8 bytes, or default-charset bytes if UTF-8 is reported unsupported. OAuthRequest
	 * uses this for its HMAC key and base string.
	 */
	public static byte[] bytesForString(String pString) {

		byte[] result;

		try {

			result = pString.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			result = pString.getBytes();
		}

		return result;
	}


	/**
	 * distanceResults[0] receives the distance in metres from the address to the Globals map
	 * centre, which returnMilesFromMeters then converts. A null address returns -1.
	 */
	public static double getDistanceInMilesFromMapCenterLatLong(Address address) {
		double returnMiles = -1;

		if (address != null) {
			float[] distanceResults = new float[3];
			Location.distanceBetween(address.getLatitude(),
					address.getLongitude(), Globals.sMapCenterLatitude,
					Globals.sMapCenterLongitude, distanceResults);
			returnMiles = returnMilesFromMeters(distanceResults[0]);
		}
		return returnMiles;
	}
	
	/**
	 * [1 meter = 0.000621371192 statute miles]
	 */
	private static final double METERS_IN_1_MILE = 0.000621371192;
	
	/**
	 * Rounds to two decimals through DecimalFormat "#.##"; US symbols keep a period that
	 * Double.valueOf can parse. For example, 5000 m gives 3.1068..., formatted as "3.11". Inputs
	 * of -1 or less return -1.
	 */
	public static double returnMilesFromMeters(double meters) {
		double returnedValue = -1;
		
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

		if (meters > -1) { 
			
			double temp = METERS_IN_1_MILE * meters;
			returnedValue = Double.valueOf(df.format(temp));
		}

		return returnedValue;
	}
	
	/**
	 * use to log the memory consumption.
	 */
	public static long getMemoryConsumption()
    {
		// Same MiB division as getMemoryAlloc, but returned as a long without the int cast.
		return Debug.getNativeHeapAllocatedSize() / (1048576L);
    }
}
