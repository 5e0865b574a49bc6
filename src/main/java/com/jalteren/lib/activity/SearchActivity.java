/*
 * Shows a searchable list that merges place results from an address lookup with business results
 * from a Yelp search, and hands the picked entry back to the caller. A search disables the inputs
 * and runs AddressLocator.getAddress, which turns each found Address into a YelpBusiness row.
 * onAddressLookupCompleted then starts YelpEntity.doYelpSearch, whose handler appends the Yelp
 * results, re-sorts all rows by keyword match and distance, and re-enables the inputs. The last
 * term and results are kept in Globals so onCreate can restore them. A tap stores the chosen row
 * in Globals.sSelectedYelpBusiness and finishes with RESULT_OK.
 */
package com.jalteren.lib.activity;

import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalteren.lib.R;
import com.jalteren.lib.core.BaseListActivity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.search.YelpEntity;
import com.jalteren.lib.search.YelpEntity.YelpBusiness;
import com.jalteren.lib.util.AddressLocator;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//--------------------------------------------------------------------------------------------------------------	
public class SearchActivity extends BaseListActivity
{	
	/**
	 * The activity reads, clears and appends to this adapter's mBusinessResults directly, from the
	 * lookup callbacks and from the search handler.
	 */
	SearchAdapter mSearchAdapter = new SearchAdapter();	
	
//--------------------------------------------------------------------------------------------------------------	
	@Override
	public void onCreate(Bundle savedInstanceState) 	
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_search_activity);        
        mSearchAdapter = new SearchAdapter();        
        setListAdapter(mSearchAdapter);
        
        // Restores the text of the previous search, which the search handler saved in
        // Globals.sLastSearchTerm.
        if(StringUtils.isStringValid(Globals.sLastSearchTerm) == true)
        {        
        	 final EditText editTextSearch = (EditText) findViewById(R.id.edittext_search);
        	 editTextSearch.setText(Globals.sLastSearchTerm);        	 
        }  
        
        // Refills the list from the cached copy of the last results so the rows reappear without a
        // new search; a null or empty cache leaves the list empty.
        if(Globals.sLastSearchResults != null && Globals.sLastSearchResults.isEmpty() == false)
        {
        	mSearchAdapter.mBusinessResults.clear();
        	mSearchAdapter.mBusinessResults.addAll(Globals.sLastSearchResults);
        	mSearchAdapter.notifyDataSetChanged();
        }
	}
//--------------------------------------------------------------------------------------------------------------
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	// The position indexes mBusinessResults directly, the same list getView and getItem read,
    	// and the result screen reads this global back in its onCreate.
    	Globals.sSelectedYelpBusiness = new YelpBusiness(mSearchAdapter.mBusinessResults.get(position));

		setResult(RESULT_OK);		
		finish();
    }
