/*
 * Shows a title-less screen whose layout hosts a list fragment of device and app diagnostics, and
 * lets the user email them. The fragment computes eleven strings once in onCreate, each from a
 * private helper that queries a system service, a Utility helper, Globals or the CsDataStore
 * singleton. It stores them in a static array shared by every fragment instance. An ArrayAdapter
 * renders the array with only row 0 enabled, and a click on row 0 joins rows 1 to 10 into the body
 * of a send intent offered through a chooser. Each reading is a label line, a newline, then the
 * value.
 */
package com.jalteren.lib.debug;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.util.Utility;

/**
 * Class implements an activity to display application debug information
 */
public class DebugActivity extends FragmentActivity
{
    /**
     * called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout resource supplies the whole UI; the activity adds no views or listeners of
        // its own.
        setContentView(R.layout.content_debug_list_frag);
    }

    public static class DebugListFragment extends ListFragment {
    	
    	/**
    	 * Static, so the array outlives fragment instances and is overwritten in place on each
    	 * onCreate. Its eleven slots match the eleven assignments below: index 0 is the action row
    	 * and 1 to 10 are readings.
    	 */
    	private static String[] sDebugItems = new String[11];
    	private static final String SEND_DEBUG_DATA = "Send Debug Data";

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{	
			super.onCreate(savedInstanceState);
			
			// The action must stay at index 0, because onListItemClick and the email loop both
			// assume readings start at index 1.
			sDebugItems[0]	= SEND_DEBUG_DATA;
			sDebugItems[1]	= getAppVersionStr();
			sDebugItems[2]	= getApiVersionStr();
			sDebugItems[3]	= getGPSEnabledStr();
			sDebugItems[4]	= getWifiEnabledStr();
			sDebugItems[5]	= getNetworkStateStr();
			sDebugItems[6]	= getCurrentCoordsStr();
			sDebugItems[7]	= getAuthExpireStr();
			sDebugItems[8]	= getDeviceTimeStr();
			sDebugItems[9]	= getServerTimeStr();
			sDebugItems[10]	= getMemFootprintStr();
	    	
	        // Values are computed once here, so the list does not refresh while the fragment stays
	        // alive.
	        setListAdapter(new ArrayAdapter<String> (getActivity(), android.R.layout.simple_list_item_1, sDebugItems) {

	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                TextView v;
	                // A fresh row comes from the superclass inflating simple_list_item_1, whose
	                // root is a TextView, which makes the cast valid; a recycled row is reused as
	                // is.
	                if(convertView == null) {
	                    v = (TextView) super.getView(position, convertView, parent);
	                } else {
	                    v = (TextView) convertView;
	                }
	
	                String item = getItem(position);
	                
	                // Needed for the recycled path, where the view still shows the text of the row
	                // it last displayed.
	                v.setText(item);
	                
	                // only the first row (send debug data) is clickable
	                if (position > 0) {
	                	// Both branches are needed because a recycled view may carry the enabled
	                	// state of whichever row used it before.
	                	v.setEnabled(false);
	                } else {
	                	v.setEnabled(true);
	                }
	                
	                return v;
	            }
	        });
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			
			// Taps on any reading row do nothing.
			if (position == 0) {
				String[] emailAddress = {"debug-reports@vendor.example"};
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Roadwise - Android Debug Data");
				
				StringBuilder sb = new StringBuilder();
				sb.append('\n'); // put email cursor on new line
				// Starts at 1 to leave out the action label; each reading is followed by a blank
				// line, e.g. "App Version:\n<version>\n\n".
				for (int i = 1; i < sDebugItems.length; i++) {
					sb.append(sDebugItems[i]).append('\n').append('\n');
				}
				
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
				// The chooser lets the user pick which installed app handles the send, and the
				// hosting activity starts it.
				getActivity().startActivity(Intent.createChooser(emailIntent, "Send Roadwise Debug Data..."));
			}
		}
		
		private String getAppVersionStr()
		{
			return new StringBuilder().append("App Version:\n").append(Utility.getAppVersion(getActivity())).toString();
		}

		private String getApiVersionStr()
		{
			return new StringBuilder().append("Android Version:\n").append(Utility.getSystemVersion()).toString();
		}
		
		private String getGPSEnabledStr()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("GPS Enabled:\n");
	        // Only the GPS provider is checked, so the result reflects that setting rather than
	        // whether a location fix exists.
	        LocationManager manager = 
	        		(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

	        // check if GPS provider is turned on
	        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	        	sb.append("YES");
	        else
	        	sb.append("NO");
	        
	        return sb.toString();
		}
		
		private String getWifiEnabledStr()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Wifi Enabled:\n");
	        ConnectivityManager connMan = 
	        		(ConnectivityManager)getActivity().getSystemService(
	        				Context.CONNECTIVITY_SERVICE);
	        
	        NetworkInfo networkInfo = null;
	        // YES requires the Wi-Fi network to be connected, so a radio that is on but not
	        // associated shows NO; a null manager or null NetworkInfo also yields NO.
	        if(connMan != null)
	        	networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        
	        if ((networkInfo != null) && networkInfo.isConnected())
	        	sb.append("YES");
	    	else 
	    		sb.append("NO");
	        
	        return sb.toString();
		}
		
		private String getNetworkStateStr()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Mobile Network:\n");
			
			TelephonyManager tm =
					(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			
			// Any network type not listed below prints UNKNOWN.
			int nt = tm.getNetworkType();
			switch (nt)
			{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				sb.append("1xRTT");
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				sb.append("CDMA");
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				sb.append("EDGE");
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				sb.append("EVDO_0");
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				sb.append("EVDO_A");
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				sb.append("GPRS");
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				sb.append("HSDPA");
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				sb.append("HSPA");
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				sb.append("HSUPA");
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				sb.append("UMTS");
				break;
			default:
				sb.append("UNKNOWN");
				break;
			}
			
			// Separates the type from the data state, e.g. "Mobile Network:\nHSPA,\tCONNECTED".
			sb.append(",\t");
			
			// States other than these three, such as DATA_SUSPENDED, print UNKNOWN.
			int ds = tm.getDataState();
			switch (ds)
			{
			case TelephonyManager.DATA_CONNECTED:
				sb.append("CONNECTED");
				break;
			case TelephonyManager.DATA_CONNECTING:
				sb.append("CONNECTING");
				break;
			case TelephonyManager.DATA_DISCONNECTED:
				sb.append("DISCONNECTED");
				break;			
			default:
				sb.append("UNKNOWN");
				break;
			}

			return sb.toString();
		}
		
		private String getCurrentCoordsStr()
		{
			// Reads the shared Globals fields as they stand when the fragment is created and
			// appends them in their default string form.
			return new StringBuilder().append("Current Coords:\n").append(
				Globals.mCurrentLatitude).append(", ").append(Globals.mCurrentLongitude).toString();
		}
		
		private String getAuthExpireStr()
		{
			// Formats the expiry millis with the device's time format from Utility, the same
			// formatter used for device and server time so the three compare side by side.
			return new StringBuilder().append("Auth Token Expires:\n").append(
					Utility.getTimeFormatFromMs(Utility.getSystemTimeFormat(getActivity()), 
					CsDataStore.getInstance().getAuthTokExpireTimeMs())).toString();
		}
		
		private String getDeviceTimeStr()
		{
			return new StringBuilder().append("Device Time:\n").append(
					Utility.getTimeFormatFromMs(Utility.getSystemTimeFormat(getActivity()), 
					System.currentTimeMillis())).toString();
		}
		
		private String getServerTimeStr()
		{
			return new StringBuilder().append("Server Time:\n").append(
					Utility.getTimeFormatFromMs(Utility.getSystemTimeFormat(getActivity()), 
					CsDataStore.getInstance().getServerTimeMs())).toString();
		}
		
		private String getMemFootprintStr()
		{
			// The value from Utility is followed by a tab and the unit "MB".
			return new StringBuilder().append("Mem Alloc:\n").append(
					Utility.getMemoryConsumption()).append("\t").append("MB").toString();
		}
    }
}
