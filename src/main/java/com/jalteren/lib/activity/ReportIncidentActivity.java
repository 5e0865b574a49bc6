package com.jalteren.lib.activity;

import com.jalteren.lib.Constants;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.phs.PhsRecorder;

public class ReportIncidentActivity extends Activity
{
    /* Public Members */
    public final static String TAG = "ReportIncidentActivity";
    
    /***
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState); 
	    setContentView(R.layout.content_report_incident_activity);
	}
    
    /**
     * Report a Police event.
     * @param view
     */
    public void onReportPolice( View view ) 
    {
		Intent intent = new Intent();
		// The "ReportIncidentActivity" extra carries the incident type: 6 here, 4 for an accident.
		intent.putExtra("ReportIncidentActivity", Constants.CS_INCIDENT_TYPE_POLICE); //send the Incident Type
		setResult(RESULT_OK, intent);
		
		UserPreferences.setShowUGIFlags(true);
        finish();
	}

    /**
     * Report an Accident.
     * @param view
     */
	public void onReportAccident( View view )
	{	
		Intent intent = new Intent();
		intent.putExtra("ReportIncidentActivity", Constants.CS_INCIDENT_TYPE_ACCIDENT); //send the Incident Type
		setResult(RESULT_OK, intent);
		
		UserPreferences.setShowUGIFlags(true);
        finish();
	
	}
	
	/**
	 * Start Turbo mode
	 * @param view
	 */
	public void onReportData(View view)
	{
		PhsRecorder.getInstance().startTurboMode();
		
		Intent intent = new Intent();
		// -2 tells the caller no incident type is sent. This path starts turbo mode instead and
		// leaves the UGI flag unchanged.
		intent.putExtra("ReportIncidentActivity", Constants.INCIDENT_TYPE_PHS_TURBO); //don't send the type
		setResult(RESULT_OK, intent);
		
        finish();
	}
	
}
