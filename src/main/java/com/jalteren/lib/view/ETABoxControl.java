/*
 * Draws a rounded white box whose lower part is filled by a colored bar in proportion to value
 * over maxValue, with an "Arrival time:" caption near the top and the arrival time in large bold
 * text at three quarters of the height. Each constructor calls init once, which converts the
 * density-independent defaults to pixels. The setters only store values, and nothing is drawn
 * while maxValue is 0. The paints are static, so they are shared by every instance.
 */
package com.jalteren.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ETABoxControl extends View{
	// Colors used in drawing
	private static final Paint whitePaint= new Paint();
	private static final Paint qualityPaint;
	private static final Paint blackPaint;
		
	static{
		// Fill colors
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		qualityPaint = new Paint();
		qualityPaint.setAntiAlias(true);
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setAntiAlias(true);
	}
	
	//Parameters of control
	private int padding = 5;
	private int radius = 5;
	private int width = 150;
	private int height = 150;
	private int value;
	private int maxValue = 0;
	/**
	 * Computed from the unscaled height at field initialization (150 / 4 = 37), and only later
	 * multiplied by density in init.
	 */
	private int emptySpace = height / 4;
	private float mArrivalTimeLabelSize = 12;
	private float mArrivalTimeSize = 28;
	private int trafficStatus;
	private String arrivalTime;
	private float mScreenDensity;
		
	public ETABoxControl(Context context) {
		super(context);
		init(context);
	}

	public ETABoxControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ETABoxControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public void setMaxValue(int maxValue2) {
		maxValue = maxValue2;	
	}
	public void setValue(int value2) {
		value = value2;		
	}
	public void setArrivalTimeSize(float size) {
		mArrivalTimeSize = size;
	}
	public void setArrivalTimeLabelSize(float size) {
		mArrivalTimeLabelSize = size;
	}
	public void setArrivalTime(String arrivalTime2) {
		arrivalTime = arrivalTime2;
	}
	public void setTrafficStatus(int trafficStatus2) {
		trafficStatus = trafficStatus2;
	}
	/**
	 * qualityPaint is static, so this recolors the bar in every instance, not only this one.
	 */
	public void setColor(int color) {
		qualityPaint.setColor(color);
	}
	
	public void init(Context context){
		mScreenDensity = context.getResources().getDisplayMetrics().density;
		mArrivalTimeSize *=mScreenDensity;
		mArrivalTimeLabelSize *= mScreenDensity;
		// Compound assignment truncates the float product back to int, so at density 1.5
		// emptySpace 37 becomes 55 and height 150 becomes 225.
		emptySpace *=mScreenDensity;
		height*= mScreenDensity;
		width *= mScreenDensity;
		radius *= mScreenDensity;
		padding *= mScreenDensity;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (maxValue!= 0){
				// height * value / maxValue is integer arithmetic, so the fraction is truncated
				// before Math.round; height 225, value 50 and maxValue 100 give 112 - 55 = 57 px.
				int barHeight = Math.round((height  * value) / maxValue) - emptySpace;				
				RectF whiteRectangleBorder_1 = new RectF(0, 0, width, height-mScreenDensity * 10);
				// The bar top is clamped to the box bottom, 10 dp above the view height, so a zero
				// or negative barHeight gives an empty bar instead of one that hangs below the
				// box.
				RectF whiteRectangle_1 = new RectF(0, Math.min(height - barHeight, height - mScreenDensity * 10), width, height - mScreenDensity * 10);				
				canvas.drawRoundRect(whiteRectangleBorder_1, radius, radius, whitePaint);
				canvas.drawRoundRect(whiteRectangle_1, radius, radius, qualityPaint);
				int controlXCenter = Math.round(width/2);
				blackPaint.setTextAlign(Align.CENTER);			
				blackPaint.setFakeBoldText(false);
				blackPaint.setStrokeWidth(2);
				blackPaint.setTextSize(mArrivalTimeLabelSize);       
				canvas.drawText("Arrival time:", controlXCenter, padding + 20*mScreenDensity, blackPaint);
				blackPaint.setStrokeWidth(3);
				blackPaint.setTextSize(mArrivalTimeSize);       
				blackPaint.setFakeBoldText(true);
				canvas.drawText(this.arrivalTime, controlXCenter, (int)Math.round(height*0.75), blackPaint);
			} 		
		}
}
