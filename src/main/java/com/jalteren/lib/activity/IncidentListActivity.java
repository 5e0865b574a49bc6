package com.jalteren.lib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.core.BaseListActivity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.incident.IncidentOverlayItem;
import com.jalteren.lib.incident.IncidentRequestor;
import com.jalteren.lib.incident.UgiOverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists traffic incidents, either passed in by the caller or fetched around the map center. The
 * tapped incident is returned as the result.
 */
public class IncidentListActivity extends BaseListActivity
                                  implements IncidentRequestor.IncidentRequestCallback
{

    /* Public Members */
    public static final String TAG = "IncidentListActivity";

    /* Protected Members */
    //Dialog Messages
    protected static final int DIALOG_LOADING = 1;
    /**
     * Dialog ids handled by createDialog. Any other id yields no dialog.
     */
    protected static final int DIALOG_ERROR = 2;

    //Current incidents stored for refreshing/deleting/etc
    protected ArrayList< Incident > mIncidentList = new ArrayList< Incident >();


    /*Adapter to display the incidents */
    ArrayAdapter< Incident > mListAdapater;
    IncidentRequestor mIncidentRequester = new IncidentRequestor();
    
    
 	/*
 	 * (non-Javadoc)
 	 * 
 	 * @see android.app.Activity#onCreate(android.os.Bundle)
 	 */
 	@Override
 	protected void onCreate(Bundle savedInstanceState) 
 	{
 	     super.onCreate(savedInstanceState);     
 	     setContentView(R.layout.content_incident_list_activity);
 	     
 	     //create adapter for list, getView function returns the formatted view for each list item
 	     mListAdapater =    new ArrayAdapter< Incident >(this, R.layout.list_view_incident_row, mIncidentList)
 	     { 
 		     @Override
 		     public View getView(int position, View convertView, ViewGroup parent) 
 		     {
 		         // Reuses the recycled row when the list supplies one and inflates only when there
 		         // is none.
 		         View row = convertView;
 		         
 		         if (row == null) 
 		         {
 		        	 LayoutInflater inflater = getLayoutInflater();
 		             row = inflater.inflate(R.layout.list_view_incident_row, null);
 		         }
 		         
 		         Incident inc = mIncidentList.get( position );
 		         
 		         //icon and text view
 		         ImageView icon = (ImageView) row.findViewById(R.id.icon);
 		         TextView title = (TextView) row.findViewById(R.id.title);
 		         TextView description = (TextView) row.findViewById(R.id.description);
 		         
 		         //set title
 		         title.setText( inc.shortDesc );
 		         
 		         
 		         int iconDrawable;
 		         // User-generated incidents take their icon from UgiOverlayItem and show the
 		         // reporter's community display name. Others use IncidentOverlayItem and the full
 		         // description.
 		         if ( Incident.isUserGenerated( inc ) )
 		         {
 		        	 iconDrawable = UgiOverlayItem.getIncidentDrawableId( inc.type );
 		        	 description.setText( "Reported by: " + inc.mCommunity.displayName);
 		         }
 		         else
 		         {
 		        	 iconDrawable = IncidentOverlayItem.getIncidentDrawableId( inc.type );
 		        	 description.setText( inc.fullDesc );
 		         }
 		         
 		         icon.setImageResource(iconDrawable);
 		         
 		         //return formatted list item
 		         return row;
 		     }
 		};  			
 	     
 		 this.getListView().setAdapter(mListAdapater);
 	}
 
 	@Override
	public void onResume()
	{
    	super.onResume();
    	// the requester is released in onPause
    	if (mIncidentRequester == null)
    	{
    		// getIncidents needs a live requester, and onPause leaves this field null.
    		mIncidentRequester = new IncidentRequestor();
    	}
		// Incidents passed by the caller take priority; a server request is made only when the
		// extra is absent. An extra that is null or empty leaves the list empty and only logs a
		// warning.
		Intent intent = getIntent();
		//if no intent exists, or no valid arraylist
		if(intent == null || !intent.hasExtra("jalteren_parcel_incident_array")){
			getIncidents();
		} else {
			ArrayList<Incident> incidents = intent.getParcelableArrayListExtra("jalteren_parcel_incident_array");
			
			// parcelable arraylist not null or empty, add incidents to adapter
			if ( incidents != null && incidents.size() > 0 ){
				mListAdapater.clear();
				for(Incident incident: incidents){
					mListAdapater.add(incident);
				}
			}
			else
			{
				Log.w( TAG, "parcelable arraylist of incidents was either null or empty" );
			}
		}

	}
	

	@Override
	public void onPause()
	{
        super.onPause();
        // Pending requests are cancelled before the requester is dropped; onResume creates a new
        // one.
        mIncidentRequester.cancelAnyRequests();
        mIncidentRequester = null;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{

	    super.onCreateOptionsMenu( menu );
	    
	    MenuInflater inflater = getMenuInflater();
	    // Reuses the my_points menu. Of its items, only menu_refresh is acted on in
	    // onOptionsItemSelected.
	    inflater.inflate( R.menu.my_points, menu );
	    
	    //remove menu options because we don't want them here
	    menu.removeItem( R.id.menu_create_point );
	    menu.removeItem( R.id.menu_delete_point );
	    menu.removeItem( R.id.menu_reorder_points );

	    return true;
	}

	/**
	 * Method executed after a user selects a item from the ActionMenu
	 */
 	@Override
 	public boolean onOptionsItemSelected( MenuItem item )
	{

		super.onOptionsItemSelected( item );
		
		int id = item.getItemId();
		
		if ( id == R.id.menu_refresh )
		{
			getIncidents();
		}
		
		// Returns true for every item, whatever the superclass reported.
		return true;
	}

	
/* Protected Methods */
	
	
	/*
	 * Create Dialog for loading a new event list
	 */
	private Dialog createLoadingDialog()
	{

		//Create a new dialog and prepare message and cancel behavior
		final ProgressDialog loadingDialog = new ProgressDialog(this);
		
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(getString(R.string.progress_bar_message_loading));
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

		   @Override
		   public void onCancel(DialogInterface dialog) 
		   {
		      //If the user cancels the loading, it's assumed they don't want to return to the main page
		      finish();
		   }
		});
		
		return loadingDialog;
	}
	
	/***
	 * This function creates a new Dialog based on the requested dialogID using
	 * a separate helper function
	 */
	@Override
	public Dialog createDialog( int dialogId )
	{
		Dialog dialog = null;
		//create the dialog
		switch(dialogId)
		{
		case DIALOG_LOADING:
			dialog = createLoadingDialog();
			break;
		case DIALOG_ERROR:
			dialog = createErrorDialog();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Called when the item in the list is clicked.
	 * Returns the selected incident to the calling activity as intent extra
	**/
 	@Override
    public void onListItemClick(ListView l, View v, int position, long id) 
 	{
 		// The position indexes mIncidentList directly because that same list backs the adapter.
 		Incident incObj = mIncidentList.get(position);
 		
 		//return intent to calling activity with intent, broadcasting of intent will be handled there

 		Intent intent = new Intent();
		// The caller reads the chosen incident from the "jalteren_parcel_incident" extra.
		intent.putExtra("jalteren_parcel_incident", incObj);
		setResult( RESULT_OK, intent );
		finish();
    }

	/**
	 * Error dialog displayed when unable to fetch incidents
	 */
	private Dialog createErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
		builder.setMessage( getString(R.string.error_connection_failed) )

		       .setPositiveButton( getString(R.string.button_text_ok), new DialogInterface.OnClickListener() 
		       {
		           @Override
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   // Acknowledging the error closes the screen, since there is nothing to
		        	   // list.
		        	   IncidentListActivity.this.finish();
		           }
		       });
		
		return builder.create();
	}


