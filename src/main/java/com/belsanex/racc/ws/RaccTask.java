/*
 * Loads POIs for a map bounding box on a background thread. onPreExecute marks the overlay as
 * loading and shows the loading view. doInBackground records the box, fetches the XML through
 * RequestBuilder.getPois, parses it under the overlay.items lock and clusters under the mOverlays
 * lock. Failures reset the overlay's box to zeros and are reported in a toast near the top of the
 * screen; the task's own error takes precedence over the parser's. Cancelling also zeroes the box
 * and hides the loading view.
 */
package com.belsanex.racc.ws;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.overlays.RaccOverlay;
import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.utils.Language;
import com.jalteren.lib.view.CustomMapView;

import java.io.IOException;
import java.io.InputStream;

public class RaccTask extends AsyncTask<Void, Void, Void> {

	private double lat1=0, lon1=0, lat2=0, lon2=0;
	private int zoom = 0;
	
	RaccParser parser;
	Dialog dialog;
	
	RaccOverlay overlay;
	CustomMapView map;
	TrafficScreen activity;
	
	String error = "";
	
	/**
	 * Constructor
	 * @param act Activity
	 * @param map CustomMapView
	 * @param over RaccOverlay
	 * @param la1 lat1
	 * @param la2 lat2
	 * @param lo1 lon1
	 * @param lo2 lon2
	 * @param z Zoom
	 */
	public RaccTask(TrafficScreen act, CustomMapView map, RaccOverlay over,double la1, double lo1, double la2, double lo2,int z){
		this.overlay = over;
		this.map = map;
		this.activity = act;
		this.lat1 = la1;
		this.lon1 = lo1;
		this.lat2 = la2;
		this.lon2 = lo2;
		this.zoom = z;
	}
	
	@Override
	public void onPreExecute(){
		// While isLoading is true, RaccMiniTask leaves the loading view alone, so only this task
		// shows and hides it.
		overlay.isLoading = true;
		activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try{		
				// The box is widened by 0.005 degrees on each side before it is recorded and
				// requested. For example, lat1 41.40, lat2 41.38, lon1 2.15 and lon2 2.18 become
				// 41.405, 41.375, 2.145 and 2.185.
				overlay.updateCoordinates(lat1+0.005,lon1-0.005,lat2-0.005,lon2+0.005,zoom);
				// getPois takes longitude before latitude; its last argument is true when zoom is
				// below 15.
				InputStream in = RequestBuilder.getPois(lon1-0.005,lat1+0.005,lon2+0.005,lat2-0.005,Configuration.getLanguage(activity),zoom<15);
				parser = new RaccParser(activity,in,overlay);
				// RaccMiniTask takes the same mOverlays lock around cluster, so the two tasks
				// never cluster at the same time.
				synchronized (overlay.items) {
					parser.parse();
				}
				synchronized (overlay.mOverlays) {
					overlay.cluster(map);
				}
				}
		
		catch(IOException e){
			e.printStackTrace();
			// An IOException is shown as the localized server_error text; any other exception is
			// shown as its class name and message.
			error = Language.getString("server_error",activity);
			overlay.updateCoordinates(0,0,0,0,0);
		}
		catch(Exception e){
			e.printStackTrace();
			overlay.updateCoordinates(0,0,0,0,0);
			error = e.getClass().getName() + ": " + e.getMessage();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		
		try{
			overlay.isLoading = false;
			map.invalidate();
			activity.findViewById(R.id.loading).setVisibility(View.GONE);
			if(!error.equalsIgnoreCase("")){
				Toast t = Toast.makeText(this.activity,error, Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
				t.show();
			}
			else if(parser!=null && !parser.getError().equalsIgnoreCase("")){
				Toast t = Toast.makeText(this.activity, parser.getError(), Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
				t.show();
				}
		}catch(Exception e){
				e.printStackTrace();
		}
	}
	
	@Override
	protected void onCancelled(Void unused) {
		
		try{
			if(overlay!=null){
				// The box is zeroed as on failure, and isLoading is cleared so RaccMiniTask can
				// toggle the loading view again.
				overlay.updateCoordinates(0,0,0,0,0);
				overlay.isLoading = false;
			}
			if(activity!=null) activity.findViewById(R.id.loading).setVisibility(View.GONE);
		}
		catch(Exception e){}
	}

}
