/*
 * Map item for a community-reported incident. Every constructor sets isCommunityIncident, and the
 * two that take an Activity also build the marker from the Activity's resources. createMarker
 * picks a selector drawable from mIncidentType, while the static getIncidentDrawableId maps a type
 * number to a plain map icon without needing an instance.
 */
package com.jalteren.lib.incident;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;

public class UgiOverlayItem extends IncidentOverlayItem {
    public UgiOverlayItem(IncidentObject incidentObject) {
        super(incidentObject);
        isCommunityIncident = true;
    }

    public UgiOverlayItem(Activity parent, GeoPoint point, int index) {
        super(point, index);
        createMarker(parent.getResources());        
        isCommunityIncident = true;
    }

    public UgiOverlayItem(Activity parent, IncidentObject incidentObject) {
        super(incidentObject);
        createMarker(parent.getResources());        
        isCommunityIncident = true;
    }


    /**
     * Only accident, police and camera get a visible selector, and any other type, such as
     * construction, gets null_image. The chosen drawable is stored in mMarker and set to the
     * BITSET_PENDING state before being returned.
     */
    @Override
    public Drawable createMarker(Resources res) {

        TrafficDebug.LogD("Setting marker as type: " + mIncidentType);
        Drawable tempDrawable;
        switch ( mIncidentType ) {
            case ACCIDENT: // accident
                tempDrawable = res.getDrawable(R.drawable.selector_icon_accident_ugi);
                break;
                
            case POLICE: // police
                tempDrawable = res.getDrawable(R.drawable.selector_icon_police);
                break;
                
            case CAMERA: // red light camera
                tempDrawable = res.getDrawable(R.drawable.selector_icon_camera_redlight);
                break;
                
            default:
                tempDrawable = res.getDrawable(R.drawable.null_image);
        }        
        mMarker = tempDrawable;
        setState(mMarker, BITSET_PENDING);
        return mMarker;
    }
    
    /**
     * Covers more types than createMarker: construction and event have their own icons, and
     * INCIDENT or any unknown number falls back to the congestion icon. Accident and police use
     * the ugi variants, while the other types use icons without that suffix.
     */
    public static int getIncidentDrawableId(final int iType) {
        int iImageResourceId;
        switch ( iType ) {
            case ACCIDENT: // accident
                iImageResourceId = R.drawable.icon_map_accident_ugi;
                break;
                
            case POLICE: // police
                iImageResourceId = R.drawable.icon_map_police_ugi;
                break;
                
            case CAMERA: // red light camera
                iImageResourceId = R.drawable.icon_map_camera_redlight;
                break;

            case CONSTRUCTION: // construction                               
                iImageResourceId = R.drawable.icon_map_construction;
                break;
                
            case EVENT: // event                                
                iImageResourceId = R.drawable.icon_map_event;
                break;
                
            case INCIDENT: // congestion                              
            default:
                iImageResourceId = R.drawable.icon_map_congestion;
                break;
        }
        
        return iImageResourceId;
    }
}