/*Private Methods*/
	 
	/**Show Loading Dialog with Simple Text
	 * Clear List
	 * Request incidents around the map center from the server
	 */
	private void getIncidents()
	{
		//show loading dialog
		showDialog(DIALOG_LOADING);
		//clear current list and adapter
		mListAdapater.clear();
		//request incidents from server
		mIncidentRequester.requestIncidentsRadius( Globals.sMapCenterLatitude, Globals.sMapCenterLongitude, 50F, this);
	}
	


	protected ArrayAdapter<Incident> getAdapter() {
		return mListAdapater;
	}

	/**
	 * The loading dialog shown by getIncidents is dismissed on both this path and onError. Results
	 * are appended, since getIncidents already cleared the list.
	 */
	@Override
	public void onIncidentRequestComplete(List<Incident> pIncidents)
	{
		addIncidentsToAdapter(pIncidents);
	    //dismiss loading dialog
	    dismissDialog(DIALOG_LOADING);
	}
	
	
	/**
	 * Adding through the adapter notifies the list view. The incidents land in mIncidentList,
	 * which backs it.
	 */
	protected void addIncidentsToAdapter(List<Incident> pIncidents)
	{
		//add all the incidents to the adapter
		for(Incident incident: pIncidents){
			mListAdapater.add(incident);
		}
	}
	
	/**
	 * Replaces the loading dialog with the error dialog; msg is not displayed.
	 */
	@Override
	public void onError(String msg) 
	{
		dismissDialog(DIALOG_LOADING);
		showDialog(DIALOG_ERROR); 
	}

}
