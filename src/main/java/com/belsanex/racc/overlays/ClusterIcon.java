/*
 * Draws a cluster marker: a shared bitmap with the member count in bold black text on top. The
 * bitmap and the screen density are static. The first instance's constructor loads them, and all
 * later instances reuse them.
 */
package com.belsanex.racc.overlays;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.belsanex.racc.R;

public class ClusterIcon extends Drawable {

	private String count;
	private static float density = 1;
	private Paint mPaint;
	private static Bitmap icon = null;

	Activity act;
	
	public ClusterIcon(String count, Activity act) {
		this.count = count;
		this.act = act;
		this.mPaint = new Paint();
		if (icon == null) {
			density = act.getResources().getDisplayMetrics().density;
			icon =  BitmapFactory.decodeResource(this.act.getResources(), R.drawable.icon_cluster);
		}
	}

	/**
	 * Draws relative to the marker origin, scaled by density. At density 2 the bitmap's corner
	 * sits at (-66,-66) and the text is centred at x=-32 with its baseline at y=-28.
	 */
	@Override
	public void draw(Canvas canvas) {
		//Icono
		canvas.drawBitmap(icon, (int)(-33*density), (int)(-33*density), null);
		//Texto
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(12*density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setFakeBoldText(true);
		canvas.drawText(count, (int)(-16*density), (int)(-14*density), mPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
