/*
 * A light-background variant of TimeLineControl. It overrides the paint factories to give black
 * markers and a blue now label, and skips the background bitmap. It draws the leave label with its
 * own black 20-pixel paint and 10-pixel padding. Its initSettings prepares that paint and
 * mBackground before the base setup runs.
 */
package com.jalteren.lib.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jalteren.lib.R;

public class TimeLineControl2 extends TimeLineControl {

    /**
     * Assigned in initSettings, which runs inside the base constructor; it has no initializer,
     * which would otherwise reset it to null after super() returns.
     */
    private Paint mLabelPaint;

    public TimeLineControl2(Context context) {
        super(context);
    }

    public TimeLineControl2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeLineControl2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initSettings(Context context) {
        /* Init common label paint for leave time and background */
        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background_forecast);
        mLabelPaint = new Paint();
        mLabelPaint.setColor(0xFF000000);
        mLabelPaint.setAntiAlias(true);
        mLabelPaint.setTextSize(20);

        super.initSettings(context);
    }

    @Override
    protected void drawTextLabel(Canvas canvas) {
        canvas.drawText(mLabelText, 10, getHeight() - 10, mLabelPaint);
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        /* override to do nothing */
    }

    @Override
    protected Paint createTimeStampPaint() {
        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);

        return paint;
    }

    @Override
    protected Paint createNowLabelPaint() {
        Paint paint = new Paint();
        paint.setColor(0xFF0000FF);
        paint.setAntiAlias(true);

        return paint;
    }

    @Override
    protected Paint createTextDisabledPaint() {
        Paint paint = new Paint();
        paint.setColor(0xFF888888);
        paint.setAntiAlias(true);

        return paint;
    }
}
