/*
 * Shows one shared map bubble for a community-reported incident and lets the user vote on it or
 * cancel their own report. create hands out a single static instance. setIncidentObject fills the
 * text views and copies the id and version. show anchors the inflated layout above a GeoPoint,
 * picks the arrow or cancel controls from the incident's flags, adds the instance as a map overlay
 * and pans the map there. The arrow and cancel listeners mark the incident as touched, send a
 * review or cancel request through CsQuickOperation and pop the bubble out, while a map tap or
 * release removes the layout from the MapView.
 */
package com.jalteren.lib.incident;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsOperationUtils;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class UgiDialog extends Overlay implements View.OnClickListener{
    private static final String TAG = "UgiDialog"; 
    private MapView.LayoutParams mDialogLayoutParams;

    /**
     * Single instance returned by create and cleared by release; show also uses it when adding to
     * or removing from the overlay list.
     */
    static UgiDialog sIncidentDialog = null;
    
    protected GeoPoint mGeoPoint;
    /**
     * Id and version are copied from the incident by setIncidentObject, and both listeners send
     * them as the incidentid and incidentversion parameters.
     */
    int mIncidentId;
    String mVersion;
    IncidentObject mIncidentObject;
    protected RelativeLayout mDialogLayout;
    ImageView mUpArrow;
    ImageView mDownArrow;    
    ImageView mMapButtonCancel;
 
    private TextView mTitleView;
    private TextView mNameView;
    private TextView mGradeView;
    private TextView mStartTimeView;
    
    private Animation mPopInAnimation;
    Animation mPopOutAnimation;

    /**
     * The cancel request is built once in the constructor and reused, so each cancel overwrites
     * its parameters, whereas the review request is rebuilt for every vote.
     */
    CsRequest mCancelRequest;
    CsRequest mReviewRequest;
    CsQuickOperation mCancelOperation;
    CsQuickOperation mArrowOperation;
    
    /**
     * Protected so a subclass can supply its own layout through getRootLayoutId and
     * onCreateLayout, both called here. UgiDialog's field initializers have already run, so the
     * click listeners exist, but a subclass's own fields are still unset while these overrides
     * run.
     */
    protected UgiDialog(final MapView mapView) {
        super();

        Context context = mapView.getContext();
        
        mCancelRequest = new CsRequest(CsRequest.Type.IncidentCancel);
        mDialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(getRootLayoutId(), null, false);
        
        mPopInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
        mPopOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
        
        mDialogLayout.setOnClickListener(this);

        onCreateLayout(mDialogLayout);

    }
    
    
    /**
     * Stores the MapView parameters in mDialogLayoutParams, which show reuses in addView. They
     * anchor the bubble's bottom centre at mGeoPoint and lift it 40 pixels. Only the layout itself
     * gets the returned RelativeLayout copy. mGeoPoint must be set first, as show does.
     */
    protected ViewGroup.LayoutParams getLayoutParams(){
        // Set the display location
        mDialogLayoutParams = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                mGeoPoint, 0, -40, MapView.LayoutParams.BOTTOM_CENTER);
        
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                mDialogLayoutParams);
        return relativeParams;
    }

    protected int getRootLayoutId() {
        return R.layout.view_map_bubble_ugi;
    }

    /**
     * Looks up the views in mDialogLayout, which is the same view the constructor passes in, and
     * wires the arrows and the cancel button to their listeners. The layout must contain every id
     * used here, or the setOnClickListener calls throw.
     */
    protected
    void onCreateLayout(final ViewGroup viewLayout) {

        // get bubble text areas
        mGradeView = (TextView)mDialogLayout.findViewById(R.id.map_dialog_ugi_grade);
        mStartTimeView = (TextView)mDialogLayout.findViewById(R.id.map_dialog_ugi_time);
        mTitleView = (TextView)mDialogLayout.findViewById(R.id.map_dialog_ugi_title);
        mNameView = (TextView)mDialogLayout.findViewById(R.id.map_dialog_ugi_contributor);
        
        // get the up and down arrows for ugi dialog
        mUpArrow = (ImageView)mDialogLayout.findViewById(R.id.map_button_up);
        mUpArrow.setOnClickListener(mArrowClickListener);
        
        mDownArrow = (ImageView)mDialogLayout.findViewById(R.id.map_button_down);
        mDownArrow.setOnClickListener(mArrowClickListener);
        
        // get the cancel button for ugi dialog
        mMapButtonCancel = (ImageView)mDialogLayout.findViewById(R.id.map_button_cancel);
        mMapButtonCancel.setOnClickListener(mCancelClickListener);
    }
    
    /**
     * Returns the existing instance when there is one, so the MapView argument is only used on the
     * first call, either at startup or after release.
     */
    public static UgiDialog create(final MapView mapView) {
        if (sIncidentDialog == null) {
            TrafficDebug.LogD("UgiDialog instantiated");
            sIncidentDialog = new UgiDialog(mapView);
        }
        return sIncidentDialog;
    }

    /**
     * Requires setIncidentObject to have been called first, since the controls are chosen from
     * mIncidentObject's flags.
     */
    public void show(final MapView mapView, GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
        
        // Clears any animation left from an earlier showing of the shared layout before the new
        // parameters are applied.
        mDialogLayout.setAnimation(null);
        mDialogLayout.setLayoutParams(getLayoutParams());
        mUpArrow.invalidate();
        mDownArrow.invalidate();
        mDialogLayout.invalidate();

        // if map cancel button has been touched, set visibility to gone
        // if map cancel button has not been touched, set visibility to visible and sets the
        // background to red.
        if (mIncidentObject.createdByUser){
            mUpArrow.setVisibility(View.GONE);
            mDownArrow.setVisibility(View.GONE);
            mMapButtonCancel.setVisibility(View.VISIBLE);
            if (mIncidentObject.userHasTouched){
                TrafficDebug.LogD("cancel has been touched");
                mMapButtonCancel.setVisibility(View.GONE);              
            } else {
                TrafficDebug.LogD("cancel first Touch");
                mMapButtonCancel.setVisibility(View.VISIBLE);
                mMapButtonCancel.setBackgroundResource(R.drawable.background_map_bubble_red);
            }
        } else { // if user has not reported then show the arrow buttons and hide cancel
            mUpArrow.setVisibility(View.VISIBLE);
            mDownArrow.setVisibility(View.VISIBLE);                
            mMapButtonCancel.setVisibility(View.GONE);
            // Filters are cleared first because the shared arrows may still carry the grey tint
            // from an incident shown earlier. An incident already voted on is greyed again, so
            // reopening it after pressing up shows both arrows dimmed.
            mUpArrow.clearColorFilter();
            mDownArrow.clearColorFilter();
            if (mIncidentObject.userHasTouched){
                mUpArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
                mDownArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
            } else {
                TrafficDebug.LogD("Arrow never been touched for " + mIncidentObject.id);
            }
        }
        
        // set its position and do the animation
        mPopInAnimation.setStartTime(-1);
        // The start time of -1 set just above (Animation.START_ON_FIRST_FRAME) makes the pop-in
        // begin on the next drawn frame, so it replays on every show.
        mDialogLayout.startAnimation(mPopInAnimation);
        // Keeps the stored parameters pointing at the current point, because addView below uses
        // them.
        mDialogLayoutParams.point = mGeoPoint;
        mDialogLayout.requestLayout();
        
        List<Overlay> overlays = mapView.getOverlays();
        // The instance joins the overlay list only once, so onTap receives map taps without
        // duplicate entries.
        if(!overlays.contains(sIncidentDialog)){
            overlays.add(sIncidentDialog);
        }
        
        try{
            mapView.addView(mDialogLayout, mDialogLayoutParams);
        } catch (IllegalStateException ex) {
            // The MapView can be in an indeterminate state right after the screen is rotated.
            // Remove the dialog and its overlay so the map recovers; the dialog can be shown
            // again on a later layout pass.
            Log.w(TAG, "Error adding ugi dialog (was the screen recently rotated?)", ex);
            mapView.removeView(mDialogLayout);
            mapView.getOverlays().remove(sIncidentDialog);
            return;
        }
        
        // Only reached when the view was added; the map pans so the incident ends up centred.
        MapController controller = mapView.getController();
        controller.animateTo(geoPoint);
    }

    public void setGrade(final String grade){
        if ( grade != null ) {
            // "Trusted" matches in any case, but "Neutral" matches only exactly; any other
            // non-null grade is shown red. A null grade clears the previous text.
            if ( grade.equalsIgnoreCase("Trusted") == true )
            {
                // #00ff00
                mGradeView.setTextColor(Color.argb(255, 0, 255, 0));
            }
            else if ( grade.equals("Neutral") == true )
            {
                // #ffff00
                mGradeView.setTextColor(Color.argb(255, 255, 255, 0));
            }
            else
            {
                // # ff0000
                mGradeView.setTextColor(Color.argb(255, 255, 0, 0));
            }
            
            // For example, "Trusted" is shown as "(Trusted)" in green, while a lower-case
            // "neutral" falls through to red.
            StringBuilder sb = new StringBuilder();
            sb.append('(');
            sb.append(grade);
            sb.append(')');
        
            mGradeView.setText(sb.toString());        
        } else {
            mGradeView.setText("");
        }
    }
    
    public void setStartTime(final String startTime){
        // The string is parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ. The milliseconds elapsed
        // against server time are divided by 60000 into whole minutes: a start 90 minutes before
        // server time gives 5,400,000 ms and passes 90 to getHumanReadableTime.
        long iStartTime = Utility.parseTimeToMs(startTime, "yyyy-MM-dd'T'HH:mm:ssZ");
        
        final int elapseMsSinceServerTime = (int)(CsDataStore.getInstance().getServerTimeMs() - iStartTime);
        String start = Utility.getHumanReadableTime(elapseMsSinceServerTime / 60000);
        start += " ago";
        mStartTimeView.setText(start);        
    }
    
    public void setName(final String name){
        mNameView.setText(name);
    }
    
    public void setTitle(final String title) {
            mTitleView.setText(title);
    }
    
    public void setId(final int id) {
        mIncidentId = id;
    }
    
    public void setVersion(final String version) {
        mVersion = version;
    }
    
    /**
     * Must run before show. It keeps the object itself, whose userHasTouched and isCancelled flags
     * the listeners change in place, and copies its fields into the views and the request values.
     */
    public void setIncidentObject(final IncidentObject ugiObject) {
        mIncidentObject = ugiObject;
        setTitle(mIncidentObject.shortDesc);
        setName(mIncidentObject.contributorName);
        setGrade(mIncidentObject.accuracy);
        setId(mIncidentObject.id);
        setVersion(mIncidentObject.version);
        TrafficDebug.logD(mIncidentObject.id, mIncidentObject.version);
    }
    
    private View.OnClickListener mArrowClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // userHasTouched allows one vote per incident; later taps skip the request and only
            // pop the bubble out.
            if (!mIncidentObject.userHasTouched){
                mIncidentObject.userHasTouched = true;
                boolean confirmed = false;
                // The up arrow sends confirmed=true. Any other view this listener is attached to,
                // here the down arrow, sends false.
                if(v.getId() == R.id.map_button_up){
                    confirmed = true;
                    TrafficDebug.LogD("Up Arrow clicked");
                    mUpArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
                    mUpArrow.invalidate();
                } else {
                    TrafficDebug.LogD("Down Arrow clicked");
                    mDownArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
                    mDownArrow.invalidate();
                }
                
                // Each vote gets its own request; an earlier vote still in flight keeps its own.
                mReviewRequest = new CsRequest(CsRequest.Type.IncidentReview);
                mReviewRequest.setParameter("confirmed", confirmed)
                                .setParameter("incidentid", mIncidentId)
                                .setParameter("incidentversion", mVersion);
                
                try {
                    mArrowOperation = new CsQuickOperation(mOpHandler);
                    mArrowOperation.execute(mReviewRequest);
                } catch (RejectedExecutionException e) {
                    Log.e(TAG, "Too many connections in the pipe, bailing.", e);
                    // Clearing the flag lets the user vote again, since no request was queued.
                    mIncidentObject.userHasTouched = false;
                }
            }
            
            // Runs on every tap, whether or not a vote was sent.
            mPopOutAnimation.setStartTime(-1);
            mDialogLayout.startAnimation(mPopOutAnimation);

        }
    };

    private View.OnClickListener mCancelClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (!mIncidentObject.userHasTouched) {
                mIncidentObject.userHasTouched = true;
                mIncidentObject.isCancelled = true;

                mCancelRequest.setParameter("incidentid", mIncidentId);
                mCancelRequest.setParameter("incidentversion", mVersion);

                // Any earlier cancel operation is stopped before the shared request is sent again.
                CsOperationUtils.forceCancelOperation(mCancelOperation);
                try {
                    mCancelOperation = new CsQuickOperation(mOpHandler);
                    mCancelOperation.execute(mCancelRequest);
                } catch (RejectedExecutionException e) {
                    Log.e(TAG, "Traffic app is stuck in network traffic. Traffic app needs a traffic app of it's own", e);
                    // Both flags are restored because the request never started, so the next show
                    // offers the red cancel button again.
                    mIncidentObject.userHasTouched = false;
                    mIncidentObject.isCancelled = false;
                }
            }

            // show the pressed background on the cancel button, then
            // perform the pop out animation.
            mMapButtonCancel.setBackgroundResource(R.drawable.background_map_bubble_light_pressed);
            mMapButtonCancel.invalidate();
            mPopOutAnimation.setStartTime(-1);
            mDialogLayout.startAnimation(mPopOutAnimation);
        }
        
    };
    
    /**
     * Serves as the event handler for both the review and cancel operations; it looks only at the
     * event status.
     */
    final CsEvent.EventHandler mOpHandler = new CsEvent.EventHandler() {
        @Override
        public void onCsEvent(CsEvent evt) {

            if((evt.EventStatus == CsEvent.Status.AuthExpired)) {

                // TODO - What to do when you get an AuthExpired event for the cancel callback?
            }
        }
    };

    @Override
    public void onClick(View arg0) {


    }

    /**
     * A tap anywhere on the map pops the bubble out and detaches its layout, while the overlay
     * stays in the list. Returning false leaves the tap for other overlays to handle.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        mPopOutAnimation.setStartTime(-1);
        mDialogLayout.startAnimation(mPopOutAnimation);
        releasePreviousFromMap(mapView);
        return false;
    }
    
    private void releasePreviousFromMap(MapView mapView) {
        mapView.removeView(mDialogLayout);
    }

    /**
     * Detaches the layout and drops the singleton, so the next create inflates a fresh dialog from
     * the MapView it is given.
     */
    public static void release(MapView mapView) {
        if (sIncidentDialog != null) {
            sIncidentDialog.releasePreviousFromMap(mapView);
        }
        sIncidentDialog = null;
    }
}
