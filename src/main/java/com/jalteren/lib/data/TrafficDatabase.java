/*
 * Keeps saved places and related tables in a SQLite database behind a process-wide instance that
 * start() publishes and stop() releases. Work comes in two forms: synchronized blocked... methods
 * that run on the calling thread, and asynchronous wrappers that either post a query to mHandler
 * or start a new Thread and then post the listener callback to mHandler. Every database method
 * reaches the helper through the static sTrafficDatabase rather than this, so start() must have
 * run before any of them is called. The inner DatabaseHelper creates four tables and rebuilds all
 * of them on a version change.
 */
package com.jalteren.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.core.TrafficDebug;

import java.util.ArrayList;

public class TrafficDatabase {

	// FIELDS
	public static final String DESTLAT = "DESTLAT";
	public static final String DESTLON = "DESTLON";
	public static final String DESTADDR = "DESTADDR";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String MARKEDDELETE = "MARKEDDELETE";
	public static final String LOCATION_ID = "LOCATION_ID";
	public static final String NAME = "NAME";
	public static final String POINTTYPE = "POINTTYPE";
	public static final String EXTERNAL_ID = "EXTERNAL_ID";
	public static final String CUSTOMROUTEID = "CUSTOMROUTEID";
	public static final String DESTDESC = "DESTDESC";

	private static final String TAG = "TrafficDatabase";

	public static final String DBKEY = "_ID";

	private Context mContext;

	DatabaseHelper dbHelper;
	/**
	 * new Handler() binds to the Looper of the thread that called newInstance, so that thread must
	 * have a Looper, and every posted retrieval and listener callback runs there.
	 */
	final public Handler mHandler;

	private TrafficDatabase(Context context) {
		mContext = context;
		mHandler = new Handler();
		dbHelper = new DatabaseHelper(mContext);
	}
	
	/**
	 * Builds an unstarted instance around the application context; getCurrentInstance keeps
	 * throwing until start() publishes it.
	 */
	public static synchronized TrafficDatabase newInstance(Context context) {
		TrafficDebug.logVomit(TAG, "CREATE");
		context = context.getApplicationContext();
		return new TrafficDatabase(context);
	}
	
	public static TrafficDatabase getCurrentInstance() {
		if (!isStarted()) throw new IllegalStateException("Attempt to acquire TrafficDabase before calling start()");
		return sTrafficDatabase;
	}
	
	public void start() {
		TrafficDebug.logD("traffic db starting", isStarted());
		if (isStarted()) {
			Log.w(TAG,"start called without stopping first!");
		} else {
			// If another instance is already started, this one is not published and the earlier
			// one stays current.
			sTrafficDatabase = this;
		}
	}
	
	public void stop() {
		TrafficDebug.logD("traffic db stopping", !isStarted());
		if (sTrafficDatabase != this) {
			Log.w(TAG,"stop called before ever starting!");
		} else {
			sTrafficDatabase.release();
			sTrafficDatabase = null;
		}
	}
	
	public static boolean isStarted() { return sTrafficDatabase != null; }
	
	public static boolean hasInstance() { return sTrafficDatabase != null; }
	
	// deletes the whole database file
	public void clearDatabase() {
		TrafficDebug.logD("clearDatabase", (mContext == null));
		// Goes through mContext rather than sTrafficDatabase, so it works on an instance that was
		// never started.
		mContext.deleteDatabase(DatabaseHelper.DATABASE_NAME);
	}

	private void release() {
		dbHelper.close();
	}

