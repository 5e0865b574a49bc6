/*
 * Holds a 30-day vehicle ID lifetime in seconds and a settable anonymous vehicle ID.
 */
package com.jalteren.lib;

public class Config {
    public static final int VEHICLE_ID_EXPIRE = 60 * 60 * 24 * 30; // 30 days
    public static String ANONYMOUS_VEHICLE_ID;

}
