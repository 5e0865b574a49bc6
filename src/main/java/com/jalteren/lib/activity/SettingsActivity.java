/*
 * Settings screen built from a preferences XML resource, with two custom behaviors. The feedback
 * email preference gets the app version appended to its intent data, and if no app can handle that
 * intent it shows a message instead. Changing the incident display name sends a user update
 * request, and the name is saved locally only when that request succeeds.
 */
package com.jalteren.lib.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

/**
*This class controls the Settings activity.
*/
public class SettingsActivity extends PreferenceActivity 
{
	/**
	 * One UserUpdate request is reused for every name change; each change overwrites its
	 * "displayname" parameter before sending.
	 */
	CsRequest mRequest; 	
	private Intent m_feedbackIntent;
	final CsEvent.EventHandler mOpHandler = new CsEvent.EventHandler()
	{	
		@Override
		public void onCsEvent(CsEvent event)
		{
			CsEvent.Status code = event.EventStatus;
			if(code == CsEvent.Status.AuthExpired)
			{
				
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        mRequest = new CsRequest(CsRequest.Type.UserUpdate);
        addPreferencesFromResource(R.xml.preferences);
        
		Preference prefs = null;
		prefs = findPreference("feedbackMail");
		
		if(prefs != null)
		{
		    // Edits the preference's own intent, appending " - " and the app version to the data
		    // string; for a version 2.0 the data ends in " - 2.0".
		    m_feedbackIntent = prefs.getIntent();
		    Uri orgData = m_feedbackIntent.getData();
		    String newData = orgData.toString();
		    newData += " - " + Utility.getAppVersion(this);
		    m_feedbackIntent.setData(Uri.parse(newData));
		}
		
		prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				boolean result = false;
				
				if (preference.getKey().equalsIgnoreCase("feedbackMail") ) 
				{
					if(m_feedbackIntent == null)
					{
						m_feedbackIntent = new Intent(Intent.ACTION_SENDTO);
					}
										
			        PackageManager pm = getPackageManager();
			        // Returning true when no app resolves the intent consumes the click; returning
			        // false lets the preference launch its intent as usual.
			        if (null == pm || null == pm.resolveActivity(m_feedbackIntent, PackageManager.MATCH_DEFAULT_ONLY))
			        {
			            onEmailNotFound();
			            result = true;
			        }
				}
				return result;
			}
		});
		
        prefs = findPreference("incidentDisplayName");
        if (prefs != null) 
        {
        	prefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        	{
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) 
				{
					// Returning true accepts the new value at once, before the request finishes;
					// UserPreferences is updated separately, and only on success.
					boolean result = false;
					if (preference.getKey().equals("incidentDisplayName"))
					{
						final String name = newValue.toString();
						final String toastComplete = preference.getContext().getString(R.string.toast_update_complete);
						final String connectFailed = preference.getContext().getString(R.string.error_connection_failed);
						
						// Created with empty text so done can fill in the success or failure
						// message once the operation finishes.
						final Toast toast = Toast.makeText(preference.getContext(), "", Toast.LENGTH_SHORT);
						
						mRequest.setParameter("displayname", name);
						
						CsQuickOperation op = new CsQuickOperation(preference.getContext(),mOpHandler) 
						{
							@Override
							public void done(boolean result) 
							{
								String message = "";
								if(result)
								{
									UserPreferences.setIncidentDisplayName(name);
									message += toastComplete;
									
								}
								else
								{
									message += connectFailed;
								}
								toast.setText(message);
								toast.show();
							}		
						};
				        op.execute(mRequest);
						result = true;
					}
					return result;
				}
        	});
        }
    }

    //--------------------------------------------------------------------------------------------------------------	
	protected void onEmailNotFound()
	{
	    // Called from the feedback click listener when no app can handle the email intent.
	    TrafficDebug.LogW("Email client not set up !!");
        Toast.makeText(this, "Could not open your email client.", Toast.LENGTH_LONG).show();
	}
}
