/*
 * Draws a horizontally scrollable time scale. It shows labelled markers every timeIncrement
 * minutes, a "now" marker, and a fixed pointer at the centre, all moved by shiftPixels. Dragging
 * changes shiftPixels; releasing snaps it to a marker and clamps it. Half a second later,
 * notifyTimer sends the chosen time to the handler given to setHandler. onLayout sets sScale, the
 * pixels per minute, from the width, and drawing, touch handling and the span getters all multiply
 * or divide by it. sScale and both Calendar fields are static, so every instance shares them;
 * refresh re-reads the clock and repaints.
 */
package com.jalteren.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalteren.lib.R;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

import java.util.Calendar;

public class TimeLineControl extends View {
	private final static String TAG = "TimeLineControl";
	private static final int sTimeTextSize = 20;
	private static final int sNowTextSize = 24;
	private static final int sLeaveTextSize = 20;
	private static final int sTimeMarkersPadding = 60;
	private static final int sLeaveTextPadding = 10;

	/**
	 * Number of markers after now; it also bounds the scroll at sScale * timeIncrement *
	 * timeMarkersCount pixels, e.g. 8 * 15 * 32 = 3840 pixels, which is 480 minutes.
	 */
	private int timeMarkersCount = 32;
	private final int timeIncrement = 15;
	/**
	 * Shared by all instances and replaced by each onLayout, so the view laid out last sets the
	 * scale for every one.
	 */
	private static int sScale = 4;
	/**
	 * Subtracted from non-zero spans in getTimeSpan; it is private and never reassigned, so it
	 * stays 0.
	 */
	private int initMinutesShift = 0;
	/**
	 * Holds the shift at the last touch-down or notification; notifyTimer sends only when
	 * shiftPixels differs from it.
	 */
	int previousShiftPixels = 0;
	/**
	 * Scroll offset in pixels; larger values move the markers left, so the centre shows a later
	 * time.
	 */
	int shiftPixels = 0;
	private float startX;

	private boolean mEnabled = true;
	private boolean mUse24HourClock;
	private int mStartMinute;
	Handler mHandler;
	private static final Calendar mCalendar = Calendar.getInstance();
	private static final Calendar mCalFormat = Calendar.getInstance();
	private Handler mTimer = new Handler();
	/**
	 * Posted 500 ms after a release and removed on the next touch-down, so only a settled position
	 * is reported.
	 */
	private Runnable notifyTimer = new Runnable() {
		@Override
		public void run() {
			if (shiftPixels != previousShiftPixels && mHandler != null) {
				// Message with what 1, whose obj is the Long returned by getCurrentTimeSpanMs.
				Message mz = Message.obtain(mHandler, 1);
				mz.obj = getCurrentTimeSpanMs();
				mz.sendToTarget();
				previousShiftPixels = shiftPixels;
			}
		}
	};

	private Bitmap middlePointer;
	private ColorFilter mPointerFilter;

    protected Bitmap mBackground;
    protected Paint mTextDisabledPaint;
    protected Paint mTimeStampPaint;
    protected Paint mNowLabelPaint;
    protected float mWidth;
    protected float mHeight;
    protected String mLabelText;

	public TimeLineControl(Context context) {
		super(context);

        initSettings(context);
	}

	public TimeLineControl(Context context, AttributeSet attrs) {
		super(context, attrs);

        initSettings(context);
	}

