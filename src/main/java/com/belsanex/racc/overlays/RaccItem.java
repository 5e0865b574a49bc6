/*
 * Base class for every map marker in the traffic overlays: it stores the owning screen and a
 * numeric type code, and getMarker turns that code into the drawable drawn on the map. Icons for
 * the fixed types are loaded once from resources and kept in static fields shared by all items, so
 * every radar, for example, draws with one Drawable instance. clearIcons recycles those bitmaps
 * and empties the cache, so the next getMarker loads them again. Subclasses supply their popup
 * through onClick and their title through getTitulo.
 */
package com.belsanex.racc.overlays;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public abstract class RaccItem extends OverlayItem {
	/**
	 * Type codes stored in type; any code not handled in getMarker, e.g. 6, gets the default
	 * accident icon.
	 */
	public static final int RADAR = 1;
	public static final int SEMAPHORE_CONTROL = 2;
	public static final int GAS = 3;
	public static final int CAMERA = 4;
	public static final int PARKINGS = 5;
	public static final int CONGESTION = 10;
	public static final int METEO = 11;
	public static final int ROADWORKS = 12;
	public static final int MOUNTAIN_PASS = 13;
	public static final int CONES = 14;
	
	public static final int CLUSTER = 20;

	/**
	 * Static cache shared by all instances; a null field means the icon has not been loaded yet or
	 * was cleared by clearIcons.
	 */
	private static Drawable radar = null;
	private static Drawable semaphore = null;
	private static Drawable gas = null;
	private static Drawable gas_discount = null;
	private static Drawable camera = null;
	private static Drawable parking = null;
	private static Drawable parking_discount = null;
	private static Drawable parking_discount_saba = null;
	private static Drawable congestion = null;
	private static Drawable meteo = null;
	private static Drawable roadworks = null;
	private static Drawable mountain = null;
	private static Drawable cones = null;
	private static Drawable accident = null;
	TrafficScreen activity;
	int type;

	public RaccItem(TrafficScreen act, GeoPoint point, int typ, String title,
			String snippet) {
		super(point, title, snippet);
		activity = act;
		type = typ;
	}

	public abstract View onClick(RaccOverlay overlay);

	/**
	 * A cached icon is returned early, so setBounds and setState at the end run only when an icon
	 * is first loaded, and for clusters on every call; later biset values are not applied to
	 * cached icons.
	 */
	public Drawable getMarker(int biset) {
		Drawable d = null;
		Resources res = activity.getResources();

		switch (type) {
		case RADAR:
			if (radar == null) {
				d = res.getDrawable(R.drawable.icon_radar);
				radar = d;
			} else
				return radar;
			break;
		case SEMAPHORE_CONTROL:
			if (semaphore == null) {
				d = res.getDrawable(R.drawable.icon_semaphore);
				semaphore = d;
			} else
				return semaphore;
			break;
		case GAS:
			// Stations of these brands get the discount icon
			boolean isDiscount = false ;
			// The whole title must equal one of three brand names, ignoring case; a title that
			// merely contains a brand gets the plain gas icon.
			if (getTitle().toUpperCase().equalsIgnoreCase("REPSOL") || getTitle().toUpperCase().equalsIgnoreCase("CAMPSA") || getTitle().toUpperCase().equalsIgnoreCase("PETRONOR")){
				isDiscount = true;
			}
			
			if (isDiscount){
				if (gas_discount == null) {
					d = res.getDrawable(R.drawable.icon_gas_descuento);
					gas_discount = d;
				} else
					return gas_discount;
			}else{
				if (gas == null) {
					d = res.getDrawable(R.drawable.icon_gas);
					gas = d;
				} else
					return gas;
			}
			break;
		case CAMERA:
			if (camera == null) {
				d = res.getDrawable(R.drawable.icon_camera);
				camera = d;
			} else
				return camera;
			break;
		case PARKINGS:
			boolean discountPSaba = false;
			boolean discountPAiv = false;
			// If this PARKINGS item is not a ParkingItem, or its URL is null, the exception is
			// swallowed and both flags stay false, giving the plain parking icon.
			try{
				ParkingItem pi = (ParkingItem)this;//conversion de raccitem a parkingItem
				discountPSaba =pi.getUrl().toLowerCase().contains("saba.es");
				discountPAiv =  pi.getUrl().toLowerCase().contains("aparcaivola.com");
			}catch(Exception ex){
				
			}
			// Same domain order as ParkingItem.onClick, so the first domain wins if both match.
			if ((discountPSaba)){//si el parking es de saba hay descuento
				if (parking_discount_saba == null) {
					d = res.getDrawable(R.drawable.icon_saba_descuento);
					parking_discount_saba = d;
				} else
					return parking_discount_saba;
			}else if(discountPAiv){//si es de aiv tb hay descuento
				if (parking_discount == null) {
					d = res.getDrawable(R.drawable.icon_parking_descuento);
					parking_discount = d;
				} else
					return parking_discount;
			}
 			
			 else{
				if (parking == null) {
					d = res.getDrawable(R.drawable.icon_parking);
					parking = d;
				} else
					return parking;
				}
			 break;
		case CONGESTION:
			if (congestion == null) {
				d = res.getDrawable(R.drawable.icon_congestion);
				congestion = d;
			} else
				return congestion;
			break;
		case METEO:
			if (meteo == null) {
				d = res.getDrawable(R.drawable.icon_meteo);
				meteo = d;
			} else
				return meteo;
			break;
		case ROADWORKS:
			if (roadworks == null) {
				d = res.getDrawable(R.drawable.icon_roadworks);
				roadworks = d;
			} else
				return roadworks;
			break;
		case MOUNTAIN_PASS:
			if (mountain == null) {
				d = res.getDrawable(R.drawable.icon_mountain);
				mountain = d;
			} else
				return mountain;
			break;
		case CONES:
			if (cones == null) {
				d = res.getDrawable(R.drawable.icon_cones);
				cones = d;
			} else
				return cones;
			break;
		case CLUSTER:
			// Cluster icons show the cluster's title and are built fresh on each call, never
			// cached.
			d = new ClusterIcon(getTitle(), activity);
			break;
		default:
			if (accident == null) {
				d = res.getDrawable(R.drawable.icon_accident);
				accident = d;
			} else
				return accident;
			break;
		}

		// Centres the icon horizontally and puts its bottom on the point, e.g. a 40x60 icon gets
		// bounds (-20, -60, 20, 0), so its bottom centre sits on the GeoPoint.
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(),
				d.getIntrinsicWidth() / 2, 0);
		// Applies the state flags from biset to the new drawable through OverlayItem's static
		// helper.
		setState(d, biset);
		return d;
	}

	/**
	 * Recycled bitmaps cannot be drawn again, so this should run only when no map still draws
	 * these icons; resetting each field makes getMarker reload it.
	 */
	public static void clearIcons() {
		clearIcon(radar);
		radar = null;
		clearIcon(semaphore);
		semaphore = null;
		clearIcon(gas);
		gas = null;
		clearIcon(gas_discount);
		gas_discount = null;
		clearIcon(camera);
		camera = null;
		clearIcon(parking);
		parking = null;
		clearIcon(parking_discount);
		parking_discount = null;
		clearIcon(parking_discount_saba);
		parking_discount_saba = null;
		clearIcon(congestion);
		congestion = null;
		clearIcon(meteo);
		meteo = null;
		clearIcon(roadworks);
		roadworks = null;
		clearIcon(mountain);
		mountain = null;
		clearIcon(cones);
		cones = null;
		clearIcon(accident);
		accident = null;
	}

	private static void clearIcon(Drawable d) {
		// Every cached icon comes from getDrawable on a resource and is assumed to be a
		// BitmapDrawable; cluster icons are never cached, so they never reach this cast.
		if (d != null)
			((BitmapDrawable) d).getBitmap().recycle();
	}

	protected abstract String getTitulo();

}