//--------------------------------------------------------------------------------------------------------------    
	public void onSearchButtonClicked(final View view)
	{		
		final EditText editTextSearch = (EditText) findViewById(R.id.edittext_search);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
		String searchTerm = editTextSearch.getText().toString();
		
		// The second check runs on the trimmed text, so input made only of spaces is judged after
		// trimming and gets the same message.
		if (StringUtils.isStringValid(searchTerm))
		{
			final String trimmedSearchTerm = searchTerm.trim();

			if (StringUtils.isStringValid(trimmedSearchTerm))
			{
				// The button and text field stay disabled and the progress bar stays shown until
				// the handler built in onAddressLookupCompleted runs, so no second search can be
				// started meanwhile.
				view.setEnabled(false);
				editTextSearch.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				// Old rows are cleared first because both the address rows added below and the
				// Yelp rows added later are appended to this list.
				mSearchAdapter.mBusinessResults.clear();
				mSearchAdapter.notifyDataSetChanged();

				new AddressLocator(SearchActivity.this, new AddressLocator.AddressLocatorListCallback()
				{
					@Override
					public void onNoAddressFound()
					{
						// With no address found, the Yelp search still runs, so the list can end
						// up with business rows only.
						onAddressLookupCompleted(trimmedSearchTerm, view, editTextSearch, progressBar);
					}

					@Override
					public void onAddressListFound(List<Address> listAddress)
					{
						for (final Address f : listAddress)
						{	
							final YelpBusiness yb = new YelpBusiness();
							
							String name = f.getLocality();
							String address_line_0 = f.getAddressLine(0);
							String address_line_1 = f.getAddressLine(1);
							String address = "";
							
							// Falls back to the typed term when the locality is not valid, so the
							// row still has a title and survives sortResultsBasedOnKeywords, which
							// drops rows without a valid name.
							if(StringUtils.isStringValid(name) == false)
							{
								name = trimmedSearchTerm;
							}
							
							yb.name = name;		
							
							// Joins the first two address lines with a space: "1 Main St" and
							// "Springfield" give "1 Main St Springfield", and the first line alone
							// keeps a trailing space.
							if(StringUtils.isStringValid(address_line_0) == true)
							{
								address += address_line_0 + " ";
							}
						
							if(StringUtils.isStringValid(address_line_1) == true)
							{
								address += address_line_1;
							}
							yb.address = address;
							yb.geoPoint = Utility.createGeoPoint(f.getLatitude(), f.getLongitude());
							// 0 marks a city result
							yb.searchType = YelpBusiness.SEARCH_TYPE_GEOPOINT;
							double distance = Utility.getDistanceInMilesFromMapCenterLatLong(f);
							
							// A distance of -1.0 or less is not copied onto the row; getView and
							// the distance sort treat -1 as unknown.
							if(distance > -1.0)
							{
								yb.distance = distance;
							}
							
							mSearchAdapter.mBusinessResults.add(yb);
						}
						
						// Runs only after every address row has been added, so the Yelp results
						// are appended after them and both sets are sorted together.
						onAddressLookupCompleted(trimmedSearchTerm, view, editTextSearch, progressBar);
					}

				}).getAddress(trimmedSearchTerm);
			}
			else
			{				
				Toast.makeText(SearchActivity.this, "Please enter some text to search.", Toast.LENGTH_LONG).show();
			}
		}
		else
		{			
			Toast.makeText(SearchActivity.this, "Please enter some text to search.", Toast.LENGTH_LONG).show();
		}
	}
//--------------------------------------------------------------------------------------------------------------
	private void onAddressLookupCompleted(final String trimmedSearchTerm, final View searchView,
			final EditText editText, final ProgressBar progressBar)
	{
		// Every change to the list and the views happens inside handleMessage, after the Yelp
		// search reports back.
		Handler uiCallBack = new Handler()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg)
			{
				// A null msg.obj adds nothing, but the existing rows are still sorted and the
				// inputs re-enabled; a non-null obj must be an ArrayList of YelpBusiness for the
				// cast to hold.
				if(msg.obj != null)
				{
					mSearchAdapter.mBusinessResults.addAll((ArrayList<YelpBusiness>)msg.obj);
				}
    					
								
					// The sort returns a new list, so the adapter's field is replaced rather than
					// changed in place.
					mSearchAdapter.mBusinessResults = sortResultsBasedOnKeywords(
							trimmedSearchTerm, mSearchAdapter.mBusinessResults);
					
					setListAdapter(mSearchAdapter);
					mSearchAdapter.notifyDataSetChanged();
				
					// Stores a copy, so the clear at the start of the next search does not also
					// empty the cache that onCreate restores.
					Globals.sLastSearchResults = new ArrayList<YelpBusiness>(mSearchAdapter.mBusinessResults);
				
				searchView.setEnabled(true);
				editText.setEnabled(true);
				Globals.sLastSearchTerm = trimmedSearchTerm;
				progressBar.setVisibility(View.GONE);
			}
		};

		YelpEntity.doYelpSearch(trimmedSearchTerm, uiCallBack);
	}
