/*
 * A horizontal map bubble that inflates a title and a chevron, reads its first title from XML
 * attributes, and pins itself to a map point through MapView layout params. showBubble anchors it
 * at a point and makes it visible, while hideBubble only changes visibility and keeps the last
 * anchor. The remaining helpers write view state to the debug log.
 */
package com.jalteren.lib.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalteren.lib.R;
import com.jalteren.lib.core.TrafficDebug;

public class SearchMapBubble extends LinearLayout implements View.OnFocusChangeListener{

	private TextView m_bubbleTitle;
	private ImageView m_chevron;
	private GeoPoint m_geoPoint;
	private Bitmap m_pinBitmap;

	public SearchMapBubble(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnFocusChangeListener(this);

		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.view_map_bubble_search, this, true);
		
		// The styled attributes must be recycled once the title is read, which the constructor
		// does as its last step.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchMapBubble, 0, 0);
		String title = a.getString(R.styleable.SearchMapBubble_title);

		m_bubbleTitle = (TextView) findViewById(R.id.map_bubble_title);
		m_bubbleTitle.setText(title);

		m_chevron = (ImageView) findViewById(R.id.map_bubble_chevron);
		
		// Decoded once here; its height sets the vertical offset of every later placement.
		m_pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);

		a.recycle();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		m_bubbleTitle.layout(l, t, r, b);
		m_chevron.layout(l, t, r, b);
		super.onLayout(changed, l, t, r, b);
	}

	public void setTitle(String title){
		m_bubbleTitle.setText(title);
		
		// Layout is requested because the bubble wraps its content, so new text can change its
		// size.
		requestLayout();

		logCrap("setTitle");

	}

	public void showBubble(GeoPoint gp){

		layout(gp);

		logCrap("showBubble");
	}

	public void hideBubble(){
		this.setVisibility(View.INVISIBLE);
	}

	private void layout(GeoPoint gp){

		// A null point parks the bubble at 0,0 and hides it rather than failing.
		if(gp == null){
			m_geoPoint = new GeoPoint(0, 0);

			this.setVisibility(View.INVISIBLE);
		}
		else{
			// Stores a new point built from the caller's coordinates instead of keeping the
			// caller's object.
			m_geoPoint = new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
			this.setVisibility(View.VISIBLE);
		}
		
		Log.d("BUBBLES", "layout bubble at at "+m_geoPoint.toString());
		
		int bubbleY;
		
		// place the bubble above the pin, falling back to 40px when the pin bitmap is missing
		bubbleY = 0 - (m_pinBitmap != null ? m_pinBitmap.getHeight() : 40);

		// With bottom-center gravity and a negative y offset, the bubble's bottom edge sits above
		// the anchor: a 48 px pin gives bubbleY = -48, so the bubble ends 48 px above the point.
		MapView.LayoutParams mvLp = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT, 
				m_geoPoint, 
				0, 
				bubbleY, 
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		this.setLayoutParams(mvLp);
	}
	
	
	/**
	 * Only writes debug logs and changes no state.
	 */
	private void logCrap(String m){
		if(this.isShown())
			Log.d("BUBBLES", "-----  "+m+": is SHOWN");
		
		if(this.isFocusable())
			Log.d("BUBBLES", "----- "+m+": is FOCUSABLE");
		
		if(this.isFocused())
			Log.d("BUBBLES", "----- "+m+": is FOCUSED");
		
		if(this.isLayoutRequested())
			Log.d("BUBBLES", "----- "+m+": is LAYOUT REQUESTED");

		
		Log.d("BUBBLES", "----- "+m+": CHILD COUNT: "+this.getChildCount());
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		TrafficDebug.logVomit("SearchMapBubble.onFocusChange", hasFocus);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();

		logCrap("onDetachedFromWindow");

		ViewGroup vg = (ViewGroup) this.getParent();
		Log.d("BUBBLES", this.getRootView().toString()+", "+vg.toString());
		
		
	}

}
