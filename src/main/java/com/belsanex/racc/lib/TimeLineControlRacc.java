/*
 * Draws a draggable horizontal timeline of quarter-hour markers around the current time and
 * reports the chosen offset to a Handler. Touch drags change shiftPixels, the one scroll value
 * that draw, DrawTimeStamp and the time-span getters all read, while sScale, recomputed in
 * onLayout from the width, converts between pixels and minutes. On release the offset is snapped
 * to a 15-minute step and clamped to the marker range. Half a second later notifyTimer posts the
 * span in milliseconds, but only if the offset moved. refresh re-reads the clock so the labels
 * follow real time.
 */
package com.belsanex.racc.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belsanex.racc.R;
import com.belsanex.racc.utils.Language;

import java.util.Calendar;

public class TimeLineControlRacc extends View { 

	/**
	 * Static, so every instance shares the density read by the latest initSettings call.
	 */
	protected static float sDensity = 1;
	private static final String TAG = "TimeLineControl";
	private int sLeaveTextPadding = 10;
	private int sTimeMarkersPadding = 0;
	private int sTimeTextSize = 12;
	private int sLeaveTextSize = 12;
	private int sNowTextSize = 14;
	private final int timeIncrement = 15;
	/**
	 * Number of markers after "now"; it also bounds scrolling, so 48 markers allow 48 * 15 = 720
	 * minutes ahead.
	 */
	private int timeMarkersCount = 48; // TODO: find a logical name        	
	/**
	 * Pixels per minute, shared by all instances and set from the width in onLayout; a 600 px wide
	 * view gives round(600/75) = 8.
	 */
	private static int sScale=4;
	private Calendar mCalendar = Calendar.getInstance();
	private Calendar mCalFormat = Calendar.getInstance();
	protected Bitmap mBackground;       
	protected Paint mTimeStampPaint;
	protected Paint mNowLabelPaint;
	protected Paint mTextDisabledPaint;
	protected String mLabelText;
	protected String mNowText;
	private Paint mLabelPaint;
	private float startX;
	/**
	 * Current minute rounded to the nearest increment, so 37 becomes 30 and 53 becomes 60, which
	 * DrawTimeStamp carries into the next hour.
	 */
	private int mStartMinute;
	private int initMinutesShift = 0;
	/**
	 * Offset at the last notification or touch-down; notifyTimer compares against it so an
	 * unchanged position sends nothing.
	 */
	private int previousShiftPixels = 0;
	// number of pixels dragged
	private int shiftPixels = 0;
	protected float mWidth;
	protected float mHeight;
	private Bitmap middlePointer;
	private boolean mEnabled = true;
	private Handler mTimer = new Handler();
	private ColorFilter mPointerFilter;
	private Handler mHandler;
	private boolean mUse24HourClock;

	public TimeLineControlRacc(Context context) {
		super(context);
		initSettings(context);		
	}

	public TimeLineControlRacc(Context context, AttributeSet attrs) {
		super (context, attrs);
		initSettings(context);
	}

	public TimeLineControlRacc(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		initSettings(context);
	}

	@Override 
	public void setEnabled(boolean isEnabled) { 
		// When disabled, the gray SRC_IN filter tints everything drawn with mTextDisabledPaint,
		// including the middle pointer bitmap.
		mEnabled = isEnabled; 
		if (mEnabled) {
			mTextDisabledPaint.setColorFilter(null);
		} else {
			mTextDisabledPaint.setColorFilter(mPointerFilter);
		}
		invalidate();
	} 

	public void setMarkerCount(int mCount){
		timeMarkersCount = mCount;
	}

	public int getMarkerCount(){
		return timeMarkersCount;
	}

	public int getTimeIncrement(){		
		return timeIncrement;
	}

	public void initSettings(Context context) {
		mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_timeline2);
		mLabelPaint = new Paint();
		mLabelPaint.setColor(0xFF000000);
		mLabelPaint.setAntiAlias(true);
		mLabelPaint.setTextSize(20F);
		setDateSettings(context);
		
		// Paddings and text sizes below are given in dp and become pixels here.
		sDensity = context.getResources().getDisplayMetrics().density;
	
		sLeaveTextPadding = (int)(sLeaveTextPadding * sDensity);
		sTimeMarkersPadding = (int)(sTimeMarkersPadding * sDensity);
		sTimeTextSize = (int)(sTimeTextSize * sDensity);
		sLeaveTextSize = (int)(sLeaveTextSize * sDensity);
		sNowTextSize = (int)(sNowTextSize * sDensity);


		mPointerFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		mStartMinute = Math.round((float)mCalendar.get(Calendar.MINUTE) / (float)timeIncrement) * timeIncrement;

		shiftPixels = 0;

