package com.belsanex.racc.ws;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.belsanex.racc.R;
import com.belsanex.racc.overlays.RaccOverlay;
import com.jalteren.lib.view.CustomMapView;

/**
 * Class used for calling the cluster operation in the async task thread.
 */
public class RaccMiniTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Re-clusters the items already in the overlay without downloading anything.
	 */
	RaccOverlay overlay;
	CustomMapView map;
	Activity activity;
	String error = "";

	/**
	 * Creates the class for processing a cluster operation
	 * 
	 * @param act
	 *            Activity, context.
	 * @param map
	 *            CustomMapView itself.
	 * @param over
	 *            RaccOverlay used for adding the items to it.
	 */
	public RaccMiniTask(Activity act, CustomMapView map, RaccOverlay over) {
		this.overlay = over;
		this.map = map;
		this.activity = act;
	}

	/**
	 * Show the loading icon in the activity
	 */
	@Override
	public void onPreExecute() {
		// While a RaccTask load has isLoading set, that task owns the loading indicator, so this
		// one leaves it alone.
		if (!overlay.isLoading)
			activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	/**
	 * Run the cluster operation in the asynctask thread.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// This is the same mOverlays lock that RaccTask takes around cluster.
			synchronized (overlay.mOverlays) {
				overlay.cluster(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getClass().getName() + ": " + e.getMessage();
		}
		return null;
	}

	/**
	 * After clustering hide the loading and refresh the
	 * CustomMapView
	 */
	@Override
	protected void onPostExecute(Void unused) {
		map.invalidate();
		if (error.length() > 0)
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		if (!overlay.isLoading)
			activity.findViewById(R.id.loading).setVisibility(View.GONE);
	}

	@Override
	protected void onCancelled(Void unused) {
		if (!overlay.isLoading)
			activity.findViewById(R.id.loading).setVisibility(View.GONE);
	}
}