//--------------------------------------------------------------------------------------------------------------		
	private ArrayList<YelpBusiness> sortResultsBasedOnKeywords(String trimmedSearchTerm,
			ArrayList<YelpBusiness> businessResults)
	{		
		// Returns a new list in every case, empty when the term is not valid or the input is null.
		ArrayList<YelpBusiness> sortedResultList = new ArrayList<YelpBusiness>();
		
		if (StringUtils.isStringValid(trimmedSearchTerm) == false || businessResults == null)
		{
			return sortedResultList;
		}
	
		ArrayList<YelpBusiness> startsWithBusinessList = new ArrayList<YelpBusiness>();
		ArrayList<YelpBusiness> containsBusinessList = new ArrayList<YelpBusiness>();
		ArrayList<YelpBusiness> noMatchBusinessList = new ArrayList<YelpBusiness>();
		
		// Both the term and each name are lowercased, so matching ignores case.
		trimmedSearchTerm = trimmedSearchTerm.toLowerCase();
		
		for (final YelpBusiness yelpBusiness : businessResults)
		{
			// Rows whose name is not valid are skipped and so are left out of the returned list.
			if(StringUtils.isStringValid(yelpBusiness.name) == false)
			{
				continue;
			}
			
			String businessName = yelpBusiness.name.toLowerCase();
			
			if (StringUtils.isStringValid(businessName))
			{
				// Each row lands in exactly one tier; for the term "pizza", "Pizza Place" starts
				// with it, "Joe's Pizza" contains it, and "Deli" matches neither.
				if (businessName.startsWith(trimmedSearchTerm))
				{
					startsWithBusinessList.add(yelpBusiness);				
				}
				else if (businessName.contains(trimmedSearchTerm))
				{
					containsBusinessList.add(yelpBusiness);
					continue;
				}
				else
				{
					noMatchBusinessList.add(yelpBusiness);
				}
			}
		}
		
		// Tiers are appended as starts-with, contains, then no-match, each sorted by distance
		// first, so a far prefix match still ranks above a near contains match.
		if(startsWithBusinessList.isEmpty() == false)
		{
			sortOnDistance(startsWithBusinessList);
			sortedResultList.addAll(startsWithBusinessList);
		}
		
		if(containsBusinessList.isEmpty() == false)
		{
			sortOnDistance(containsBusinessList);
			sortedResultList.addAll(containsBusinessList);
		}
		
		if(noMatchBusinessList.isEmpty() == false)
		{
			sortOnDistance(noMatchBusinessList);
			sortedResultList.addAll(noMatchBusinessList);
		}
		
		return sortedResultList;
	}
//--------------------------------------------------------------------------------------------------------------	
	private void sortOnDistance(ArrayList<YelpBusiness> businessList)
	{
		// Sorts in place, nearest first, with unknown distances (-1.0 or less) after every known
		// one: 2.5, -1, 0.8 become 0.8, 2.5, -1. Collections.sort is stable, so equal or
		// both-unknown rows keep their order.
		Collections.sort(businessList,  new Comparator<YelpBusiness>() {

			@Override
			public int compare(YelpBusiness bussiness1, YelpBusiness bussiness2)
			{
				
				if(bussiness1.distance > -1.0 && bussiness2.distance > -1.0)
				{
					if (bussiness1.distance < bussiness2.distance)
				   {
					   return -1;
					}
					else if(bussiness1.distance > bussiness2.distance)
					{
						return 1;
					}
				}
				else if(bussiness1.distance > -1.0)
				{
					return -1;
				}
				else if(bussiness2.distance > -1.0)
				{
					return 1;
				}
				
				return 0;	
			}
			
		});
	}
//--------------------------------------------------------------------------------------------------------------	
	private boolean isValidStarsImageResourceId(int resourceId)
	{
		boolean isValidStarsImageResourceId = false;
		
		// True only for the ten star drawables, so the 0 that getStarsImageResourceId returns for
		// an unmatched rating is rejected and the stars are hidden.
		if (resourceId == R.drawable.yelp_rating_stars_0
				|| resourceId == R.drawable.yelp_rating_stars_1
				|| resourceId == R.drawable.yelp_rating_stars_1_half
				|| resourceId == R.drawable.yelp_rating_stars_2
				|| resourceId == R.drawable.yelp_rating_stars_2_half
				|| resourceId == R.drawable.yelp_rating_stars_3
				|| resourceId == R.drawable.yelp_rating_stars_3_half
				|| resourceId == R.drawable.yelp_rating_stars_4
				|| resourceId == R.drawable.yelp_rating_stars_4_half
				|| resourceId == R.drawable.yelp_rating_stars_5)
		{
			isValidStarsImageResourceId = true;
		}
		
		return isValidStarsImageResourceId;
	}
//--------------------------------------------------------------------------------------------------------------
	private int getStarsImageResourceId(double rating)
	{
		int starsImageResouceId = 0;
		
		// Only exact half steps from 0 to 5 get a drawable; any other value, such as 3.7 or -0.5,
		// leaves 0.
		if ((rating > -1 && rating < 6))
		{
			if (rating == 0)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_0;
			}
			else if (rating == 0.5 || rating == 1.0)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_1;
			}
			else if (rating == 1.5)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_1_half;
			}
			else if (rating == 2.0)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_2;
			}
			else if (rating == 2.5)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_2_half;
			}
			else if (rating == 3.0)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_3;
			}
			else if (rating == 3.5)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_3_half;
			}
			else if (rating == 4.0)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_4;
			}
			else if (rating == 4.5)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_4_half;
			}
			else if (rating == 5.0)
			{
				starsImageResouceId = R.drawable.yelp_rating_stars_5;
			}
		}

		return starsImageResouceId;
	}
