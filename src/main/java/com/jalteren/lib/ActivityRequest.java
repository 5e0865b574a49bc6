/*
 * Request codes for activity results, each carrying one settable extra object that is shared
 * process-wide because each enum constant is a single instance.
 */
package com.jalteren.lib;

public class ActivityRequest {
    public static enum RequestCode {
        REQUEST_CREATE_USER_INCIDENT,
        REQUEST_SELECT_INCIDENT,
        REQUEST_SETTINGS,
        REQUEST_ROUTE_SELECTION,
        REQUEST_SEARCH,
        REQUEST_SEARCH_RESULTS,
        REQUEST_CONTACT_LIST,
        REQUEST_MAP,
        REQUEST_SPLASH_SCREEN,
        REQUEST_REORDER_POINTS;

        private Object mExtra;

        /**
         * Equals the ordinal, so reordering the constants changes every code.
         */
        public int code() { return ordinal(); }

        public void setExtra(Object obj) { mExtra = obj; }
        public int getExtraInt() { return getExtra(Integer.class); }
        public Object getExtra() { return mExtra; }
        private <T>T getExtra(Class<T> clas) {
            return clas.cast(mExtra);
        }
    }
}
