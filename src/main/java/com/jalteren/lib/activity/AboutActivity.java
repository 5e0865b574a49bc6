/*
 * Shows the about screen and fills its version text with the versionName of the running app's own
 * package, read through the package manager; if that lookup fails, the error is logged and the
 * text is cleared.
 */
package com.jalteren.lib.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.jalteren.lib.R;
import com.jalteren.lib.core.BaseActivity;

public class AboutActivity extends BaseActivity {
	
	/* Private Members */
	private static final String TAG = "AboutActivity";
	
	/* Public Methods */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_about_activity);

		TextView versionText = (TextView) findViewById(R.id.TextViewVersion);
		try {
			String appName = getPackageName();
			String appVersion = getPackageManager().getPackageInfo(appName, PackageManager.GET_META_DATA).versionName;
			
			versionText.setText(appVersion);
		}
		catch (PackageManager.NameNotFoundException exception) {
			Log.e(TAG, "Unable to load version name", exception);
			// A null text empties the view, so no version is shown when the package name cannot be
			// resolved.
			versionText.setText(null);
		}
	}

}
