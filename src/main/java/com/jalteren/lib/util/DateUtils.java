package com.jalteren.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /***
     * Returns a string representation of a date in ISO 8601 format
     * @param date The date to convert to an ISO 8601 string
     * @param isUsingTimezoneOffset Whether to include the timezone offset in the resulting time
     */
	public static String ISOStringFromDate(Date date, boolean isUsingTimezoneOffset) {
		// Each call builds a new SimpleDateFormat, because instances are not thread-safe and must
		// not be shared.
		SimpleDateFormat dateformat;
		String isoStringDate;
		
		if (!isUsingTimezoneOffset)
		{
			dateformat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");
			dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
			isoStringDate = dateformat.format(date).concat("Z");
		} else {
			dateformat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZ");
			String stringDate = dateformat.format(date);
			// The Z pattern yields an offset such as "-0800". Inserting a colon two characters
			// from the end gives the ISO 8601 form "-08:00".
			isoStringDate = new StringBuffer(stringDate).insert(stringDate.length()-2, ":").toString();
		}
		
		return isoStringDate;
	}
	
	/***
     * Returns a string representation of a date in ISO 8601 format, including the timezone offset
     * @param date The date to convert to an ISO 8601 string
     */
	public static String ISOStringFromDate(Date date) {
		// Produces the same output as the two-argument overload with isUsingTimezoneOffset true.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZ");
		String stringDate = dateformat.format(date);
		String isoStringDate = new StringBuffer(stringDate).insert(stringDate.length()-2, ":").toString();       

		return isoStringDate;
	}
	
    public static Date DateFromISOString(String date) {
    	String thisDate = date;
        Date result = null;
        // Null or empty input, or a parse failure, returns null.
        if (thisDate != null && thisDate.length() != 0) {
            if (thisDate.endsWith("Z")) {
            	// Removes every "Z", then reads the text as UTC. Parsing stops after the seconds,
            	// so trailing fractions or an offset are ignored.
            	thisDate =  date.replace("Z","");
            }
            
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");
            TimeZone tz = TimeZone.getTimeZone("UTC");
            dateformat.setTimeZone(tz);
            try {
                result = dateformat.parse(thisDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    public static Date DateFromISOStringNonUTC(String date) {
    	String thisDate = date;
        Date result = null;
        if (thisDate != null && thisDate.length() != 0) {
            if (thisDate.endsWith("Z")) {
            	thisDate =  thisDate.replace("Z","");
            }
            
            // With no time zone set, the text is read in the device's default zone.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");
            
            try {
                result = dateformat.parse(thisDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
