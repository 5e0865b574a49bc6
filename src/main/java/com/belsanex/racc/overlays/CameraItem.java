/*
 * Represents a camera on the map. Tapping it builds a popup with the title and source, shows it
 * through the shared ItemDialog, and starts a background thread that downloads the camera image.
 * The thread fetches the stored image address with a fresh time parameter and decodes the bitmap.
 * It then posts back to the views to show the image, make it clickable (handing the bitmap to the
 * activity), and hide the progress view. onClick returns the popup view at once, while the
 * download is still running.
 */
package com.belsanex.racc.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Language;
import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class CameraItem extends RaccItem {

	/**
	 * Address of the camera image. An empty string means no download is started, so the progress
	 * view stays visible.
	 */
	String image;

	
	public CameraItem(TrafficScreen act, GeoPoint point, String title, String snippet, String image) {
		super(act, point, CAMERA, title, snippet);
		this.image = image;
	}

	
	@Override
	public View onClick(RaccOverlay overlay) {
		View res = this.activity.getLayoutInflater().inflate(R.layout.camera_popup, null);
		TextView location = (TextView)res.findViewById(R.id.location);
		location.setText(this.getTitle());
		TextView source = (TextView)res.findViewById(R.id.source);
		source.setText(Language.getString("source", this.activity) + ": " + this.getSnippet());
		final ImageView iv = (ImageView)res.findViewById(R.id.image);
		
		// The network read runs off the UI thread, so every view change it makes is wrapped in
		// post and runs on the UI thread.
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					// A null image throws here, and the catch below still hides the progress view.
					if (!image.equalsIgnoreCase("")) {
						// An address without "?" gets "?aaa=" plus the current milliseconds; one
						// that already has a query gets "&aaa=" so its existing parameters stay
						// valid.
						String dir = image;
						// Timestamp parameter avoids getting a cached image
						if (dir.contains("?"))
							dir += "&aaa=" + (new Date().getTime());
						else
							dir += "?aaa=" + (new Date().getTime());
						URL newurl = new URL(dir);
						URLConnection conn = newurl.openConnection();
						final Bitmap bmp;
						// The nested finally blocks close the stream first, then disconnect an
						// HTTP connection, even when opening or decoding throws.
						try {
							InputStream in = conn.getInputStream();
							try {
								bmp = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
						} finally {
							if (conn instanceof HttpURLConnection)
								((HttpURLConnection)conn).disconnect();
						}
						// The bitmap is shown and the click listener is set in one UI-thread step,
						// so a tap can only ever hand over a bitmap that is already displayed.
						iv.post(new Runnable() {
							public void run() {
								iv.setImageBitmap(bmp);
								iv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.onCameraClicked(CameraItem.this, bmp);
									}
								});
							}
						});
						
						final View progress = res.findViewById(R.id.progress);
						progress.post(new Runnable() {
							public void run() {
								progress.setVisibility(View.GONE);
							}
						});
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					final View progress = res.findViewById(R.id.progress);
					progress.post(new Runnable() {
						public void run() {
							progress.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		// The thread starts before the dialog is shown; its posts reach the views once the UI
		// thread processes them.
		th.start();

		ItemDialog dialog = ItemDialog.create(overlay.map);
		dialog.show(overlay.map, this, res, overlay);
		
		return res;
		
	}


	@Override
	public String getTitulo() {
		return this.getTitle();
	}
	
}
