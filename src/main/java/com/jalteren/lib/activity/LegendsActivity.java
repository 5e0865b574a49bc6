/*
 * Shows a fixed legends screen by inflating a single layout when the activity is created, with no
 * other behaviour.
 */
package com.jalteren.lib.activity;

import android.app.Activity;
import android.os.Bundle;

import com.jalteren.lib.R;

public class LegendsActivity extends Activity
{
    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView( R.layout.content_legends_activity );
	}	
}
