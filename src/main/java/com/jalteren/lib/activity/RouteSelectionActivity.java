/*
 * Shows the user's saved points as groups of an expandable list, with each point's routes as the
 * children, and lets the user create, delete and reorder points and act on a chosen route.
 * RouteSelectionAdapter holds the list data and calls back into this activity through
 * RouteSelectionAdapterHandler. RouteLocationManager fetches locations and routes from its cache
 * or the server and reports through the OnRequestListener methods. TrafficDatabase stores the
 * results. Every way of creating a point fills the scratch mCreateLocationEntity and the save
 * dialog, whose OK button creates the point on the server, stores it and reloads the list. The
 * timeline sets the forecast time used for every route request, and onResume must run before any
 * callback that uses mRouteManager.
 */
package com.jalteren.lib.activity;

import com.jalteren.lib.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalteren.lib.ActivityRequest;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.data.TrafficDatabase;
import com.jalteren.lib.data.TrafficDatabase.IUpdateListener;
import com.jalteren.lib.route.RouteLocationManager;
import com.jalteren.lib.route.RouteLocationManager.LocationRequestListener;
import com.jalteren.lib.route.RouteLocationManager.OnRequestRoutePointsHandler;
import com.jalteren.lib.route.RouteSelectionAdapter;
import com.jalteren.lib.route.RouteSelectionAdapter.RouteSelectionAdapterHandler;
import com.jalteren.lib.util.AddressLocator;
import com.jalteren.lib.util.Utility;
import com.jalteren.lib.view.TimeLineControl;
import com.jalteren.lib.view.TimeLineControl2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * RouteSelectionActivity is the activity for selecting routes. It is called for adding commute and for route selection.
 *
 * RouteSelectionActivity is a simple activity that displays the saved points with their routes. We use an expandable
 * listview for this.
 */
