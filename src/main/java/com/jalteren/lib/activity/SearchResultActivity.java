/*
 * Shows details for the business picked in the search list, read from
 * Globals.sSelectedYelpBusiness, and can request a route to it. onCreate calls the
 * onContentViewSet hook, and init then fills the text fields, builds the review and details links
 * and passes the location to the onGetSearchResultGeoPoint hook. It also downloads the rating
 * image on a background thread, which hands the image to the UI through a Handler. The route
 * manager is fetched in onResume and stopped in onPause. The route button asks it for points, and
 * onRequestRoutePoints returns the route id to the caller and finishes.
 */
package com.jalteren.lib.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.R;
import com.jalteren.lib.core.BaseActivity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.route.RouteLocationManager;
import com.jalteren.lib.search.YelpEntity;
import com.jalteren.lib.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//--------------------------------------------------------------------------------------------------------------
public class SearchResultActivity extends BaseActivity implements RouteLocationManager.OnRequestRoutePointsHandler
{
    /**
     * Set in onResume; onPause and the route button use it after that.
     */
    protected RouteLocationManager mRouteManager;

    //--------------------------------------------------------------------------------------------------------------
    protected YelpEntity.YelpBusiness mSearchData;
    
    //--------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_search_result_activity);

        // Hook for subclasses, called after the layout is set and before init reads any views.
        onContentViewSet();

        // Set by SearchActivity when a row is tapped; without a business or a location the screen
        // closes with a message instead of calling init.
        mSearchData = Globals.sSelectedYelpBusiness;

