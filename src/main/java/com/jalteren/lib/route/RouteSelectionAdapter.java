package com.jalteren.lib.route;

import com.jalteren.lib.Constants;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.data.TrafficDatabase;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteSelectionAdapter
        extends BaseExpandableListAdapter
{
  /**
   * Status codes the handler returns from onDisplayLocationGroup. getGroupView handles
   * GROUP_DELETED and GROUP_CALCABLE itself; any other value, including GROUP_LOADING and
   * GROUP_SELECTABLE, shows loading or selectable depending on whether the group has routes.
   */
  public static final int GROUP_DELETED = 0x100;
  public static final int GROUP_CALCABLE = 0x200;
  public static final int GROUP_LOADING = 0x300;
  public static final int GROUP_SELECTABLE = 0x400;
  RouteSelectionAdapterHandler mAdapterHandler;
  /**
   * Locations queued here are dropped from the groups on every later setData call. No location is
   * queued twice, using LocationEntity.equals.
   */
  private ArrayList<LocationEntity> mRemovalLocationList = new ArrayList<LocationEntity>();
  private ArrayList<LocationEntity> mGroupLocationList = new ArrayList<LocationEntity>();
  /**
   * Route lists read by group position, next to mGroupLocationList. setData adds and removes
   * entries in both lists together and never stores null here.
   */
  private ArrayList<List<RouteEntity>> mChildList = new ArrayList<List<RouteEntity>>();
  private final String mTimeFormat;
  private String mMins;
  private String mMiles;
  boolean mDeleteSelectionMode = false;

  public RouteSelectionAdapter(ExpandableListView pListView, RouteSelectionAdapterHandler pRouteSelectionAdapterHandler)
  {
    mAdapterHandler = pRouteSelectionAdapterHandler;
    Context context = pListView.getContext();
    mMins = context.getString(R.string.unit_mins);
    mMiles = context.getString(R.string.unit_miles);
    mTimeFormat = Utility.getSystemTimeFormat(context);
  }

  /**
   * Use to change to the mode for the adapter from routes to delete
   * @param pEnable false, to turn off ability to delete groups
   */
  public void setDeleteLocationModeEnabled(boolean pEnable)
  {
    mDeleteSelectionMode = pEnable;
  }

  /**
   * Used to get the status of MarkForDelete routes
   * @return true, if in MarkForDelete mode
   */
  public boolean isDeleteLocationModeEnabled()
  {
    return mDeleteSelectionMode;
  }

  /**
   * Mark the location as MarkForDelete (will show a strikethrough and not route against the service)
   * @param pIndex the index of the location to be deleted (will be in the MarkForDelete state)
   * @return reference to the location that was marked as deleted
   */
  public LocationEntity setLocationAsDeleted(int pIndex)
  {
    // Throws IndexOutOfBoundsException for an index outside the group list.
    LocationEntity locationEntity = mGroupLocationList.get(pIndex);
    locationEntity.setMarkedForDelete(true); // setting flag to true means it will show up MarkForDelete
    notifyDataSetChanged(); // trigger a child view update
    return locationEntity;
  }

  public ArrayList<LocationEntity> getGroupLocationList()
  {
    return mGroupLocationList;
  }

  /**
   * So we know if the stored list has been read in and routes retrieved
   * @return true if there are both locations and routes loaded
   */
  public boolean hasLoaded()
  {
    // True only with at least one location and at least one non-empty route list. Locations whose
    // route lists are all empty count as not loaded.
    if (! mGroupLocationList.isEmpty())
    {
      for (List<RouteEntity> routeList : mChildList)
      {
        if (! routeList.isEmpty())
        {
          return true;
        }
      }
    }
    return false;
  }

  public void addLocationToRemovalList(LocationEntity pLocation)
  {
    // Uses equals, so an equal entity already queued is not added again.
    if (! mRemovalLocationList.contains(pLocation))
    {
      mRemovalLocationList.add(pLocation);
    }
  }

  public boolean isLocationPendingDelete(LocationEntity pLocation)
  {
    return mRemovalLocationList.contains(pLocation);
  }

  public void addLocationToList(LocationEntity pLocation)
  {
    setData(pLocation, null);
  }

  /**
   * So we can load the list with routes simultaneously
   */
  public void addLocationWithRoutesToList(LocationEntity pLocation, List<RouteEntity> pRoutes)
  {
    setData(pLocation, pRoutes);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    return mChildList.get(groupPosition).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    // Only the position, so ids are not stable, matching hasStableIds.
    return childPosition;
  }

  /**
   * Builds the row for a child route; releasing a touch on it selects the route
   * @param groupPosition position of its parent route in list
   * @param childPosition position of this route under the parent
   * @param isLastChild is this the last one
   */
  @Override
  public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
  {
    final RouteEntity route = (RouteEntity) getChild(groupPosition, childPosition);
    final View view;
    if (convertView == null)
    {
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent, so layout params from the row root are not applied.
      view = inflater.inflate(R.layout.list_view_route_child, null);
    }
    else
    {
      view = convertView;
    }

    TextView titleTextView = (TextView) view.findViewById(R.id.list_view_route_child_title);
    TextView travelTimeTextView = (TextView) view.findViewById(R.id.list_view_route_child_travel_time);
    TextView uncongestedTimeTextView = (TextView) view.findViewById(R.id.list_view_route_child_travel_time_uncongested);
    TextView distanceTextView = (TextView) view.findViewById(R.id.list_view_route_child_distance);

    titleTextView.setText(route.getRoadNamesFormatted());
    travelTimeTextView.setText(route.getArrivalTime(mAdapterHandler.getForecastTime(), mTimeFormat));
    uncongestedTimeTextView.setText(route.getTravelTimeFormatted());
    distanceTextView.setText(route.getDistanceWithSuffix(mMiles));

    // Background comes from the route quality: 0 and 1 red, 2 yellow, 3 green, anything else gray.
    int routeQualityId = route.getRouteQuality().routeQualityId;
    int childResBackground = getRouteBackgroundForChild(routeQualityId);
    view.setBackgroundResource(childResBackground);
    // Final copy so the touch listener below can read it.
    final int routeQualityId1 = routeQualityId;
    // Set on every bind because the row view is recycled; this replaces any listener left from an
    // earlier route.
    view.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          // White while pressed; the release restores the quality gradient.
          view.setBackgroundColor(Color.WHITE);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
          view.setBackgroundResource(getRouteBackgroundForChild(routeQualityId1));
          mAdapterHandler.onChildRouteSelected(route);
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          view.setBackgroundResource(getRouteBackgroundForChild(routeQualityId1));
        }
        view.invalidate();
        // Consuming every event means the row gets no click or long-click callbacks; selection
        // happens only on ACTION_UP.
        return true; // we have acted on the event
      }
    });

    return view;
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    return mChildList.get(groupPosition).size();
  }

  @Override
  public Object getGroup(int groupPosition)
  {
    // The name is the group object, and GroupViewHolder.init shows it through toString.
    return mGroupLocationList.get(groupPosition).getName();
  }

  @Override
  public int getGroupCount()
  {
    return mGroupLocationList.size();
  }

  @Override
  public long getGroupId(int groupPosition)
  {
    return mGroupLocationList.get(groupPosition).mLocationId;
  }

  /**
   * View of the location in the list and holds status to visual changes
   * @param groupPosition position to use to get the location
   * @param isExpanded currently not used, ignored
   * @param convertView used to minimize use of inflating views
   * @param parent ViewGroup used during inflation
   * @return View list entry for location
   */
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
  {
    final LocationEntity groupLocationEntity = mGroupLocationList.get(groupPosition);
    View view;
    final GroupViewHolder holder;
    if (convertView == null)
    {
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.list_view_route_group, null);

      holder = new GroupViewHolder();
      holder.travelTimeTextView = (TextView) view.findViewById(R.id.list_view_route_group_arrival_time);
      holder.titleTextView = (TextView) view.findViewById(R.id.list_view_route_group_title);
      holder.routeTooFarTextView = (TextView) view.findViewById(R.id.list_view_route_group_too_far_away);
      holder.syncProgressBar = (ProgressBar) view.findViewById(R.id.list_view_route_group_progress_bar);
      holder.calcButton = (Button) view.findViewById(R.id.button_route_calc);
      view.setTag(holder);
    }
    else
    {
      view = convertView;
      holder = (GroupViewHolder) view.getTag();
    }
    // Resets the shared views first, so a recycled row keeps nothing from the status of its
    // earlier group.
    holder.init(groupPosition);
    // A recycled row may still carry the LTGRAY colour or the gray loading gradient from another
    // group.
    view.setBackgroundResource(0);    // reset it ... critical!

    int groupDisplayStatus = mAdapterHandler.onDisplayLocationGroup(groupLocationEntity);
    // Deleted groups are disabled and collapsed so their routes are hidden. Requires parent to be
    // the ExpandableListView.
    if (groupDisplayStatus == GROUP_DELETED)
    {
      holder.setGroupAsMarkedForDelete();
      view.setBackgroundColor(Color.LTGRAY);
      view.setEnabled(false);
      ((ExpandableListView) parent).collapseGroup(groupPosition);
    }
    else if (groupDisplayStatus == GROUP_CALCABLE)
    {
      view.setEnabled(true);
      holder.setGroupAsCalcRequired();
      if (mDeleteSelectionMode)
      {
        // In delete mode the calc button stays hidden and gets no listener.
        holder.calcButton.setVisibility(View.GONE);
      }
      else
      {
        final View view1 = view;
        // The listener is set for this bind; init and the state setters clear it to null on the
        // next bind.
        holder.calcButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // extra 257 marks a calculation started from the calc button
            groupLocationEntity.setExtra(257, Boolean.TRUE);
            mAdapterHandler.onRouteCalculation(groupLocationEntity);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out);
            // The fade lasts 500 ms and runs on the button, while the row switches to its loading
            // look at once.
            fadeOutAnimation.setDuration(500);
            v.startAnimation(fadeOutAnimation);

            holder.setGroupAsLoading();
            view1.setBackgroundResource(R.drawable.background_gradient_gray_right_edge);
          }
        });
      }
    }
    else
    {
      // No routes yet: the row is disabled and shows the progress bar.
      if (getChildrenCount(groupPosition) < 1)
      {
        view.setEnabled(false);
        holder.setGroupAsLoading();
        view.setBackgroundResource(R.drawable.background_gradient_gray_right_edge);
      }
      else
      {
        view.setEnabled(true);
        holder.setGroupAsSelectable();
        // Child 0 is the route shown on the group row; its quality picks the tint of the arrival
        // time shadow.
        RouteEntity bestRoute = (RouteEntity) getChild(groupPosition, 0);
        holder.travelTimeTextView.setText(bestRoute.getArrivalTime(mAdapterHandler.getForecastTime(), mTimeFormat));
        // Shadow with radius 5 and offset 1,1 in the light tint for the quality.
        holder.travelTimeTextView.setShadowLayer(5, 1, 1, getRouteColorForChild(bestRoute.getRouteQuality().routeQualityId));
      }
    }

    return view;
  }

  @Override
  public boolean hasStableIds()
  {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    return true;
  }

  @Override
  public void onGroupExpanded(int groupPosition)
  {
  }

  @Override
  public void onGroupCollapsed(int groupPosition)
  {
  }

  public LocationEntity getDataById(long pId)
  {
    LocationEntity foundLoc = null;
    for (LocationEntity locEnt : mGroupLocationList)
    {
      if (locEnt.mLocationId == pId)
      {
        foundLoc = locEnt;
        break;
      }
    }
    return foundLoc;
  }

  /**
   * Add the location or replace its routes, drop locations pending removal and re-sort the groups
   * @param pLocationEntity location that match the route data
   * @param pRouteEntityList route data to show for the location
   */
  void setData(LocationEntity pLocationEntity, List<RouteEntity> pRouteEntityList)
  {
    if (pRouteEntityList == null)
    {
      // A null route list is stored as empty so getChildrenCount and hasRoutes can call size and
      // isEmpty.
      pRouteEntityList = new ArrayList<RouteEntity>();
    }
    boolean addNewLocation = true;
    int n = mGroupLocationList.size();
    for (int i = 0; i < n; i++)
    {
      LocationEntity groupLoc = mGroupLocationList.get(i);
      // An equal location already present only gets its routes replaced, so no location appears
      // twice.
      if (groupLoc.equals(pLocationEntity))
      {
        mChildList.set(i, pRouteEntityList);
        addNewLocation = false;
        break;
      }
    }
    // remove anything in the removal queue
    for (final LocationEntity removedLoc : mRemovalLocationList)
    {
      // indexOf is taken once and used for both lists, so the same slot goes from each.
      if (mGroupLocationList.contains(removedLoc))
      {
        int index = mGroupLocationList.indexOf(removedLoc);
        mChildList.remove(index);
        mGroupLocationList.remove(index);
      }
    }
    if (addNewLocation)
    {
      mGroupLocationList.add(pLocationEntity);
      mChildList.add(pRouteEntityList);
    }
    ArrayList<LocationEntity> unsortedLocations = new ArrayList<LocationEntity>(mGroupLocationList);
    ArrayList<List<RouteEntity>> unsortedRoutes = new ArrayList<List<RouteEntity>>(mChildList);

    // Orders by mExternalId ascending, with -1 sorted after the other ids. Example: ids 3, -1, 1
    // become 1, 3, -1.
    Collections.sort(mGroupLocationList, new Comparator<LocationEntity>()
    {
      @Override
      public int compare(LocationEntity location1, LocationEntity location2)
      {
        int difference;

        if (location1.mExternalId == -1)
        {
          difference = 1;
        }

        else if (location2.mExternalId == -1)
        {
          difference = -1;
        }

        else
        {
          difference = location1.mExternalId - location2.mExternalId;
        }

        return difference;
      }
    });
    for (int i = 0; i < mGroupLocationList.size(); i++)
    {
      mChildList.set(i, unsortedRoutes.get(unsortedLocations.indexOf(mGroupLocationList.get(i))));
    }
    notifyDataSetChanged();
  }

  /**
   * Using the ExternalId find where to put into the the GroupLocationList
   *
   * @param locationEntity Location to add to the GroupList
   */
  private void addLocationToGroupLocationList(LocationEntity locationEntity)
  {
    final ArrayList<LocationEntity> queue = mGroupLocationList;
    int lo = 0;
    int hi = queue.size();

    int requestedExternalId = locationEntity.getExternalId();

    int mid;

    // If we are equal moving to the right works better for inserting equal values.
    while (lo < hi)
    {
      // unsigned shift avoids overflow of the sum
      mid = (lo + hi) >>> 1;
      LocationEntity currentLocation = queue.get(mid);
      int currentExternalId = currentLocation.getExternalId();

      if (requestedExternalId < currentExternalId && requestedExternalId != -1)
        hi = mid;
      else
        lo = mid + 1;
    }
    queue.add(lo, locationEntity);
  }


  /**
   * Remove all data for location in groups and children
   */
  public void clearData()
  {
    // Does not notify the view; reloadData notifies after rebuilding.
    mGroupLocationList.clear();
    mChildList.clear();
  }

  /**
   * Remove all routes
   */
  private void clearRoutes()
  {
    for (List routes : mChildList)
    {
      routes.clear();
    }
  }

  /**
   * Clear the routes and tell the handler the location groups are loaded
   */
  public void resetRoutes()
  {
    // Clears the calc-button flag so no location still looks started from the button.
    for (LocationEntity le : mGroupLocationList)
    {
      if (le.hasExtra(257))
      {
        le.removeExtra(257);
      }
    }
    // Groups stay; only the route lists are emptied, so each group shows as loading or calcable
    // again.
    clearRoutes();
    notifyDataSetChanged();
    mAdapterHandler.onLocationGroupLoaded();
  }

  /**
   * Show the list of routes in the adapter
   * @param data adapter data map, with groups as LocationEntity and children as Routes
   */
  public void loadData(Map<LocationEntity, List<RouteEntity>> data)
  {
    for (LocationEntity location : data.keySet())
    {
      setData(location, data.get(location));
      // A location that arrives with no routes is handed to the handler for calculation.
      if (!hasRoutes(location))
      {
        mAdapterHandler.onRouteCalculation(location);
      }
    }
  }

  public void reloadData(TrafficDatabase pTrafficDb)
  {
    // A reload always leaves delete mode.
    mDeleteSelectionMode = false;
    pTrafficDb.retrieveLocationEntities(new TrafficDatabase.IRetrieveListener()
    {
      @Override
      public void onDataRetrieved(ArrayList<?> retrieveList)
      {
        // The callback rebuilds the groups from storage, keeping only the locations the handler
        // accepts.
        clearData();
        for (Object obj : retrieveList)
        {
          LocationEntity retrievedLoc = (LocationEntity) obj;
          if (mAdapterHandler.isLocationValidForList(retrievedLoc))
          {
            setData(retrievedLoc, null);
          }
        }
        notifyDataSetChanged();
        mAdapterHandler.onLocationGroupLoaded();
      }
    });
  }

  public boolean hasLocation(LocationEntity locationEntity)
  {
    for (LocationEntity le : mGroupLocationList)
    {
      // Matches on name alone, ignoring case, unlike setData, which uses equals.
      if (le.mName.equalsIgnoreCase(locationEntity.mName))
      {
        return true;
      }
    }
    return false; 
  }

  /**
   * Check if the location has routes that match so we know if we need to calculate or just show the routes
   * @param locationEntity the location we want to confirm and get the matching routes for
   * @return true if the location exists and has routes attached
   */
  boolean hasRoutes(LocationEntity locationEntity)
  {
    boolean isValid = false;
    if (mGroupLocationList.contains(locationEntity))
    {
      int index = mGroupLocationList.indexOf(locationEntity);
      List routes = mChildList.get(index);
      isValid = routes != null;
      isValid &= !routes.isEmpty();
    }
    return isValid; 
  }

  /**
   * Moves all data out and leaves both lists empty. With no locations, the first remove(0) throws,
   * because the body runs before the check.
   */
  public Map<LocationEntity, List<RouteEntity>> extractData()
  {
    Map<LocationEntity, List<RouteEntity>> dataMap = new HashMap<LocationEntity, List<RouteEntity>>();
    do
    {
      LocationEntity locationEntity = mGroupLocationList.remove(0);
      List<RouteEntity> routeEntityList = mChildList.remove(0);
      dataMap.put(locationEntity, routeEntityList);
    }
    while (! mGroupLocationList.isEmpty());
    return dataMap;
  }

  /**
   *
   * @param routeQuality quality id of the route
   * @return the gradient based on the traffic levels
   */
  int getRouteBackgroundForChild(int routeQuality)
  {
    int backgroundRes;
    switch (routeQuality)
    {
      case Constants.ROUTE_QUALITY_STOPANDGO:
      {
        backgroundRes = R.drawable.background_gradient_red_list_row;
        break;
      }
      case Constants.ROUTE_QUALITY_HEAVY:
      {
        backgroundRes = R.drawable.background_gradient_red_list_row;
        break;
      }
      case Constants.ROUTE_QUALITY_MODERATE:
      {
        backgroundRes = R.drawable.background_gradient_yellow_list_row;
        break;
      }
      case Constants.ROUTE_QUALITY_FREEFLOW:
      {
        backgroundRes = R.drawable.background_gradient_green_list_row;
        break;
      }
      default:
      {
        backgroundRes = R.drawable.background_gradient_gray_list_row;
        break;
      }
    }
    return backgroundRes;
  }

  /**
   * For the color of the time text depending on the quality
   * @param routeQuality to determine which color to return
   * @return a color to show
   */
  int getRouteColorForChild(int routeQuality)
  {
    int textColor;

    switch (routeQuality)
    {
      case Constants.ROUTE_QUALITY_STOPANDGO:
      {
        // Light tints in the same order as the backgrounds: 0 and 1 red, 2 yellow, 3 green, other
        // values gray.
        textColor = Color.rgb(0xFF, 0xc8, 0xc8);
        break;
      }
      case Constants.ROUTE_QUALITY_HEAVY:
      {
        textColor = Color.rgb(0xFF, 0xc8, 0xc8);
        break;
      }
      case Constants.ROUTE_QUALITY_MODERATE:
      {
        textColor = Color.rgb(0xFF, 0xFF, 0xc8);
        break;
      }
      case Constants.ROUTE_QUALITY_FREEFLOW:
      {
        textColor = Color.rgb(0xc8, 0xFF, 0xc8);
        break;
      }
      default:
      {
        textColor = Color.rgb(0xc8, 0xc8, 0xc8);
        break;
      }
    }
    return textColor;
  }

  /**
   * This allows the implementing side to support customer updates on the routes
   */
  public interface RouteSelectionAdapterHandler
  {
    public void onChildRouteSelected(RouteEntity route);

    public long getForecastTime();

    public void onLocationGroupLoaded();

    public boolean isLocationValidForList(LocationEntity retrievedLoc);

    /**
     * Must return one of the GROUP_ constants.
     */
    public int onDisplayLocationGroup(LocationEntity entityForGroup);

    public void onRouteCalculation(LocationEntity locationEntity);
  }

  // Holds the views of a group row to minimize the lookups
  class GroupViewHolder
  {
    TextView travelTimeTextView;
    TextView titleTextView;
    TextView routeTooFarTextView;
    ProgressBar syncProgressBar;
    Button calcButton;

    public void init(int position)
    {
      titleTextView.setText(getGroup(position).toString());
      titleTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
      titleTextView.setTextColor(Color.BLACK);
      routeTooFarTextView.setVisibility(View.GONE);
      calcButton.setVisibility(View.GONE);
      calcButton.setOnClickListener(null);
    }

    public void setGroupAsLoading()
    {
      syncProgressBar.setVisibility(View.VISIBLE);
      travelTimeTextView.setVisibility(View.GONE);
    }

    public void setGroupAsCalcRequired()
    {
      syncProgressBar.setVisibility(View.GONE);
      travelTimeTextView.setVisibility(View.GONE);
      titleTextView.setTextColor(Color.GRAY);
      calcButton.setVisibility(View.VISIBLE);
      routeTooFarTextView.setVisibility(View.VISIBLE);
      routeTooFarTextView.setTextColor(Color.GRAY);
      calcButton.setOnClickListener(null);
    }

    public void setGroupAsMarkedForDelete()
    {
      calcButton.setVisibility(View.GONE);
      calcButton.setOnClickListener(null);
      syncProgressBar.setVisibility(View.GONE);
      travelTimeTextView.setVisibility(View.GONE);
      titleTextView.setTextColor(Color.GRAY);
      titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public void setGroupAsSelectable()
    {
      titleTextView.setTextColor(Color.BLACK);
      routeTooFarTextView.setVisibility(View.GONE);
      calcButton.setVisibility(View.GONE);
      calcButton.setOnClickListener(null);
      syncProgressBar.setVisibility(View.GONE);
      travelTimeTextView.setVisibility(View.VISIBLE);
    }
  }
}
