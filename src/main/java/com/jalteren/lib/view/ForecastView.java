/*
 * Shows a traffic forecast as a graph of travel times by departure time, with an ETA box and text
 * labels for the selected entry. The constructor inflates the layout and loads localized
 * traffic-condition labels into static fields that getRouteLabel reads. onFinishInflate then binds
 * the child views and gives the graph a RefreshHandler. Each message that handler receives runs
 * updateUI, which pushes the list, clock format and maximum travel time to the graph and ETA box,
 * picks the entry at the graph's current index, and has refreshControls fill the labels from it.
 * setTrip attaches a trip to an entry so that its distance and conditions appear on the next
 * refresh.
 */
package com.jalteren.lib.view;

import com.jalteren.lib.Constants;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.TravelTimeObject;
import com.jalteren.lib.connectedservices.entities.TripObject;
import com.jalteren.lib.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ForecastView extends LinearLayout
{
	private static final String TAG = "ForecastView";
	
	public class GetRouteHandler
	{
		private int m_index;
		
		public boolean overrideable() { return false;	}
		public boolean processData( Message msg ) { return true; }
		public void handleMessageInternal( Message msg ) { }
	}

	public class SetTravelTimesHandler
	{
		public boolean overrideable() { return false;	}
		public boolean processData( Message msg ) { return true; }
		public void handleMessageInternal( Message msg ) { }
	}

	
	private TextView travelTimeLbl, leaveDateLbl, leaveTimeLbl, distanceLbl, conditionsLbl;

	private LinearLayout textInfo;
	
	/**
	 * These English defaults are replaced by string resources every time a view is constructed;
	 * being static, the values are shared by all instances and by the static getRouteLabel.
	 */
	private static String mTrafficConditionsUnkown    = "No Traffic Data";
	private static String mTrafficConditionsClosed    = "Closed";
	private static String mTrafficConditionsStopAndGo = "Stop and Go";
	private static String mTrafficConditionsHeavy     = "Heavy";
	private static String mTrafficConditionsModerate  = "Moderate";
	private static String mTrafficConditionsFreeFlow  = "Free Flow";
	
	private ForecastControl forecastGraph;
	private ETABoxControl etaBox;

	private String mRouteID;
	
	/**
	 * The entry selected in the graph, set by updateUI and read by refreshControls; it is null
	 * until the first refresh.
	 */
	ForecastControl.TimeAndTrip currentObject;
	
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Entries are read by index in updateUI and setTrip, so any index used there must be within
	 * this vector's size.
	 */
	private Vector<ForecastControl.TimeAndTrip> mTimeAndRouteList = null;
	
	private boolean mUse24Clock = false;

	private static final int timeIncrement = 15;

	private static final int timecountersNumber = 36;

	public  ForecastView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The clock format is read before inflation so mUse24Clock is set before any refresh reads
		// it.
		setDateSettings( context );
		
		Resources res = context.getResources();
	
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, the inflated children become children of this layout, which is
		// what lets onFinishInflate find them by id.
		inflater.inflate(R.layout.view_forecast_graph, this, true);
    	mTimeAndRouteList = new Vector<ForecastControl.TimeAndTrip>();
    	
		mTrafficConditionsUnkown 	  = res.getString(R.string.traffic_condition_unkown);
		mTrafficConditionsClosed 	  = res.getString(R.string.traffic_condition_closure);
		mTrafficConditionsStopAndGo   = res.getString(R.string.traffic_condition_stop_and_go);
		mTrafficConditionsHeavy 	  = res.getString(R.string.traffic_condition_heavy);
		mTrafficConditionsModerate    = res.getString(R.string.traffic_condition_moderate);
		mTrafficConditionsFreeFlow 	  = res.getString(R.string.traffic_condition_free_flow);
	}

	/**	define is 24h format or not */
	private void setDateSettings( Context context ) 
	{
	    // A missing or non-numeric setting yields 12; any other stored number, such as 24, selects
	    // the 24-hour clock.
	    int val = Settings.System.getInt(context.getContentResolver(), 
	    Settings.System.TIME_12_24, 12 ); //default to 12 hour if cant find
	    
	    if( val == 12 ) //12 hour format
	    {
	    	mUse24Clock = false;	    	
	    }
	    else
	    {
	    	//24 hour format
	    	mUse24Clock = true;
	    }
	}
	
	@Override
	public void onFinishInflate() 
	{
		//find the views we need now
		forecastGraph   = (ForecastControl)findViewById(R.id.forecast_graph);
		// The graph sends messages to this handler to trigger updateUI; because it is created
		// here, it runs on the thread that inflated the view.
		forecastGraph.setHandler( new RefreshHandler() );


		etaBox = (ETABoxControl)findViewById(R.id.eta_box);
		leaveTimeLbl    = (TextView)findViewById(R.id.leave_time);
		leaveDateLbl    = (TextView)findViewById(R.id.leave_date);
		travelTimeLbl   = (TextView)findViewById(R.id.travel_time);
		distanceLbl 	= (TextView)findViewById(R.id.distance);
		conditionsLbl   = (TextView)findViewById(R.id.conditions);
		textInfo    	= (LinearLayout)findViewById(R.id.text_info);
		
		TextView leaveAtLabel = (TextView)findViewById(R.id.leave_at_label);
		
		// Sizing the ETA box text from the labels keeps the two displays visually consistent.
		etaBox.setArrivalTimeSize( leaveTimeLbl.getTextSize() );
		etaBox.setArrivalTimeLabelSize( leaveAtLabel.getTextSize());
		
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw( canvas );		
	}
	
	public Vector<TravelTimeObject> getTravelTimeList()
	{
		// The result keeps the list's order, so index i here matches entry i of the forecast list.
		Vector<TravelTimeObject> travelTimeList = new Vector<TravelTimeObject>( mTimeAndRouteList.size() );
		for( int i=0; i< mTimeAndRouteList.size() ; i++)
		{
			travelTimeList.add(mTimeAndRouteList.get(i).travelTime );
		}
		
		return travelTimeList;
	}
	
	/**
	 * The content of a message is ignored; every message causes a full refresh.
	 */
	public class RefreshHandler extends Handler
	{
		public void 
			handleMessage(Message msg) 
		{
			updateUI();
		}
	}

	private void
	updateUI()
	{
		forecastGraph.setUse24Clock( mUse24Clock);
		forecastGraph.setTimeAndRouteList( mTimeAndRouteList );

		// The largest travel time serves as the shared vertical scale for both the graph and the
		// ETA box.
		int maxTravelTimeMinutes = getMaxTravelTimeValue();
		
		forecastGraph.setMaxValue( maxTravelTimeMinutes );
		// The calendar holds the time the view was built, so this is a placeholder that
		// refreshControls overwrites with the real arrival time.
		etaBox.setArrivalTime( Utility.dateToTimeString( calendar.getTime(), mUse24Clock, "h:mm a"));
		etaBox.setMaxValue( maxTravelTimeMinutes );		
				
		textInfo.setVisibility( View.VISIBLE );
	
		// The arrow starts 10 px below the date label and 5 px past its right edge: a label with
		// bottom 40, left 20 and width 100 gives (125, 50). These positions are only meaningful
		// after layout.
		int lineStartY = leaveDateLbl.getBottom() + 10;
		int lineStartX = leaveDateLbl.getLeft() + leaveDateLbl.getWidth() + 5;
		forecastGraph.setArrowBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_forecastview_down_arrow) );
		forecastGraph.setCentralArrowStartCoords(lineStartX, lineStartY);

		
		// The graph's current index chooses the entry, and it must be a valid position in
		// mTimeAndRouteList.
		int currentObjectIndex = forecastGraph.getCurrentIndex();
		
		currentObject = mTimeAndRouteList.elementAt(currentObjectIndex);

		refreshControls();
	}

	private void 
	refreshControls()
	{
		forecastGraph.setUse24Clock( mUse24Clock );		

    	int travelTimeMinutes = currentObject.travelTime.mTravelTimeMinutes;
    	
		// Both dates start from the graph's selected departure time; only the arrival date is then
		// shifted by the travel time.
		Date leaveAtDate = forecastGraph.getCurrentDate(); 
		Date arrivalDate = forecastGraph.getCurrentDate();

		long arrivalTimeMsec = arrivalDate.getTime();

		// Minutes are converted to milliseconds: 45 minutes adds 2,700,000 ms.
		arrivalTimeMsec     += (long)(travelTimeMinutes * 60 * 1000);
		
		arrivalDate = new Date( arrivalTimeMsec ); 

		SimpleDateFormat dateformat = new SimpleDateFormat("EEE, MMM d");

		etaBox.setArrivalTime( Utility.dateToTimeString( arrivalDate, mUse24Clock, "h:mm a"));
		etaBox.setValue( currentObject.travelTime.mTravelTimeMinutes);	
		etaBox.setTrafficStatus( forecastGraph.getTrafficStatus() );
		
		leaveTimeLbl.setText( Utility.dateToTimeString( leaveAtDate, mUse24Clock, "h:mm a") );
		leaveDateLbl.setText( dateformat.format( leaveAtDate) );
		
		// Travel time is split into hours and minutes. For example, 135 gives "2:15 mins", 45
		// gives "45 mins" and 5 gives "05 mins".
		int travelHours = currentObject.travelTime.mTravelTimeMinutes / 60;
		int travelMinutes = currentObject.travelTime.mTravelTimeMinutes % 60;	
		
		String travelTimeFormatted;
		if (travelHours == 0)
			travelTimeFormatted = String.format( "%02d %s", travelMinutes, getContext().getString( R.string.unit_mins) );
		else	
			travelTimeFormatted = String.format( "%d:%02d %s", travelHours, travelMinutes, getContext().getString( R.string.unit_mins) );
		travelTimeLbl.setText(travelTimeFormatted);
 
		// Without a trip, the distance and conditions labels keep whatever they showed before.
		if( currentObject.trip != null )
		{
			// Distance and quality come only from the trip's first route.
			String distance = new StringBuilder(Double.toString(currentObject.trip.getRoute(0).getTotalDistance()) ).append(" ").append( getContext().getString( R.string.unit_miles) ).toString();
			distanceLbl.setText(distance);
			
	    	int routeQuality = currentObject.trip.getRoute(0).getRouteQuality(); 	    	
	    	
	    	int color = this.getRouteColor( routeQuality );
			
			etaBox.setColor( color );
	    	conditionsLbl.setTextColor( color );
			
			String conditions = this.getRouteLabel( routeQuality );
			
			conditionsLbl.setText(conditions);
		}
 
		etaBox.invalidate();
		forecastGraph.invalidate();
	}

	private int getMaxTravelTimeValue()
	{
		// Because max starts at 0, an empty list or one with no positive times gives 0.
		int max = 0;
		
		for( int i=0; i< mTimeAndRouteList.size(); i++)
		{
			int currentValue = mTimeAndRouteList.elementAt(i).travelTime.mTravelTimeMinutes;
			
			if (currentValue > max)
				max = currentValue; 
		}
		
		return max;
	}

	/**
	 * The index must already exist in the list, since this replaces the trip of an existing entry.
	 */
	void setTrip(int index , TripObject trip )
	{
		mTimeAndRouteList.elementAt(index).trip  = trip;
	}
	

	/**
	 * Stop-and-go and heavy both map to red, and any quality not listed here also stays red.
	 */
	public static int getRouteColor( int routeQuality )
	{
		int filterColor = Color.RED;
	    switch( routeQuality )
	    {
	    	case Constants.ROUTE_QUALITY_STOPANDGO:
	    		filterColor = Color.RED;
	    		break;
	    	case Constants.ROUTE_QUALITY_HEAVY:
	    		filterColor = Color.RED;
	    		break;
	    	case Constants.ROUTE_QUALITY_MODERATE:
	    		filterColor = Color.YELLOW;
	    		break;
	    	case Constants.ROUTE_QUALITY_FREEFLOW:
	    		filterColor = Color.GREEN;
	    		break;
	    	case Constants.ROUTE_QUALITY_CLOSED:
	    		filterColor = Color.GRAY;
	    		break;
	    }
	
	    return filterColor;
	}

	/**
	 * Unlisted qualities fall back to the unknown label. Before any view is constructed, the
	 * English defaults are returned.
	 */
	public static String getRouteLabel( int routeQuality )
	{
		String conditions;
    	
    	switch( routeQuality )
    	{
    		case Constants.ROUTE_QUALITY_STOPANDGO:
    			conditions = mTrafficConditionsStopAndGo;
    			break;
    		case Constants.ROUTE_QUALITY_HEAVY:
    			conditions = mTrafficConditionsHeavy;
    			break;
    		case Constants.ROUTE_QUALITY_MODERATE:
    			conditions = mTrafficConditionsModerate;
    			break;
    		case Constants.ROUTE_QUALITY_FREEFLOW:
    			conditions = mTrafficConditionsFreeFlow;
    			break;
    		case Constants.ROUTE_QUALITY_CLOSED:
    			conditions = mTrafficConditionsClosed;
    			break;
    		default:
    			conditions = mTrafficConditionsUnkown;
    			break;
    	}
    	
    	return conditions;
	}

	public void getRoutes(String RouteID)
	{
	}
}
