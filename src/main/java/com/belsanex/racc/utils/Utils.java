package com.belsanex.racc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Utilidades para el proyecto
 */
public class Utils {
	/**
	 * These hold 1 until getGeoPoint first stores a location.
	 */
	public static double actualLatitude = 1;
	public static double actualLongitude = 1;
	private static final double BARCELONA_LAT = 41.3999005265097d;
	private static final double BARCELONA_LON = 2.14145886821791d;
	private static final int MAX_DISTANCE = 5000;


	private static  PowerManager.WakeLock mWakeLock = null;

	/**
	 * Retorna si estamos en barcelona o no.
	 * Si estamos muy cerca, o con el centro del mapa o con sus limites tambien se considera estar en barcelona.
	 * Nos da igual estar 5-10 km más por zoom out.
	 */
	public static boolean isInBarcelona(MapView map) {
		GeoPoint gp = map.getMapCenter();
		double lat = gp.getLatitudeE6() / 1E6;
		double lon = gp.getLongitudeE6() / 1E6;
		// This is half the visible span in degrees, so lat ± latSpan are the top and bottom edges.
		// For example, a span of 20000 E6 units gives 0.01.
		double latSpan = map.getLatitudeSpan() / 2E6;
		double lonSpan = map.getLongitudeSpan() / 2E6;

		// True only when the fixed point lies strictly inside the visible rectangle. A point
		// exactly on an edge goes on to the corner distance checks below.
		if ((lat + latSpan > BARCELONA_LAT && lat - latSpan < BARCELONA_LAT)
				&& (lon - lonSpan < BARCELONA_LON && lon + lonSpan > BARCELONA_LON)) {
			return true;
		} else { // buscamos si está cerca
			// Outside the view, only the four corners are measured. The result is true if any
			// corner is under MAX_DISTANCE metres (distanceTo returns metres) from the fixed
			// point.
			Location l = new Location("Barcelona");
			l.setLatitude(BARCELONA_LAT);
			l.setLongitude(BARCELONA_LON);

			Location l2 = new Location("Barcelona");
			l2.setLatitude(lat + latSpan);
			l2.setLongitude(lon - lonSpan);
			if (l.distanceTo(l2) < MAX_DISTANCE) { // a 5km de barcelona
				return true;
			} else {
				l2.setLatitude(lat + latSpan);
				l2.setLongitude(lon + lonSpan);
				if (l.distanceTo(l2) < MAX_DISTANCE) { // a 5km
					return true;
				} else {

					l2.setLatitude(lat - latSpan);
					l2.setLongitude(lon - lonSpan);
					if (l.distanceTo(l2) < MAX_DISTANCE) { // a 5km de barcelona

						return true;
					} else {
						l2.setLatitude(lat - latSpan);
						l2.setLongitude(lon + lonSpan);
						if (l.distanceTo(l2) < MAX_DISTANCE) { // a 5km de barcelona
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Rotate a Drawable 
	 * 
	 * @param d image
	 * @param degrees for rotation
	 * @return new drawable
	 */
	public static Drawable rotateDrawable(Drawable d, float degrees) {
		Drawable rotateDrawable = null;
		try {
			// A drawable with no intrinsic size reports -1, and createBitmap rejects non-positive
			// sizes, so that case ends in the catch and null is returned.
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();

			/** create a blank bitmap of the same size as drawable */
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			/** draw the drawable into the bitmap */
			d.setBounds(0, 0, width, height);
			// This changes the bounds of the caller's drawable as well.
			d.draw(canvas);

			/** Create a matrix for drawing */
			Matrix matrix = new Matrix();

			/** Set the correct angle for the point */
			matrix.postRotate(degrees);

			/** Create a new bitmap and copy from old bitmap to new 
			 * using the matrix to guide us */
			Bitmap bitmapResult = Bitmap.createBitmap(bitmap, 0, 0, 
					width, height, matrix, true);

			/** create the result bitmap drawable */
			rotateDrawable = new BitmapDrawable(bitmapResult);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		// This is null on any failure. For angles that aren't multiples of 90, the bitmap is the
		// rotated bounding box, e.g. 100x100 at 45 degrees is about 141x141.
		return rotateDrawable;
	}

	/**
	 * Get the Id of a resource
	 * 
	 * @param name Name of the resource
	 * @param resType Type of the resource
	 * @param res Resource object
	 * @return Identifier
	 */
	public static int getResourceIdentifier(String name, String resType, Resources res) {
		// Returns 0 when no resource matches.
		return res.getIdentifier(name, resType, "com.belsanex.racc");
	}

	/**
	 * Get the a configured dateformat
	 * @param date
	 * @return date in the user's configured format
	 */
	public static String getFormattedDate(Activity act, Date date) {
		String dateFormat = android.provider.Settings.System.getString(act.getContentResolver(),android.provider.Settings.System.DATE_FORMAT);
		// The system setting can be unset or empty; the month-first pattern is used then.
		if(dateFormat==null||dateFormat.length()<1) {
			dateFormat = "M/d/yyyy";//default
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone( TimeZone.getDefault() );

		String finalFormat = sdf.format(date);
		return finalFormat;
	}

	public static String getFormattedDate(Activity act, String date) {
		// The literal text "NULL" is returned for empty input or a parse failure, never Java null.
		String finalFormat = "NULL";
		if(date==null||date.length()<1) {
			//default
		} else {
			
			// The input must be UTC with a literal Z and no fraction. Output uses the device zone,
			// so 23:30Z on one day prints as the next day in a zone ahead of UTC.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
			try {
				Date dateObj = sdf.parse(date);
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd'/'MM'/'yyyy");
				sdf2.setTimeZone( TimeZone.getDefault() );
				finalFormat = sdf2.format(dateObj);
			} catch (ParseException e) {
				
				e.printStackTrace();
			}

		}
		return finalFormat;
	}
	/**
	 * Set de date in the correct format
	 * @param date
	 * @return date in the given format
	 */
	public static String getFormattedTime(Date date, String timeFormat) {		
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);// TIME_12HOUR?TIME_24HOUR
		sdf.setTimeZone( TimeZone.getDefault() );
		String finalFormat = sdf.format(date);
		return finalFormat;
	}
	public static String getFormattedTime(Activity act, Date sourceDate) {
		// The setting defaults to 12 when unset, so only an explicit other value selects 24-hour.
		// The 12-hour pattern has no AM/PM marker.
		int timeFormatType = android.provider.Settings.System.getInt(act.getContentResolver(),android.provider.Settings.System.TIME_12_24, 12);
		String timeFormat;
		if(timeFormatType==12) {
			timeFormat = "h:mm";
		} else {
			timeFormat = "HH:mm";
		}
		return getFormattedTime(sourceDate, timeFormat);
	}
	public static String getFormattedTime(Activity act, String hora, String formatIn) {
		// Returns the text "NULL" when parsing fails.
		String finalFormat = "NULL";

		SimpleDateFormat sdf = new SimpleDateFormat(formatIn);// TIME_12HOUR?TIME_24HOUR
		// Parsed as UTC, then printed in the device zone, so "10:00" in a UTC+1 zone shows 11:00.
		sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
		try {
			Date dateObj = sdf.parse(hora);
			finalFormat = getFormattedTime(act, dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return finalFormat;
	}


	/**
	 * Keep the screen bright
	 * @param keepActive
	 * @param act
	 */
	public static void keepScreenOn(boolean keepActive, Activity act) {
		if (keepActive) {
			if (mWakeLock == null) {
				PowerManager pm =
					(PowerManager) act.getSystemService(Context.POWER_SERVICE);
				// The lock is created once from the first activity's PowerManager and shared
				// afterwards. ON_AFTER_RELEASE keeps the screen lit briefly after release.
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "RACC"); 
			}
			// Wake locks are reference counted by default, so acquiring only when not held keeps
			// one count and lets a single release() turn it off.
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} else {
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
	}

	/**
	 * Gets GeoPoint from Location
	 * 
	 * @param loc location
	 * @return geopoint
	 */
	public static GeoPoint getGeoPoint(Location loc) {
		// Side effect: the last coordinates are stored in the static fields. The int cast
		// truncates toward zero.
		actualLatitude = loc.getLatitude();
		actualLongitude = loc.getLongitude();
		return new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc
				.getLongitude() * 1E6));
	}

	public static boolean isValidDNI(Context context, String dni) {
		boolean correcto = false;
		// Null input throws here, outside the try. Any length other than 8 is accepted. Length 8
		// only requires the last character to be a letter.
		if (dni.equalsIgnoreCase("")) {
			Toast.makeText(context, Language.getString("errordnivacio", context), Toast.LENGTH_SHORT).show();
		} else {
			try {
				//validamos el dni
				if (dni.length() == 8) {
					String inicial = dni.substring(0,dni.length()-1);
					String letra = dni.substring(dni.length()-1,dni.length());
					if (letra.matches("[a-zA-Z]")){//CIF?
						correcto = true;
					} else {
						Toast.makeText(context, Language.getString("errordni", context), Toast.LENGTH_SHORT).show();
					}
				} else {
					correcto = true;
				}
			} catch (Exception e) {
				Toast.makeText(context, Language.getString("errordni", context), Toast.LENGTH_SHORT).show();
			}
		}
		return correcto;
	}

	/**
	 * Return true if application is running in a tablet, false it not.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isTablet(Context context) {
		boolean isTablet = false;
		try {
			// Large and xlarge layouts both count as a tablet. Any exception yields false.
			isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} catch (Exception e) {
		}
		return isTablet;
	}


	public static String getNowDate() {
		// Uses the device zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		return currentDateandTime;
	}

	public static boolean isValidDate(Context context, String oldDateStr) {
		boolean doOk = false;
		// Parsing is strict, so day 31 in a shorter month is rejected; trailing text is still
		// ignored.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		format.setLenient(false);
		try { 
			format.parse(oldDateStr);
			doOk = true;
		} catch (ParseException e) {
			Toast.makeText(context, Language.getString("errorfecha", context), Toast.LENGTH_SHORT).show();
		}
		return doOk;
	}
	/**
	 * Converts day/month/year into year-month-day digits without separators. Returns an empty
	 * string if parsing fails.
	 */
	public static String getValidDate(String oldDateStr) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Date dateObj = null;
		try { 
			dateObj = format.parse(oldDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		SimpleDateFormat postFormater = new SimpleDateFormat("yyyyMMdd");
		String newDateStr = postFormater.format(dateObj);
		return newDateStr;
	}
	/**
	 * This is the reverse of getValidDate. Returns an empty string if parsing fails.
	 */
	public static String transformToDate(String oldDateStr) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date dateObj = null;
		try { 
			dateObj = format.parse(oldDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy");
		String newDateStr = postFormater.format(dateObj);
		return newDateStr;
	}


	/**
	 * Download and return a bitmap using a URL as a String
	 * 
	 * @param url
	 * @return
	 * @throws IOException 
	 */
	public static Bitmap downloadBitmap(String url) throws IOException {
		// Every failure, including a non-200 status thrown above, ends in the catch and is
		// rethrown as one IOException with a generic message.
		final HttpClient httpClient = new DefaultHttpClient();
		try{
			//---------------------------
			// Send http get download bitmap
			//---------------------------
			final HttpUriRequest request = new HttpGet(url.toString());
			final HttpResponse response = httpClient.execute(request);

			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				throw new IOException("Download failed, HTTP response code " + 
						statusCode + " - " + statusLine.getReasonPhrase());
			}

			//Get the bitmap and ensure that it contains a valid bitmap
			final HttpEntity entity = response.getEntity();
			byte[] bytes = EntityUtils.toByteArray(entity);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and height (a quarter of the pixels), so 2000x1000 becomes
			// 1000x500. The result is null if the bytes are not an image.
			options.inSampleSize = 2;  // Use 1/2 of height and width
			// This allows us to reduce the size of a 4MB bitmap
			// to only 1MB

			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,options);
			return bitmap;
		}catch (Exception e) {
			throw new IOException("Download failed, error conecting");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