	public TimeLineControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        initSettings(context);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		this.mEnabled = isEnabled;
		// mTextDisabledPaint also draws the centre pointer and the marker before now, so the grey
		// SRC_IN filter tints both while the view is disabled.
		if (mEnabled)
			mTextDisabledPaint.setColorFilter(null);
		else
			mTextDisabledPaint.setColorFilter(mPointerFilter);
		this.invalidate();
	}

	public void setMarkerCount(int count) {
		this.timeMarkersCount = count;
	}

	public int getMarkerCount() {
		return this.timeMarkersCount;
	}

	public int getTimeIncrement() {
		return this.timeIncrement;
	}

	/**
	 * Runs from every constructor; bitmaps are decoded only while still null, so an override that
	 * sets mBackground before calling this keeps its own bitmap.
	 */
	public void initSettings(Context context) {
        setDateSettings(context);
        mPointerFilter = new PorterDuffColorFilter(0xFF888888,
				android.graphics.PorterDuff.Mode.SRC_IN);
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // Can be 60 (for minute 53); DrawTimeStamp's wrap-around arithmetic turns that into the
        // next hour.
        mStartMinute = getCurrentRoundedMinute();
		shiftPixels = 0;

        if (mBackground == null)
            mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background_forecast);
        if (middlePointer == null)
            middlePointer = BitmapFactory.decodeResource(getResources(), R.drawable.icon_forecast_arrow);

        mLabelText = createLabelText();
        mTimeStampPaint = createTimeStampPaint();
		mNowLabelPaint = createNowLabelPaint();
		mTextDisabledPaint = createTextDisabledPaint();

		TrafficDebug.logVomit(mStartMinute, shiftPixels);
	}

    /**
     * w/75 rounded is the same pixels-per-minute factor that onLayout derives. For example, on the
     * first layout a width of 600 multiplies the shift by 8; later resizes rescale the pixel shift.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        /* Adjust shifted pixels */
        int oldScale = Math.round(oldw / 75.0f);
        // Dividing first drops any remainder below one old-scale step.
        if (oldScale > 0)
            shiftPixels = shiftPixels / oldScale * Math.round(w / 75.0f);
        else
            shiftPixels *=  Math.round(w / 75.0f);
    }

    /* Text can be changed in derived classes, so we need this method to support such case */
    protected String createLabelText() {
        return (String) getResources().getText(R.string.view_forecast_leave_at);
    }

    /* Can be changed in derived classes to support different style labels */
    protected Paint createTimeStampPaint() {
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);

        return paint;
    }

    protected Paint createNowLabelPaint() {
        Paint paint = new Paint();
        paint.setARGB(255, 255, 255, 0);
        paint.setAntiAlias(true);

        return paint;
    }

    protected Paint createTextDisabledPaint() {
        Paint paint = new Paint();
        paint.setColor(0xFF888888);
        paint.setAntiAlias(true);

        return paint;
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, nothing changes, but the event is still consumed by returning true.
		if (mEnabled)
			try {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					startX = ev.getX();
					previousShiftPixels = shiftPixels;
					mTimer.removeCallbacks(notifyTimer);
				}
				if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
					float x = ev.getX();
					float deltaX = x - startX;
					// A rightward drag lowers the shift by half the finger's travel, so the
					// markers follow the finger at half speed.
					shiftPixels = (int) (shiftPixels - deltaX / 2);
					startX = x;
				}
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					// scroll to nearest step 15
					shiftPixels = shiftPixels - shiftPixels % sScale; // cut pixels
					// Example with sScale 8: a shift of 100 is cut to 96 (12 minutes); with a
					// rounded minute of 15 the offset is 12, more than half of 15, so 24 pixels
					// are added, giving 120, which is 15 minutes.
					int stepOffset = ((int) (shiftPixels / sScale) + getCurrentRoundedMinute()) % timeIncrement; // calculate
																												// step
																												// offset
					if (stepOffset * 2 > timeIncrement)
						shiftPixels = shiftPixels + sScale * (timeIncrement - stepOffset);
					else
						shiftPixels = shiftPixels - sScale * stepOffset;
					// min
					if (shiftPixels < 0)
						shiftPixels = 0;
					// max
					if (shiftPixels > sScale * timeIncrement * timeMarkersCount)
						shiftPixels = sScale * timeIncrement * timeMarkersCount;
					// Reports only after the release, once the view has been idle for 500 ms.
					mTimer.postDelayed(notifyTimer, 500);
				}
				invalidate();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		return true;
	}

	private void drawMarker(Canvas canvas, Paint paint, int x, String text) {
		// Markers inside the 60-pixel left padding or past the right edge are skipped, the now
		// marker included.
		if (x < sTimeMarkersPadding || x > mWidth)
			return;
		canvas.drawLine(x, 2, x, mHeight / 2, mTimeStampPaint);
		canvas.drawText(text, x, mHeight * 0.9f, paint);
	}

	private void DrawTimeStamp(Canvas canvas, Paint paint, int pos) {
		// pos is minutes from the rounded start; pos 0 with no shift lands on the centre.
		int x = (int) (mWidth / 2 + sScale * pos - shiftPixels);
		if (x < sTimeMarkersPadding)
			return;

		int hr = mCalendar.get(Calendar.HOUR_OF_DAY);

		/* Calculate label time */
		int mn = hr * 60 + mStartMinute + pos;
        // Adding a full day keeps the hour and minute non-negative. For example, hour 23, start 45
        // and pos 30 give 1455 minutes, which is 00:15.
        hr = ((mn + 24 * 60) / 60) % 24;
        mn = (mn + 24 * 60) % 60;

		mCalFormat.set(Calendar.HOUR_OF_DAY, hr);
		mCalFormat.set(Calendar.MINUTE, mn);
		// Only the hour and minute of the shared mCalFormat are set; its date is left as it was.
		String text = Utility.dateToTimeString(mCalFormat.getTime(), mUse24HourClock);

		paint.setTextSize(sTimeTextSize);
		paint.setTextAlign(Paint.Align.CENTER);

		drawMarker(canvas, paint, x, text);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		mWidth = (float)getWidth();
		mHeight = (float)getHeight();
		// timeIncrement * 5 is 75 minutes, so the width spans about 75 minutes; a 600-pixel width
		// gives 8 pixels per minute.
		sScale = Math.round(mWidth / (timeIncrement * 5f));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// i = -1 draws one earlier marker in the grey paint; i = 0 is skipped because the now
		// label takes its place.
		for (int i = -1; i <= timeMarkersCount; i++) {
			if (i < 0) {
				DrawTimeStamp(canvas, mTextDisabledPaint, i * timeIncrement);
			}
			if (i > 0) {
				DrawTimeStamp(canvas, mTimeStampPaint, i * timeIncrement);
			}
		}

		// draw middle strip
		mNowLabelPaint.setTextAlign(Paint.Align.CENTER);
		mNowLabelPaint.setTextSize(sNowTextSize);
		mNowLabelPaint.setFakeBoldText(true);
		// The now label moves with the scale, while the pointer bitmap stays centred at the top.
		drawMarker(canvas, mNowLabelPaint, (int) (this.getWidth() / 2) - shiftPixels, (String) getResources().getText(R.string.view_forecast_now));
		canvas.drawBitmap(middlePointer, (this.getWidth() - middlePointer.getWidth() + 1) / 2, 0, mTextDisabledPaint);

		// draw time bar at the bottom of the screen
		mTimeStampPaint.setTextAlign(Paint.Align.LEFT);
		mTimeStampPaint.setTextSize(sLeaveTextSize);
        drawBackground(canvas);
        drawTextLabel(canvas);
	}

    protected void drawBackground(Canvas canvas) {
        Matrix matrix = new Matrix();
        // Stretches the bitmap horizontally to a fifth of the view width and keeps its height.
        matrix.setScale(mWidth / 5f / mBackground.getWidth(), 1f);
        canvas.drawBitmap(mBackground, matrix, mTimeStampPaint);
    }

    protected void drawTextLabel(Canvas canvas) {
        canvas.drawText(mLabelText, sLeaveTextPadding, getHeight() - sLeaveTextPadding, mTimeStampPaint);
    }

	public void refresh() {
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		// The Calendar is lenient, so a rounded minute of 60 rolls into the next hour; at 10:53 it
		// becomes 11:00 and the next call returns 0.
		mCalendar.set(Calendar.MINUTE, getCurrentRoundedMinute());
		mStartMinute = getCurrentRoundedMinute();
		this.invalidate();
		TrafficDebug.logVomit(mStartMinute, shiftPixels);
	}

	public int getTimeSpan() {
		// Whole minutes of scroll, since integer division drops the remainder.
		int minuteShift = (shiftPixels / sScale);
		if (minuteShift == 0)
			return 0;
		else
			return minuteShift - initMinutesShift;
	}

	private void setDateSettings(Context ctx) {
		int hour = Settings.System.getInt(ctx.getContentResolver(),
				android.provider.Settings.System.TIME_12_24, 12);
		// TIME_12_24 falls back to 12 when unset; any other value selects the 24-hour format.
		if (hour == 12)
			mUse24HourClock = false;
		else
			mUse24HourClock = true;
	}

	public Long getCurrentTimeSpanMs() {
		// Zero means now. A positive span is made absolute by adding the current time rounded to
		// the nearest 15 minutes, so 30 minutes adds 1,800,000 ms to that rounded time.
		Long timeSpan = (long) (getTimeSpan() * 60 * 1000);

		if (timeSpan > 0) {
			timeSpan += Math.round(System.currentTimeMillis() / (timeIncrement * 60. * 1000)) * timeIncrement * 60 * 1000;
		}

		return timeSpan;
	}

	public int getTimePositionX() {
		return shiftPixels / sScale;
	}

	public void setTimePositionX(int timeSpan) {
		// Takes pixels, whereas getTimePositionX returns minutes; no redraw is requested here.
		shiftPixels = timeSpan;
		TrafficDebug.logVomit(mStartMinute, shiftPixels);
	}

	private int getCurrentRoundedMinute() {
		// Rounds half up: minute 7 gives 0, 8 gives 15, and 53 gives 60.
		return (int) (Math.round(mCalendar.get(Calendar.MINUTE)
				/ (double) timeIncrement)
				* timeIncrement);
	}
}