public class RouteSelectionActivity extends ExpandableListActivity implements
        OnGroupClickListener, RouteSelectionAdapterHandler, RouteLocationManager.OnRequestListener {
    private static final String TAG = "RouteSelectionActivity";

    /**
     * Row positions in the create-point chooser. The switch in onCreateSavedPointSelected matches
     * the tapped row index against these values, so they must follow the order of
     * R.array.create_place_choices and of the icons from onGetCreateRouteSelectionIcons.
     */
    public static final int CREATE_NEW_CURRENT_LOCATION = 0;
    public static final int CREATE_NEW_CONTACTS = 1;
    public static final int CREATE_NEW_ADDRESS = 2;
    public static final int CREATE_NEW_BUSINESS = 3;
    public static final int CREATE_NEW_MAP = 4;

    /**
     * Ids passed to showDialog and dismissDialog and resolved in onCreateDialog.
     * DIALOG_SAVE_COMMUTE and DIALOG_ADDRESS_SEARCH hand back dialogs that onCreate has already
     * built.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_DELETE_CONFIRM = 2;
    private static final int DIALOG_SAVE_COMMUTE = 3;
    private static final int DIALOG_ADDRESS_SEARCH = 4;

    /**
     * Bundle key under which onSaveInstanceState stores mTimeLinePos, the timeline's x position.
     * onRestoreInstanceState reads it back, with 0 as the default.
     */
    private static final String KEY_STORE_TIMELINE_POS = "store_timeline_time";
    /**
     * Built in onCreate and used by nearly every callback below. It holds the location groups,
     * their route children and the delete state.
     */
    protected RouteSelectionAdapter mAdapter;
    /**
     * Assigned only in onResume, so it is null until the first resume. The timeline handler checks
     * for null for this reason, while onPause and the route callbacks assume it is set.
     */
    protected RouteLocationManager mRouteManager;
    /**
     * Declared as TimeLineControl, but onCreate casts the layout view to TimeLineControl2.
     */
    protected TimeLineControl mTimeLine;
    /**
     * Created when the activity is constructed. It is used to run work after the current callback
     * returns, such as opening the save dialog from the start intent or showing route options.
     */
    final Handler mHandler = new Handler();
    /**
     * Unit strings loaded in onCreate. mMiles is passed to getDistanceWithSuffix when a route's
     * options are shown.
     */
    String mMiles, mMins;
    /**
     * Scratch point shared by the creation paths. Each path copies its data into it with set(),
     * and the save dialog's OK button then names it, numbers it and builds the entity that is sent
     * to the server.
     */
    LocationEntity mCreateLocationEntity;
    /**
     * Built once in onCreate and returned from onCreateDialog, so their views and listeners are
     * reused on each showing.
     */
    Dialog mSaveCommuteDialog, mAddressSearchDialog;

    /**
     * Equal to this. It serves as the Context inside anonymous listeners, where this would mean
     * the listener.
     */
    Activity mActivity;
    /**
     * Group position recorded by onGroupClick in delete mode and read by the DIALOG_DELETE_CONFIRM
     * case of onCreateDialog.
     */
    int mSelectedLocationPosition;
    private View mEmptyView;
    /**
     * Forecast time taken from the timeline's last message, or 0 when that message carries no
     * object. It is passed to every route request and returned by getForecastTime.
     */
    long mTimeLineTime;
    /**
     * Timeline x position. It is saved across instance state so the slider can be restored.
     */
    int mTimeLinePos;
    /**
     * Filter that decides which locations enter the list. Both isLocationValidForList and
     * onLocationReceived consult it, and setLocationRequestListener can replace it.
     */
    public LocationDataHandler mLocationDataHandler;

    /**
     * Sets up the default filter and the empty scratch entity. Views, dialogs and the adapter are
     * created later, in onCreate.
     */
    public RouteSelectionActivity() {
        // Every location is valid until a host sets its own handler with setLocationRequestListener.
        mLocationDataHandler = new LocationDataHandler() {
            public boolean isLocationValid(LocationEntity pLocation) {
                return true;
            }
        };
        mCreateLocationEntity = new LocationEntity();
        mDisplayListAsEmpty = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.content_route_selection_activity);

        mMins = getString(R.string.unit_mins);
        mMiles = getString(R.string.unit_miles);

        // The empty-state bar is found by its tag inside the root view. showListAsEmpty toggles
        // it.
        mEmptyView = findViewById(R.id.route_selection_root)
                .findViewWithTag("empty_bar_layout");
        // Create button that showListEmptyView shows only while the list is empty.
        mHiddenButton = findViewById(R.id.button_route_list_empty_create);

        // A start intent whose extras hold a "jalteren_address" Address opens the save dialog for
        // that address right away.
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            final Bundle startExtras = startIntent.getExtras();
            if (startExtras != null) {
                if (startExtras.containsKey("jalteren_address")) {
                    // Posted rather than run directly, so it runs after onCreate returns and after
                    // createSaveCommuteDialog() below has built mSaveCommuteDialog, which
                    // setSaveCommuteDialogFields needs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Address newAddressPoint = (Address) startExtras.getParcelable("jalteren_address");
                            // A null name makes the Address locality become the proposed point
                            // name.
                            createSaveCommuteDialog(newAddressPoint, null);
                        }
                    });
                }
            }
        }

        // ExpandableListActivity expects its list under android.R.id.list.
        final ExpandableListView expandListView = (ExpandableListView) findViewById(android.R.id.list);
        // Passing this as the handler lets the adapter ask this activity about filtering, group
        // state and forecast time, and report clicks back to it.
        mAdapter = new RouteSelectionAdapter(expandListView, this);
        // Group clicks arrive at onGroupClick, which consumes them only in delete mode.
        expandListView.setOnGroupClickListener(this);

        // Both reusable dialogs are built here, before any showDialog for their ids, because
        // onCreateDialog just returns these fields.
        createSaveCommuteDialog();
        createAddressSearchDialog();

        // The cast throws if the layout's time_line view is not a TimeLineControl2.
        mTimeLine = (TimeLineControl2) findViewById(R.id.time_line);
        // Runs when the timeline reports a new time. It records the time and position, drops
        // cached route data and has the adapter refetch its child routes for the new time.
        mTimeLine.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj must be a Long when present; a message without an object resets the time
                // to 0.
                mTimeLineTime = msg.obj != null ? (Long) msg.obj : 0;
                mTimeLinePos = mTimeLine.getTimePositionX();

                // The manager is null before the first onResume, so a timeline change before then
                // skips the cache clear but still resets the routes.
                if (mRouteManager != null) {
                    mRouteManager.clearDataCache();
                }

                /// Update all child routes
                mAdapter.resetRoutes();
            }
        });

        // The adapter is attached only after the listeners and the timeline handler are in place.
        setListAdapter(mAdapter);

        TrafficDebug.logVomit("mAdapter empty?", mAdapter.isEmpty());
    }

    @Override
    public void onStart() {
        super.onStart();
        TrafficDebug.logVomit("mAdapter empty?", mAdapter.isEmpty());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // super runs only with a bundle. Either way the stored or current mTimeLinePos is pushed
        // back to the timeline.
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState);
            mTimeLinePos = savedInstanceState.getInt(KEY_STORE_TIMELINE_POS, 0);
        }

        mTimeLine.setTimePositionX(mTimeLinePos);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager is fetched again on each resume, because onPause stops it.
        mRouteManager = RouteLocationManager.getInstance(this);

        // Data handed over by onRetainNonConfigurationInstance across a configuration change.
        // Reusing it avoids a database reload.
        @SuppressWarnings("unchecked")
        final Map<LocationEntity, List<RouteEntity>> data = (Map<LocationEntity, List<RouteEntity>>) getLastNonConfigurationInstance();

        // When there is no retained data, or it is empty, the adapter reloads everything from the
        // current TrafficDatabase.
        if (data != null && ! data.isEmpty()) {
            mAdapter.loadData(data);
        }
        else {
            mAdapter.reloadData(TrafficDatabase.getCurrentInstance());
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The position is written before super, which saves the view state.
        outState.putInt(KEY_STORE_TIMELINE_POS, mTimeLinePos);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // mRouteManager was set in onResume, so it is non-null here. The manager is stopped before
        // the activity pauses.
        mRouteManager.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Data is handed over only once the adapter has loaded. Otherwise null is returned and the
        // next onResume reloads from the database.
        return mAdapter.hasLoaded() ? mAdapter.extractData() : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's data is dropped after the platform's own teardown.
        mAdapter.clearData();
    }

    /**
     * Builds the reusable save dialog. The address is shown as read-only text while only the name
     * is editable, and the OK button turns the scratch entity into a server create request.
     */
    void createSaveCommuteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.view_address_input);
        dialog.setTitle("Create New Point");

        final Button buttonOk = (Button) dialog.findViewById(R.id.button_commute_ok);
        final View editAddressText = dialog.findViewById(R.id.edittext_commute_address);

        // The editable address field is hidden and the plain text view shown, so the address
        // filled in by setSaveCommuteDialogFields cannot be changed here.
        editAddressText.setVisibility(View.GONE);
        dialog.findViewById(R.id.text_commute_address)
                .setVisibility(View.VISIBLE);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String commuteName = ((EditText) mSaveCommuteDialog.findViewById(R.id.edittext_commute_name)).getText()
                        .toString();
                // Only the length is checked, so a name of one space passes. An empty name shows a
                // toast and leaves the dialog open.
                if (commuteName != null && commuteName.length() >= 1) {
                    mCreateLocationEntity.mName = commuteName;
                    // The new external id is one above the largest stored one; for example, a
                    // stored maximum of 7 gives 8.
                    mCreateLocationEntity.mExternalId = TrafficDatabase.getCurrentInstance()
                            .retrieveMaxExternalId() + 1;
                    mCreateLocationEntity.mPointType = LocationEntity.POINT_TYPE_SAVED_POINT;
                    final LocationEntity newLocationEntity = LocationEntity.create(mCreateLocationEntity);

                    // A point the adapter already holds is rejected with a toast and the dialog
                    // stays open for another name.
                    if (!mAdapter.hasLocation(newLocationEntity)) {
                        // The loading dialog stays up until the server answers. The listener
                        // dismisses it on both success and failure.
                        showDialog(DIALOG_LOADING);
                        mRouteManager.requestCreateLocation(newLocationEntity, new LocationRequestListener() {
                            @Override
                            public void onLocationUpdated(LocationEntity locationEntity) {
                                if (locationEntity != null) {
                                    // A non-null reply means the server created the point. It is
                                    // then stored locally and possibly routed in
                                    // onLocationCreatedOnServer.
                                    onLocationCreatedOnServer(locationEntity);
                                } else {
                                    Toast.makeText(mActivity, "There was an error creating your saved point.", Toast.LENGTH_SHORT).show();
                                }
                                dismissDialog(DIALOG_LOADING);
                            }
                        });
                        // The save dialog closes at once, before the server replies.
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mActivity, "That name already exists, select another name.", Toast.LENGTH_SHORT)
                                .show();
                    }

                } else {
                    Toast.makeText(mActivity, "Name cannot be blank.", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        final Button buttonCancel = (Button) dialog.findViewById(R.id.button_commute_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        mSaveCommuteDialog = dialog;
    }

    public ArrayList<LocationEntity> loadLocationsFromDb() {
        // Reads the saved points straight from the current TrafficDatabase instance.
        return TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities();
    }

    /**
     * Stores the created point and, once the store finishes, reloads the list through
     * onCreateLocationComplete. It also adds the point to the adapter and asks for its routes,
     * with extra 257 set to TRUE so shouldCalculateRouteForLocation returns true.
     */
    public void onLocationCreatedOnServer(LocationEntity locationEntity) {
        TrafficDatabase.getCurrentInstance()
                .storeLocationEntity(locationEntity, new IUpdateListener() {
                    @Override
                    public void onDataUpdate() {
                        onCreateLocationComplete();
                    }
                });

        // the point was just added by the user so force a calculation
        locationEntity.setExtra(257, Boolean.TRUE);

        // This will update the adapter's list and determine if we should calculate the route
        final boolean calcRoute = onLocationReceived(locationEntity);

        // onLocationReceived returns false when the filter rejects the point or the point is
        // pending delete. In that case no route is requested.
        if ( calcRoute ) {
            // Single location route update
            mRouteManager.requestRouteFind(locationEntity, mTimeLineTime, this, 2, null);
        }
    }

    /**
     * This is called after the Commute entities locationEntity has been created on the server and
     * written to the device's data store.
     */
    protected void onCreateLocationComplete() {

        // Force a reload on the adapter... otherwise the location will be added with
        // out a route.
        clearRouteManagerCacheAndReloadData();
    }

    /**
     * This will create a dialog for address search.
     */
    void createAddressSearchDialog() {
        // Builds the reusable address lookup dialog from the same layout as the save dialog, with
        // the name label, name field and address text hidden, so only the address field can be
        // edited.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.view_address_input);
        dialog.setTitle("Address Lookup");

        // Hide stuff.
        dialog.findViewById(R.id.textview_commute_name_label)
                .setVisibility(View.GONE);
        dialog.findViewById(R.id.edittext_commute_name)
                .setVisibility(View.GONE);
        dialog.findViewById(R.id.text_commute_address)
                .setVisibility(View.INVISIBLE);

        final Button buttonOk = (Button) dialog.findViewById(R.id.button_commute_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is closed before the lookup starts. The result comes back through
                // AddressLookupCallback.
                dialog.dismiss();

                final String addressLine = ((EditText) dialog.findViewById(R.id.edittext_commute_address)).getText()
                        .toString();

                // setShowLoading(true) shows DIALOG_LOADING now, and onAddressFound or
                // onNoAddressFound dismisses it.
                AddressLookupCallback callback = new AddressLookupCallback();
                callback.setShowLoading(true);
                new AddressLocator(mActivity, callback).getAddress(addressLine);
            }
        });
        final Button buttonCancel = (Button) dialog.findViewById(R.id.button_commute_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        mAddressSearchDialog = dialog;
    }

    /**
     * This sets the Commute name and address in the dialog window.
     * @param commuteName
     * @param commuteAddress
     */
    void setSaveCommuteDialogFields(String commuteName, String commuteAddress) {
        ((EditText) mSaveCommuteDialog.findViewById(R.id.edittext_commute_name)).setText(commuteName);
        ((EditText) mSaveCommuteDialog.findViewById(R.id.edittext_commute_address)).setText(commuteAddress);
        ((TextView) mSaveCommuteDialog.findViewById(R.id.text_commute_address)).setText(commuteAddress);
    }

    /**
     * Only assigns the filter. Locations already in the list are not re-checked until the next
     * load.
     */
    public void setLocationRequestListener(LocationDataHandler locationRequestListener) {
        mLocationDataHandler = locationRequestListener;
    }

    public void onReorderPointsMenuItemSelected() {
        // The current groups go to ReorderListActivity under "jalteren_parcel_array". The same key
        // is read back in the REQUEST_REORDER_POINTS branch of onActivityResult.
        Intent reorderPointsIntent = new Intent(this, ReorderListActivity.class);
        ArrayList<LocationEntity> points = getGroupLocationList();
        reorderPointsIntent.putParcelableArrayListExtra("jalteren_parcel_array", points);
        startActivityForResult(reorderPointsIntent, ActivityRequest.RequestCode.REQUEST_REORDER_POINTS.code());
    }

    public void onRefreshMenuItemSelected() {
        // Drops the manager's cached data and reloads the adapter from the database.
        clearRouteManagerCacheAndReloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_points, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete item only turns delete mode on. The deletion itself happens on the next group
        // tap, in onGroupClick. Unknown ids go to super.
        final int id = item.getItemId();
        if (id == R.id.menu_create_point) createSavedPointSelected();
        else if (id == R.id.menu_delete_point) mAdapter.setDeleteLocationModeEnabled(true);
        else if (id == R.id.menu_reorder_points) onReorderPointsMenuItemSelected();
        else if (id == R.id.menu_refresh) onRefreshMenuItemSelected();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        // Called by the platform for ids used with showDialog. Ids with no case return null.
        Dialog dialog = null;
        switch (dialogId) {
        case DIALOG_LOADING:
            final ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.progress_bar_message_loading));
            dialog = loadingDialog;
            break;
        case DIALOG_DELETE_CONFIRM:
            // The position is read at creation time and captured by the OK listener below.
            int deletePosition = mSelectedLocationPosition;
            String selectedLoc = mAdapter.getGroup(deletePosition).toString();
            String message = "Delete " + selectedLoc + "?";

            dialog = new AlertDialog.Builder(mActivity)
            .setMessage(message)
            .setPositiveButton(getString(R.string.button_text_ok),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // This path only marks the group deleted in the adapter. Unlike onGroupClick,
                    // it does not call onDeleteLocationClicked, so nothing is written to the
                    // database here.
                    mAdapter.setLocationAsDeleted(deletePosition);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(getString(R.string.button_text_cancel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .create();
            break;
        case DIALOG_SAVE_COMMUTE:
            // The prebuilt dialogs are returned as they are, so their listeners come from the two
            // builder methods.
            dialog = mSaveCommuteDialog;
            break;
        case DIALOG_ADDRESS_SEARCH:
            dialog = mAddressSearchDialog;
            break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent outputIntent) {
        TrafficDebug.logVomit("onActivityResult", requestCode, resultCode, outputIntent);

        // Only RESULT_OK is handled, and extras may be null when the result has no intent.
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = null;
            if (outputIntent != null) {
                extras = outputIntent.getExtras();
            }

            // The business data comes from the static Globals.sSelectedYelpBusiness rather than
            // from the returned intent.
            if (requestCode == ActivityRequest.RequestCode.REQUEST_SEARCH.code()) {
                final String yelpName = Globals.sSelectedYelpBusiness.name;
                final String yelpAddress = Globals.sSelectedYelpBusiness.address;
                // Microdegree integers are turned into degrees; for example, 37774900 / 1e6 gives
                // 37.7749.
                final double yelpLatitude = Globals.sSelectedYelpBusiness.geoPoint.getLatitudeE6() / 1e6;
                final double yelpLongitude = Globals.sSelectedYelpBusiness.geoPoint.getLongitudeE6() / 1e6;

                final LocationEntity locationEntity = new LocationEntity();
                locationEntity.mAddress = yelpAddress;
                // Marked with TEMP_LOCATION_ID, like the points built by the other creation paths.
                locationEntity.mLocationId = Constants.TEMP_LOCATION_ID;
                locationEntity.mLatitude = yelpLatitude;
                locationEntity.mLongitude = yelpLongitude;
                locationEntity.mPointType = LocationEntity.POINT_TYPE_SAVED_POINT;
                locationEntity.mTimeStampMS = System.currentTimeMillis();

                // The dialog text is filled first, then the scratch entity is set, and then the
                // save dialog opens on it.
                setSaveCommuteDialogFields(yelpName, yelpAddress);
                mCreateLocationEntity.set(locationEntity);

                showDialog(DIALOG_SAVE_COMMUTE);
            }
            else if (requestCode == ActivityRequest.RequestCode.REQUEST_CONTACT_LIST.code()) {
                // A contact result needs a "jalteren_address" Address; without it nothing happens.
                if (extras != null) {
                    if (extras.containsKey("jalteren_address")) {
                        final Address newContactListAddress = (Address) extras.getParcelable("jalteren_address");
                        String newContactListLocationName;
                        if (extras.containsKey("jalteren_location_name")) {
                            newContactListLocationName = extras.getString("jalteren_location_name");
                        } else {
                            // A missing name becomes an empty, non-null string, so
                            // createSaveCommuteDialog keeps it rather than using the locality.
                            newContactListLocationName = "".intern();
                        }
                        createSaveCommuteDialog(newContactListAddress, newContactListLocationName);
                        showDialog(DIALOG_SAVE_COMMUTE);
                    }
                }
            }
            else if (requestCode == ActivityRequest.RequestCode.REQUEST_SELECT_INCIDENT.code()) {
                // A chosen incident is passed up unchanged: the whole result intent is copied into
                // this activity's result and the activity finishes.
                if (extras != null) {
                    if (extras.containsKey("jalteren_parcel_incident")) {
                        Intent intent = new Intent(outputIntent);
                        setResultForTabParent(intent, Activity.RESULT_OK);
                        finish();
                    }
                }
            }
            else if (requestCode == ActivityRequest.RequestCode.REQUEST_REORDER_POINTS.code()) {
                // Only a non-empty reordered list leads to server updates.
                if (outputIntent != null && outputIntent.hasExtra("jalteren_parcel_array")) {
                    final ArrayList<LocationEntity> updatedLocations = outputIntent.getParcelableArrayListExtra("jalteren_parcel_array");
                    if (updatedLocations != null && ! updatedLocations.isEmpty() && mAdapter != null) {
                        sendReorderedListToServer(updatedLocations);
                    }
                }
            }
        }
    }

    /**
     * Counts finished updates in the current reorder batch. When it equals the batch size,
     * onAllLocationsUpdated runs and resets it to 0.
     */
    private int m_updatedLocationCounter = 0;

    /**
     * Apply changes made in the re-ordered list and store the updates to
     * the server and local data store.
     * @param updatedLocations
     */
    private void sendReorderedListToServer(final ArrayList<LocationEntity> updatedLocations) {
        if (updatedLocations == null || updatedLocations.isEmpty()) {
            return;
        }

        // One loading dialog covers the whole batch and is dismissed in onAllLocationsUpdated.
        showDialog(DIALOG_LOADING);
        final Iterator<LocationEntity> locationIter = updatedLocations.iterator();

        while (locationIter.hasNext()) {
            final LocationEntity location = locationIter.next();
            // One update request per point, all started without waiting for each other. Each reply
            // goes to onUpdateLocationComplete with the full list, which is used for the size
            // check.
            mRouteManager.requestUpdateLocation(location, new LocationRequestListener() {
                @Override
                public void onLocationUpdated(LocationEntity locationEntity) {
                    onUpdateLocationComplete(locationEntity, updatedLocations);
                }
            });
        }
    }

    /**
     * For a non-null reply the count rises only after the database update finishes. With three
     * points the counter goes 1, 2, 3, and the third call matches the size of 3 and triggers
     * onAllLocationsUpdated. Each updated point is also re-added and may get a route.
     */
    private void onUpdateLocationComplete(LocationEntity locationEntity,
            final ArrayList<LocationEntity> locationsToUpdate) {
        // A null result is counted as finished too, so m_updatedLocationCounter still reaches the
        // list size and onAllLocationsUpdated runs for that batch.
        if ( locationEntity != null) {
            TrafficDatabase.getCurrentInstance()
                    .updateLocationEntity(locationEntity, new IUpdateListener() {
                        @Override
                        public synchronized void onDataUpdate() {

                            m_updatedLocationCounter = m_updatedLocationCounter + 1;

                            if (locationsToUpdate != null
                                    && m_updatedLocationCounter == locationsToUpdate
                                            .size()) {
                                onAllLocationsUpdated();
                            }
                        }
                    });

            // a point should always be calculated after the user updates it
            locationEntity.setExtra(257, Boolean.TRUE);

            // Adds the point to the adapter when the filter accepts it, and says whether to route
            // it. Extra 257 set just above makes the route check true.
            final boolean calcRoute = onLocationReceived(locationEntity);

            if (calcRoute) {
                // Single location route update
                mRouteManager.requestRouteFind(locationEntity, mTimeLineTime, this, 2, null);
            }
        } else {
            m_updatedLocationCounter = m_updatedLocationCounter + 1;

            if (locationsToUpdate != null
                    && m_updatedLocationCounter == locationsToUpdate.size()) {
                onAllLocationsUpdated();
            }
        }
    }

    /*
     * Zero this out and get the new adapter data.
     */
    protected void onAllLocationsUpdated() {
        // Reset first, so the next batch counts from zero.
        m_updatedLocationCounter = 0;
        clearRouteManagerCacheAndReloadData();
        // Dismisses the loading dialog shown by sendReorderedListToServer.
        dismissDialog(DIALOG_LOADING);
    }

    private void clearRouteManagerCacheAndReloadData() {
        // The cache is cleared before the reload, so the reload starts without the manager's
        // cached data.
        mRouteManager.clearDataCache();
        mAdapter.reloadData(TrafficDatabase.getCurrentInstance());
    }

    boolean shouldCalculateRouteForLocation(LocationEntity pLocationEntity) {
        // Extra 257 must hold a Boolean, or the cast throws. TRUE forces a route, while FALSE or
        // no extra falls back to the distance check.
        if (pLocationEntity.hasExtra(257)) {
            final Object locExtra = pLocationEntity.getExtra(257);
            final Boolean calcOverride = (Boolean) locExtra;

            if (calcOverride.booleanValue()) {
                return true;
            }
        }

        // Otherwise the result depends on isWithinDistanceOf(200.0f) for this point.
        return pLocationEntity.isWithinDistanceOf(200.0f);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Adds a header and one item titled with the app name.
        menu.setHeaderTitle("Sample menu");
        menu.add(0, 0, 0, R.string.app_name);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
                .getMenuInfo();

        // The pressed row's view must be a TextView, or this cast throws.
        final String title = ((TextView) info.targetView).getText().toString();

        boolean done = false;

        // The packed position says whether a group or a child was pressed. Both are decoded into
        // positions and shown in a toast.
        final int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

            Toast.makeText(this, title + ": Child " + childPos + " clicked in group " + groupPos,
                    Toast.LENGTH_SHORT).show();

            done = true;
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            Toast.makeText(this, title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
            done = true;
        }

        // True only for group or child positions; any other type is left unhandled.
        return done;
    }

    /**
     * Create a saved point. Show a dialog for selection, the user may select
     * between current location, a contact's address, an entered address, a yelp business,
     * or a location on the map.
     * Maximum of 25 saved points for every user. See onCreateSavedPointSelected().
     */
    protected void createSavedPointSelected() {
        final int groupCount = mAdapter.getGroupCount();
        // A list that already has 25 groups gets a toast instead of the chooser, so 24 groups
        // still allow one more point.
        if (groupCount >= 25) {
            Toast.makeText(mActivity, "Maximum of 25 saved points allowed. Please delete a saved point.", Toast.LENGTH_LONG).show();
        } else {
            onCreateSavedPointSelected();
        }
    }

    /**
     * If you override this in a subclass don't forget to call super.onCreateSavedPointSelected()
     * to include the default selections.
     */
    protected void onCreateSavedPointSelected() {
        // Shows the create chooser. The hook onCreateRouteItemSelected gets each tap first; only
        // when it returns false does the switch handle the row by index.
        final CreateRouteSelectionAdapter adapter = new CreateRouteSelectionAdapter();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            Intent intent;

            public void onClick(DialogInterface dialog, int item) {

                final String selectedItemStr = adapter.getSelectedText(item);
                boolean handled = onCreateRouteItemSelected(item, selectedItemStr);

                if ( ! handled ) {
                    switch (item) {
                    case CREATE_NEW_CURRENT_LOCATION:
                        final AddressLookupCallback callback = new AddressLookupCallback();
                        callback.setShowLoading(true);
                        // Looks up the device's current address; a found address opens the save
                        // dialog through AddressLookupCallback.
                        new AddressLocator(mActivity, callback).getCurrentAddress();
                        break;

                    case CREATE_NEW_CONTACTS:
                        intent = new Intent(mActivity, ContactListActivity.class);
                        // The picked contact comes back in the REQUEST_CONTACT_LIST branch of
                        // onActivityResult.
                        startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_CONTACT_LIST.code());
                        break;

                    case CREATE_NEW_ADDRESS:
                        // Shows the prebuilt address lookup dialog.
                        showDialog(DIALOG_ADDRESS_SEARCH);
                        break;

                    case CREATE_NEW_BUSINESS:
                        intent = new Intent(mActivity, SearchActivity.class);
                        // The chosen business comes back in the REQUEST_SEARCH branch, read from
                        // Globals.
                        startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_SEARCH.code());
                        break;

                    case CREATE_NEW_MAP:
                        // No map picker runs here. An intent with this action is handed to the
                        // host as the result and the activity finishes.
                        intent = new Intent();
                        intent.setAction("com.jalteren.lib.SELECT_POINT_ON_MAP");

                        setResultForTabParent(intent, Activity.RESULT_OK);
                        finish();

                        break;

                    }
                }

                // Closes the chooser after every tap, whether or not the tap was handled.
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * over-ride to handle other items
     * @param item position of the selected item
     * @param text text of the selected item
     * @return true if the item was handled
     */
    protected boolean onCreateRouteItemSelected(int item, String text) {
        // The default handles nothing, so every row falls through to the built-in switch.
        return false;
    }

    /**
     * View the incident
     * @param incidents
     */
    protected void onIncidentDetailClicked(ArrayList<Incident> incidents) {
        Intent intent = new Intent(mActivity, IncidentListActivity.class);
        // The incident list goes out under "jalteren_parcel_incident_array"; a chosen incident
        // returns in the REQUEST_SELECT_INCIDENT branch.
        intent.putParcelableArrayListExtra("jalteren_parcel_incident_array", incidents);

        startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_SELECT_INCIDENT.code());
    }

    /**
     * This will be called when a child route is selected and shows the options for the route.
     */
    protected void childRouteSelected(RouteEntity pRoute) {
        final RouteEntity route = pRoute;

        // A null route shows a toast and no options dialog.
        if (route == null) {
            Toast.makeText(mActivity, "Unknown error, please make another selection.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The options adapter has three rows, whose positions 0, 1 and 2 match DETAILS,
        // INCIDENT_DETAILS and SHOW_ON_MAP in the switch below.
        final OnRouteSelectedAdapter adapter = new OnRouteSelectedAdapter(route);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case OnRouteSelectedAdapter.DETAILS:
                        // Details
                        break;

                    case OnRouteSelectedAdapter.INCIDENT_DETAILS:
                        // A route with no incidents ignores the tap and only closes the dialog.
                        if (route.getIncidentCount() > 0) {
                            RouteSelectionActivity.this.onIncidentDetailClicked(route.getIncidents());
                        }
                        break;

                    case OnRouteSelectedAdapter.SHOW_ON_MAP:
                        // The loading dialog stays until the route points arrive, and is then
                        // dismissed on the UI thread.
                        showDialog(DIALOG_LOADING);

                        // tolerance scales with the route distance
                        int tolerance = (int) (route.getDistance() * 1760.0f / 2000.0f);
                        // Tolerance traced: a distance of 25 gives 25 * 1760 / 2000 = 22.0, so 22,
                        // while a distance of 1 gives 0.88, which the int cast makes 0.
                        mRouteManager.requestRoutePoints(route.getLocationId(), route.mRouteId, tolerance, new OnRequestRoutePointsHandler() {
                            @Override
                            public void onRequestRoutePoints(final int routeId) {
                                // The reply is moved onto the UI thread before dismissing the
                                // dialog, setting the result and finishing.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dismissDialog(DIALOG_LOADING);

                                        // Tell the parent tab that we've done things.
                                        Intent intent = new Intent();
                                        // Only the route id goes back to the host, under
                                        // "jalteren_route_id".
                                        intent.putExtra("jalteren_route_id", routeId);
                                        setResultForTabParent(intent, Activity.RESULT_OK);

                                        // ... and we're done with this part of the UI
                                        finish();
                                    }
                                });
                            }
                        });
                        break;

                    case OnRouteSelectedAdapter.EDIT:
                        // Edit
                        break;
                    }
                // Close the dialog
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();

        alert.show();
    }

    protected ArrayList<String> onGetCreateRouteSelectionTexts() {
        ArrayList<String> createRouteSelTextList = new ArrayList<String>();
        // The string array's order becomes the row order, and so the index that the chooser switch
        // tests against CREATE_NEW_*.
        String[] createRouteTextSels = getResources().getStringArray(R.array.create_place_choices);
        final int n = createRouteTextSels.length;
        for (int i=0; i<n; i++) {
            createRouteSelTextList.add(createRouteTextSels[i]);
        }
        return createRouteSelTextList;
    }

    protected ArrayList<Drawable> onGetCreateRouteSelectionIcons() {
        // Assuming that the images match what we retrieve from onGetCreateRouteSelectionTexts()...
        ArrayList<Drawable> createRouteSelIconList = new ArrayList<Drawable>();
        Resources res = getResources();

        // Five icons in a fixed order that lines up by index with the texts.
        // CreateRouteSelectionAdapter shows only as many rows as the shorter list holds.
        createRouteSelIconList.add(res.getDrawable(R.drawable.icon_map_user_blue));
        createRouteSelIconList.add(res.getDrawable(R.drawable.icon_contacts));
        createRouteSelIconList.add(res.getDrawable(R.drawable.icon_address));
        createRouteSelIconList.add(res.getDrawable(R.drawable.icon_business));
        createRouteSelIconList.add(res.getDrawable(R.drawable.icon_map));

        return createRouteSelIconList;
    }

    protected void createSaveCommuteDialog(Address address, String name) {
        String commuteName;

        // Without a given name the locality is used, which the Address may leave null.
        if (name == null) {
            commuteName = address.getLocality();
        } else {
            commuteName = name;
        }

        TrafficDebug.logVomit("createSaveCommuteDialog", address);

        // the second address line may be missing
        final String secondAddressLine = address.getAddressLine(1);
        // One or two address lines are shown; for example, "12 Main St" and "Springfield" become
        // "12 Main St\nSpringfield".
        final String addressStr = secondAddressLine == null
                ? address.getAddressLine(0)
                : address.getAddressLine(0) + "\n" + secondAddressLine;

        setSaveCommuteDialogFields(commuteName, addressStr);

        final LocationEntity locationEntity = new LocationEntity();
        // The stored address comes from Utility.buildSmrSafeAddress and can differ from the text
        // shown in the dialog.
        locationEntity.mAddress = Utility.buildSmrSafeAddress(address);
        locationEntity.mLocationId = Constants.TEMP_LOCATION_ID;
        locationEntity.mLatitude = address.getLatitude();
        locationEntity.mLongitude = address.getLongitude();
        locationEntity.mPointType = LocationEntity.POINT_TYPE_SAVED_POINT;
        locationEntity.mTimeStampMS = System.currentTimeMillis();

        // Copied into the scratch entity, which the save dialog's OK button reads.
        mCreateLocationEntity.set(locationEntity);

        showDialog(DIALOG_SAVE_COMMUTE);
    }

    /**
     * This creates a dialog box with a new commute. The user can change it and then click add or cancel.
     * @param pLocationEntity - LocationEntity represents the commute point to be later saved to
     * server.
     */
    public void createSaveCommuteDialog(LocationEntity pLocationEntity) {

        // The dialog fields come from the given entity's name and address.
        setSaveCommuteDialogFields(pLocationEntity.mName, pLocationEntity.mAddress);

        // The copy gets a temporary id, the saved-point type and the current time, whatever the
        // given entity held.
        final LocationEntity locationEntity = LocationEntity.create(pLocationEntity);
        locationEntity.mLocationId = Constants.TEMP_LOCATION_ID;
        locationEntity.mPointType = LocationEntity.POINT_TYPE_SAVED_POINT;
        locationEntity.mTimeStampMS = System.currentTimeMillis();

        mCreateLocationEntity.set(locationEntity);

        showDialog(DIALOG_SAVE_COMMUTE);
    }

    /*
     * When this activity is hosted in a tab, the result has to be set on the parent activity.
     */
    public void setResultForTabParent(Intent resultIntent, int resultCode) {
        // A null parent means the activity runs on its own; when it is embedded, for example in a
        // tab, the result must go to the parent to reach the caller.
        if (getParent() == null) {
            setResult(resultCode, resultIntent);
        } else {
            getParent().setResult(resultCode, resultIntent);
        }
    }

    public void onHiddenCreateNewPointButtonClicked(View view) {
        // Goes through the same 25-point limit as the menu item.
        createSavedPointSelected();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        // Returning false outside delete mode leaves the click to the list, which expands or
        // collapses the group.
        boolean done = false;

        if (mAdapter.isDeleteLocationModeEnabled()) {
            // Recorded so the DIALOG_DELETE_CONFIRM path can find the same group.
            mSelectedLocationPosition = groupPosition;
            int deletePosition = groupPosition;
            String selectedLoc = mAdapter.getGroup(deletePosition).toString();
            String message = "Delete " + selectedLoc + "?";

            final Dialog dialog = new AlertDialog.Builder(mActivity)
            .setMessage(message)
            .setPositiveButton(getString(R.string.button_text_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK marks the group deleted in the adapter and writes the returned entity
                        // through onDeleteLocationClicked.
                        final LocationEntity deletedLocation = mAdapter.setLocationAsDeleted(deletePosition);
                        onDeleteLocationClicked(deletedLocation);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_text_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                )
                .create();

            dialog.show();
            // Delete mode ends right after this tap, before the user answers, so Cancel does not
            // bring it back.
            mAdapter.setDeleteLocationModeEnabled(false);
            done = true;
        }

        return done;
    }

    @Override
    public long getForecastTime() {
        // The adapter reads the forecast time from here; it is 0 until the timeline reports one.
        return mTimeLineTime;
    }

    @Override
    public boolean isLocationValidForList(LocationEntity pLocation) {
        /*
         * The data handler decides whether a location should be
         * displayed in the list.
         */
        return mLocationDataHandler.isLocationValid(pLocation);
    }

    /**
     * True while the empty state is shown. The first group displayed afterwards turns it off
     * again.
     */
    private boolean mDisplayListAsEmpty = false;

    @Override
    public int onDisplayLocationGroup(LocationEntity pLocation) {

        if (mDisplayListAsEmpty) {
            showListAsEmpty(false);
        }

        return pLocation.isMarkedForDelete()
                ? RouteSelectionAdapter.GROUP_DELETED
                    : ! shouldCalculateRouteForLocation(pLocation)
                            ? RouteSelectionAdapter.GROUP_CALCABLE
                                    : RouteSelectionAdapter.GROUP_SELECTABLE;
    }

    @Override
    public void onChildRouteSelected(RouteEntity pRoute) {
        final RouteEntity route = pRoute;

        // Posted, so the options dialog is built after the current list event finishes.
        mHandler.post(new Runnable() {
            public void run() {
                childRouteSelected(route);
            }
        });
    }

    @Override
    public void onRouteCalculation(LocationEntity pLocation) {
        // Requests routes for the one point at the current forecast time.
        mRouteManager.requestRouteFind(pLocation, mTimeLineTime, this, 2, null);
    }

    @Override
    public void onLocationGroupLoaded() {
        // After the groups load, routes come either from the manager's cache or from a server sync
        // at the current forecast time.
        if (mRouteManager.shouldLoadFromCache()) {
            mRouteManager.getRoutesFromCache(this);
        }
        else {
            mRouteManager.requestRoutesServerSynched(this, mTimeLineTime);
        }
    }

    @Override
    public void onLocationsRetrievedFromCache(int locationCount) {

    }

    @Override
    public void onLocationWithRoutesReceived(LocationEntity locationEntity,
            List<RouteEntity> routeEntities, final int locationPosition,
            final int locationCount) {

        // A null location is ignored; otherwise the point and its routes go into the adapter
        // together.
        if (locationEntity != null) {

            mAdapter.addLocationWithRoutesToList(locationEntity, routeEntities);
        }
    }

    @Override
    public void onNoLocationsReceived() {
        // The manager found no points, so the empty state is shown.
        showListAsEmpty(true);
    }

    @Override
    public void onLocationRemoved(LocationEntity locationEntity) {
        mAdapter.addLocationToRemovalList(locationEntity);
    }

    /**
     * Writes the entity returned by setLocationAsDeleted to the database, with the loading dialog
     * up until the write finishes, and then reloads the list.
     */
    public void onDeleteLocationClicked(LocationEntity locationEntity) {
        showDialog(DIALOG_LOADING);

        TrafficDatabase
                .getCurrentInstance()
                .updateLocationEntity(locationEntity, new IUpdateListener() {

                    @Override
                    public void onDataUpdate() {
                        dismissDialog(DIALOG_LOADING);
                        onDeleteLocationComplete();
                    }
                });
    }

    /*
     * Get the new adapter data.
     */
    protected void onDeleteLocationComplete() {
        clearRouteManagerCacheAndReloadData();
    }

    @Override
    public boolean onLocationReceived(LocationEntity locationEntity) {
        boolean getRoute = false;
        // A point is added only when the filter accepts it and the adapter does not have it
        // pending delete. Only such a point can ask for a route.
        final boolean isValid = mLocationDataHandler.isLocationValid(locationEntity);
        final boolean isDeleting = mAdapter.isLocationPendingDelete(locationEntity);

        if (isValid && ! isDeleting) {
            mAdapter.addLocationToList(locationEntity);

            if (shouldCalculateRouteForLocation(locationEntity)) {
                getRoute = true;
            }
        }
        return getRoute;
    }

    @Override
    public void onAllLocationsSynched() {
        // A sync reloads from the database only when the list already has groups.
        if (mAdapter != null && ! mAdapter.isEmpty()) {
            mAdapter.reloadData(TrafficDatabase.getCurrentInstance());
        }
    }

    /*
     * Show the list indicating available data or none.
     */
    @Override
    public void onLocationRequestComplete(int locationCount) {
        // The count passed in is not used; only the adapter's group count decides whether the
        // empty state is shown.
        if (mAdapter.getGroupCount() < 1) {
            showListAsEmpty(true);
        }
    }

    public void showListAsEmpty(boolean show) {
        // show true sets the flag and hides the tagged bar; false clears the flag and shows the
        // bar. Both then set the timeline and create button through showListEmptyView.
        if (show) {
            mDisplayListAsEmpty = true;
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mDisplayListAsEmpty = false;
            mEmptyView.setVisibility(View.VISIBLE);
        }

        showListEmptyView(show);
    }

    private View mHiddenButton;
    public void showListEmptyView(boolean show) {
        // While empty, the timeline is disabled and the create button shown; otherwise the
        // timeline is enabled and the button removed from the layout.
        if (show) {
            mTimeLine.setEnabled(false);
            mHiddenButton.setVisibility(View.VISIBLE);
        }
        else {
            mTimeLine.setEnabled(true);
            mHiddenButton.setVisibility(View.GONE);
        }
    }

    protected ArrayList<LocationEntity> getGroupLocationList() {
        // The adapter's current groups, in display order; the reorder screen receives these.
        return mAdapter.getGroupLocationList();
    }

    /**
     * Routes AddressLocator results back to the activity. Either outcome dismisses DIALOG_LOADING
     * first, then opens the save dialog with a locality name or shows an error toast.
     */
    class AddressLookupCallback implements AddressLocator.AddressLocatorCallback {

        public void setShowLoading(boolean isLoading) {
            if (isLoading) {
                showDialog(DIALOG_LOADING);
            } else {
                dismissDialog(DIALOG_LOADING);
            }
        }

        @Override
        public void onAddressFound(Address address) {
            setShowLoading(false);
            createSaveCommuteDialog(address, null);
        }

        @Override
        public void onNoAddressFound() {
            setShowLoading(false);
            Toast.makeText(mActivity, getString(R.string.error_address_lookup_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Single predicate that decides whether a location belongs in the list.
     */
    public interface LocationDataHandler {
        boolean isLocationValid(LocationEntity pLocation);

    }

    /**
     * Adapter that handles the list selection dialog for routes.
     */
    protected class OnRouteSelectedAdapter extends BaseAdapter {
        /**
         * Row positions of the route options dialog, matched by the click switch in
         * childRouteSelected.
         */
        public static final int DETAILS = 0;
        public static final int INCIDENT_DETAILS = 1;
        public static final int SHOW_ON_MAP = 2;
        public static final int EDIT = 3;

        /**
         * Caches the row's views in the row tag, so recycled rows skip the view lookups.
         */
        class ViewHolder {
            TextView name;
            TextView travelTime;
            TextView distance;
            TextView currentTrafficConditions;
            TextView IncidentsAlongRoute;

            TextView hiddenLabel;
        }
        private final RouteEntity mSelectedRouteEntity;
        private final String mTimeFormat;

        public OnRouteSelectedAdapter(RouteEntity routeEntity) {
            mSelectedRouteEntity = routeEntity;
            // The system time format is read once and used for the arrival time in row 0.
            mTimeFormat = Utility.getSystemTimeFormat(getApplicationContext());
        }

        @Override
        public int getCount() {
            // Displays the items 'details', 'incident detail', and 'show on map'
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // New rows are inflated and their views cached; recycled rows reuse the cached holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_view_route_child, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.list_view_route_child_title);
                holder.travelTime = (TextView) convertView.findViewById(R.id.list_view_route_child_travel_time);
                holder.distance = (TextView) convertView.findViewById(R.id.list_view_route_child_distance);
                holder.currentTrafficConditions = (TextView) convertView.findViewById(R.id.list_view_route_child_travel_time_uncongested);
                holder.IncidentsAlongRoute = (TextView) convertView.findViewById(R.id.list_view_route_child_incidents_along_route);

                holder.hiddenLabel = (TextView) convertView.findViewById(R.id.list_view_route_big_hidden_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Row 0 shows the arrival time at the forecast time, the distance with the miles
            // suffix, the route quality text and the incident count formatted into a string
            // resource.
            if (position == 0) {
                holder.name.setText(getString(R.string.commutes_route_detail_arrival_time));
                holder.travelTime.setText(mSelectedRouteEntity.getArrivalTime(mTimeLineTime, mTimeFormat));
                holder.distance.setText(mSelectedRouteEntity.getDistanceWithSuffix(mMiles));
                holder.currentTrafficConditions.setText(mSelectedRouteEntity.getRouteQuality().behavior);
                String incidentsAlongRoute = String.format(getString(R.string.commutes_route_detail_incidents_along_route), mSelectedRouteEntity.getIncidentCount());
                holder.IncidentsAlongRoute.setText(incidentsAlongRoute);

                holder.IncidentsAlongRoute.setVisibility(View.VISIBLE);

                holder.name.setVisibility(View.VISIBLE);
                holder.travelTime.setVisibility(View.VISIBLE);
                holder.distance.setVisibility(View.VISIBLE);
                holder.currentTrafficConditions.setVisibility(View.VISIBLE);
                holder.IncidentsAlongRoute.setVisibility(View.VISIBLE);

                holder.hiddenLabel.setVisibility(View.GONE);

            } else {
                // Rows 1 and 2 hide the detail views and show only the label, "Incident Detail"
                // for row 1 and "Show on Map" otherwise.
                holder.name.setVisibility(View.GONE);
                holder.travelTime.setVisibility(View.GONE);
                holder.distance.setVisibility(View.GONE);
                holder.currentTrafficConditions.setVisibility(View.GONE);
                holder.IncidentsAlongRoute.setVisibility(View.GONE);

                holder.hiddenLabel.setVisibility(View.VISIBLE);
                if (position == 1) holder.hiddenLabel.setText("Incident Detail");
                else holder.hiddenLabel.setText("Show on Map");
            }

            return convertView;
        }
    }

    /**
     * Adapter that handles the list selection dialog for creating routes.
     */
    protected class CreateRouteSelectionAdapter extends BaseAdapter {
        /**
         * Filled at construction from the two overridable hooks, so a subclass can change both the
         * rows and their icons.
         */
        ArrayList<Drawable> mDrawableIdList;
        ArrayList<String> mSelectionTextList;

        class ViewHolder {
            TextView name;
            ImageView icon;
        }

        public CreateRouteSelectionAdapter() {
            mDrawableIdList = onGetCreateRouteSelectionIcons();
            mSelectionTextList = onGetCreateRouteSelectionTexts();
        }

        public String getSelectedText(int position) {
            // Returns the text at the tapped position, which is handed to
            // onCreateRouteItemSelected.
            return mSelectionTextList.get(position);
        }

        @Override
        public int getCount() {
            // Row count is the shorter of the two lists; for example, six texts and five icons
            // give five rows.
            return Math.min(mSelectionTextList.size(), mDrawableIdList.size());
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_view_create_route_row, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.route_selection_text);
                holder.icon = (ImageView) convertView.findViewById(R.id.route_selection_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Text and icon at the same index make up one row.
            holder.name.setText(mSelectionTextList.get(position));
            holder.icon.setImageDrawable(mDrawableIdList.get(position));

            return convertView;
        }
    }
}