	class DatabaseHelper extends SQLiteOpenHelper {
		public static final String TAG = "TrafficDatabase";
		public static final String MYPLACES_TABLE_NAME = "myplaces_table";
		public static final String PREVIOUS_SEARCH_TABLE_NAME = "previous_searches";
		public static final String ADDRESS_SEARCH_TABLE_NAME = "address_search_table";
		public static final String USER_INCIDENTS_TABLE_NAME = "user_incidents_table";
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database.
		 */
		protected static final int DATABASE_VERSION = 1;
		public static final String DATABASE_NAME = "traffic_db";
		 

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The SELECT * queries below hand rows in this column layout to
			// LocationEntity.createFromDatabaseCursor.
			db.execSQL("CREATE TABLE " + MYPLACES_TABLE_NAME + " (" + DESTLAT
					+ " DOUBLE, " + DESTLON + " DOUBLE, " + DESTADDR
					+ " TEXT, " + TIMESTAMP + " INT, " + MARKEDDELETE
					+ " INT, " + LOCATION_ID + " INT,  " + NAME + " TEXT, "
					+ POINTTYPE + " INT, " + EXTERNAL_ID + " INT, " + DBKEY + " INT PRIMARY KEY" +")");
			db.execSQL("CREATE TABLE " + PREVIOUS_SEARCH_TABLE_NAME + " ("
					+ "SEARCHSTRING TEXT" + ")");
			db.execSQL("CREATE TABLE " + ADDRESS_SEARCH_TABLE_NAME + " ("
					+ DESTLAT + " DOUBLE, " + DESTLON + " DOUBLE, " + "ADDRLINE0 TEXT, "
					+ "ADDRLINE1 TEXT" + ")");
			db.execSQL("CREATE TABLE " + USER_INCIDENTS_TABLE_NAME + " ("
					+ "INCIDENT_ID INTEGER, " + "LAT INTEGER, " + "LON INTEGER, "
					+ "INCIDENT_TYPE INTEGER" + ")");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Upgrades keep no data: every table is dropped whatever oldVersion and newVersion
			// are, and onCreate rebuilds the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + MYPLACES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + PREVIOUS_SEARCH_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + ADDRESS_SEARCH_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + USER_INCIDENTS_TABLE_NAME);

