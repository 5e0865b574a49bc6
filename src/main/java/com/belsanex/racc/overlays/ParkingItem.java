/*
 * Models a parking marker on the traffic map and builds the popup shown when it is tapped. The
 * constructor stores the parking's details and turns "+-" in the capacity and interval texts into
 * spaces. onClick inflates the popup layout and picks the logo and discount images by which of two
 * domains the item's URL contains. It then fills or hides each text row and wires three buttons:
 * directions, show discount and back. The data and discount panels live in the same popup view and
 * are swapped by toggling visibility. The finished view is handed to an ItemDialog on the
 * overlay's map and also returned.
 */
package com.belsanex.racc.overlays;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.utils.Utils;
import com.google.android.maps.GeoPoint;

public class ParkingItem extends RaccItem{

	/**
	 * Only the exact, case-sensitive value "SI" counts as covered in onClick; any other value,
	 * including "si", shows the not-covered text.
	 */
	String cobert;
	String capacitat;
	String interval;
	String timetable;
	String priceDate;	
	double latitude;
	double longitude;
	String telefono;
	String mail;
	String url;
	
	/**
	 * Read by RaccItem.getMarker to choose the parking icon with the same domain test used in
	 * onClick, so the map marker and the popup agree on the brand.
	 */
	public String getUrl() {
		return url;
	}


	/**
	 * capacidad and intervalo must be non-null because replace is called on them, e.g. "100+-200"
	 * is stored as "100 200"; url, coberture, timet and priced are also dereferenced in onClick.
	 */
	public ParkingItem(TrafficScreen act, GeoPoint point, String title,
			String snippet, String coberture, String capacidad, String intervalo, String timet, String priced,double lat, double lon, String telefono, String mail,String url) {
		super(act, point, RaccItem.PARKINGS, title, snippet);

		cobert = coberture;
		capacitat = capacidad.replace("+-", " ");
		interval = intervalo.replace("+-", " ");
		timetable = timet;
		priceDate = priced;
		latitude = lat;
		longitude = lon;
		this.telefono=telefono;
		this.mail=mail;
		this.url=url;		
	}

