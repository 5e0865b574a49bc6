/*
 * Represents a fuel station on the map. Tapping it builds a popup with the brand logo, opening
 * hours, address, price date, source and a list of fuel prices, then shows it through ItemDialog.
 * The popup holds three panes (data, prices and discount), and button listeners switch between
 * them; each back button returns to the data pane. The whole title is matched against brand names
 * to choose logos and discount images, and unknown brands hide the discount button. A directions
 * button asks for confirmation, then opens a route from the position stored in Utils to the
 * station and finishes the activity.
 */
package com.belsanex.racc.overlays;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.utils.Utils;
import com.google.android.maps.GeoPoint;

import java.util.Vector;

public class GasItem extends RaccItem {

	
	/**
	 * Each pair holds a fuel name and its price text. The list starts empty and is filled through
	 * setPrices, so without that call the prices pane shows no rows.
	 */
	Vector<Pair<String, String>> prices = new Vector<Pair<String, String>>();
	String timetable, priceDate, source;
	/**
	 * These raw coordinates are used only to build the directions route.
	 */
	double latitude;
	double longitude;

	
	public GasItem(TrafficScreen act, GeoPoint point, String title, String snippet, String timetable, String priceDate, String source, double latitude, double longitude) {
		super(act, point, GAS, title, snippet);
		this.timetable = timetable;
		this.priceDate = priceDate;
		this.source = source;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	
	public Vector<Pair<String, String>> getPrices() {
		return prices;
	}


	public void setPrices(Vector<Pair<String, String>> prices) {
		this.prices = prices;
	}


	@Override
	public View onClick(RaccOverlay overlay) {
		View res = this.activity.getLayoutInflater().inflate(R.layout.gas_popup, null);
		// Only the first brand branch sets this value; for every other title it stays empty when
		// it is passed to the gas_discount text.
		String companyName = "";

		String name = getTitle();		
        ImageView imgIcon = (ImageView) res.findViewById(R.id.imageViewIcon);
        ImageView imgIconDiscount = (ImageView) res.findViewById(R.id.discountIcon);
        ImageView imgDescuento = (ImageView) res.findViewById(R.id.imageViewDescuento);
        ImageView imgDescuentoTarjeta = (ImageView) res.findViewById(R.id.discountImage);
        Button discount = (Button)res.findViewById(R.id.more_descuento);
        
        // Matching ignores case but needs the whole title to equal the brand, so a title like
        // "Repsol Norte" falls through to the last branch. Only this first branch also sets the
        // discount images and companyName.
        if (name.toUpperCase().equalsIgnoreCase("REPSOL")) {
        	imgIcon.setImageResource(R.drawable.logo_repsol);
        	imgIcon.setVisibility(View.VISIBLE);
        	imgIconDiscount.setImageResource(R.drawable.logo_repsol);
        	imgDescuento.setVisibility(View.VISIBLE);
        	imgDescuento.setImageResource(R.drawable.icon_descuento_2);
        	imgDescuentoTarjeta.setImageResource(R.drawable.tarjeta_descuento_2);
        	companyName = "repsol";
        }
        else if (name.toUpperCase().equalsIgnoreCase("CAMPSA")) {
        	imgIcon.setImageResource(R.drawable.logo_campsa);
        	imgIcon.setVisibility(View.VISIBLE);
        	imgIconDiscount.setImageResource(R.drawable.logo_campsa);
        	imgDescuento.setVisibility(View.VISIBLE);
        }
        else if (name.toUpperCase().equalsIgnoreCase("PETRONOR")) {
        	imgIcon.setImageResource(R.drawable.logo_petronor);
        	imgIcon.setVisibility(View.VISIBLE);
        	imgIconDiscount.setImageResource(R.drawable.logo_petronor);
        	imgDescuento.setVisibility(View.VISIBLE);
        }
        else {
        	// Resource id 0 clears the image. For unknown brands the logo, discount image and
        	// discount button are all hidden.
        	imgIcon.setImageResource(0);
        	imgIcon.setVisibility(View.GONE);
        	imgIconDiscount.setImageResource(0);
        	imgDescuento.setVisibility(View.GONE);
        	discount.setVisibility(View.GONE);
        }
		
		TextView name_ = (TextView)res.findViewById(R.id.name);
		name_.setText(this.getTitle());
		String textDiscount = Language.getString("gas_discount", activity, companyName);
		TextView description = (TextView)res.findViewById(R.id.discountText);
		// The discount text is parsed as HTML, so markup in the localized string is rendered.
		description.setText(Html.fromHtml(textDiscount));
		
		// An empty timetable hides its row; a null timetable throws here, and nothing in this
		// method catches it.
		if (!timetable.equalsIgnoreCase("")) {
			TextView timetable_ = (TextView)res.findViewById(R.id.timetable);
			timetable_.setText(Language.getString("timetable", activity) + ": " + timetable);
		}
		else {
			TextView timetable_ = (TextView)res.findViewById(R.id.timetable);
			timetable_.setVisibility(View.GONE);
		}
		TextView address = (TextView)res.findViewById(R.id.address);
		address.setText(this.getSnippet());
		TextView date = (TextView)res.findViewById(R.id.date);
		date.setText(Language.getString("litre_price", activity) + " " + priceDate);
		TextView source = (TextView)res.findViewById(R.id.source);
		source.setText(Language.getString("source", activity) + ": " + this.source);
		
		LinearLayout tprices = (LinearLayout)res.findViewById(R.id.prices);
		
		// A failing row, such as one with a null name or price, is caught here. Rows already added
		// stay, and the remaining rows are skipped.
		try {
			LinearLayout line;
			TextView tv;
			
			Pair<String, String> p;
			for (int i=0; i<this.prices.size(); i++) {
				p = this.prices.get(i);
				line = new LinearLayout(this.activity);
				line.setOrientation(LinearLayout.HORIZONTAL);
				tprices.addView(line);
				tv = new TextView(this.activity);
				tv.setTextColor(Color.BLACK);
				tv.setText(p.first.trim() + ": ");
				line.addView(tv);
				tv = new TextView(this.activity);
				tv.setTextColor(Color.BLACK);
				// An empty price shows "-". Otherwise every dot becomes a comma and " EUR" is
				// appended, so "1.459" shows as "1,459 EUR".
				if (p.second.equalsIgnoreCase(""))
					tv.setText("-");
				else
					tv.setText(p.second.toString().replace(".", ",") + " EUR");
				line.addView(tv);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView discountTitle = (TextView)res.findViewById(R.id.discountTitle);
		discountTitle.setText(this.getTitle());
		
		final View data = res.findViewById(R.id.data_layout);
		// This local view shadows the prices field, so the listeners below refer to the pane, not
		// the price list.
		final View prices = res.findViewById(R.id.prices_layout);
		final View discount_ = res.findViewById(R.id.discount_layout);
		
		Button more = (Button)res.findViewById(R.id.more);
		more.setText(Language.getString("see_prices", activity));
		// Each button only toggles two panes: it hides data and shows its own pane, and the
		// matching back button reverses that.
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				data.setVisibility(View.GONE);
				prices.setVisibility(View.VISIBLE);
			}
		});
		discount.setText(Language.getString("see_discount", activity));
		discount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				data.setVisibility(View.GONE);
				discount_.setVisibility(View.VISIBLE);
			}
		});
		Button close = (Button)res.findViewById(R.id.close);
		close.setText(Language.getString("back", activity));
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				data.setVisibility(View.VISIBLE);
				prices.setVisibility(View.GONE);
			}
		});
		Button closeDiscount = (Button)res.findViewById(R.id.closeDiscount);
		closeDiscount.setText(Language.getString("back", activity));
		closeDiscount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				data.setVisibility(View.VISIBLE);
				discount_.setVisibility(View.GONE);
			}
		});
		
		Button more_llegar = (Button)res.findViewById(R.id.more_llegar);
		more_llegar.setText(Language.getString("como_llegar", activity));
		more_llegar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(Language.getString("assistence_llegar_out", activity)).setCancelable(true).setPositiveButton(Language.getString("accept", activity),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        				// The route runs from Utils.actualLatitude and
                                        				// Utils.actualLongitude to the station's stored
                                        				// coordinates.
                                        				Intent intentMap = new Intent(Intent.ACTION_VIEW, 
                                        				        Uri.parse("http://maps.google.com/maps?saddr="+Utils.actualLatitude+","+Utils.actualLongitude+"&daddr="+latitude+","+longitude));
                                        				// Setting the class name sends the intent straight
                                        				// to the Google Maps app instead of offering a
                                        				// chooser.
                                        				intentMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                        				activity.startActivity(intentMap);
                                        				// The activity finishes right after the maps app is
                                        				// launched.
                                        				activity.finish();
                                        }
                                }).setNegativeButton(Language.getString("cancel", activity),
                                        new DialogInterface.OnClickListener() {
                                                // Cancelling only closes the confirmation box and
                                                // leaves the popup open.
                                                public void onClick(DialogInterface dialog, int id) { dialog.cancel();}
							});
                AlertDialog alert = builder.create();
                alert.show();	
			}
		});
		
		ItemDialog dialog = ItemDialog.create(overlay.map);
		dialog.show(overlay.map, this, res, overlay);
		return res;
	}


	@Override
	public String getTitulo() {
		return this.getTitle();
	}

	
}