		// Falls back to a second drawable if the first resource cannot be decoded.
		if (mBackground == null){
			mBackground = BitmapFactory.decodeResource(getResources(),
					R.drawable.timeline_background);
		}

		if (middlePointer == null) {
			middlePointer = BitmapFactory.decodeResource(getResources(), 
					R.drawable.forecast_middle);
		}

		mLabelText = "";	

		mNowText = Language.getString("now", context);

		mTimeStampPaint = createTimeStampPaint();
		mNowLabelPaint = createNowLabelPaint();
		mTextDisabledPaint = createTextDisabledPaint();

	}


	public void refreshText(){
		mNowText = Language.getString("now", getContext());
	}

	protected Paint createTimeStampPaint() {
		Paint paint = new Paint();
		paint.setColor(0xFFFFD600);
		paint.setAntiAlias( true );
		return paint;
	}

	protected Paint createNowLabelPaint() {
		Paint paint = new Paint();		
		paint.setColor(0xFFFFD600);
		paint.setAntiAlias( true );

		return paint;
	}

	protected Paint createTextDisabledPaint() {
		Paint paint = new Paint();		
		paint.setColor(Color.GRAY);
		paint.setAntiAlias( true );

		return paint;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first layout turns the minutes that setTimePositionX gave into pixels; a later
		// resize rescales the pixels.
		int oldScale = Math.round(oldw/75F);
		// The old pixel value is turned back into minutes with the old scale, then into pixels
		// with the new one: 240 px at width 600 (scale 8) becomes 240/8*12 = 360 px at width 900.
		// On the first layout oldw is 0, so a setTimePositionX(30) value becomes 30 * 8 = 240 px.
		if (oldScale > 0)
			shiftPixels = shiftPixels / oldScale * Math.round(w/75F);
		else
			shiftPixels = shiftPixels * Math.round(w/75F);
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	private Runnable notifyTimer = new Runnable() {
		public void run() {
			// Sends message code 1 carrying the span in milliseconds.
			if (shiftPixels != previousShiftPixels
					&& mHandler != null) {
				final Message msg = Message.obtain(mHandler, 1);
				msg.obj = getCurrentTimeSpanMs(); 
				msg.sendToTarget();
				previousShiftPixels = shiftPixels;				
			}
		}
	};

	@Override
	public boolean onTouchEvent (MotionEvent e) {
		if(mEnabled){
			try{

				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					startX = e.getX();
					// Recording the offset and cancelling a pending notification means one
					// notification follows the whole gesture.
					previousShiftPixels = shiftPixels;
					mTimer.removeCallbacks(notifyTimer);
				}
				if ((e.getAction() == MotionEvent.ACTION_MOVE) ||
						(e.getAction() == MotionEvent.ACTION_UP)) {
					float currentX = e.getX();
					// Dragging right lowers the offset and moves toward earlier times; a 20 px
					// move changes it by 10 px.
					shiftPixels -= (float) (currentX - startX) / 2; // sensitivity
					startX = currentX;
				}
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// snap to the nearest time increment
					shiftPixels -= shiftPixels % sScale;
					int realMinute  = Math.round(mCalendar.get(Calendar.MINUTE));
					// Example with scale 8, shift 70 and minute 37: 70 becomes 64 (8 minutes), (8
					// + 30) % 15 = 8, and since 16 > 15 the shift grows by 7 * 8 to 120, exactly
					// 15 minutes.
					int restShift = (shiftPixels/sScale+realMinute/timeIncrement*timeIncrement) % timeIncrement;
					if (restShift * 2 > timeIncrement)
						shiftPixels +=  (timeIncrement-restShift) * sScale;
					else
						shiftPixels -= restShift * sScale;
					// Limits the offset to between "now" and the last marker, 8 * 15 * 48 = 5760
					// px at scale 8.
					if(shiftPixels < 0) shiftPixels = 0;
					if(shiftPixels  > sScale * timeIncrement * timeMarkersCount) shiftPixels = sScale * timeIncrement * timeMarkersCount;
					mTimer.postDelayed(notifyTimer, 500);
				}
				invalidate();
			}catch(Exception ex){
				Log.e(TAG, ex.getMessage());
			}
		}
		// Events are consumed even while disabled, so parent views never receive them.
		return true;
	}

	public void reset() {
		shiftPixels = 0;
		// Posts a notification but does not redraw.
		mTimer.postDelayed(notifyTimer, 500);
	}

	private void drawMarker(Canvas canvas, Paint paint, int posX, String text) {
		// Markers left of the padding or beyond the view width are skipped.
		if ((posX >= sTimeMarkersPadding) && (posX <= mWidth)) {
			canvas.drawLine(posX, 2, posX, mHeight/2, mTimeStampPaint);
			canvas.drawText(text, posX, mHeight * 0.9F, paint);
		}
	}

	private void DrawTimeStamp(Canvas canvas, Paint paint, int incrementTime) {
		// Markers start at the centre and move left as the offset grows; at scale 8 and shift 0
		// the +15 marker sits 120 px right of centre.
		int posX = (int)(mWidth/2 + sScale*incrementTime - shiftPixels);
		if ( posX >= sTimeMarkersPadding) {
			// Example: at 23:00 with mStartMinute 45 and increment 30, minutes is 1455, giving
			// hour (1455+1440)/60%24 = 0 and minute 15, shown as "00:15".
			int minutes = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mStartMinute + incrementTime;
			// Adding a full day before dividing keeps the hour in 0..23 and the minutes in 0..59
			// when a negative offset crosses midnight.
			int hours = (minutes + 24 * 60) / 60 % 24;
			minutes = (minutes + 24 * 60) % 60;
			String labelText = "";

			if(hours<10) labelText+="0";
			labelText += hours + ":";
			if(minutes<10) labelText+=0;
			labelText += minutes;

			paint.setTextSize(sTimeTextSize);
			paint.setTextAlign(Align.CENTER);
			drawMarker(canvas, paint, posX, labelText);
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b)
	{
		mWidth = getWidth();
		mHeight = getHeight();
		sScale = Math.round(mWidth/75F);		
	}


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Index 0 is skipped because the "now" label takes its place; negative indices draw two
		// past markers in gray.
		for (int i = -2; i <= timeMarkersCount; i++) {

			if (i < 0) {
				DrawTimeStamp(canvas, mTextDisabledPaint, i * timeIncrement);    
			}		

			if (i > 0) {
				DrawTimeStamp(canvas, mTimeStampPaint, i * timeIncrement);        	
			}

		}

		mNowLabelPaint.setTextAlign(Align.CENTER);
		mNowLabelPaint.setTextSize(sNowTextSize);
		mNowLabelPaint.setFakeBoldText(true);
		drawMarker(canvas, mNowLabelPaint, (getWidth() / 2) - shiftPixels, mNowText);     
		// Centred horizontally; the paint carries the disabled color filter.
		canvas.drawBitmap(middlePointer,(getWidth() - middlePointer.getWidth() + 1) / 2, 0, mTextDisabledPaint);
					
		mTimeStampPaint.setTextAlign(Align.LEFT);
		mTimeStampPaint.setTextSize(sLeaveTextSize);
		// Called last, so whatever a subclass draws lies on top of the timeline.
		drawBackground(canvas);

	}

	protected void drawBackground(Canvas canvas) {
	}

	protected void drawTextLabel(Canvas canvas) {
		canvas.drawText(mLabelText, sLeaveTextPadding, getHeight() - sLeaveTextPadding, mTimeStampPaint);
	}

	public void refresh(){
		mCalendar = Calendar.getInstance(); 
		// Calendar is lenient, so setting the minute to 60 rolls over, turning 10:53 into 11:00;
		// mStartMinute then becomes 0 and the hour label stays correct.
		mCalendar.set(Calendar.MINUTE, Math.round((float) mCalendar.get(Calendar.MINUTE) / (float) timeIncrement) * timeIncrement);
		mStartMinute = Math.round((float)mCalendar.get(Calendar.MINUTE) / (float)timeIncrement) * timeIncrement;
		invalidate();
	}

	public int getTimeSpan() {
		// in minutes
		// pixelsShift - in pixels
        // sScale - pixels in one minute

		int minutesShift = shiftPixels / sScale; 
		if (minutesShift == 0) 
			return 0; 
		else 
			return minutesShift - initMinutesShift;
	}

	private void setDateSettings(Context context) {
		int val = Settings.System.getInt(context.getContentResolver(),
				Settings.System.TIME_12_24, 12);
		if (val == 12) {
			mUse24HourClock = false;
		} else {
			mUse24HourClock = true;
		}
	}
	public Long getCurrentTimeSpanMs() {
		// Calculates Timespan in Milliseconds
		Long ms = (long) (getTimeSpan() * 60 * 1000);
		
		// A zero span stays 0 to mean "now"; any positive span is added to the current time
		// rounded to the nearest 15-minute slot, giving an absolute epoch time.
		if(ms>0)
			ms = ms + (long) (Math.round(System.currentTimeMillis()/(1000.0d*60.0d*timeIncrement))*timeIncrement*60*1000);
		return ms ;
	}

	public int getTimePositionX(){
		return shiftPixels/sScale;
	}
	
	/**
	 * Stored as pixels, but a value set before the first onSizeChanged is scaled there and acts as
	 * minutes.
	 */
	public void setTimePositionX(int posX){
		shiftPixels = posX; 
	}

    public int getShiftPixels() {
        return shiftPixels;
    }

}