	@Override
	public View onClick(RaccOverlay overlay) {
		View res = activity.getLayoutInflater().inflate(R.layout.parking_popup, null);

		getTitle();
		
		ImageView imgIcon = (ImageView) res.findViewById(R.id.imageViewIcon);
		ImageView imgIconDiscount = (ImageView) res.findViewById(R.id.discountIcon);
		ImageView imgDescuento = (ImageView) res.findViewById(R.id.imageViewDescuento);
		Button discountButton = (Button) res.findViewById(R.id.more_descuento);
		ImageView discountImage = (ImageView) res.findViewById(R.id.discountImage);
		
		//logo de los parkings..
		String textForDiscount="";
		// The domain test is case-insensitive, and the first domain wins if a URL somehow contains
		// both; each branch sets the logo for both the data panel and the discount panel.
		if(url.toLowerCase().contains("aparcaivola.com")){			
			imgIcon.setImageResource(R.drawable.logo_aparca);
			imgIcon.setVisibility(ImageView.VISIBLE);
			imgDescuento.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_descuento_10));			
			imgIconDiscount.setImageResource(R.drawable.logo_aparca);
			discountImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tarjeta_descuento_10));
			imgDescuento.setVisibility(ImageView.VISIBLE);
			textForDiscount = Language.getString("parking_discount_aparca",
					activity);
		}else{
			if(url.toLowerCase().contains("saba.es")){
				imgIcon.setImageResource(R.drawable.logo_saba);
				imgIcon.setVisibility(ImageView.VISIBLE);
				imgDescuento.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_descuento_5));	
				imgIconDiscount.setImageResource(R.drawable.logo_saba);
				discountImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tarjeta_descuento_5));
				imgDescuento.setVisibility(ImageView.VISIBLE);					
				textForDiscount = Language.getString("parking_discount_saba",
						activity);
				}else{
				// No brand matched: the discount button is hidden, so the discount panel cannot be
				// opened and its text stays empty.
				imgIcon.setImageResource(0);
				imgIcon.setVisibility(ImageView.GONE);
				imgDescuento.setVisibility(ImageView.GONE);
				discountButton.setVisibility(ImageView.GONE);
			}			
		}

		((TextView)res.findViewById(R.id.discountTitle)).setText(getTitle());
		((TextView)res.findViewById(R.id.name_p)).setText(getTitle());
		
		((TextView)res.findViewById(R.id.address_p)).setText(getSnippet().toUpperCase());
		

		
		// Either way the row stays visible; only the text changes.
		if(cobert.equals("SI"))
			((TextView) res.findViewById(R.id.cobert_p)).setText(Language.getString("cobert_si", activity));
		else
			((TextView) res.findViewById(R.id.cobert_p)).setText(Language.getString("cobert_no", activity));
		
		Log.e("CAPACIDAD", capacitat);
		
		// Capacity is preferred and the interval is the fallback, e.g. capacitat "" and interval
		// "50 100" gives "<capacitat>: 50 100 <plazas>"; if both are empty the row is hidden.
		if(!capacitat.equalsIgnoreCase("")){
			((TextView) res.findViewById(R.id.capacidad_p)).setText(Language.getString("capacitat", activity)+": "+capacitat+" "+Language.getString("plazas", activity));
		}else{
			if(!interval.equalsIgnoreCase("")){
				((TextView) res.findViewById(R.id.capacidad_p)).setText(Language.getString("capacitat", activity)+": "+interval+" "+Language.getString("plazas", activity));
			}else{
				((TextView) res.findViewById(R.id.capacidad_p)).setVisibility(View.GONE);
			}
		}
		
		
		
		
		// An empty timetable hides the row instead of showing a bare label.
		if(!timetable.equalsIgnoreCase("")){
			((TextView) res.findViewById(R.id.timetable_p)).setText(Language.getString("timetable", activity)+": "+timetable);
		}else{
			((TextView) res.findViewById(R.id.timetable_p)).setVisibility(View.GONE);
		}		
		
		Log.e("TARIFES", priceDate);
		
		// Same rule for prices: empty hides the row, otherwise the label is prefixed.
		if(!priceDate.equalsIgnoreCase("")){
			Log.e("TARIFES1", priceDate);
			((TextView) res.findViewById(R.id.tarifes_p)).setText(Language.getString("tarifes", activity)+": "+priceDate);
		}else{
			Log.e("TARIFES2", priceDate);
			((TextView) res.findViewById(R.id.tarifes_p)).setVisibility(View.GONE);
		}
		
		Button more_llegar =(Button) res.findViewById(R.id.more_p);
		more_llegar.setText(Language.getString("como_llegar", activity));
		more_llegar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks for confirmation first, because accepting launches another app and closes
				// this screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(Language.getString("assistence_llegar_out", activity))
				       .setCancelable(true)
				       .setPositiveButton(Language.getString("accept", activity), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				              // Directions run from the position held in
				              // Utils.actualLatitude/actualLongitude to this parking's stored
				              // latitude and longitude.
				              Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+
								Utils.actualLatitude+","+Utils.actualLongitude+
								"&daddr="+latitude+","+longitude));
								
								// Pins the intent to the Maps app's activity, so the URL is not
								// offered to a browser; startActivity throws
								// ActivityNotFoundException if that component is absent.
								intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
								
								activity.startActivity(intentMap);
								 // The traffic screen is finished after handing off to the maps
								 // app.
								 activity.finish();						        
				           }
				       })
				       .setNegativeButton(Language.getString("cancel", activity), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		
		// Both panels are children of the same popup, so the two listeners below only flip their
		// visibility and never rebuild views.
		final View data = res.findViewById(R.id.data_layout);
		final View discount = res.findViewById(R.id.discount_layout);
		
		discountButton.setText(Language.getString("see_discount", activity));
		

		discountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				data.setVisibility(View.GONE);
				discount.setVisibility(View.VISIBLE);
			}
		});
		
		Button closeDiscount = (Button) res.findViewById(R.id.closeDiscount);
		closeDiscount.setText(Language.getString("back", activity));
		closeDiscount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				data.setVisibility(View.VISIBLE);
				discount.setVisibility(View.GONE);
			}
		});
		
		TextView txtDiscountText = (TextView)res.findViewById(R.id.discountText);
       

        // The discount text is HTML from the Language strings and is empty when no brand matched.
        txtDiscountText.setText(Html.fromHtml(textForDiscount));
		
		// The dialog is tied to the overlay's map and receives this item, the built view and the
		// overlay.
		ItemDialog dialog = ItemDialog.create(overlay.map);
		dialog.show(overlay.map, this, res, overlay);

		return res;
	}

	/**
	 * Returns the OverlayItem title passed to the constructor.
	 */
	@Override
	public String getTitulo() {
		return getTitle();
	}

}