			onCreate(db);
		}
	}

	/**
	 * Called on mHandler's thread after storeLocationEntities has written its whole list.
	 */
	public interface IStoreListener {
		void onDataStored();
	}

	public interface IUpdateListener {
		void onDataUpdate();
	}

	/**
	 * For retrieveLocationEntities the list holds LocationEntity objects and is empty when
	 * myplaces_table has no rows.
	 */
	public interface IRetrieveListener {
		void onDataRetrieved(ArrayList<?> parms);
	}

	/**
	 * The query is posted to mHandler, so it runs on that handler's thread rather than a worker,
	 * and the listener is called on the same thread straight after it returns.
	 */
	public void retrieveLocationEntities(IRetrieveListener listener) {
		RetrieveRunner retrieveRunner = new RetrieveRunner(listener);
		retrieveRunner.mRunner = new Runnable() {
			@Override
			public void run() {
				retrieveRunner.mRetrieveList = blockedRetrieveLocationEntities();
			}
		};
		sTrafficDatabase.mHandler.post(retrieveRunner);
	}
	
	/**
	 * Returns one LocationEntity per row of myplaces_table, or an empty list when there are none;
	 * the do/while starts after moveToFirst so the first row is included.
	 */
	public synchronized ArrayList<LocationEntity> blockedRetrieveLocationEntities() {
		ArrayList<LocationEntity> retrieveList = new ArrayList<LocationEntity>();
		SQLiteDatabase db;

		db = sTrafficDatabase.dbHelper.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM myplaces_table", null);

		if (c != null) {
			TrafficDebug.logVomit("DATABASE ENTRIES SIZE", c.getCount());
			if (c.getCount() < 1) {
				c.close();
			} else {
				c.moveToFirst();
				do {
					LocationEntity newLe = LocationEntity
							.createFromDatabaseCursor(c);
					retrieveList.add(newLe);

				} while (c.moveToNext());

				c.close();
				db.close();
			}
		}

		return retrieveList;

	}
	
	public synchronized ArrayList<LocationEntity> blockedRetrieveLocationEntities(String whereClause) {
		ArrayList<LocationEntity> retrieveList = new ArrayList<LocationEntity>();
		SQLiteDatabase db;

		db = sTrafficDatabase.dbHelper.getReadableDatabase();

		// The clause is appended right after the table name, so it must begin with a space: "
		// WHERE NAME='Home'" gives SELECT * FROM myplaces_table WHERE NAME='Home'.
		String rawQuery = "SELECT * FROM myplaces_table" + whereClause;
		
		Cursor c = db.rawQuery(rawQuery, null);
		if (c != null) {
			TrafficDebug.logVomit("DATABASE ENTRIES SIZE", c.getCount());
			if (c.getCount() < 1) {
				c.close();
			} else {
				c.moveToFirst();
				do {
					LocationEntity newLe = LocationEntity.createFromDatabaseCursor(c);
					retrieveList.add(newLe);
				} while (c.moveToNext());

				c.close();
				db.close();
			}
		}

		return retrieveList;

	}
	
	/**
	 * Inserts on a new thread, then posts onDataUpdate to mHandler only if a listener was given.
	 */
	public void storeLocationEntity(final LocationEntity locationEntity,
			final IUpdateListener listener) {
		Thread blockedSaveThread = new Thread() {
			@Override
			public void run() {
				blockedStoreLocationEntity(locationEntity);
				if (listener != null) {
					sTrafficDatabase.mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDataUpdate();
						}
					});
				}
			}
		};
		blockedSaveThread.start();
	}

	public void storeLocationEntities(
			final ArrayList<LocationEntity> locationEntityList,
			final IStoreListener listener) {
		Thread blockedSaveThread = new Thread() {
			@Override
			public void run() {
				blockedStoreLocationEntities(locationEntityList);
				// The callback is made without a null check, so this method needs a non-null
				// listener.
				sTrafficDatabase.mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDataStored();
					}
				});
			}
		};
		blockedSaveThread.start();
	}

	/*
	 * stores a single entity on the calling thread
	 */
	public synchronized void blockedStoreLocationEntity(LocationEntity locationEntity) {
		SQLiteDatabase db = sTrafficDatabase.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DESTLAT, locationEntity.getLatitude());
		values.put(DESTLON, locationEntity.getLongitude());
		values.put(DESTADDR, locationEntity.getAddress());
		values.put(TIMESTAMP, locationEntity.getTimeStamp());
		// The boolean is stored as 1 or 0 because the column is INT.
		values.put(MARKEDDELETE, locationEntity.isMarkedForDelete() ? 1 : 0);
		values.put(LOCATION_ID, locationEntity.getLocationId());
		values.put(NAME, locationEntity.getName());
		values.put(POINTTYPE, locationEntity.getPointType());
		values.put(EXTERNAL_ID, locationEntity.getExternalId());

		// DESTLAT is passed as SQLite's null-column hack, naming a column to fill with NULL if
		// values were empty; insert returns -1 on failure.
		long successfullyInsterted = db.insert("myplaces_table", DESTLAT, values);

		// Check to see if successfully inserted into database, if db could not
		// open insert function returns -1
		if (successfullyInsterted < 0) {
			Log.e(TAG, "COULDN'T INSERT INTO DB");
		}
		db.close();
	}
	
	/**
	 * Not synchronized itself: each insert takes the instance lock separately, so other
	 * synchronized calls can run between rows.
	 */
	public void blockedStoreLocationEntities(
			ArrayList<LocationEntity> locationEntityList) {
		for (LocationEntity locationEntity : locationEntityList) {
			blockedStoreLocationEntity(locationEntity);
		}
	}

	public void updateLocationEntity(final LocationEntity locationEntity,
			final IUpdateListener listener) {
		Thread blockedSaveThread = new Thread() {
			@Override
			public void run() {
				blockedUpdateLocationEntity(locationEntity);
				if (listener != null) {
					sTrafficDatabase.mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDataUpdate();
						}
					});
				}
			}
		};
		blockedSaveThread.start();
	}

	public void updateLocationEntities(
			final ArrayList<LocationEntity> locationEntityList,
			final IUpdateListener listener) {
		Thread blockedSaveThread = new Thread() {
			@Override
			public void run() {
				blockedUpdateLocationEntities(locationEntityList);
				sTrafficDatabase.mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDataUpdate();
					}
				});
			}
		};
		blockedSaveThread.start();
	}

	public void blockedUpdateLocationEntities(
			ArrayList<LocationEntity> locationEntityList) {
		for (LocationEntity locationEntity : locationEntityList) {
			 blockedUpdateLocationEntity(locationEntity);
		}
	}

	public synchronized void blockedUpdateLocationEntity(
			LocationEntity locationEntity) {
		SQLiteDatabase db = sTrafficDatabase.dbHelper
				.getWritableDatabase();
		// Rows are matched on LOCATION_ID, not DBKEY, and the id is written back unchanged; an
		// entity with id 7 updates the rows whose LOCATION_ID is 7.
		int rowId = locationEntity.getLocationId();
		ContentValues values = new ContentValues();

		values.put(DESTLAT, locationEntity.getLatitude());
		values.put(DESTLON, locationEntity.getLongitude());
		values.put(DESTADDR, locationEntity.getAddress());
		values.put(TIMESTAMP, locationEntity.getTimeStamp());
		values.put(MARKEDDELETE, locationEntity.isMarkedForDelete() ? 1 : 0);
		values.put(LOCATION_ID, rowId);
		values.put(NAME, locationEntity.getName());
		values.put(POINTTYPE, locationEntity.getPointType());
		values.put(EXTERNAL_ID, locationEntity.getExternalId());

		String whereClause = LOCATION_ID + "=\"" + rowId + "\"";

		// If the connection is not open, nothing is written and nothing is logged.
		if (db.isOpen()) {
			long successfullyUpdated = db.update("myplaces_table", values,
					whereClause, null);

			// Check to see if successfully updated
			if (successfullyUpdated < 0) {
				Log.e(TAG, "COULDN'T UPDATE DB");
			}
			db.close();
		}
	}

	public synchronized void blockedRemoveLocationEntities(
			ArrayList<LocationEntity> locationEntityList) {
		SQLiteDatabase db = sTrafficDatabase.dbHelper
				.getWritableDatabase();

		// All deletes share the one connection opened above; an empty list opens and closes it
		// without deleting anything.
		for (LocationEntity locationEntity : locationEntityList) {
			String whereClause = LOCATION_ID + "=\""
					+ locationEntity.getLocationId() + "\"";

			db.delete("myplaces_table", whereClause, null);
		}
		db.close();
	}
	public synchronized void blockedRemoveLocationEntity(LocationEntity locationEntity) {
		SQLiteDatabase db = sTrafficDatabase.dbHelper
				.getWritableDatabase();

		String whereClause = LOCATION_ID + "=\""
				+ locationEntity.getLocationId() + "\"";

		db.delete("myplaces_table", whereClause, null);
		
		db.close();
	}

	@Override
	public String toString() {

		StringBuilder string = new StringBuilder("TrafficDatabase");
		return string.toString();
	}
	
	static TrafficDatabase sTrafficDatabase;

	// Returns the max external id currently in db
	public synchronized int retrieveMaxExternalId() {
		// MAX yields one row even on an empty table (holding NULL), so -1 is returned only when
		// the cursor is null or cannot reach its first row.
		int maxExternalId = -1;
		SQLiteDatabase db;

		db = sTrafficDatabase.dbHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT MAX(" + EXTERNAL_ID + ") AS MAX_EXTERNAL_ID FROM myplaces_table", null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				maxExternalId = cursor.getInt(0);
				
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		db.close();

		return maxExternalId;
	}
	
	/**
	 * Pairs a retrieval with its listener: run() executes mRunner, which fills mRetrieveList, and
	 * then passes that list to the listener in the same call.
	 */
	class RetrieveRunner implements Runnable {
		final IRetrieveListener mListener;
		ArrayList<?> mRetrieveList;
		// allow for null runner if you are only using RetrieverRunner to dispatch
		Runnable mRunner;
		public RetrieveRunner(IRetrieveListener listener) {
			mListener = listener;
		}
		public void run() {
			if (mRunner != null) {
				mRunner.run();
				// A runner that leaves mRetrieveList null skips the callback.
				if (mRetrieveList != null) mListener.onDataRetrieved(mRetrieveList);
			}
		}
	}
	class StoreRunner implements Runnable {

		public void run() {
			
		}
		
	}
}
