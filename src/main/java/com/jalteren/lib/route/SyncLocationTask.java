/*
 * Reconciles the locally stored locations with a list from the server on a background thread. Each
 * local entry is matched against the server list, and every matched server entry is taken out of
 * that list so it is not matched again. The entry is then queued as a local add, removal or
 * update, or as a server add or removal. Server entries left unmatched become local additions. The
 * queued changes are then written to the store, and the stored set is returned with the removed
 * entries after it. A cancellation inside any of the loops returns null, and so does any
 * exception.
 */
package com.jalteren.lib.route;

import com.jalteren.lib.Constants;
import android.os.AsyncTask;
import android.util.Log;

import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.data.TrafficDatabase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SyncLocationTask extends AsyncTask<List<?>, Void, ArrayList<LocationEntity>>
{
  private static final String TAG = "SyncLocationTask";

  /**
   * Queues built during one run: the local lists drive the store writes at the end, and the server
   * lists collect entries bound for the server side.
   */
  private ArrayList<LocationEntity> localAddList = new ArrayList<LocationEntity>();
  private ArrayList<LocationEntity> localRemovalList = new ArrayList<LocationEntity>();
  private ArrayList<LocationEntity> localUpdateList = new ArrayList<LocationEntity>();
  private ArrayList<LocationEntity> serverAddList = new ArrayList<LocationEntity>();
  private ArrayList<LocationEntity> serverRemovalList = new ArrayList<LocationEntity>();
  private int changed = 0;
  private int removed = 0;
  private int added = 0;


  /**
   * Combine the data from local storage and server entries and store the result locally.
   *
   * @param params the first entry is the list of locations from the server
   * @return the stored location entities followed by the locally removed ones
   */
  @Override
  protected ArrayList<LocationEntity> doInBackground(List<?>... params)
  {
    new Timestamp(System.currentTimeMillis()).toString();

    ArrayList<LocationEntity> localDataList = new ArrayList<LocationEntity>();

    try
    {
      // The blocking store calls are made here because doInBackground runs off the main thread.
      localDataList.addAll(TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities());

      // params[0] must really be an ArrayList of LocationEntity, or the cast throws and the catch
      // below returns null; the caller's list is changed by the removeAll calls that follow.
      ArrayList<LocationEntity> serverDataList = (ArrayList<LocationEntity>) params[0];

      ArrayList<LocationEntity> localHandledList = new ArrayList<LocationEntity>();
      for (LocationEntity localData : localDataList)
      {
        if (this.isCancelled())
        {
          return null;
        }
        // An entry marked for delete is always queued for local removal; the server entry with the
        // same id is dropped from later matching, and it is queued for server removal only when
        // the local entry reports it does not exist on the server.
        if (localData.isMarkedForDelete())
        {
          localRemovalList.add(localData);
          ArrayList<LocationEntity> handledList = new ArrayList<LocationEntity>();
          for (LocationEntity serverData : serverDataList)
          {
            if (serverData.mLocationId == localData.mLocationId)
            {
              if (!localData.existsOnServer())
              {
                serverRemovalList.add(serverData);
              }
              handledList.add(serverData);
              break;
            }
          }
          if (! handledList.isEmpty())
          {
            serverDataList.removeAll(handledList);
          }
          continue;
        }
        // Entries not yet on the server are matched by name, ignoring case; for example, local
        // "Home" with id -5 against a differing server "HOME" queues the old local entry for
        // removal and the server entry for adding.
        if (!localData.existsOnServer())
        {
          ArrayList<LocationEntity> handledList = new ArrayList<LocationEntity>();
          for (LocationEntity serverData : serverDataList)
          {
            if (serverData.getName().equalsIgnoreCase(localData.getName()))
            {
              if (!localData.equals(serverData))
              {
                if (localData.mLocationId < 0)
                {
                  // The entry passed to the removal queue is built from localData before set()
                  // below overwrites it with the server fields.
                  localRemovalList.add(LocationEntity.create(localData));
                  localAddList.add(serverData);
                }
                else
                {
                  // A non-negative id keeps the row, so the entry is updated in place instead of
                  // being replaced.
                  localUpdateList.add(localData);
                }
                localData.set(serverData);
              }
              ++changed;
              handledList.add(serverData);
              break;
            }
          }
          if (handledList.isEmpty())
          {
            // No server entry with the same name exists, so this location is queued for adding on
            // the server.
            serverAddList.add(localData);
            ++added;
          }
          else
          {
            serverDataList.removeAll(handledList);
          }
        }
        else
        {
          // Entries already on the server are matched by id; when one differs it takes the server
          // values and is queued for a local update.
          ArrayList<LocationEntity> handledList = new ArrayList<LocationEntity>();
          for (LocationEntity serverData : serverDataList)
          {
            if (localData.mLocationId == serverData.mLocationId)
            {
              if (!localData.equals(serverData))
              {
                localData.set(serverData);
                localUpdateList.add(localData);
              }
              handledList.add(serverData);
              break;
            }
          }
          // a local location missing on the server is removed locally, unless its id is -1
          if (!handledList.isEmpty())
          {
            serverDataList.removeAll(handledList);
            ++removed;
          }
          else
          {
            if (localData.mLocationId == Constants.TEMP_LOCATION_ID)
            {
              localHandledList.add(localData);
              continue;
            }
            localRemovalList.add(localData);
          }
        }
      } // end for localDataList

      // here the incremental list in server list will be added locally
      for (LocationEntity serverData : serverDataList)
      {
        if (this.isCancelled())
        {
          return null;
        }
        localAddList.add(serverData);
        ++added;
      }

      // local removals that exist on the server are queued for server removal
      for (LocationEntity localRemovedData : localRemovalList)
      {
        if (this.isCancelled())
        {
          return null;
        }
        if (localRemovedData.existsOnServer())
        {
          serverRemovalList.add(localRemovedData);
          ++removed;
        }
      }

      for( LocationEntity entity : localHandledList)
      {
      }

      TrafficDatabase.getCurrentInstance().blockedStoreLocationEntities(localAddList);

      TrafficDatabase.getCurrentInstance().blockedRemoveLocationEntities(localRemovalList);

      ArrayList<LocationEntity> POSTUPDATE = TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities();

      for (LocationEntity entity : POSTUPDATE)
      {
        TrafficDatabase.getCurrentInstance().blockedUpdateLocationEntities(localUpdateList);
      }

      for (LocationEntity entity : serverAddList)
      {
      }

      for (LocationEntity entity : serverRemovalList)
      {
      }

      // The result is the store contents after all the writes, followed by every entry queued for
      // local removal.
      ArrayList<LocationEntity> list = new ArrayList<LocationEntity>();
      list.addAll(TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities());
      list.addAll(localRemovalList);
      return list;
    }
    catch (Exception ex)
    {
      Log.e(TAG, "CRAP", ex);
    }

    return null;
  }

  @Override
  protected void onCancelled()
  {
  }
}
