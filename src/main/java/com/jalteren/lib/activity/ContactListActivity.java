/*
 * Lists contacts' postal addresses, filtered by a name prefix typed into a search box, and runs a
 * new query on every text change. A tap shows a searching dialog, reads a name and an address from
 * the adapter's cursor, and passes the address to AddressLocator. On success, the found Address
 * and the contact name go back to the caller with RESULT_OK. On failure, the dialog is dismissed
 * and a toast is shown. The activity also implements the locator callback itself, and
 * onAddressListFound lets the user pick one of several addresses on the UI thread.
 */
package com.jalteren.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.jalteren.lib.R;
import com.jalteren.lib.core.BaseActivity;
import com.jalteren.lib.util.AddressLocator;

import java.util.List;

public class ContactListActivity extends BaseActivity implements AddressLocator.AddressLocatorCallback
{

    private static final String EMPTY_STRING = "";

    /**
     * Dialog id passed to showDialog and dismissDialog for the progress shown while an address is
     * looked up.
     */
    private static final int DIALOG_SEARCHING_PLACES = 3840;
    
    /**
     * The cursor's column order is fixed by this array: index 1 is NAME and index 4 is the second
     * DATA entry, which the click handler reads as the address.
     */
    final  String[] mSearchProjection = new String[] 
    { 
		Contacts.ContactMethods._ID, 
		Contacts.ContactMethods.NAME, 
		Contacts.ContactMethods.DATA, 
		Contacts.ContactMethods.AUX_DATA, 
		Contacts.ContactMethods.DATA 
	};
     
    /**
     * Source columns for the list rows, bound in order to the name and address views in
     * searchReduceContactList.
     */
    final String[] mSearchFields = new String[] 
    { 
		Contacts.ContactMethods.NAME, 
		Contacts.ContactMethods.DATA 
	};
    
    /**
     * Keeps only postal contact methods whose display name matches the single bound argument;
     * typing "Jo" binds "Jo%".
     */
    final String mSearchWhereClause = '(' + Contacts.ContactMethods.KIND + '=' + Contacts.KIND_POSTAL + ")" + " and " + '(' + Contacts.ContactMethods.DISPLAY_NAME + " like ?)";
     
    
    // Common
    private ListView mContactList;
    SimpleCursorAdapter mAdapter;

    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_contactlist_activity);
        
        mContactList = (ListView)findViewById(R.id.contactListView);
        
        // Captured by the anonymous listeners below as the Context for AddressLocator and the
        // failure toast.
        final ContactListActivity activity = this;

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		(ContactListActivity.this).showDialog(DIALOG_SEARCHING_PLACES);

        		//Find the address of the contact clicked on, kick off task to geo-locate it, and return product of search when complete
    			Cursor cursor = mAdapter.getCursor();
    			
    			// Reads from wherever the adapter's cursor currently stands, using projection
    			// columns 1 (NAME) and 4 (DATA).
    			final String contactName = cursor.getString(1);
    			// Declared final so that the locator callback can pass the name back in the result
    			// Intent.
    			final String addressInput = cursor.getString(4);

    			(new AddressLocator(activity, new AddressLocator.AddressLocatorCallback()
        		{
        			@Override
					public void onAddressFound(final Address addressOutput)
					{
        				complete(addressOutput);
					}

					@Override
					public void onNoAddressFound()
					{
						(ContactListActivity.this).dismissDialog(DIALOG_SEARCHING_PLACES);
						Toast.makeText
						( 
		        					activity, 
		        					ContactListActivity.this.getString( R.string.error_address_lookup_failed ), 
		        					Toast.LENGTH_SHORT
		        				).
		        				show();
					}

        			// Runs only on success. It dismisses the searching dialog and hands the
        			// address and contact name back under "jalteren_address" and
        			// "jalteren_location_name".
        			void complete(final Address address)
        			{
        				(ContactListActivity.this).dismissDialog(DIALOG_SEARCHING_PLACES);
        				
        				//Shove address into Intent and exit Activity, returning to the Activity that called this Activity
            			final Intent returnIntent = ContactListActivity.this.getIntent();
            			returnIntent.putExtra( "jalteren_address", address );
            			returnIntent.putExtra( "jalteren_location_name", contactName );
            			ContactListActivity.this.setResult( Activity.RESULT_OK, returnIntent );
            		     ContactListActivity.this.finish();
        			}
        		})).execute(addressInput);
    		} 
        });
        
        final EditText searchInputTextView = (EditText)findViewById(R.id.search_text);

        searchInputTextView.addTextChangedListener(new TextWatcher() 
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				searchReduceContactList( s.toString() );
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        // Fills the list before anything is typed, through the same query path that the text
        // watcher uses.
        searchReduceContactList( EMPTY_STRING );
    }

    /**
     * Each call runs a fresh managed query and replaces the adapter outright, so the list always
     * reflects the latest search text.
     */
    void searchReduceContactList( CharSequence inputSearchText )
    {
    	// Names starting with the typed text
    	String[] whereInputArgs = new String[] { inputSearchText.toString() + "%" };
   
        Cursor c = managedQuery
        (
			 	Contacts.ContactMethods.CONTENT_URI, 
			 	mSearchProjection, 
			 	mSearchWhereClause, 
			 	whereInputArgs, 
			 	null 
		) ;
        
        mAdapter = new SimpleCursorAdapter
        (
		 	this, 
		 	R.layout.quick_contacts, 
		 	c, 
		 	mSearchFields,
        	new int[]{ R.id.contactlist_name, R.id.contactlist_address }
    	);
       
        // Swapping the adapter also changes what the click handler's mAdapter.getCursor() returns.
        mContactList.setAdapter(mAdapter);		
    }

    public Location lastKnownLocation()
    {
        return null;
    }
    
    
	@Override
	public void onAddressFound(Address address) {
		}

	/**
	 * Runs on the UI thread because it builds and shows a dialog. When there is exactly one
	 * address, it is passed straight to onAddressFound. Any other count, including zero, builds a
	 * chooser with one item per address.
	 */
	public void onAddressListFound(final List<Address> addressList) {
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				final int n = addressList.size();
				if (n != 1)
				{
					final CharSequence[] itemList = new CharSequence[n];

					for (int i = 0; i < n; ++i)
					{
						final Address address = addressList.get( i );
						final String line = new StringBuilder().append( address.getAddressLine( 0 ) ).append( '\n' ).append( address.getAddressLine( 1 ) ).toString();
						
						itemList[ i ] = line;
					}

					final AlertDialog.Builder builder = new AlertDialog.Builder( ContactListActivity.this );
					
					builder.setTitle( "Did you mean...?" );
					builder.setItems( itemList, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int item ) 
						{

							// The tapped item index matches the list index, so the chosen Address
							// is forwarded unchanged.
							onAddressFound( addressList.get( item ) );
						}
					});
					
					final AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					onAddressFound( addressList.get( 0 ) );
				}
			}
		});

	}

	@Override
	public void onNoAddressFound() {
	}
}
