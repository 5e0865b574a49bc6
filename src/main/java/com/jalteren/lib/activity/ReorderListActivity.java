/*
 * Lets the user drag saved locations into a new order and returns that order to the caller. The
 * incoming LocationEntity list, read from "jalteren_parcel_array", is wrapped in LocationIndexName
 * items that remember each entity's original index. A TouchListView's drop callback reorders the
 * adapter, and the adapter's backing list is m_array. Done writes each item's new position into
 * its entity's mExternalId and sends the list back. Cancel finishes without setting a result.
 */
package com.jalteren.lib.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.core.TrafficDebug;

import java.util.ArrayList;

public class ReorderListActivity extends ListActivity  
{
    /**
     * Members
     */
	private IconicAdapter      		         		m_adapter = null;
	/**
	 * Backing list of the adapter, so every adapter remove or insert reorders this list too.
	 */
	private ArrayList<LocationIndexName>       		m_array = null;
	/**
	 * Kept in the order it arrived; only mExternalId records the new order.
	 */
	private ArrayList<LocationEntity>		   		m_locations;

    /**
     * TouchListView Callbacks
     */
    private      TouchListView.DropListener     	    m_onDropListener     	= new TouchListView.DropListener()
														{
															@Override
															public void drop(int from, int to) 
															{
																// Moving an item is a remove followed by an insert
																// at the target. With A,B,C, drop(0,2) removes A to
																// give B,C, then inserts A at 2 to give B,C,A.
																LocationIndexName mLocationIndexName = m_adapter.getItem(from);

																m_adapter.remove( mLocationIndexName );
																m_adapter.insert( mLocationIndexName, to );
															}
														};
	@SuppressWarnings("unused")
	private      TouchListView.RemoveListener       m_onRemoveListener   	= new TouchListView.RemoveListener() 
														{
															@Override
															public void remove(int which) 
															{
																m_adapter.remove( m_adapter.getItem( which ) );
															}
														};

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate( icicle );
		
		setContentView( R.layout.list_view_reorder_points );
		
		Intent intent = getIntent();
		// With no extra or an empty list, onCreate returns before any adapter is set, and
		// onPrepareOptionsMenu then disables Done.
		if(intent == null || !intent.hasExtra("jalteren_parcel_array"))
			return;
		
		m_locations = intent.getParcelableArrayListExtra("jalteren_parcel_array");
		if(m_locations == null || m_locations.isEmpty())
			return;
		
		m_array = new ArrayList<LocationIndexName>( m_locations.size() );

		for ( int index = 0; index < m_locations.size(); ++index ) 
		{
			LocationEntity location = m_locations.get( index );
			TrafficDebug.LogI("ReOrderListActivity.onCreate, adding location to the array with name: " + location.mName + ", location id: " + location.mLocationId + ", external id: " + location.mExternalId);
			// The loop index is stored so that onReorderingDone can find the original entity after
			// the user reorders the list.
			m_array.add(new LocationIndexName( location.mName, index, location.mExternalId, location.mLocationId));
		}

        TouchListView tlv = (TouchListView) getListView();
        
        m_adapter = new IconicAdapter();
        setListAdapter( m_adapter );
        
        tlv.setDropListener( m_onDropListener );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    super.onCreateOptionsMenu(menu);

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.reorder_points_menu, menu);

	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
	    super.onPrepareOptionsMenu(menu);

	    // Done stays disabled unless m_locations holds entries, which is what lets
	    // onReorderingDone copy that list.
	    boolean enableDone = m_locations != null && !m_locations.isEmpty();
		MenuItem reorderDoneMenuItem = menu.findItem(R.id.menu_done_reordering);
		if (reorderDoneMenuItem != null)
			reorderDoneMenuItem.setEnabled(enableDone);
	    return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Shown on every resume, including returns from other screens.
		Toast.makeText(this, "Please select Done Reordering menu option once you are done reordering.", Toast.LENGTH_LONG).show();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	int id = item.getItemId();
    	if (id == R.id.menu_done_reordering)
    		onReorderingDone();
    	else if (id == R.id.menu_cancel)
    		onReorderingCanceled();
    	else
    		super.onOptionsItemSelected(item);
    	// Returns true for every item, including those passed to the superclass.
    	return true;
    }
    
    private void onReorderingCanceled()
    {
    	finish();
    }
    
    /**
     * onReorderingDone
     */
	private void onReorderingDone()
	{
		
		// The copy keeps the original order and holds the same entity objects, so setting
		// mExternalId below changes the entities that were passed in.
		ArrayList<LocationEntity> originalLocations = new ArrayList<LocationEntity>( m_locations );

		Intent intent = new Intent();
		if ( m_adapter != null && !m_adapter.isEmpty() && !originalLocations.isEmpty() )
		{
			// The new list position becomes the external id of each location
			for ( int index = 0; index < m_adapter.getCount(); ++index )
			{
				LocationIndexName locationIndexName = m_adapter.getItem( index );
				int originalIndex = locationIndexName.getIndex();
				// Items whose stored index is outside the list are skipped and leave their entity
				// unchanged.
				if (originalIndex >= 0 && originalIndex < originalLocations.size())
				{
					LocationEntity locationEntity = originalLocations.get(originalIndex);
					// Example: Home (index 0) and Work (index 1) are swapped. At position 0, Work
					// gets mExternalId 0; at position 1, Home gets 1.
					locationEntity.mExternalId = index;
				}
			}
			
			for (LocationEntity location : originalLocations) {
				TrafficDebug.LogI("ReOrderListActivity.done reordering, updated location name: " + location.mName + ", location id: " + location.mLocationId + ", external id: " + location.mExternalId);
			}
			
			// Send the modified list
			intent.putParcelableArrayListExtra("jalteren_parcel_array", originalLocations);
		}

		// RESULT_OK is sent even when no list was added, so the caller has to check for
		// "jalteren_parcel_array".
		setResult(RESULT_OK, intent);

		// Return to our caller
		finish();
	}
	
	/**
	 * LocationIndexName
	 */
    class LocationIndexName
    {
        /**
         * Holds a copy of one entity's name and ids, plus its original position in m_locations.
         */
        String m_name;
        int m_index;
        int m_externalId;
        int m_locationId;

        public LocationIndexName( String name, int index, int externalId, int locationId )
        {
            m_name = name;
            m_index = index;
            m_externalId = externalId;
            m_locationId = locationId;
        }
        
        public String getName() {
            return m_name;
        }
        
        public int getIndex() {
            return m_index;
        }

		public int getExternalId() {
			return m_externalId;
		}
    }
	
    /**
     * IconicAdapter
     */
	class IconicAdapter extends ArrayAdapter<LocationIndexName>
	{
		// ===========================================================
		// Constructors
		// ===========================================================
		
		/**
		 * Constructor
		 */
		IconicAdapter()
		{
			// Passing m_array makes it the adapter's own list, so getView can index m_array
			// directly and still follow drag reorders.
			super(ReorderListActivity.this, R.layout.row2, m_array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			View row = convertView;
			if (row == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				// Inflates against the parent for layout params without attaching, because the
				// list attaches the returned row itself.
				row = inflater.inflate(R.layout.row2, parent, false);
			}

			TextView label = (TextView)row.findViewById( R.id.reorder_list_row_label );

			label.setText( m_array.get( position ).getName() );

			return( row );
		}
	}
}
