/*
 * Draws a scrollable bar chart of forecast travel times, one bar per 15-minute interval, with a
 * time axis, a rotated axis caption and a central pointer bitmap that rests on the selected bar.
 * The owner must supply the max value, the TimeAndTrip list and the arrow bitmap. draw renders
 * nothing while maxBarValue is 0 or the list is null, and otherwise recomputes the layout from the
 * current height on every call. Horizontal drags change mShiftMinutes in whole intervals, which
 * slides the bars under the fixed pointer and selects the entry read by getCurrentIndex,
 * getCurrentDate, getCurrentTime and getTrafficStatus. Each accepted move is reported to the
 * handler as FORECAST_TIME_CHANGED.
 */
package com.jalteren.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalteren.lib.connectedservices.entities.RouteObject;
import com.jalteren.lib.connectedservices.entities.TravelTimeObject;
import com.jalteren.lib.connectedservices.entities.TripObject;
import com.jalteren.lib.util.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ForecastControl extends View {

    public final static int FORECAST_TIME_CHANGED = 0;

    // Colors used in drawing
    private final static Paint whitePaint = new Paint();

    static {
        // Fill colors
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
    }

	//Colors of bars
    private final static Paint greenPaint;
    private final static Paint grayPaint;
    private final static Paint yellowPaint;
    private final static Paint orangePaint;
    private final static Paint redPaint;

    static {
        // create and init the different bars colors
        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setAntiAlias(true);

        grayPaint = new Paint();
        grayPaint.setColor(Color.GRAY);
        grayPaint.setAntiAlias(true);

        yellowPaint = new Paint();
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setFakeBoldText(true);

        orangePaint = new Paint();
        orangePaint.setColor(Color.MAGENTA);
        orangePaint.setAntiAlias(true);
        
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setAntiAlias(true);
        
    }

	// Custom types containing the travel time and the trip
    public class TimeAndTrip {
        public TravelTimeObject travelTime;
        public TripObject trip;
    }

    /**
     * Horizontal dp per minute, so one 15-minute interval is 45 dp wide.
     */
    private final static float scale = 3f;
 
	//Coordinates of view elements
    private float chartHeight;
    private float arrowStartYCoord;
    private float markerStopYCoord;
    private float timestampStartYCoord;
    private float maxBarStopYCoord;
    private float maxBarHeight;
    private float barStartYCoord;
    private float centralArrowStartY;

   	private float mTextSize = 14f;
	
	// Horizontal starting point for arrows
    private float arrowStartXCoord = 15f;

	// Pixels between bars
    private final static float barSpacing = 8;
	private Vector<TimeAndTrip> mTimeAndRouteList;

	// Height of timestamp markers in pixels
    private final static float markerHeight = 15;

	// Number of intervals in the view
    private final static float timeMarkersCount = 36;

	// Duration of every interval in min
    private final static float timeIncrementMin = 15;

    private boolean mMouseDown;
    private float startX;
    private float previousShiftMinutes = 0;
    /**
     * Minutes the chart is scrolled past now, changed only in whole 15-minute steps by
     * onTouchEvent and bounded to 0..525.
     */
    private float mShiftMinutes = 0;
    /**
     * Captured once at construction; all labels and returned dates are relative to this instant.
     */
    private Date currentTime = Calendar.getInstance().getTime();
    private float mScreenDensity;


	private Handler mHandler;
	private boolean mUse24Clock;
	private Paint mTextPaint;

	private Bitmap arrowBitmap;
	
	private int maxBarValue = 0;
	/**
	 * Height of the three placeholder bars before now, set in init() to a rounded quarter of
	 * maxBarValue (60 gives 15).
	 */
	private int inactiveBarValue;

	/**
	 * Truncates the date in place to a multiple of min minutes counted from the epoch, using
	 * integer division; min 0 throws ArithmeticException.
	 */
	public void floorToMinutes(Date date, int min) {
		long timeMSec = date.getTime();
		timeMSec = timeMSec / (min * 60 * 1000);
		timeMSec = timeMSec * min * 60 * 1000;
		date.setTime(timeMSec);
	}

	public ForecastControl(Context context) {
		super(context);
		init(context);
	}

	public ForecastControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ForecastControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Converts the dp defaults to pixels; it runs once per constructor, so a second call would
	 * scale them twice.
	 */
	public void init(Context context) {
		mScreenDensity = context.getResources().getDisplayMetrics().density;
		mTextSize = mTextSize * mScreenDensity;
		arrowStartXCoord = arrowStartXCoord * mScreenDensity;
	}

	public void setUse24Clock(boolean mUse24Clock) {
		this.mUse24Clock = mUse24Clock;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Lays the chart out from the bottom edge up: tick marks end 15 dp above the bottom, labels
	 * sit 4 dp above it, the time axis is 8 dp above the ticks and the bar baseline 8 dp above the
	 * axis, which leaves maxBarHeight between that baseline and the 5 dp top margin.
	 */
	private void init() {
		int height = getHeight();

		chartHeight = 5f * mScreenDensity;

		markerStopYCoord = height - 15f * mScreenDensity;
		timestampStartYCoord = height - 4 * mScreenDensity;

		arrowStartYCoord = markerStopYCoord - 8 * mScreenDensity;

		barStartYCoord = arrowStartYCoord - 8 * mScreenDensity;
		maxBarStopYCoord = chartHeight;
		maxBarHeight = barStartYCoord - chartHeight;
		inactiveBarValue = Math.round(maxBarValue/4f);
	
		mMouseDown = true;
	}

	public void setCentralArrowStartCoords(int x, int y) {
		centralArrowStartY = (float) y;			
	}

	//Set the maximum bar value
	public void setMaxValue(int maxValue) {
		maxBarValue = maxValue;	
	}
	//Set the arrow picture
	public void setArrowBitmap(Bitmap picture) {
		arrowBitmap = picture;	
	}

	private void DrawBar(Canvas canvas, float min, Paint barPaint, int barHeight) {

			// The bar whose minute equals mShiftMinutes starts 25 dp left of center, under the
			// pointer, and others move 3 dp per minute of difference; width 480 px, density 1.5,
			// min 30 and shift 0 give 240 - 37.5 + 135 = 337.5 px.
			float markerXCoord = getWidth() / 2f - 25f * mScreenDensity + (min - mShiftMinutes) * scale * mScreenDensity;

			// Bars scrolled left of the vertical axis are skipped, label included.
			if (markerXCoord < arrowStartXCoord)
				return;

			String text = null;
			Date date;

			if (min == 0) {
				mTextPaint = yellowPaint;
				text = "Now";
			} else {
				mTextPaint = whitePaint;
				date = new Date(currentTime.getTime());
				// Labels count from the start of the current quarter hour, not from the exact
				// captured time; negative minutes give the quarters before it.
				floorToMinutes(date, (int) timeIncrementMin);
				date.setTime(date.getTime() + Math.round(min) * 60 * 1000);
	
				text = Utility.dateToTimeString(date, mUse24Clock);
			}

			mTextPaint.setTextSize(mTextSize);
			mTextPaint.setTextAlign(Align.CENTER);
			drawMarker(canvas, markerXCoord, text, barPaint, barHeight);		
	}

    private void drawMarker(Canvas canvas, float markerXCoord, String text, Paint barPaint, int barHeight){
        float markerXStopCoord;
        if (markerXCoord < getWidth()){
	        markerXStopCoord = markerXCoord + timeIncrementMin * scale * mScreenDensity;
	
	        whitePaint.setAntiAlias(true);
	        whitePaint.setStrokeWidth(1);
	
 	        //Draw small lines between the intervals
	        canvas.drawLine(markerXCoord, getHeight(), markerXCoord, getHeight() - markerHeight * mScreenDensity, whitePaint);
	        canvas.drawText(text, (markerXCoord + markerXStopCoord) / 2, timestampStartYCoord, mTextPaint);	
	        // The bar top drops below the top margin by the unused share of height; maxBarHeight
	        // 200, barHeight 30 and maxBarValue 60 put it 100 px below maxBarStopYCoord, while
	        // values above maxBarValue rise past the margin.
	        float currentBarYCoord = maxBarStopYCoord + (maxBarHeight - maxBarHeight * barHeight / maxBarValue);
	        // Insetting 8 dp on each side of the 45 dp interval leaves a 29 dp bar with a 16 dp
	        // gap to its neighbours.
	        canvas.drawRect(markerXCoord + 8 * mScreenDensity, currentBarYCoord, markerXStopCoord - 8 * mScreenDensity, barStartYCoord, barPaint);
    	}
    }

	//Draw the independent arrows
    private void drawArrows(Canvas canvas){
        // whitePaint is static and also used for ticks and labels, so each helper sets its own
        // stroke width and antialiasing before drawing.
        whitePaint.setStrokeWidth(2);
        whitePaint.setAntiAlias(false);
        
        //Horizontal time arrow
        canvas.drawLine(arrowStartXCoord, arrowStartYCoord, getWidth(), arrowStartYCoord, whitePaint);
        
        //Vertical travel time arrow
        canvas.drawLine(arrowStartXCoord, getHeight(), arrowStartXCoord, chartHeight, whitePaint);
     }

    private void drawLeftArrowText(Canvas canvas) {
        String arrowDescr = "Travel time along route";
        Rect textBounds = new Rect();
        whitePaint.getTextBounds(arrowDescr, 0, arrowDescr.length(), textBounds);
        float x = arrowStartXCoord;
        float y = arrowStartYCoord ;
        canvas.save();
        // Rotating -90 degrees about the axis origin makes the caption run upward along the
        // vertical axis; the 80 and 5 px offsets apply in the rotated frame and are not
        // density-scaled, and restore undoes the rotation.
        canvas.rotate(-90, x, y);
        whitePaint.setTextSize(mTextSize);
        canvas.drawText(arrowDescr, x + 80.f, y - 5.f, whitePaint);
        canvas.restore();
    }
    
	// Draw the central time pointer
    private void drawCentralArrow(Canvas canvas){
        whitePaint.setStrokeWidth(2);
        whitePaint.setAntiAlias(false);
        
        // Middle of the interval that DrawBar places at minute mShiftMinutes: 25 dp left of center
        // plus half of a 45 dp interval.
        float arrowXCoord = getWidth() / 2f - 25f * mScreenDensity + timeIncrementMin * scale * mScreenDensity / 2f;
        
        canvas.drawLine(0, centralArrowStartY, arrowXCoord, centralArrowStartY, whitePaint);
        float currentBarYCoord = getCurrentBarYCoord();
        canvas.drawLine(arrowXCoord, centralArrowStartY, arrowXCoord, currentBarYCoord, whitePaint);
        
        // Shifting by half the bitmap size centers the bitmap on the top of the selected bar.
        arrowXCoord = arrowXCoord - arrowBitmap.getWidth() / 2f;
        currentBarYCoord = currentBarYCoord - arrowBitmap.getHeight() / 2f;
        canvas.drawBitmap(arrowBitmap, arrowXCoord, currentBarYCoord, null);
     }

    private float getCurrentBarYCoord() {
    	float value;
		int index = getCurrentIndex();
		TimeAndTrip currentObject = mTimeAndRouteList.elementAt(index);
		int barValue = currentObject.travelTime.mTravelTimeMinutes;
        // Same formula as drawMarker, applied to the entry at getCurrentIndex, so the pointer
        // meets the top of that bar.
        value =  (maxBarStopYCoord + (maxBarHeight - maxBarHeight * barValue / maxBarValue));
        return value;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (maxBarValue!= 0 && mTimeAndRouteList != null){
	        init();
	
	        drawArrows(canvas);
	
			// Indices -3 through 35 give three gray past placeholders plus 36 real bars, so the
			// list must hold at least 36 entries.
			int startTimeIndex = (int) Math.floor(0-3) ;
			int endTimeIndex = (int) Math.floor(timeMarkersCount - 1);					
	
			// One Paint is reused for every real bar and recolored each time, with route 0's
			// quality color when the entry has a trip and gray otherwise.
			Paint barPaint = new Paint();
			
			for (int i = startTimeIndex; i <= endTimeIndex; i++) {
				if(i < 0){
					DrawBar(canvas, i * timeIncrementMin, grayPaint, inactiveBarValue);
				}
				else{
					TimeAndTrip timeAndRoute = mTimeAndRouteList.elementAt(i);
					int barValue = timeAndRoute.travelTime.mTravelTimeMinutes;
					if(timeAndRoute.trip!= null){
						RouteObject route = timeAndRoute.trip.getRoute(0);
						int routeColor = ForecastView.getRouteColor(route.getRouteQuality());
						barPaint.setColor(routeColor);
					}
					else{
						barPaint.setColor(Color.GRAY);
					}				
					DrawBar(canvas, i * timeIncrementMin, barPaint, barValue);
				}
			}
	        // Drawn after the bars so the caption and the pointer lie on top of them.
	        drawLeftArrowText(canvas);
			// Draw central forecast arrow
	        drawCentralArrow(canvas);
		}
    }


	public void setTimeAndRouteList(Vector<TimeAndTrip> timeAndRouteList) {
		this.mTimeAndRouteList = timeAndRouteList;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		try {
			// Any exception, including one from a null list, is swallowed, so the event still
			// leads to invalidate and is consumed.
			if (getCurrentIndex() < 0 || getCurrentIndex() > mTimeAndRouteList.size())
				return false;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				previousShiftMinutes = mShiftMinutes;
				mMouseDown = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mMouseDown) {
					float currentX = event.getX();
					// The drag is measured from the ACTION_DOWN position in raw pixels and
					// truncated to whole intervals: dragging 100 px left gives -100 / 3 / 15 =
					// -2.2, which becomes -2 intervals and +30 minutes, so moving left advances
					// time.
					int deltaPixels = (int) (currentX - startX);
					float deltaIntervals = deltaPixels / scale / timeIncrementMin;
					int numIntervalsDelta = (int) deltaIntervals;
					float m = -numIntervalsDelta * timeIncrementMin;

					mShiftMinutes = previousShiftMinutes + m;

					// Clamping to 0..525 minutes (35 intervals) ends the drag until the next
					// ACTION_DOWN and sends no message.
					if (Math.round(mShiftMinutes) > Math
							.round((timeMarkersCount + 0 - 1) * timeIncrementMin)) {
						mMouseDown = false;
						mShiftMinutes = (timeMarkersCount + 0 - 1) * timeIncrementMin;
					} else if (Math.round(mShiftMinutes) < 0) {
						mShiftMinutes = 0f;
						mMouseDown = false;
					} else {
						if (mHandler != null) {
							Message msg = Message.obtain(mHandler,
									ForecastControl.FORECAST_TIME_CHANGED);
							msg.arg1 = getCurrentIndex();
							msg.obj = null;
							msg.sendToTarget();
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mMouseDown = false;
			}
		} catch (Exception err) {
		}

		invalidate();

		return true;
	}

	public int getCurrentIndex() {
		// Truncates the shift to an interval index and clamps it into the list, which gives -1
		// when the list is empty.
		int index = (int) (mShiftMinutes / timeIncrementMin);
		if (index < 0) {
			index = 0;
		} else if (index >= mTimeAndRouteList.size())
			index = mTimeAndRouteList.size() - 1;
		return index;
	}

	public String getCurrentTime() {
		// Uses the local hour and minute of the captured time plus the shift, not floored and
		// always in 24-hour form; 23:50 plus 30 minutes gives 1460, formatted as 0:20.
		int totalMinutes = (int) (this.currentTime.getHours() * 60
				+ this.currentTime.getMinutes() + mShiftMinutes);
		int hours = (totalMinutes + 24 * 60) / 60 % 24;
		int min = totalMinutes % 60;
		return String.format("%d:%02d", hours, min);
	}

	public Date getCurrentDate() {
		long timeMSec = (long) (this.currentTime.getTime() + 60 * 1000
				* Math.floor(this.mShiftMinutes));
		Date date = new Date(timeMSec);

		// At index 0 the exact captured time is returned, and later indices are floored to their
		// quarter hour to match the bar labels.
		if (getCurrentIndex() > 0) {
			floorToMinutes(date, (int) timeIncrementMin);
		}

		return date;
	}

	/**
	 * The index here is shift/15, unclamped. Returns 1 if route 0 takes longer
	 * than at the previous index, 0 if shorter, 2 if equal or out of range, and 20 if either trip
	 * is null.
	 */
	public int getTrafficStatus() {
		int index = (int) (mShiftMinutes / timeIncrementMin);
		if (index < 1)
			return 2;
		if (index >= mTimeAndRouteList.size()) {
			return 2;
		}

		int trafficStatus = 2;

		// A shift of 45 minutes compares route 0 of entry 3 with that of entry 2.
		TripObject trip1 = mTimeAndRouteList.elementAt(index).trip;
		TripObject trip2 = mTimeAndRouteList.elementAt(index - 1).trip;

		if (trip1 != null && trip2 != null) {
			int route1Time = trip1.getRoute(0).getTravelTimeMinutes();
			int route2Time = trip2.getRoute(0).getTravelTimeMinutes();

			if (route1Time == route2Time)
				trafficStatus = 2;
			else if (route1Time > route2Time)
				trafficStatus = 1;
			else
				trafficStatus = 0;
		} else {
			trafficStatus = 20;
		}
		return trafficStatus;
	}
}