//--------------------------------------------------------------------------------------------------------------	
	class SearchAdapter extends BaseAdapter
	{
		/**
		 * Rows shown by the list; after each change from outside, notifyDataSetChanged must be
		 * called for the list view to redraw.
		 */
		ArrayList<YelpBusiness> mBusinessResults = new ArrayList<YelpBusiness>();
	    
	    public int getCount() 
	    {
	        return mBusinessResults.size();
	    }

	    public Object getItem(int index) 
	    {
	        return mBusinessResults.get(index);
	    }

	    public long getItemId(int index) 
	    {
	        // Uses the position as the row id, so ids follow the current order and change after a
	        // re-sort.
	        return index;
	    }

	    public View getView(int index, View oldView, ViewGroup parent)
	    {	       
	    	View v = oldView;

	    	// Reuses a recycled row view when given one; distance, stars and review count are each
	    	// shown or hidden on every call, so no value from the row's previous entry stays
	    	// visible.
	    	if (v == null)
	        {
	            LayoutInflater li = getLayoutInflater();
	            v = li.inflate(R.layout.list_view_search_row, null);
	        }
	    	
	        TextView titleTextView = (TextView) v.findViewById(R.id.list_view_row_search_title);  
	        TextView addressTextView = (TextView) v.findViewById(R.id.list_view_row_search_address);
	        ImageView iconImageView = (ImageView) v.findViewById(R.id.list_view_row_search_icon);    
	        ImageView imageViewStars = (ImageView) v.findViewById(R.id.list_view_row_search_starImages);	   
	        TextView reviewCountTextView = (TextView) v.findViewById(R.id.list_view_row_search_reviewcount);	 
	        
	        double distance = mBusinessResults.get(index).distance;
	        int searchType = mBusinessResults.get(index).searchType;
	        int resourceId = 0;
	        int reviewCount = mBusinessResults.get(index).reviewCount;
	        double rating = mBusinessResults.get(index).rating;
	        StringBuilder strbuffReviewCount = new StringBuilder();
	        
	        strbuffReviewCount.append("");
	        
	        int starsImageResourceId = getStarsImageResourceId(rating);
	                		
			// 0 marks a city result, 1 a business result
			if (searchType == YelpBusiness.SEARCH_TYPE_GEOPOINT)
			{
				resourceId = R.drawable.icon_search_city;
			}			
			else if (searchType == YelpBusiness.SEARCH_TYPE_YELP)
			{
				resourceId = R.drawable.icon_search_business;
			}
			
			// The icon is set only for the two known search types.
			if (resourceId == R.drawable.icon_search_business || resourceId == R.drawable.icon_search_city)
			{
				iconImageView.setImageResource(resourceId);
			}
	        
	        titleTextView.setText(mBusinessResults.get(index).name);	        
	        
	        TextView distanceTextView = (TextView) v.findViewById(R.id.list_view_row_search_distance);
	        // Any distance other than -1 is printed as the raw double, so 2.5 gives "2.5 Miles";
	        // -1 hides the label.
	        if(distance != -1)
	        {
	        	String miles = distance + " Miles";
	        	distanceTextView.setText(miles);
	        	distanceTextView.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	distanceTextView.setVisibility(View.GONE);
	        }
	        
	        addressTextView.setText(mBusinessResults.get(index).address);	
	        
	        if(isValidStarsImageResourceId(starsImageResourceId) == true)
	        {
	        	imageViewStars.setImageResource(starsImageResourceId);
	        	imageViewStars.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	imageViewStars.setImageBitmap(null);
	        	imageViewStars.setVisibility(View.GONE);
	        }
	        
	        // A count above -1 is shown: 0 gives "0 Reviews", 1 gives "1 Review" and 7 gives "7
	        // Reviews"; -1 or less hides the label.
	        if(reviewCount > -1)
	        {
	        	strbuffReviewCount.append(reviewCount);
	        	strbuffReviewCount.append(" ");
	        	
	        	String reviewStr = reviewCount == 1 ? "Review" : "Reviews";	        	
	        	
	        	strbuffReviewCount.append(reviewStr);	        	
	        	
	        	reviewCountTextView.setVisibility(View.VISIBLE);
	        	reviewCountTextView.setText(strbuffReviewCount.toString());	        		        		        
	        }
	        else
	        {
	        	reviewCountTextView.setVisibility(View.GONE);
	        }

	        return v;
	    }	    
	};
}
