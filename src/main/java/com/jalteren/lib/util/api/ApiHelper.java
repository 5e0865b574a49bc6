package com.jalteren.lib.util.api;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Takes the activity's lifecycle calls for what differs between platform versions. From
 * Honeycomb on, the window has an action bar, which shows the app icon and the activity title;
 * older versions keep their title bar as it is.
 */
public class ApiHelper {

	protected final Activity mActivity;

	protected ApiHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Called while the activity is constructed, so it only keeps the activity: there is no window
	 * or resource yet.
	 */
	public static ApiHelper createInstance(Activity activity) {
		if (AndroidUtils.isHoneycombOrHigher()) {
			return new HoneycombApiHelper(activity);
		}
		return new ApiHelper(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	private static class HoneycombApiHelper extends ApiHelper {

		HoneycombApiHelper(Activity activity) {
			super(activity);
		}

		/**
		 * A theme without an action bar gives none, and nothing is done.
		 */
		@Override
		public void onStart() {
			final ActionBar actionBar = mActivity.getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
	}
}