        if ((mSearchData != null) && (mSearchData.geoPoint != null))
         {
             init();
         }
         else
         {
        	 Toast.makeText(this, "Unable to load search results at this time", Toast.LENGTH_LONG).show();
        	 finish();
         }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void init()
    {
        if (null != mSearchData)
        {
            if (null != mSearchData.geoPoint)
            {
            	// The hook gets a new GeoPoint built from the same E6 coordinates, not the stored
            	// object.
            	GeoPoint fixedGeopoint = new GeoPoint(mSearchData.geoPoint.getLatitudeE6(), mSearchData.geoPoint.getLongitudeE6());            	
                onGetSearchResultGeoPoint(fixedGeopoint);
            }

            final ImageView starsImg = (ImageView) findViewById(R.id.yelp_image_stars);
            TextView busName = (TextView) findViewById(R.id.yelp_business_name);
            TextView details = (TextView) findViewById(R.id.yelp_details_link);
            TextView busAddr = (TextView) findViewById(R.id.yelp_address);
            TextView busPhone = (TextView) findViewById(R.id.yelp_phone);
            TextView readRev = (TextView) findViewById(R.id.yelp_review_count);
            String revLink = "";
            String bNameLink = "";

            // Each field is filled only when its value is valid; otherwise the layout's own text
            // stays.
            if (StringUtils.isStringValid(mSearchData.name))
            {
                busName.setText(mSearchData.name);
            }

            if (StringUtils.isStringValid(mSearchData.address))
            {
                busAddr.setText(mSearchData.address);
            }

            if (StringUtils.isStringValid(mSearchData.phone))
            {
                busPhone.setText(formatPhoneNumber(mSearchData.phone));
            }

            // Both links need a mobile URL and a review count other than -1; with 12 reviews the
            // link reads "12 Reviews". The details view is made visible only in this branch.
            if (StringUtils.isStringValid(mSearchData.mobileUrl) && (mSearchData.reviewCount != -1))
            {
                revLink = "<a href='" + mSearchData.mobileUrl + "'>" + mSearchData.reviewCount + " Reviews</a>";

                bNameLink = "<a href='" + mSearchData.mobileUrl + "'>View Yelp Details</a>";

                readRev.setLinksClickable(true);
                readRev.setText(Html.fromHtml(revLink));
                // LinkMovementMethod makes the anchor built by Html.fromHtml respond to taps;
                // setting the text alone would not open the link.
                readRev.setMovementMethod(LinkMovementMethod.getInstance());

                details.setText(Html.fromHtml(bNameLink));
                details.setMovementMethod(LinkMovementMethod.getInstance());
                details.setVisibility(View.VISIBLE);
            }

            final String imgUrl = mSearchData.ratingImgUrl;

            if (StringUtils.isStringValid(imgUrl))
            {
                // Created in init, which runs from onCreate on the UI thread, so handleMessage
                // runs there and may touch the image view.
                final Handler handler = new Handler()
                {
                    public void handleMessage(Message message)
                    {
                        starsImg.setImageDrawable((Drawable) message.obj);
                    }
                };

                // The network fetch runs off the UI thread, and only the finished Drawable is
                // passed to the handler.
                Thread background = new Thread()
                {
                    public void run()
                    {
                        DefaultHttpClient mHttpClient = new DefaultHttpClient();
                        HttpGet mHttpGet = new HttpGet(imgUrl);
                        InputStream is = null;

                        try
                        {
                            HttpResponse mHttpresponse;
                            mHttpresponse = mHttpClient.execute(mHttpGet);
                            is = mHttpresponse.getEntity().getContent();
                            Drawable d = Drawable.createFromStream(is, "src");

                            // When either exception is caught no message is sent, and the stars
                            // image keeps what the layout set.
                            Message message = handler.obtainMessage(1, d);
                            handler.sendMessage(message);
                        }
                        catch (ClientProtocolException e)
                        {
                            TrafficDebug.LogW("ClientProtocolException " + e.getMessage());
                        }
                        catch (IOException e)
                        {
                            TrafficDebug.LogW("IOException " + e.getMessage());
                        }
                        finally
                        {
                            // Closes the stream and shuts down the client's connection manager
                            // whether or not the fetch succeeded.
                            if (is != null)
                            {
                                try
                                {
                                    is.close();
                                }
                                catch (IOException e)
                                {
                                    TrafficDebug.LogW("IOException " + e.getMessage());
                                }
                            }
                            mHttpClient.getConnectionManager().shutdown();
                        }
                    }
                };
                background.start();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        mRouteManager = RouteLocationManager.getInstance(this);
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        // Stops the route manager when leaving the screen; onResume fetches the instance again on
        // return.
        mRouteManager.stop();
        super.onPause();
    }

    //--------------------------------------------------------------------------------------------------------------
    public void onRouteButtonClicked(View view)
    {
        // 3840: "creating route" progress dialog
        showDialog(DIALOG_LOADING);
        // The result comes back through onRequestRoutePoints on this activity, which dismisses the
        // dialog.
        mRouteManager.requestRoutePoints(mSearchData.geoPoint, this);
    }

    //--------------------------------------------------------------------------------------------------------------
    public void onForecastButtonClicked(View view)
    {
        showProAdvert();
    }
    
	//--------------------------------------------------------------------------------------------------------------
    private void showProAdvert()
    {
        showDialog(1);
    } 

    //--------------------------------------------------------------------------------------------------------------	
    protected void onGetSearchResultGeoPoint(GeoPoint pt)
    {
    	// Do Nothing
    };
    
    //--------------------------------------------------------------------------------------------------------------	
    protected void onContentViewSet()
    {
    	// Do Nothing
    };

    //--------------------------------------------------------------------------------------------------------------
    private String formatPhoneNumber(String number)
    {
        // Returns an empty string when fewer than 7 characters remain after trimming; otherwise
        // splits after 3 and 6 characters, so "5551234567" becomes "(555) 123-4567" and "5551234"
        // becomes "(555) 123-4". Only leading and trailing spaces are removed.
        String formattedNumber = "";
        String cleaned = number.trim();
        if (cleaned.length() < 7)
        {
            return formattedNumber;
        }

        formattedNumber = new StringBuilder()
            .append('(').append(cleaned.substring(0, 3)).append(") ")
            .append(cleaned.substring(3, 6)).append("-")
            .append(cleaned.substring(6)).toString();  
        return formattedNumber;
    }

    //--------------------------------------------------------------------------------------------------------------      
    public void onRequestRoutePoints(final int searchRouteId)
    {
    	// dismissDialog, setResult and finish touch the UI, so they are posted to the UI thread.
    	// The caller receives the route id under "jalteren_route_id".
    	runOnUiThread(new Runnable() {
    		@Override
			public void run()
    		{
		    	// Closes the loading dialog opened by onRouteButtonClicked before the result is
		    	// returned.
		    	dismissDialog(DIALOG_LOADING);
		    	
		    	Intent intent = new Intent();
		    	intent.putExtra("jalteren_route_id", searchRouteId);
		    	setResult(RESULT_OK, intent);
		    	finish();
    		}
    		});
    }

}
