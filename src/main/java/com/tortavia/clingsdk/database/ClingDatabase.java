/*
 * Stores and reads one user's wearable data (per-minute samples, activities, day totals, contacts,
 * GPS trails, health indexes, reminders and connection alarms) in a single SQLite file through one
 * shared SQLiteOpenHelper. Per-user table names and the prepared REPLACE and UPDATE statements are
 * static strings built by setupTableNames from a user id, and isReady() gates nearly every method
 * on those names being set. SQLiteOpenHelper drives onCreate and onUpgrade, which create the
 * tables and add columns that older files lack. Writes of many rows go through chunked
 * transactions, and minute records are normalised before storage. Read methods swallow errors and
 * return 0, null or an empty collection instead of throwing.
 */
package com.tortavia.clingsdk.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ContactInfoModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.GPSDataModel;
import com.tortavia.clingsdk.model.HealthIndexListModel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.SportsType;
import com.tortavia.clingsdk.model.TimeActivityModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Every statement is built with String.format(Locale.US, ...), so numbers keep ASCII digits and a
 * '.' decimal point whatever the device locale is. The table names and statements are static, so
 * they are shared by the singleton and by any helper that resetInstance creates later.
 */
@SuppressLint("DefaultLocale")
public class ClingDatabase extends SQLiteOpenHelper {
	private static final String TAG = ClingDatabase.class.getSimpleName();
	/**
	 * Reassigned by each constructor call, so after resetInstance it holds the context passed to
	 * the newest helper.
	 */
	private static Context appContext;
	private static Object dbLock = new Object();
	/**
	 * A String literal used as a monitor by saveMinuteData and saveSleepData. Because Java interns
	 * literals, any code that synchronizes on the same text shares this monitor.
	 */
	private static String minDataLock = "mindata_lock";
	
	private static final String DBNAME = "cling_db.db";
	/**
	 * When the file on disk has a lower version, SQLiteOpenHelper calls onUpgrade, which drops the
	 * per-user tables and recreates them.
	 */
	private static final int dbVersion = 3;
	/**
	 * Each table name stays null until setupTableNames runs with a positive user id. isReady()
	 * needs all eleven names to be set.
	 */
	private static String minuteTable = null;
	private static String minuteRowTable = null;
	private static String sportTable = null;
	private static String dayTotalTable = null;
	private static String contactTable = null;
	private static String trailTable = null;
	private static String gpsTable = null;
	private static String healthIndexTable = null;
	private static String healthIndexListTable = null;
	private static String reminderTable = null;
	private static String bleAlarmTable = null;

	private final int runningStepThresholdHigh = 179;
	private final int runningStepThresholdMid = 165;
	/**
	 * getRunningMinutes returns a minute only when its rSteps is at least this value and its
	 * wSteps is 0.
	 */
	private final int runningStepThresholdLow = 150;

	/**
	 * Returns the smallest stored minute timestamp that is above 1388505600 and not later than
	 * now. It returns 0 when names are unset, no row matches, or any exception occurs, including a
	 * null database.
	 */
	public long getFirstMinuteTimestamp() {
		long minuteTimestamp = 0;
		if(!isReady()) {
			return minuteTimestamp;
		}
		try {
			SQLiteDatabase db = getReadableDatabase();
			String limit = String.valueOf(1);
			// The time bounds are formatted into the SQL text. Only the row limit "1" is bound as
			// a parameter.
			Cursor c = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Limit ?;", minuteTable, 1388505600L
					,TimeUtils.nowMillis()/1000L), new String[]{ limit });
			if (c != null) {
				if (c.moveToFirst()) {
					minuteTimestamp = c.getLong(c.getColumnIndex("minuteTimeStamp"));
				}
				c.close();
				c = null;
			}
		}catch(Exception e){}

		return minuteTimestamp;
	}

	/**
	 * Mirror of getFirstMinuteTimestamp with descending order, so the single row returned is the
	 * newest minute in the same window, or 0.
	 */
	public long getLastMinuteTimestamp() {
		long minuteTimestamp = 0;
		if(!isReady()) {
			return minuteTimestamp;
		}
		try {
			SQLiteDatabase db = getReadableDatabase();
			String limit = String.valueOf(1);
			Cursor c = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Desc Limit ?;", minuteTable, 1388505600L
					,TimeUtils.nowMillis()/1000L), new String[]{ limit });
			if (c != null) {
				if (c.moveToFirst()) {
					minuteTimestamp = c.getLong(c.getColumnIndex("minuteTimeStamp"));
				}
				c.close();
				c = null;
			}
		}catch(Exception e){}
		return minuteTimestamp;
	}
	/**
	 * Holder idiom: the first helper is built when SingletonHolder is first touched, by
	 * getInstance or resetInstance, and JVM class initialisation makes that creation happen once.
	 */
	private static class SingletonHolder {
		public static ClingDatabase instance = new ClingDatabase(ClingUtils.getAppContext());
		/**
		 * Builds a fresh helper, which reruns setupTableNames against the current profile. Code
		 * still holding the previous reference keeps using the old helper and its connection.
		 */
		public static void reset() {
			instance = new ClingDatabase(ClingUtils.getAppContext());
		}
	}
	
	public synchronized static ClingDatabase getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Replaces the shared singleton for every later getInstance call. It is an instance method but
	 * does not touch this object's own state.
	 */
	public void resetInstance() {
		SingletonHolder.reset();
	}
	

	/**
	 * Only records the name and version, so the file is not opened here. The first
	 * getReadableDatabase or getWritableDatabase call triggers onCreate or onUpgrade.
	 */
	private ClingDatabase(Context context) {
		super(context, DBNAME, null, dbVersion);
		appContext = context;
		setupTableNames();
	}

	private boolean executeSql(SQLiteDatabase db, String sql) {
		return executeSqlWithArgs(db, sql, (Object[]) null);
	}

	/**
	 * Returns true only when the statement ran. A null db or an SQLException (which includes
	 * SQLiteException) gives false after printing the stack trace. Other runtime exceptions are
	 * not caught and reach the caller.
	 */
	private boolean executeSqlWithArgs(SQLiteDatabase db, String sql, Object[] args) {
		boolean ret = false;
		if (db != null) {

			try {
				if (args == null) {
					db.execSQL(sql);
				} else {
					db.execSQL(sql, args);
				}
				ret = true;
			} catch (SQLException e) {
				ret = false;
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Turns every opening failure, including a locked database, into a printed trace and a null
	 * return, so a caller must treat null as "no database".
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase rDb = null;
		try {
			rDb = super.getReadableDatabase();
		} catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rDb;
	}
	
	/**
	 * Synchronized on this helper. After opening, it sleeps in 1 ms steps for as long as the
	 * calling thread holds the database lock. It will not return while that thread has a
	 * transaction open, so it must be called before beginTransaction, as the batch savers do.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase wDb = null;
		try {
			wDb = super.getWritableDatabase();
			while (wDb!=null && wDb.isDbLockedByCurrentThread()) {
				Thread.sleep(1);
			}
		} catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wDb;
	}

	/**
	 * Derives every per-user table name and statement from one user id. The custom SDK version
	 * always uses id 1000. With member id 42, for example, the minute table is MinuteData42. When the id is 0
	 * or less, nothing is assigned: names stay null on first use, so isReady() fails and nearly
	 * every method returns early. After a reset they keep the previous user's names.
	 */
	public void setupTableNames() {
		// Turns on debug output for this tag on every call, including calls from the constructor
		// and from onCreate.
		DebugLog.enableTag(TAG);
    	DebugLog.debugInfo(TAG,"setupTableName entered");
		int miUserId = 0;
		if(ClingSdk.mnClingSdkVersion == ClingSdk.CLING_SDK_VERSION_CUSTOM){
			miUserId = 1000;
		}
		else{
			// Outside the custom SDK version, the profile held by AppContext must already be
			// loaded, because its member id picks every table suffix.
			miUserId = AppContext.getInstance().getProfile().mMemberId;
		}
    	if (miUserId > 0) {
  
    		ClingDatabase.minuteTable = "MinuteData" + miUserId;
    		ClingDatabase.minuteRowTable = "MinuteRowData" + miUserId;
   		
    		ClingDatabase.sportTable = "SportData" + miUserId;
    		ClingDatabase.dayTotalTable = "DayTotalData" + miUserId;
    		
    		ClingDatabase.contactTable = "ContactData" + miUserId;
    		ClingDatabase.trailTable = "TrailRecord" + miUserId;
    		ClingDatabase.gpsTable = "GPSDataInfo" + miUserId;
    		ClingDatabase.healthIndexTable = "HealthIndex" + miUserId;
    		ClingDatabase.healthIndexListTable = "HealthIndexList" + miUserId;
    		ClingDatabase.reminderTable = "ReminderList" + miUserId;
    		ClingDatabase.bleAlarmTable = "ClingBleAlarmConnectionStateTable" + miUserId;
    		
    		// The minute table's primary key is minuteTimeStamp, so REPLACE overwrites the whole
    		// row for an existing minute. The 19 placeholders end with minuteTimeStamp, in the
    		// same order as updateMinuteSql, so saveMinuteRecord passes an identical argument
    		// array to either statement.
    		ClingDatabase.insertMinuteSql = "REPLACE INTO " + ClingDatabase.minuteTable
    				+ " (wSteps,rSteps,distance,sleepSecond,sleepState,calories,dcalories,skinTemperature,heartRate,isWear,skin_touch,acttype,uv,voc,alcohol,activitydata,bphp,bplp,minuteTimeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    		
    		
    		// Changes every data column of one existing minute and leaves the key unchanged.
    		ClingDatabase.updateMinuteSql = "UPDATE " + ClingDatabase.minuteTable
    				+ " set wSteps=?,rSteps=?,distance=?,sleepSecond=?,sleepState=?, calories=?,dcalories=?,skinTemperature=?,heartRate=?,isWear=?,skin_touch=?, acttype=?,uv=?,voc=?,alcohol=?,activitydata=?,bphp=?,bplp=?  where minuteTimeStamp=?";
    				
    		
    		// REPLACE first deletes an existing row, so a new or replaced minute written this way
    		// keeps only the sleep fields. Every other column falls back to its table default.
    		ClingDatabase.insertSleepSql = "REPLACE INTO " + ClingDatabase.minuteTable + " (sleepSecond,sleepState,minuteTimeStamp) VALUES(?,?,?);";
    		
    		// Touches only the two sleep columns of an existing minute. This is what
    		// saveMinuteRecord uses for sleep-only saves.
    		ClingDatabase.updateSleepSql = "UPDATE " + ClingDatabase.minuteTable + " set sleepSecond=?,sleepState=? where minuteTimeStamp=?";
    		
    		
    		// The sport table's key is (startTime, sporttype), so saving the same start time and
    		// type again replaces the earlier activity.
    		ClingDatabase.insertActivitySql = "REPLACE INTO " + ClingDatabase.sportTable
				+ " (startTime,endTime,sporttype,totalWSteps,totalRSteps,totalSteps,wakeUpTimes,totalCalories,avgSkinTemperature,totalSleepTime,totalDistance,activityComment,uv,avghr,gpsid,trailtype)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    		// Keyed by daybeginTime, so a day has one row. The 21 values must follow this column
    		// list, which differs from the table's creation order, and insertDayTotal supplies
    		// them in that order.
    		ClingDatabase.insertDayTotalSql = "REPLACE INTO " + ClingDatabase.dayTotalTable
				+ " (daybeginTime, caloriesTotal, distanceTotal, heartRate, rstepTotal, wstepTotal, stepTotal, sleepTotal, skinTemperature, wakeupTimes, sleepEfficent, caloriesSport, caloriesMetablism, sportsTimeTotal,acttype,uv,bplp,bphp,bphr,bptime,bpcount)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    		// Keyed by id, so saving a contact with an existing id replaces that contact.
    		ClingDatabase.insertContactSql = "REPLACE INTO " + ClingDatabase.contactTable
				+ " (id, avatar, phone, relation, myname, contact, onoff)VALUES(?,?,?,?,?,?,?)";

    		// Keyed by nGpsId. insertTrail passes the caller's array straight through, so it must
    		// hold 17 values in this order.
    		ClingDatabase.insertTrailSql = "REPLACE INTO " + ClingDatabase.trailTable
				+ " (nGpsId, lStartTime, lEndTime, fCalories, fDistance, nRunDis, lRunTime, fPace, bUploadFlag, bGPSUploadFlag, nTrailType, nWeatherType, nHighTemp, nLowTemp, nWorkoutId, nGOGPSBodyState,nGOGPSBreathState)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    		// Keyed by (timestamp, localid), so one GPS point per local id and timestamp is kept.
    		ClingDatabase.insertGpsSql = "REPLACE INTO " + ClingDatabase.gpsTable
				+ " (timestamp, gpsid, localid, lng, lat,dis,isTracking,gpstype,gogpsup_heartrate,gogpsup_secondindex)VALUES(?,?,?,?,?,?,?,?,?,?)";

    		// Keyed by Time, which saveHealthIndex sets to the day's start, so one health index is
    		// kept per day. All 47 placeholders line up with the array built in saveHealthIndex.
    		ClingDatabase.insertHealthIndexSql = "REPLACE INTO " + ClingDatabase.healthIndexTable
				+ " (Time,Level,Gender,Age,HealthIndex,Heart,SPHRI,RHR,RHRI,RHRG,FHRM,FHRI,FHRG,BHRM,BHRI,BHRG,SHRM,SHRI,SHRG,MHRM,MHRI,MHRG,Temp2,AVGT,TLt27H,T27_28H,T28_29H,T29_30H,T30_31H,T31_34H,T34_35H,T35_36H,T36_37H,T37_38H,TGt38H,Sleep,SLT,SLG,LSL,DSL,Step,SP,SPG,Cal,CM,CS,CSG)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    		// Also keyed by Time, the day's start, so later items for the same day replace earlier
    		// ones.
    		ClingDatabase.insertHealthIndexListSql = "REPLACE INTO " + ClingDatabase.healthIndexListTable
				+ " (Time,Level,HealthIndex)VALUES(?,?,?)";

    		// The reminder table has no primary key, so OR REPLACE never replaces anything here.
    		// addReminder looks up hour and minute first to avoid duplicates.
    		ClingDatabase.insertReminderSql = "INSERT OR REPLACE INTO " + ClingDatabase.reminderTable
				+ " (hour,minute,\"name\",repeatdaily,isoclock,weekday,isEnable) VALUES(?,?,?,?,?,?,?)";
    		
    		// Keyed by timestamp. The 11 values follow this list, where timezone comes before
    		// clingid, and insertBleAlarmRecord passes them in that order.
    		ClingDatabase.insertBleAlarmSql = "REPLACE INTO " + ClingDatabase.bleAlarmTable
				+ " (timestamp, userid, connected, \"address\", period, durationWeb, lat, lon, timezone, \"clingid\", uploaded) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    		
    	}
	}

	/**
	 * True once setupTableNames has run with a positive id. The static names are never cleared, so
	 * it then stays true for the life of the process.
	 */
	private boolean isReady()
	{
		if (minuteTable != null && minuteRowTable != null && sportTable != null && dayTotalTable != null && contactTable != null && trailTable != null && gpsTable != null && 
				healthIndexTable != null && healthIndexListTable!=null && reminderTable != null && bleAlarmTable != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Runs when SQLiteOpenHelper finds no database file. The names are recomputed from the current
	 * profile first, so the created tables match the user active at that moment.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		setupTableNames();
		createTables(db);
	}
	/**
	 * Moves the rows of the old per-user GPS table into the current GPS table
	 * and drops the old table.
	 * @param db
	 */
	private void migrateOldGpsTable(SQLiteDatabase db) {
		// Uses the profile member id even in the custom SDK version, where the current tables use id
		// 1000.
		DebugLog.debugInfo(TAG,"checkOldGpsTable entered");
		// A member id of 0 or less skips the migration entirely.
		int userid = AppContext.getInstance().getProfile().mMemberId;
		if (userid > 0) {
			try{
				// The old per-user GPS table used the "GPSData" prefix, while the current one uses
				// "GPSDataInfo".
				final String oldTableName = "GPSData" + userid;

				// The copy and the drop run only when the old table is present, so repeated calls
				// from createTables do nothing once it has been dropped.
				if (tableExists(db, oldTableName)) {
					DebugLog.debugInfo(TAG,"%s table existing, transferring now...", oldTableName);
					// Copy the old rows into the GPS table
					executeSql(db, "INSERT INTO " + gpsTable + " SELECT * FROM " + oldTableName + ";");
					DebugLog.debugInfo(TAG,"zouqi update timestamp");
					// Rows with second-based timestamps are scaled to milliseconds, so 1400000000
					// becomes 1400000000000 and every GPS row shares one scale. readGpsData
					// divides values above the millisecond bound back to seconds. This update
					// covers the whole current table, not only the copied rows.
					executeSql(db, "UPDATE " + gpsTable + " SET timestamp=timestamp*1000 where timestamp < " + 1388505600000L);
					DebugLog.debugInfo(TAG,"drop old table");
					// Drop the old table
					executeSql(db, "DROP TABLE IF EXISTS " + oldTableName);
				}
			}catch(SQLException e){
			}
		}
	}
	
	/**
	 * Checks whether a table with the given name exists.
	 * @param tableName
	 * @return boolean 
	 */
	public boolean tableExists(SQLiteDatabase rDb, String tableName) {
		// Counts sqlite_master entries of type 'table' with the trimmed name. A null name, a
		// failed query or a zero count all give false.
		DebugLog.debugInfo(TAG,"check table existing for (%s)", tableName);
		if (tableName == null) {
			return false;
		}
		boolean ret = false;
		Cursor c = null;
		try {
			// The name is spliced into a quoted literal rather than bound, so a name containing a
			// quote breaks the query and the catch then yields false.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ tableName.trim() + "' ";
			c = rDb.rawQuery(sql, null);

			if (c != null) {
				if (c.moveToNext()) {
					int count = c.getInt(0);
					if (count > 0) {
						ret = true;
					}
				}
				c.close();
				c = null;
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Check if a column exists
	 *
	 * @param rdb  readable database
	 * @param table_name
	 * @param column_name
	 * @return columnExists (true or false)
	 */

	public boolean columnExists(SQLiteDatabase rdb,
			String table_name, String column_name){
		// A query with LIMIT 0 returns no rows but still reports the table's column names.
		// getColumnIndex gives -1 for a name that is not there. A missing table throws, which is
		// logged and reported as false.
		boolean columnExists = false;
		Cursor column = null;
		int  which_column = -1;
		try {

			column = rdb.rawQuery("SELECT * FROM " + table_name + " LIMIT 0", null);
			if (null != column) {
				which_column = column.getColumnIndex(column_name);
			}
			if(-1 != which_column){
				columnExists = true;
			}
			else{
				columnExists = false;
			}
		} catch (Exception e) {
			columnExists = false;
			DebugLog.error(TAG,"checkColumnExists1..." + e.getMessage());
		}
		finally{
			if(null!=column&&!column.isClosed()){
				column.close();
			}
		}
		return columnExists;
	}

	/**
	 * Add an integer column to the target table.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 */
	public void addIntColumn(SQLiteDatabase rdb, String tableName, String colName) {
		// Existing rows get 0 in the new column.
		addIntColumnWithDefault(rdb, tableName, colName, 0);
	}

	/**
	 * Add an integer column in the target table, supply default value for the column.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 * @param defaultValue
	 */
	public void addIntColumnWithDefault(SQLiteDatabase rdb, String tableName, String colName, int defaultValue) {
		// SQLite fills the new column with the DEFAULT value for every existing row. For example,
		// isTracking added with default 1 marks old GPS points as tracking. The boolean result of
		// executeSql is dropped, so a failed ALTER is silent.
		String s = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s integer DEFAULT %d;", tableName, colName, defaultValue);
		executeSql(rdb, s);
	}

	/**
	 * Add a long column to the target table.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 */
	public void addLongColumn(SQLiteDatabase rdb, String tableName, String colName) {
		// SQLite accepts the type name Long and gives it NUMERIC affinity, because it contains
		// none of the INT, CHAR, TEXT, BLOB, REAL, FLOA or DOUB patterns.
		String s = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Long DEFAULT 0;", tableName, colName);
		executeSql(rdb, s);
	}

	/**
	 * Add a float column to the target table.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 */
	public void addFloatColumn(SQLiteDatabase rdb, String tableName, String colName) {
		String s = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s float DEFAULT 0;", tableName, colName);
		executeSql(rdb, s);
	}

	/**
	 * Add a boolean column to the target table.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 */
	public void addBooleanColumn(SQLiteDatabase rdb, String tableName, String colName) {
		// Boolean is not a native SQLite type, so the column gets NUMERIC affinity.
		String s = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Boolean DEFAULT false;", tableName, colName);
		executeSql(rdb, s);
	}

	/**
	 * Add a Varchar column to the target table.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 */
	public void addVarcharColumn(SQLiteDatabase rdb, String tableName, String colName) {
		// Varchar contains CHAR, so SQLite gives the column TEXT affinity. No DEFAULT is given, so
		// existing rows get NULL.
		String s = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Varchar;", tableName, colName);
		executeSql(rdb, s);
	}

	/**
	 * Add a double column to the target table.
	 * @param rdb
	 * @param tableName
	 * @param colName
	 */
	public void addDoubleColumn(SQLiteDatabase rdb, String tableName, String colName) {
		// A double declaration gives REAL affinity, and existing rows get 0.
		String s = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s double DEFAULT 0;", tableName, colName);
		executeSql(rdb, s);
	}

	/**
	 * Creates all tables if missing, adds columns that older tables lack
	 * and migrates the old GPS table.
	 * @param rdb writable database
	 */
	public void createTables(SQLiteDatabase rdb) {
		// Tables shared by every user, written by LoginInfoDao and BleDisconnectStore
		executeSql(rdb, "CREATE TABLE IF NOT EXISTS ClingUserLoginInfoTable (username Varchar NOT NULL PRIMARY KEY,password Varchar,lastTimestamp long DEFAULT 0,requesttoken Varchar,userid integer DEFAULT 0,accesstoken Varchar,clingid Varchar,userprofile Varchar,isdefault integer DEFAULT 0)");
		// The two shared tables are created before the isReady check, so they exist even when no
		// user id is known.
		executeSql(rdb, "CREATE TABLE IF NOT EXISTS ClingBleDisconnectTable (connecttime long NOT NULL PRIMARY KEY,losttime long DEFAULT 0,devname Varchar,statuscode Varchar)");

		// Without a user id the per-user tables and the column upgrades are skipped. A later call
		// with names set creates them, because every CREATE uses IF NOT EXISTS.
		if (!isReady()) {
			return;
		}
		
		// minuteTimeStamp is an INTEGER PRIMARY KEY, so it doubles as the SQLite rowid and each
		// minute appears once.
		String createMinuteTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.minuteTable
				+ "(minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0,wSteps INTEGER DEFAULT 0,rSteps integer  DEFAULT 0,distance integer  DEFAULT 0,sleepSecond integer  DEFAULT 0,sleepState integer DEFAULT 0,calories integer  DEFAULT 0,dcalories double  DEFAULT 0,skinTemperature Double,heartRate integer,isWear integer,skin_touch integer DEFAULT 0,acttype integer DEFAULT 0,uv integer DEFAULT 0,voc integer DEFAULT 0,alcohol integer DEFAULT 0,activitydata integer DEFAULT 0,bphp integer DEFAULT 0,bplp integer DEFAULT 0)";
		
		
		// Same layout as the minute table but without the voc, alcohol, bphp and bplp columns.
		String createMinuteRowTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.minuteRowTable
				+ "(minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0,wSteps INTEGER DEFAULT 0,rSteps integer  DEFAULT 0,distance integer  DEFAULT 0,sleepSecond integer  DEFAULT 0,sleepState integer DEFAULT 0,calories integer  DEFAULT 0,dcalories double  DEFAULT 0,skinTemperature Double,heartRate integer,isWear integer,skin_touch integer DEFAULT 0,acttype integer DEFAULT 0,uv integer DEFAULT 0,activitydata integer DEFAULT 0)";
		
		String createSportTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.sportTable
				+ "(startTime integer  NOT NULL  DEFAULT 0,endTime integer  NOT NULL  DEFAULT 0,sporttype integer  NOT NULL  DEFAULT 0,totalWSteps integer  DEFAULT 0,totalRSteps integer DEFAULT 0,totalSteps integer  DEFAULT 0,wakeUpTimes integer DEFAULT 0,totalCalories integer  DEFAULT 0,avgSkinTemperature Float  DEFAULT 0,totalSleepTime integer  DEFAULT 0,totalDistance integer  DEFAULT 0,activityComment Varchar DEFAULT NO,uv integer DEFAULT 0,avghr integer DEFAULT 0,gpsid integer DEFAULT 0,trailtype INTEGER DEFAULT 0,Primary Key(startTime, sporttype))";
		String createDayTotalTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.dayTotalTable
				+ "(daybeginTime integer  NOT NULL  PRIMARY KEY DEFAULT 0,caloriesTotal integer DEFAULT 0,distanceTotal integer  DEFAULT 0,heartRate integer  DEFAULT 0,rstepTotal integer  DEFAULT 0,wstepTotal integer  DEFAULT 0,stepTotal integer DEFAULT 0,sleepTotal integer  DEFAULT 0,skinTemperature Float  DEFAULT 0,wakeupTimes integer  DEFAULT 0,sleepEfficent Float DEFAULT 0,caloriesSport integer  DEFAULT 0,caloriesMetablism integer  DEFAULT 0,acttype integer DEFAULT 0,uv integer DEFAULT 0,sportsTimeTotal integer  DEFAULT 0,bplp integer  DEFAULT 0,bphp integer  DEFAULT 0,bphr integer  DEFAULT 0,bptime integer  DEFAULT 0,bpcount integer  DEFAULT 0)";
		
		String createContactTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.contactTable
				+ "(id integer NOT NULL PRIMARY KEY DEFAULT 1,avatar Varchar DEFAULT null,phone Varchar  DEFAULT null,relation Varchar  DEFAULT null,myname Varchar  DEFAULT null,contact Varchar  DEFAULT null,onoff integer  DEFAULT 0)";
			
		// A fresh trail table defaults nHighTemp and nLowTemp to -99 and the two GOGPS state
		// columns to 1.
		String createTrailTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.trailTable
				+ "(nGpsId INTEGER NOT NULL PRIMARY KEY DEFAULT 0,lStartTime INTEGER DEFAULT 0,lEndTime INTEGER  DEFAULT 0,fCalories Float  DEFAULT 0,fDistance Float  DEFAULT 0,nRunDis INTEGER  DEFAULT 0,lRunTime Long  DEFAULT 0,fPace Float  DEFAULT 0,bUploadFlag Boolean DEFAULT false,bGPSUploadFlag Boolean DEFAULT false,nTrailType INTEGER DEFAULT 0,nWeatherType INTEGER DEFAULT 0,nHighTemp INTEGER DEFAULT -99,nLowTemp INTEGER DEFAULT -99,nWorkoutId INTEGER DEFAULT 0,nGOGPSBodyState INTEGER DEFAULT 1,nGOGPSBreathState INTEGER DEFAULT 1)";
		
		String createGpsTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.gpsTable
				+ "(timestamp LONG NOT NULL DEFAULT 0,gpsid LONG  DEFAULT 0,localid LONG NOT NULL DEFAULT 0,lng DOUBLE  DEFAULT 0,lat DOUBLE  DEFAULT 0,dis Float  DEFAULT 0,isTracking INTEGER DEFAULT 1,gpstype INTEGER DEFAULT 0,gogpsup_heartrate INTEGER DEFAULT 0,gogpsup_secondindex INTEGER DEFAULT 1,Primary Key(timestamp, localid))";
		String createHealthIndexTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.healthIndexTable
				+ " (Time integer NOT NULL  PRIMARY KEY DEFAULT 0,Level integer DEFAULT 0,Gender integer DEFAULT 0,Age integer DEFAULT 0,HealthIndex integer DEFAULT 0,Heart integer DEFAULT 0,SPHRI integer DEFAULT 0,RHR integer DEFAULT 0,RHRI integer DEFAULT 0,RHRG integer DEFAULT 0,FHRM integer DEFAULT 0,FHRI integer DEFAULT 0,FHRG integer DEFAULT 0,BHRM integer DEFAULT 0,BHRI integer DEFAULT 0,BHRG integer DEFAULT 0,SHRM integer DEFAULT 0,SHRI integer DEFAULT 0,SHRG integer DEFAULT 0,MHRM integer DEFAULT 0,MHRI integer DEFAULT 0,MHRG integer DEFAULT 0,Temp2 integer DEFAULT 0,AVGT Float DEFAULT 0,TLt27H Float DEFAULT 0,T27_28H Float DEFAULT 0,T28_29H Float DEFAULT 0,T29_30H Float DEFAULT 0,T30_31H Float DEFAULT 0,T31_34H Float DEFAULT 0,T34_35H Float DEFAULT 0,T35_36H Float DEFAULT 0,T36_37H Float DEFAULT 0,T37_38H Float DEFAULT 0,TGt38H Float DEFAULT 0,Sleep Integer DEFAULT 0,SLT Long DEFAULT 0,SLG Long DEFAULT 0,LSL Long DEFAULT 0,DSL Long DEFAULT 0,Step Integer DEFAULT 0,SP Integer DEFAULT 0,SPG Integer DEFAULT 0,Cal Integer DEFAULT 0,CM Integer DEFAULT 0,CS Integer DEFAULT 0,CSG Integer DEFAULT 0)";
				
		String createHealthIndexListTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.healthIndexListTable
				+ " (Time integer NOT NULL  PRIMARY KEY DEFAULT 0,Level integer DEFAULT 0,HealthIndex integer DEFAULT 0)";
				
		// repeatdaily and isEnable default to 1, so rows inserted without them count as repeating
		// and enabled.
		String createReminderTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.reminderTable
				+ " (hour integer DEFAULT 0,minute integer DEFAULT 0,name Varchar,repeatdaily Integer DEFAULT 1,isoclock Integer DEFAULT 0,weekday Integer DEFAULT 0,isEnable Integer DEFAULT 1)";

		String createBleAlarmTableSql = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.bleAlarmTable
				+ " (timestamp long PRIMARY KEY DEFAULT 0,userid integer DEFAULT 0,connected long DEFAULT 0,address Varchar DEFAULT NULL,period Integer DEFAULT 0,durationWeb Integer DEFAULT 0,lat double DEFAULT 0,lon double DEFAULT 0,clingid Varchar DEFAULT NULL,timezone long DEFAULT 0,uploaded Integer DEFAULT 0)";

		try {

			// Tables are created first and columns checked after. On a new file every column
			// already exists and no ALTER runs, while on an older file the CREATE is skipped and
			// the checks below add what is missing.
			executeSql(rdb, createMinuteTableSql);

			executeSql(rdb, createMinuteRowTableSql);

			executeSql(rdb, createSportTableSql);
			
			executeSql(rdb, createDayTotalTableSql);
			
			executeSql(rdb, createContactTableSql);

			executeSql(rdb, createTrailTableSql);

			executeSql(rdb, createGpsTableSql);

			executeSql(rdb, createHealthIndexTableSql);

			executeSql(rdb, createHealthIndexListTableSql);

			executeSql(rdb, createReminderTableSql);
			
			executeSql(rdb, createBleAlarmTableSql);

			// Columns that tables created by older versions may lack
			String activityDataName = "activitydata";
			String activityTypeName = "acttype";
			String uvName = "uv";
			String dcalories = "dcalories";
			String avgHr = "avghr";
			String gpsId = "gpsid";
			String dis = "dis";
			String isTracking = "isTracking";
			String gpsType = "gpstype";
			String trailType = "trailtype";
			String nRunDis = "nRunDis";
			String lRunTime = "lRunTime";
			String bUploadFlag = "bUploadFlag";
			String bGPSUploadFlag = "bGPSUploadFlag";
			String nTrailType = "nTrailType";
			String nWeatherType = "nWeatherType";
			String nHighTemp = "nHighTemp";
			String nLowTemp = "nLowTemp";
			String nWorkoutId = "nWorkoutId";
			String nGogpsBodyState = "nGOGPSBodyState";
			String nGogpsBreathState = "nGOGPSBreathState";
			String voc = "voc";
			String bphp = "bphp";
			String bplp = "bplp";
			String bphr = "bphr";
			String bptime = "bptime";
			String bpcount = "bpcount";
            String alcohol = "alcohol";
            String weekday = "weekday";
            String clingid = "clingid";
            String uploaded = "uploaded";
            String durationweb = "durationWeb";

			// Each check runs on every createTables call, and columnExists keeps an ALTER from
			// adding a column twice.
			if (!columnExists(rdb, minuteTable, activityDataName)) {
				addIntColumn(rdb, minuteTable, activityDataName);
			}

			if (!columnExists(rdb, minuteTable, activityTypeName)) {
				addIntColumn(rdb, minuteTable, activityTypeName);
			}

			if (!columnExists(rdb, minuteTable, dcalories)) {
				addDoubleColumn(rdb, minuteTable, dcalories);
			}

			if (!columnExists(rdb, minuteRowTable, activityTypeName)) {
				addIntColumn(rdb, minuteRowTable, activityTypeName);
			}

			if (!columnExists(rdb, minuteRowTable, dcalories)) {
				addDoubleColumn(rdb, minuteRowTable, dcalories);
			}

			if (!columnExists(rdb, dayTotalTable, activityTypeName)) {
				addIntColumn(rdb, dayTotalTable, activityTypeName);
			}

			if (!columnExists(rdb, minuteTable, uvName)) {
				addIntColumn(rdb, minuteTable, uvName);
			}

			if (!columnExists(rdb, minuteRowTable, uvName)) {
				addIntColumn(rdb, minuteRowTable, uvName);
			}

			if (!columnExists(rdb, dayTotalTable, uvName)) {
				addIntColumn(rdb, dayTotalTable, uvName);
			}
			
			if (!columnExists(rdb, dayTotalTable, bphp)) {
				addIntColumn(rdb, dayTotalTable, bphp);
			}
			if (!columnExists(rdb, dayTotalTable, bplp)) {
				addIntColumn(rdb, dayTotalTable, bplp);
			}
			
			if (!columnExists(rdb, dayTotalTable, bphr)) {
				addIntColumn(rdb, dayTotalTable, bphr);
			}
			
			if (!columnExists(rdb, dayTotalTable, bptime)) {
				addIntColumn(rdb, dayTotalTable, bptime);
			}
					
			if (!columnExists(rdb, dayTotalTable, bpcount)) {
				addIntColumn(rdb, dayTotalTable, bpcount);
			}
			
			if (!columnExists(rdb, sportTable, uvName)) {
				addIntColumn(rdb, sportTable, uvName);
			}
			
			if (!columnExists(rdb, sportTable, avgHr)) {
				addIntColumn(rdb, sportTable, avgHr);
			}
			
			if (!columnExists(rdb, sportTable, gpsId)) {
				addIntColumn(rdb, sportTable, gpsId);
			}
			
			if (!columnExists(rdb, sportTable, trailType)) {
				addIntColumn(rdb, sportTable, trailType);
			}
			if (!columnExists(rdb, gpsTable, dis)) {
				addFloatColumn(rdb, gpsTable, dis);
			}
			if (!columnExists(rdb, gpsTable, isTracking)) {
				addIntColumnWithDefault(rdb, gpsTable, isTracking, 1);
			}
			
			if (!columnExists(rdb, gpsTable, gpsType)) {
				addIntColumn(rdb, gpsTable, gpsType);
			}
			
			// Columns added to an older trail table carry the defaults of the add helpers.
			// nHighTemp and nLowTemp get 0 and the GOGPS states get 0, unlike the -99 and 1 of a
			// freshly created table, and nTrailType is declared Long here instead of INTEGER.
			if (!columnExists(rdb, trailTable, bUploadFlag)) {
				addBooleanColumn(rdb, trailTable, bUploadFlag);
			}
			
			if (!columnExists(rdb, trailTable, bGPSUploadFlag)) {
				addBooleanColumn(rdb, trailTable, bGPSUploadFlag);
			}
			
			if (!columnExists(rdb, trailTable, nRunDis)) {
				addIntColumn(rdb, trailTable, nRunDis);
			}
			
			if (!columnExists(rdb, trailTable, lRunTime)) {
				addLongColumn(rdb, trailTable, lRunTime);
			}
			
			if (!columnExists(rdb, trailTable, nTrailType)) {
				addLongColumn(rdb, trailTable, nTrailType);
			}
			
			if (!columnExists(rdb, trailTable, nWeatherType)) {
				addLongColumn(rdb, trailTable, nWeatherType);
			}
			
			if (!columnExists(rdb, trailTable, nHighTemp)) {
				addLongColumn(rdb, trailTable, nHighTemp);
			}
			
			if (!columnExists(rdb, trailTable, nLowTemp)) {
				addLongColumn(rdb, trailTable, nLowTemp);
			}
			
			if (!columnExists(rdb, trailTable, nWorkoutId)) {
				addIntColumn(rdb, trailTable, nWorkoutId);
			}
			if (!columnExists(rdb, trailTable, nGogpsBodyState)) {
				addIntColumn(rdb, trailTable, nGogpsBodyState);
			}
			
			if (!columnExists(rdb, trailTable, nGogpsBreathState)) {
				addIntColumn(rdb, trailTable, nGogpsBreathState);
			}
			
			if (!columnExists(rdb, minuteTable, voc)) {
				addIntColumn(rdb, minuteTable, voc);
			}
			if (!columnExists(rdb, minuteTable, bphp)) {
				addIntColumn(rdb, minuteTable, bphp);
			}
			if (!columnExists(rdb, minuteTable, bplp)) {
				addIntColumn(rdb, minuteTable, bplp);
			}
            if (!columnExists(rdb, minuteTable, alcohol)) {
                addIntColumn(rdb, minuteTable, alcohol);
            }
            if (!columnExists(rdb, reminderTable, weekday)) {
                addIntColumn(rdb, reminderTable, weekday);
            }
			
			if (!columnExists(rdb, bleAlarmTable, clingid)) {
				addVarcharColumn(rdb, bleAlarmTable, clingid);
			}
			
			if (!columnExists(rdb, bleAlarmTable, uploaded)) {
				addIntColumn(rdb, bleAlarmTable, uploaded);
			}
			
			if (!columnExists(rdb, bleAlarmTable, durationweb)) {
				addIntColumn(rdb, bleAlarmTable, durationweb);
			}

            if (!columnExists(rdb, reminderTable, "isEnable")) {
                addIntColumnWithDefault(rdb, reminderTable, "isEnable", 1);
            }
			// Runs after the GPS table has all its columns, so the copy sees the final current
			// layout.
			migrateOldGpsTable(rdb);
		} catch (SQLiteException e) {
			// Do nothing
		}
	}
 
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Returning here leaves the old tables in place. SQLiteOpenHelper still records the new
		// version once this method returns, so a later open will not call onUpgrade again.
		if (!isReady()) {
			return;
		}
		// Drop all of the tables and recreate them.
		try {
			
			// Only per-user tables are dropped. The shared login and disconnect tables, and any
			// old GPSData table, survive and are handled by onCreate.
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.minuteTable);

			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.minuteRowTable);

			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.sportTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.dayTotalTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.trailTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.gpsTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.contactTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.healthIndexTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.healthIndexListTable);

			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.reminderTable);
			
			executeSql(db,"DROP TABLE IF EXISTS " + ClingDatabase.bleAlarmTable);
		} catch (SQLiteException e) {
			return;
		}
		
		// Recreation goes through onCreate, which recomputes the names from the current profile
		// and reruns the GPS migration.
		onCreate(db);
	}

	/**
	 * Used by saveMinuteRecord to choose between update and insert. Timestamps at or below
	 * 1388505600, a null db or unset names give false without a query.
	 */
	public boolean hasMinuteData(SQLiteDatabase db, long timeStamp) {
		if(db==null||timeStamp<=1388505600L||!isReady()) {
			return false;
		}
		boolean ret = false;
		Cursor c = null;
		String sql = "Select COUNT(*) from " + minuteTable + " where minuteTimeStamp = " + timeStamp;
		try {
			if (db != null) {
				c = db.rawQuery(sql, null);
				if (c != null) {
					if (c.moveToNext()) {
						int count = c.getInt(0);
						if (count > 0) {
							ret = true;
						}
					}
					c.close();
					c = null;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Holds the shared lock for the whole batch, so minute and sleep saves never run together and
	 * lastMinuteTimestamp is used by one batch at a time. notify then wakes one thread waiting on
	 * the same lock, if there is one.
	 */
	public boolean saveMinuteData(ArrayList<MinuteData> minDatas) {
		boolean ret = false;
		synchronized (minDataLock) {
			ret = saveMinuteDataBatch(minDatas, false);
			minDataLock.notify();
		}
		return ret;
	}

	/**
	 * Same locking as saveMinuteData but without notify, and it writes only sleep fields to
	 * minutes that already exist.
	 */
	public boolean saveSleepData(ArrayList<MinuteData> minDatas) {
		boolean ret = false;
		synchronized(minDataLock) {
			ret = saveMinuteDataBatch(minDatas, true);
		}
		return ret;
	}

	/**
	 * Returns true for an empty list or unset names. It returns false when any record failed, but
	 * a failed record does not abort its chunk, and every chunk is committed.
	 */
	public boolean saveMinuteDataBatch(ArrayList<MinuteData> minDatas, boolean bSleepOnly) {
    	
    	boolean ret = true;
    	
    	if (!isReady() || minDatas == null || minDatas.size() <= 0) {
    		return ret;
    	}
    	
		SQLiteDatabase db = getWritableDatabase();
		
		int count = minDatas.size();
		int step = 2000;
		// Chunks hold 2000 records, and the count is always one more than the whole divisions. For
		// example, 4500 records run as 2000, 2000 and 500, while exactly 4000 run as 2000, 2000
		// and an empty transaction that commits nothing.
		int transaction_count = count / step + 1;
		
		for (int i = 0; i < transaction_count ; i++) {
    		db.beginTransaction();
    		try {
    			for (int j = 0; j < step; j++) {
    				if ((i * step + j) >= minDatas.size()) break;
    				MinuteData minData = minDatas.get(i * step + j);
    				if(!saveMinuteRecord(db, minData, bSleepOnly)) {
    					ret = false;
    				}
    			}				
	    		db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// Clearing the carry-over after each chunk means the first record of a chunk with
				// an invalid timestamp cannot continue from the previous chunk and is skipped.
				lastMinuteTimestamp =0;
			}
		}

        return ret;
    }
    
    /**
     * Rounded timestamp of the last record saved in the current chunk, in seconds. The value 0
     * means none, which blocks the carry-over below.
     */
    private long lastMinuteTimestamp = 0L;
    /**
     * Changes minData in place, rewriting its timestamp, sleepSecond and possibly skinTemperature,
     * so the caller's objects show what was stored.
     */
    private boolean saveMinuteRecord(SQLiteDatabase db, MinuteData minData, boolean bSleepOnly) {
    	boolean ret = false;
    	
    	if (minData == null || !isReady()) {
			return ret;
		}

		long current = TimeUtils.nowSeconds();
		
		// An invalid timestamp continues from the previous record, if that one is valid
		if (minData.minuteTimeStamp > current ||
			minData.minuteTimeStamp < 1388505600L) {
			if (lastMinuteTimestamp > current ||
				lastMinuteTimestamp < 1388505600L) {
				// A record with an invalid timestamp and no valid predecessor is dropped but
				// reported as success. With a valid predecessor at T, it is stored at T + 60.
				return true;
			}
			minData.minuteTimeStamp = lastMinuteTimestamp + 60;
		}
		
		// The carried value can still fall outside the window, for example when T + 60 is later
		// than now. That record is then rejected and marks the batch as failed.
		if (minData.minuteTimeStamp > current ||
			minData.minuteTimeStamp < 1388505600L) {
			return ret;
		}
		
		// Round the timestamp to the nearest whole minute
		lastMinuteTimestamp = minData.minuteTimeStamp/60*60;
		// For example, 1388505631 has remainder 31, so it is stored as 1388505660. 1388505630
		// has remainder 30, so it is stored as 1388505600.
		if (minData.minuteTimeStamp % 60 > 30) {
			lastMinuteTimestamp = lastMinuteTimestamp + 60L;
    	}
		// Writes the rounded value back, so the key in the table and the model agree.
		minData.minuteTimeStamp = lastMinuteTimestamp;
		
		// Setup sleep second
		if (minData.sleepState == 2 || minData.sleepState == 3 || minData.sleepState == 4) {
			minData.sleepSecond = 60;
		} else {
			minData.sleepSecond = 0;
		}
		
		if(!bSleepOnly) {
			// Full saves clamp skin temperature to the range 20..43, so 15 is stored as 20 and
			// 45.5 as 43. Sleep-only saves do not write temperature, so no clamp is needed.
			if (minData.skinTemperature <= 20) {
				minData.skinTemperature = 20;
			} else if (minData.skinTemperature >= 43) {
				minData.skinTemperature = 43;
			}
		}
		
			// A sleep-only record whose minute has no row is not inserted. ret stays false and the
			// batch result becomes false.
			if (bSleepOnly) {
			boolean bExisting = hasMinuteData(db, minData.minuteTimeStamp);
				if(bExisting) {
				ret = executeSqlWithArgs(db, updateSleepSql, new Object[]{
						minData.sleepSecond,
						minData.sleepState,
						minData.minuteTimeStamp
					});
				}
			} else {
				// A full record updates an existing minute or inserts a new one. Both argument
				// arrays end with the timestamp to match the two statements.
				boolean bExisting = hasMinuteData(db, minData.minuteTimeStamp);
				if(bExisting) {
				ret = executeSqlWithArgs(db, updateMinuteSql, new Object[]{
						minData.wSteps,
						minData.rSteps,
						minData.distance,
						minData.sleepSecond,
						minData.sleepState,
						minData.calories,
						minData.dcalories,
						minData.skinTemperature,
						minData.heartRate,
						minData.isWear,
						minData.skin_touch,
						minData.acttype,
						minData.uv,
						minData.voc,
						minData.alcohol,
						minData.activity_data,
						minData.bphp,
						minData.bplp,
						minData.minuteTimeStamp
					});
				} else {
					ret = executeSqlWithArgs(db, insertMinuteSql, new Object[]{
							minData.wSteps,
							minData.rSteps,
							minData.distance,
							minData.sleepSecond,
							minData.sleepState,
							minData.calories,
							minData.dcalories,
							minData.skinTemperature,
							minData.heartRate,
							minData.isWear,
							minData.skin_touch,
							minData.acttype,
							minData.uv,
							minData.voc,
							minData.alcohol,
							minData.activity_data,
							minData.bphp,
							minData.bplp,
							minData.minuteTimeStamp
						});
				}
			}
		
    	return ret;
    }
    
	/**
	 * Statement texts for the minute table, filled in by setupTableNames and null until it has run
	 * with a positive id.
	 */
	private static String insertMinuteSql;
	private static String updateMinuteSql;
	private static String updateSleepSql;
	private static String insertSleepSql;
	/**
	 * Deletes every minute with a timestamp in the inclusive range start..end. Unlike most
	 * methods, SQL errors and a null database propagate to the caller.
	 */
	public void deleteMinuteDataBetween(long startTime, long endTime) {
		if (!isReady()) {
			return;
		}
		
		// Delete the data 
		SQLiteDatabase db = getWritableDatabase();
		String sql = String.format(Locale.US, "DELETE FROM %s WHERE minuteTimeStamp BETWEEN %d AND %d;",
				minuteTable, startTime, endTime);
		db.execSQL(sql);
	}

	// ---------------------------------------------
	
	private static String insertActivitySql;
	
	/**
	 * Deletes by the sport table's full key, the start time and sport type.
	 */
	public void deleteActivity(TimeActivityModel activity) {
		if(activity == null) {
			return;
		}
		if (!isReady()) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		DebugLog.debugInfo(TAG,"delete bubble: %s, %s",SportsType.sportTypeToString(activity.miSporttype),TimeUtils.formatClockTime(activity.mlStartTime));
		String sql = String.format(Locale.US, "DELETE FROM %s WHERE startTime = %d AND sporttype = %d;",
				sportTable, activity.mlStartTime, activity.miSporttype);
		db.execSQL(sql);	
	}
	/**
	 * Removes every activity that overlaps the inclusive range, so an activity from T to T+600
	 * goes when the range is T+300..T+900. The call is ignored when the start is not above
	 * 1388505600, the end is in the future, or the end is not after the start.
	 */
	public void deleteSportsBetween(long startTime, long endTime) {
		if (!isReady()) {
			return;
		}
		
		if (startTime <= 1388505600L || endTime > TimeUtils.nowSeconds() || endTime <= startTime) {
			return;
		}
		
		// Delete the data
		try {
			SQLiteDatabase db = getWritableDatabase();
			
			String sql = String.format(Locale.US, "DELETE FROM %s WHERE endTime >= %d AND startTime <= %d;",
					sportTable, startTime, endTime);
			db.execSQL(sql);	
		} catch(SQLException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Same overlap rule and range checks as deleteSportsBetween, limited to one sport type.
	 */
	public void deleteSportsBetweenBySportType(long startTime, long endTime,int sporttype) {
		if (!isReady()) {
			return;
		}
		
		if (startTime <= 1388505600L || endTime > TimeUtils.nowSeconds() || endTime <= startTime) {
			return;
		}
		
		// Delete the data
		try {
		SQLiteDatabase db = getWritableDatabase();
		
		String sql = String.format(Locale.US, "DELETE FROM %s WHERE endTime >= %d AND startTime <= %d AND sporttype = %d;",
		sportTable, startTime, endTime, sporttype);
		db.execSQL(sql);
		} catch(SQLException e) {
		e.printStackTrace();
		}
		
		}
	/**
	 * The start and end times, calories, sleep time and distance are cast to int before storing,
	 * so 12.9 calories are saved as 12. The result of executeSqlWithArgs is ignored, so a failed
	 * write is silent.
	 */
	public void saveActivity(TimeActivityModel activity) {
		if (activity == null) {
			return;
		}
		
		if (!isReady()) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		executeSqlWithArgs(db, insertActivitySql, new Object[] {
				(int) activity.mlStartTime, 
				(int) activity.mlEndTime, 
				activity.miSporttype, 
				activity.miTotalWSteps, 
				activity.miTotalRSteps,
				activity.miTotalSteps, 
				activity.miWakeUpTimes, 
				(int) activity.mfTotalCalories, 
				activity.mfAvgSkinTemperature, 
				(int) activity.mfTotalSleepTime, 
				(int) activity.mfTotalDistance,
				activity.mstrActivityComment,
				activity.miUV,
				activity.miAvgHr,
				activity.miGPSID,
				activity.mnTrailType});
	}
	
	/**
	 * Builds a model from the cursor's current row. The third argument and the two string
	 * arguments are constants, not columns.
	 */
	public TimeActivityModel readActivity(Cursor c) {
		TimeActivityModel activity = null;
		
		if (c != null) {
			activity = new TimeActivityModel(
				c.getLong(c.getColumnIndex("startTime")),
				c.getLong(c.getColumnIndex("endTime")),
				0,
				c.getInt(c.getColumnIndex("sporttype")),
				c.getInt(c.getColumnIndex("totalWSteps")),
				c.getInt(c.getColumnIndex("totalRSteps")), 
				c.getInt(c.getColumnIndex("totalSteps")), 
				c.getInt(c.getColumnIndex("wakeUpTimes")), 
				c.getFloat(c.getColumnIndex("totalCalories")), 
				c.getFloat(c.getColumnIndex("avgSkinTemperature")), 
				c.getInt(c.getColumnIndex("totalSleepTime")), 
				c.getInt(c.getColumnIndex("totalDistance")), 
				null, 
				c.getString(c.getColumnIndex("activityComment")), 
				"", 
				c.getInt(c.getColumnIndex("uv")), 
				c.getInt(c.getColumnIndex("avghr")),
				c.getInt(c.getColumnIndex("gpsid")),
				c.getInt(c.getColumnIndex("trailtype")));
		}
		
		return activity;
	}
	
	/**
	 * Selects activities whose endTime lies in the inclusive range. A TreeSet orders and
	 * de-duplicates them by TimeActivityModel's comparison, so activities that compare equal are
	 * kept once. Any error returns the activities read so far.
	 */
	public TreeSet<TimeActivityModel> getActivities(long startTime, long endTime) {
		 TreeSet<TimeActivityModel> activities = new TreeSet<TimeActivityModel>();
		
		if (!isReady()) {
			return activities;
		}
		
		SQLiteDatabase db = getReadableDatabase();
		String[] selectionArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
		String sql = String.format(Locale.US, "SELECT * FROM %s WHERE endTime BETWEEN ? AND ?;",
				sportTable);
		Cursor c = null;
		
		try {
			// Only the query runs inside the transaction. Rows are read after
			// setTransactionSuccessful but before endTransaction in the finally block.
			db.beginTransaction();
			c = db.rawQuery(sql, selectionArgs);
			db.setTransactionSuccessful();
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						activities.add(readActivity(c));
					} while (c.moveToNext());
				}
				
				c.close();
			}
		} catch(Exception e) {
			
		} finally {
			db.endTransaction();
			
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		
		return activities;
	}
	
	
	private static String insertDayTotalSql;
	
	/**
	 * All totals go in one transaction, with no chunking. An insert that fails inside
	 * executeSqlWithArgs is only printed, and the remaining rows are still committed.
	 */
	public void saveDayTotals(ArrayList<DayTotalDataModel> totals) {
		if (totals == null || totals.size() <= 0 || !isReady()) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();
		
		try {
			for (DayTotalDataModel total : totals) {
				insertDayTotal(db, total);
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * The day start and three calorie values are cast to int. Values must follow the column order
	 * of insertDayTotalSql, and a row for an existing day replaces it.
	 */
	public void insertDayTotal(SQLiteDatabase db, DayTotalDataModel dayTotal) {
		if (dayTotal == null || !isReady()) {
			return;
		}
		DebugLog.debugInfo(TAG,insertDayTotalSql);
		executeSqlWithArgs(db, insertDayTotalSql,  new Object[]{
				(int)dayTotal.mDayBeginTime,
				(int)dayTotal.mCaloriesTotal,
		        dayTotal.mDistanceTotal,
		        dayTotal.mHeartRate,
		        dayTotal.mRstepTotal,
		        dayTotal.mWstepTotal,
		        dayTotal.mStepTotal,
		        dayTotal.mSleepTotal,
		        dayTotal.mSkinTemperature,
		        dayTotal.mWakeupTimes,
		        dayTotal.mSleepEfficent,
		        (int)dayTotal.mCaloriesSport,
		        (int)dayTotal.mCaloriesMetablism,
		        dayTotal.mSportsTimeTotal,
		        dayTotal.mnSportType,
		        dayTotal.mnUV,
		        dayTotal.mnBPlp,
		        dayTotal.mnBPhp,
		        dayTotal.mnBPhr,
		        dayTotal.mlBPtime,
		        dayTotal.mnBPcount});
	}
	
	/**
	 * Snaps anyTime to the start of its day with TimeUtils.getDayBeginTime and then needs an exact
	 * match. The key allows at most one row, and the method returns null when none exists or on
	 * any error.
	 */
	public synchronized DayTotalDataModel getDayTotal(long anyTime) {
		DayTotalDataModel total = null;
		
		if (!isReady()) {
			return total;
		}

		try {
			SQLiteDatabase db = getReadableDatabase();
			long beginTime = TimeUtils.getDayBeginTime(anyTime);
			String sql = String.format(Locale.US, "SELECT * FROM %s WHERE daybeginTime = ?;",
					dayTotalTable);
			String[] selectionArgs = new String[]{String.valueOf(beginTime)};
			Cursor c = db.rawQuery(sql, selectionArgs);
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// sleepTotal is passed to the constructor before wstepTotal, an order that
						// differs from the column list. The stored float sleepEfficent is read
						// with getInt, which drops the fraction, so 87.5 is read as 87.
						total = new DayTotalDataModel(
							c.getInt(c.getColumnIndex("daybeginTime")),
							c.getInt(c.getColumnIndex("caloriesTotal")),
							c.getInt(c.getColumnIndex("distanceTotal")),
							c.getInt(c.getColumnIndex("heartRate")),
							c.getInt(c.getColumnIndex("rstepTotal")),
							c.getInt(c.getColumnIndex("sleepTotal")),
							c.getInt(c.getColumnIndex("wstepTotal")),
							c.getInt(c.getColumnIndex("stepTotal")),
							c.getFloat(c.getColumnIndex("skinTemperature")),
							c.getInt(c.getColumnIndex("wakeupTimes")),
							c.getInt(c.getColumnIndex("sleepEfficent")),
							c.getInt(c.getColumnIndex("caloriesSport")),
							c.getInt(c.getColumnIndex("caloriesMetablism")),
							c.getInt(c.getColumnIndex("sportsTimeTotal")),
							c.getInt(c.getColumnIndex("acttype")),
							c.getInt(c.getColumnIndex("uv")),
							c.getInt(c.getColumnIndex("bplp")),
							c.getInt(c.getColumnIndex("bphp")),
							c.getInt(c.getColumnIndex("bphr")),
							c.getLong(c.getColumnIndex("bptime")),
							c.getInt(c.getColumnIndex("bpcount")));
					} while (c.moveToNext());
				}
				
				c.close();
			}
		} catch(Exception e) {}
		
		return total;
	}
	
	/**
	 * Returns null, not an empty set, when names are unset, no row matches or an error occurs. The
	 * range is compared against stored daybeginTime values.
	 */
	public synchronized TreeSet<DayTotalDataModel> getDayTotals(long startTime, long endTime) {
		TreeSet<DayTotalDataModel> totals = null;
		DebugLog.debugInfo(TAG,dayTotalTable);
		if (!isReady()) {
			return totals;
		}
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			String[] selectionArgs = new String[] { String.valueOf(startTime),
					String.valueOf(endTime) };
			String sql = String.format(Locale.US,
					"SELECT * FROM %s WHERE daybeginTime BETWEEN ? AND ?;", dayTotalTable);
	
			Cursor c = db.rawQuery(sql, selectionArgs);
	
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Unlike getDayTotal, each day start is shifted by
						// TimeUtils.getOffsetRelativeToUtc8() before it reaches the model.
						DayTotalDataModel total = new DayTotalDataModel(
								c.getInt(c
										.getColumnIndex("daybeginTime"))
										- TimeUtils.getOffsetRelativeToUtc8(),
								c.getInt(c
										.getColumnIndex("caloriesTotal")),
								c.getInt(c
										.getColumnIndex("distanceTotal")),
								c.getInt(c
										.getColumnIndex("heartRate")),
								c.getInt(c
										.getColumnIndex("rstepTotal")),
								c.getInt(c
										.getColumnIndex("sleepTotal")),
								c.getInt(c
										.getColumnIndex("wstepTotal")),
								c.getInt(c
										.getColumnIndex("stepTotal")),
								c.getFloat(c
										.getColumnIndex("skinTemperature")),
								c.getInt(c
										.getColumnIndex("wakeupTimes")),
								c.getInt(c
										.getColumnIndex("sleepEfficent")),
								c.getInt(c
										.getColumnIndex("caloriesSport")),
								c.getInt(c
										.getColumnIndex("caloriesMetablism")),
								c.getInt(c
										.getColumnIndex("sportsTimeTotal")),
								c.getInt(c.getColumnIndex("acttype")),
								c.getInt(c.getColumnIndex("uv")),
								c.getInt(c.getColumnIndex("bplp")),
								c.getInt(c.getColumnIndex("bphp")),
								c.getInt(c.getColumnIndex("bphr")),
								c.getLong(c.getColumnIndex("bptime")),
								c.getInt(c.getColumnIndex("bpcount")));	
	
						if (totals == null ) {					
							totals = new TreeSet<DayTotalDataModel>();
						}
							totals.add(total);
					} while (c.moveToNext());
				}
	
				c.close();
			}
		} catch(Exception e) {}
		
		return totals;
	}

	/**
	 * Looks at GPS points in the first 60 seconds after TrailStartTime. The bounds are multiplied
	 * by 1000 because the GPS table stores milliseconds.
	 */
	public float getRunningPace(long TrailStartTime){
		float Pace = 0.00f;
		if (!isReady()) {
			return Pace;
		}
		SQLiteDatabase db = getReadableDatabase(); 
		String StartTimestamp = String.valueOf(TrailStartTime*1000);
		String EndTimestamp = String.valueOf((TrailStartTime + 60)*1000);
		String sql = String.format(
				Locale.US, 
				"SELECT * FROM %s WHERE timestamp BETWEEN ? AND ? Order by timestamp ASC;",
				gpsTable);
		Cursor c = null;
		try {
			c = db.rawQuery(sql, new String[]{StartTimestamp,EndTimestamp});
			if (c != null) {
				if (c.moveToFirst()) {
					long Runningtime_start = 0;
					long Runningtime_end = 0;
					GPSDataModel point;
					GPSDataModel previousPoint = null;
					do {
						point = readGpsData(c);
						DebugLog.debugInfo(TAG, "pace running GPSData is :"+point.toString());
						// Keeps the first point whose timestamp, already converted to seconds by
						// readGpsData, is at least 1388505600.
						if (Runningtime_start<1388505600L) {
							Runningtime_start = point.mlTimeStamp;
						}
						if(previousPoint != null){
							float distance_point = ClingUtils.getDistance(previousPoint.mdLat, previousPoint.mdLng,
										point.mdLat, point.mdLng);
							DebugLog.debugInfo(TAG, "pace running two point distance is :"+ distance_point);
							Pace += distance_point;
						}
						Runningtime_end = point.mlTimeStamp;
						previousPoint = point;
					} while (c.moveToNext());
					// Distance per minute over the covered time span
					if (Runningtime_end > Runningtime_start) {
						// For example, 150 distance units over 45 seconds gives 150 * 60 / 45 =
						// 200 per minute. With one point or no elapsed time the raw sum is
						// returned, which is 0 for a single point.
						Pace = Pace*60/(Runningtime_end - Runningtime_start);
					}
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return Pace;
	}
	
	/**
	 * Returns the largest uv in the window (now - minutesAgo*60, now], or 0 when there are no rows
	 * or an error occurs. minutesAgo * 60 is computed in int arithmetic before it is widened to
	 * long.
	 */
	public int getMaxUvSince(int minutesAgo) {
		int maxUV = 0;
		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				long returnEndTimeStamp = TimeUtils.nowSeconds();
				long returnStartTimeStamp = returnEndTimeStamp - minutesAgo * 60;
				String limit = String.valueOf(1);
				String sql = String.format(Locale.US, "SELECT uv FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By uv Desc Limit ?;",
						minuteTable, returnStartTimeStamp, returnEndTimeStamp);
				Cursor uvCursor = db.rawQuery(sql, new String[]{ limit });
				if (uvCursor != null) {
					if (uvCursor.moveToFirst()) {
						maxUV = uvCursor.getInt(uvCursor.getColumnIndex("uv"));
					}
					uvCursor.close();
				}
			}catch (Exception e){
			}
		}
		return maxUV;
	}
	
	private static String insertContactSql;
	
	/**
	 * Saves or replaces the contact with the same id. The write uses getReadableDatabase, which in
	 * SQLiteOpenHelper normally returns the same read-write handle when the file can be written.
	 */
	public void saveContact(ContactInfoModel contactInfo) {
		if (!isReady() || contactInfo == null) {
			return;
		}
		
		SQLiteDatabase db = getReadableDatabase();
		executeSqlWithArgs(db, insertContactSql, new Object[]{
				contactInfo.mnId,
				contactInfo.mstrAvatar,
				contactInfo.mstrPhone,
				contactInfo.mstrRelation,
				contactInfo.mstrMyName,
				contactInfo.mstrComment,
				contactInfo.mbEnabled?1:0
			});
	}
	
	/**
	 * Empties the contact table. Errors and a null database propagate.
	 */
	public void deleteAllContacts() {
		if (!isReady()) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		String sql = String.format(Locale.US, "DELETE FROM %s;",
				contactTable);
		db.execSQL(sql);
	}
	
	/**
	 * Returns the contacts ordered by id, or null when none exist or on error. A nonzero onoff
	 * value means enabled.
	 */
	public ArrayList<ContactInfoModel> getContacts() {
		ArrayList<ContactInfoModel> contacts = null;
		
		if (!isReady()) {
			return contacts;
		}
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = String.format(Locale.US, "SELECT * FROM %s Order by id;",
					contactTable);
			Cursor c = db.rawQuery(sql, null);
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						ContactInfoModel contact = new ContactInfoModel();
						contact.mnId = c.getInt(c.getColumnIndex("id"));
						contact.mstrAvatar = c.getString(c.getColumnIndex("avatar"));
						contact.mstrPhone = c.getString(c.getColumnIndex("phone"));
						contact.mstrRelation = c.getString(c.getColumnIndex("relation"));
						contact.mstrMyName = c.getString(c.getColumnIndex("myname"));
						contact.mstrComment = c.getString(c.getColumnIndex("contact"));
						contact.mbEnabled = c.getInt(c.getColumnIndex("onoff"))==0?false:true;
						if (contacts == null) {
							contacts = new ArrayList<ContactInfoModel>();
						}
						contacts.add(contact);
					} while (c.moveToNext());
				}
				
				c.close();
			}
		} catch(Exception e) {}
		
		return contacts;
	}
	
	private static String insertTrailSql;
	
	/**
	 * The caller's array is bound as it is, so it must hold the 17 values of insertTrailSql in
	 * order. An existing nGpsId is replaced.
	 */
	public void insertTrail(Object[] params) {
		if (params == null || !isReady()) {
			return;
		}
		
		SQLiteDatabase db = getReadableDatabase();
		executeSqlWithArgs(db, insertTrailSql, params);
	}
	
	/**
	 * With a positive id, both the id and the start time must match. Otherwise every trail with
	 * that start time is deleted.
	 */
	public void deleteTrail(int id, long startTime) {
		if (!isReady()) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		String sql = "";
		
		if (id > 0) {
			sql = String.format(Locale.US, "DELETE FROM %s WHERE nGpsId = %d AND lStartTime = %d;",
					trailTable, id, startTime);
		} else {
			sql = String.format(Locale.US, "DELETE FROM %s WHERE lStartTime = %d;",
					trailTable, startTime);
		}
		
		db.execSQL(sql);
	}
	
	private static String insertGpsSql;
	
	private static String insertHealthIndexSql;

	private static String insertHealthIndexListSql;

	private static String insertReminderSql;
	
	private static String insertBleAlarmSql;
	
	/**
	 * Stores under the start of the timestamp's day, so a second save on the same day replaces the
	 * first. The nested models must be present and mfPeriod must hold at least 11 entries, because
	 * each part is read directly.
	 */
	public void saveHealthIndex(HealthIndexModel healthIndex) {
		if (healthIndex == null || healthIndex.mlTimestamp <= 1388505600L || !isReady()) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		long beginTime = TimeUtils.getDayBeginTime(healthIndex.mlTimestamp);
		executeSqlWithArgs(db, insertHealthIndexSql, new Object[]{
				beginTime,
				healthIndex.mnLevel,
				healthIndex.mnGender,
				healthIndex.mnAge,
				healthIndex.mnHealthIndex,
				healthIndex.mnIndexHeartrate,
				healthIndex.mHihrm.mnSPHRI,
				healthIndex.mHihrm.mnRHR,
				healthIndex.mHihrm.mnRHRI,
				healthIndex.mHihrm.mnRHRG,
				healthIndex.mHihrm.mnFHRM,
				healthIndex.mHihrm.mnFHRI,
				healthIndex.mHihrm.mnFHRG,
				healthIndex.mHihrm.mnBHRM,
				healthIndex.mHihrm.mnBHRI,
				healthIndex.mHihrm.mnBHRG,
				healthIndex.mHihrm.mnSHRM,
				healthIndex.mHihrm.mnSHRI,
				healthIndex.mHihrm.mnSHRG,
				healthIndex.mHihrm.mnMHRM,
				healthIndex.mHihrm.mnMHRI,
				healthIndex.mHihrm.mnMHRG,
				healthIndex.mnIndexTemp,
				healthIndex.mHitm.mfTempAvg,
				healthIndex.mHitm.mfPeriod[0],
				healthIndex.mHitm.mfPeriod[1],
				healthIndex.mHitm.mfPeriod[2],
				healthIndex.mHitm.mfPeriod[3],
				healthIndex.mHitm.mfPeriod[4],
				healthIndex.mHitm.mfPeriod[5],
				healthIndex.mHitm.mfPeriod[6],
				healthIndex.mHitm.mfPeriod[7],
				healthIndex.mHitm.mfPeriod[8],
				healthIndex.mHitm.mfPeriod[9],
				healthIndex.mHitm.mfPeriod[10],
				healthIndex.mnIndexSleep,
				healthIndex.mHisleepm.mlPeriodSleepTotal,
				healthIndex.mHisleepm.mlPeriodSleepGoal,
				healthIndex.mHisleepm.mlPeriodSleepLight,
				healthIndex.mHisleepm.mlPeriodSleepSound,
				healthIndex.mnIndexStep,
				healthIndex.mHistepm.mnStepTotal,
				healthIndex.mHistepm.mnStepGoal,
				healthIndex.mnIndexCalories,
				healthIndex.mHicm.mnCaloriesMetablism,
				healthIndex.mHicm.mnCaloriesSport,
				healthIndex.mHicm.mnCaloriesSportGoal
			});
	}

	/**
	 * Reads the cursor's current row into a GPS model.
	 */
	private GPSDataModel readGpsData(Cursor c) {
		GPSDataModel gpsData = null;
		
		if(c != null) {
			gpsData = new GPSDataModel();

			gpsData.mdLat = c.getDouble(c.getColumnIndex("lat"));
			gpsData.mdLng = c.getDouble(c.getColumnIndex("lng"));
			gpsData.mlTimeStamp = c.getLong(c.getColumnIndex("timestamp"));
			// Millisecond values are divided back to seconds, so 1400000000123 becomes 1400000000.
			// Older second-based rows pass through unchanged.
			if (gpsData.mlTimeStamp > 1388505600000L) {
				gpsData.mlTimeStamp /= 1000;
			}
			gpsData.mfDis = c.getFloat(c.getColumnIndex("dis"));
			// A negative distance is clamped to 0.
			if(gpsData.mfDis<0){
				gpsData.mfDis=0.0f;
			}
			int isTracking = c.getInt(c.getColumnIndex("isTracking"));
			gpsData.mbIsTracking = isTracking > 0;
			gpsData.mnGpsType = c.getInt(c.getColumnIndex("gpstype"));
			gpsData.mnHeartRate = c.getInt(c.getColumnIndex("gogpsup_heartrate"));
		}
		
		return gpsData;
	}
	
	/**
	 * The timestamp must lie in (1388505600, now]. The lookup uses the day start, matching how
	 * saveHealthIndex keys rows, and returns null when there is no match or on error.
	 */
	public HealthIndexModel getHealthIndex(long timeStamp) {
		HealthIndexModel model = null;
		
		if (timeStamp<=1388505600L || timeStamp > TimeUtils.nowMillis()/1000L || !isReady()) {
			return model;
		}
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			
			long beginTime = TimeUtils.getDayBeginTime(timeStamp);
			c = db.rawQuery(String.format(Locale.US, 
					"SELECT * FROM %s where Time = %d;",
					healthIndexTable, beginTime), null);
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						model = new HealthIndexModel();
						model.mlTimestamp = c.getLong(c.getColumnIndex("Time"));
						model.mnLevel = c.getInt(c.getColumnIndex("Level"));
						model.mnGender = c.getInt(c.getColumnIndex("Gender"));
						model.mnAge = c.getInt(c.getColumnIndex("Age"));
						model.mnHealthIndex = c.getInt(c.getColumnIndex("HealthIndex"));
						model.mnIndexHeartrate = c.getInt(c.getColumnIndex("Heart"));
						model.mHihrm.mnSPHRI = c.getInt(c.getColumnIndex("SPHRI"));
						model.mHihrm.mnRHR = c.getInt(c.getColumnIndex("RHR"));
						model.mHihrm.mnRHRI = c.getInt(c.getColumnIndex("RHRI"));
						model.mHihrm.mnRHRG = c.getInt(c.getColumnIndex("RHRG"));
						model.mHihrm.mnFHRM = c.getInt(c.getColumnIndex("FHRM"));
						model.mHihrm.mnFHRI = c.getInt(c.getColumnIndex("FHRI"));
						model.mHihrm.mnFHRG = c.getInt(c.getColumnIndex("FHRG"));
						model.mHihrm.mnBHRM = c.getInt(c.getColumnIndex("BHRM"));
						model.mHihrm.mnBHRI = c.getInt(c.getColumnIndex("BHRI"));
						model.mHihrm.mnBHRG = c.getInt(c.getColumnIndex("BHRG"));
						model.mHihrm.mnSHRM = c.getInt(c.getColumnIndex("SHRM"));
						model.mHihrm.mnSHRI = c.getInt(c.getColumnIndex("SHRI"));
						model.mHihrm.mnSHRG = c.getInt(c.getColumnIndex("SHRG"));
						model.mHihrm.mnMHRM = c.getInt(c.getColumnIndex("MHRM"));
						model.mHihrm.mnMHRI = c.getInt(c.getColumnIndex("MHRI"));
						model.mHihrm.mnMHRG = c.getInt(c.getColumnIndex("MHRG"));
						model.mnIndexTemp = c.getInt(c.getColumnIndex("Temp2"));
						model.mHitm.mfTempAvg = c.getFloat(c.getColumnIndex("AVGT"));
						model.mHitm.mfPeriod[0] = c.getFloat(c.getColumnIndex("TLt27H"));
						model.mHitm.mfPeriod[1] = c.getFloat(c.getColumnIndex("T27_28H"));
						model.mHitm.mfPeriod[2] = c.getFloat(c.getColumnIndex("T28_29H"));
						model.mHitm.mfPeriod[3] = c.getFloat(c.getColumnIndex("T29_30H"));
						model.mHitm.mfPeriod[4] = c.getFloat(c.getColumnIndex("T30_31H"));
						model.mHitm.mfPeriod[5] = c.getFloat(c.getColumnIndex("T31_34H"));
						model.mHitm.mfPeriod[6] = c.getFloat(c.getColumnIndex("T34_35H"));
						model.mHitm.mfPeriod[7] = c.getFloat(c.getColumnIndex("T35_36H"));
						model.mHitm.mfPeriod[8] = c.getFloat(c.getColumnIndex("T36_37H"));
						model.mHitm.mfPeriod[9] = c.getFloat(c.getColumnIndex("T37_38H"));
						model.mHitm.mfPeriod[10] = c.getFloat(c.getColumnIndex("TGt38H"));
						model.mnIndexSleep = c.getInt(c.getColumnIndex("Sleep"));
						model.mHisleepm.mlPeriodSleepTotal = c.getLong(c.getColumnIndex("SLT"));
						model.mHisleepm.mlPeriodSleepGoal = c.getLong(c.getColumnIndex("SLG"));
						model.mHisleepm.mlPeriodSleepLight = c.getLong(c.getColumnIndex("LSL"));
						model.mHisleepm.mlPeriodSleepSound = c.getLong(c.getColumnIndex("DSL"));
						model.mnIndexStep = c.getInt(c.getColumnIndex("Step"));
						model.mHistepm.mnStepTotal = c.getInt(c.getColumnIndex("SP"));
						model.mHistepm.mnStepGoal = c.getInt(c.getColumnIndex("SPG"));
						model.mnIndexCalories = c.getInt(c.getColumnIndex("Cal"));
						model.mHicm.mnCaloriesMetablism = c.getInt(c.getColumnIndex("CM"));
						model.mHicm.mnCaloriesSport = c.getInt(c.getColumnIndex("CS"));
						model.mHicm.mnCaloriesSportGoal = c.getInt(c.getColumnIndex("CSG"));
					} while (c.moveToNext());
				}
				
				c.close();
			}
		} catch(Exception e) {}
		
		return model;
	}
    
    /**
     * Uses the same chunk scheme as saveMinuteDataBatch with 500 items per transaction, so 1000
     * items run as 500, 500 and an empty transaction. It returns false if any item failed, but
     * every chunk is committed.
     */
    public boolean saveHealthIndexList(ArrayList<HealthIndexListModel> arrHiimInput) {
    	
    	boolean ret = true;
    	
    	if (!isReady() || arrHiimInput == null || arrHiimInput.size() <= 0) {
    		return ret;
    	}
    	SQLiteDatabase db = getWritableDatabase();
    	
		int count = arrHiimInput.size();
		int step = 500;
		int transaction_count = count / step + 1;
		for (int i = 0; i < transaction_count ; i++) {
    		db.beginTransaction();
    		try {
    			for (int j = 0; j < step; j++) {
    				if ((i * step + j) >= arrHiimInput.size()) break;
    				HealthIndexListModel hiim = arrHiimInput.get(i * step + j);
    				if(!insertHealthIndexListItem(db, hiim)) {
    					ret = false;
    				}
    			}				
	    		db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

        return ret;
    }
	
	/**
	 * A null or too-old item counts as success and is skipped. Items are keyed by day start, so
	 * several items from one day end as the last one written.
	 */
	public boolean insertHealthIndexListItem(SQLiteDatabase db, HealthIndexListModel healthIndexList) {
		boolean ret = true;
		
		if (healthIndexList == null || healthIndexList.mlTimestamp <= 1388505600L || !isReady()) {
			return ret;
		}
		
		long beginTime = TimeUtils.getDayBeginTime(healthIndexList.mlTimestamp);
		ret = executeSqlWithArgs(db, insertHealthIndexListSql, new Object[]{
				beginTime,
				healthIndexList.mnLevel,
				healthIndexList.mnHealthIndex
			});
		return ret;
	}
	
	public ArrayList<HealthIndexListModel> getHealthIndexList(long startTime, long endTime) {
		ArrayList<HealthIndexListModel> healthIndexListModels = null;
		
		if (!isReady()) {
			return healthIndexListModels;
		}

		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			// Only the start is snapped to the start of its day. The end is used as given and is
			// inclusive.
			startTime = TimeUtils.getDayBeginTime(startTime);// start from the beginning of the day
			c = db.rawQuery(String.format(Locale.US, 
					"SELECT * FROM %s WHERE Time BETWEEN %d AND %d;",
					healthIndexListTable, startTime, endTime), null);
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						HealthIndexListModel model = new HealthIndexListModel();
						model.mlTimestamp = c.getLong(c.getColumnIndex("Time"));
						model.mnLevel = c.getInt(c.getColumnIndex("Level"));
						model.mnHealthIndex = c.getInt(c.getColumnIndex("HealthIndex"));
						if (healthIndexListModels == null) {
							healthIndexListModels = new ArrayList<HealthIndexListModel>();
						}
						healthIndexListModels.add(model);
					} while (c.moveToNext());
				}
				
				c.close();
			}
		} catch(Exception e) {}
		
		return healthIndexListModels;
	}

	/**
	 * Every stored flag counts as true when it is greater than zero.
	 */
	private PERIPHERAL_USER_REMINDER_CONTEXT readReminder(Cursor c) {
		PERIPHERAL_USER_REMINDER_CONTEXT reminder = null;
		
		if(c != null) {
			reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
			reminder.hour = c.getInt(c.getColumnIndex("hour"));
			reminder.minute = c.getInt(c.getColumnIndex("minute"));
			reminder.name = c.getString(c.getColumnIndex("name"));
			reminder.bRepeatDaily = c.getInt(c.getColumnIndex("repeatdaily"))>0?true:false;
			reminder.isOclockAlarm = c.getInt(c.getColumnIndex("isoclock"))>0?true:false;
			reminder.weekday = c.getInt(c.getColumnIndex("weekday"));
			reminder.isEnable = c.getInt(c.getColumnIndex("isEnable"))>0?true:false;
		}
		
		return reminder;
	}
	
	/**
	 * Returns the first reminder at this hour and minute, or null when there is none or on an SQL
	 * error.
	 */
	private PERIPHERAL_USER_REMINDER_CONTEXT findReminder(int hour, int minute) {
		PERIPHERAL_USER_REMINDER_CONTEXT reminder = null;
		
		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor c = null;
				c = db.rawQuery(String.format(Locale.US, 
						"SELECT * FROM %s where hour = %d AND minute = %d;",
						reminderTable, hour, minute), null);
				
				if (c != null) {
					if (c.moveToFirst()) {
						reminder = readReminder(c);
					}
					
					c.close();
				}
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		
		return reminder;
	}


    /**
     * With includeClock false, it returns enabled reminders that are not clock alarms. With true,
     * it returns every clock alarm, enabled or not, plus every enabled reminder. Both are sorted
     * by time, and the method returns null when none match.
     */
    public ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> getReminders(boolean includeClock) {
        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminds = null;

        if (isReady()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = null;
                String sql;
                if(!includeClock) {
                    sql = String.format(Locale.US, "SELECT * FROM %s where isoclock <= 0 AND isEnable > 0 Order By hour ASC, minute ASC;",
                            reminderTable);
                } else {
                    sql = String.format(Locale.US, "SELECT * FROM %s where isoclock > 0 OR isEnable > 0 Order By hour ASC, minute ASC;",
                            reminderTable);
                }
                c = db.rawQuery(sql, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            PERIPHERAL_USER_REMINDER_CONTEXT reminder = readReminder(c);
                            if (reminder != null) {
                                if (reminds == null) {
                                    reminds = new ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT>();
                                }
                                reminds.add(reminder);
                                DebugLog.debugInfo(TAG, "REMINDER: getAllReminders: " + reminder.toString());
                            }
                        } while (c.moveToNext());
                    }

                    c.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return reminds;
    }

	
	/**
	 * Removes every reminder and alarm for this user.
	 */
	public void deleteAllReminders() {
		if (isReady()) {
			SQLiteDatabase db = getWritableDatabase();
			executeSql(db, String.format(Locale.US, "DELETE FROM %s", reminderTable));
		}
	}
	
	/**
	 * Matches only hour and minute, so every row at that time is removed.
	 */
	public void deleteReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
		if (reminder != null && isReady()) {
			SQLiteDatabase db = getWritableDatabase();
			executeSql(db, String.format(Locale.US, "DELETE FROM %s WHERE hour = %d AND minute = %d", 
					reminderTable, reminder.hour, reminder.minute));
		}
	}
	
	/**
	 * The smart update forces isoclock to 0. String.valueOf stores a null name as the text "null",
	 * while addReminder stores "".
	 */
	public void updateReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
		if (reminder != null && isReady()) {
			SQLiteDatabase db = getWritableDatabase();
			String sql;
			// A clock alarm only gets new repeat and weekday values. Its name, enabled flag and
			// isoclock are kept, and every row at that time is changed.
			if (reminder.isOclockAlarm) {
				DebugLog.debugInfo(TAG, "REMINDER: addReminder(update oclock): "+reminder.toString());
				sql = String.format(Locale.US, "UPDATE %s set repeatdaily = %d, weekday= %d WHERE hour = %d AND minute = %d",
						reminderTable, 
						reminder.bRepeatDaily ? 1 : 0,
						reminder.weekday,
						reminder.hour,
						reminder.minute);
			}else{
				DebugLog.debugInfo(TAG, "REMINDER: addReminder(update smart): "+reminder.toString());
				// Quotes in the name are doubled so it stays inside the SQL string literal
				sql = String.format(Locale.US, "UPDATE %s set \"name\" = '%s', repeatdaily = %d, isoclock = %d, weekday = %d, isEnable = %d WHERE hour = %d AND minute = %d",
						reminderTable, 
						String.valueOf(reminder.name).replace("'", "''"),
						reminder.bRepeatDaily ? 1 : 0,
						0, 
						reminder.weekday,
                        reminder.isEnable ? 1 : 0,
						reminder.hour,
						reminder.minute);
			}
			// This log line runs for both kinds of update.
			DebugLog.debugInfo(TAG, "REMINDER: addReminder(update smart): "+reminder.toString());
			executeSql(db, sql);
		}
	}
	
	/**
	 * Inserts or updates by hour and minute. An existing time goes through updateReminder, so a
	 * non-clock reminder there resets isoclock to 0. A new row stores a null name as an empty
	 * string.
	 */
	public void addReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
		if (reminder != null && isReady()) {
			DebugLog.debugInfo(TAG, "REMINDER: addReminder: "+reminder.toString());
			PERIPHERAL_USER_REMINDER_CONTEXT exist = findReminder(reminder.hour, reminder.minute);
			if (exist != null) {
				DebugLog.debugInfo(TAG, "REMINDER: updateReminder: "+reminder.toString());
				updateReminder(reminder);
			} else{
				DebugLog.debugInfo(TAG, "REMINDER: addReminder(new): "+reminder.toString());
				SQLiteDatabase db = getWritableDatabase();
				executeSqlWithArgs(db, insertReminderSql, new Object[]{
						reminder.hour,
						reminder.minute,
						reminder.name==null?"":reminder.name,
						reminder.bRepeatDaily?1:0,
						reminder.isOclockAlarm?1:0,
						reminder.weekday,
                        reminder.isEnable?1:0
					});
			}
		}
	}
	
	/**
	 * Maps the current row into a model. The uploaded column is not read, and a nonzero connected
	 * value means true.
	 */
	private ClingBleAlarmConnectionModel readBleAlarm(Cursor c) {
		ClingBleAlarmConnectionModel bleAlarm = null;
		
		if(c != null) {
			bleAlarm = new ClingBleAlarmConnectionModel();
			bleAlarm.mlTimeStamp = c.getLong(c.getColumnIndex("timestamp"));
			bleAlarm.mnUserid = c.getInt(c.getColumnIndex("userid"));
			bleAlarm.mbConnected = c.getInt(c.getColumnIndex("connected"))!=0?true:false;
			bleAlarm.mstrAddress = c.getString(c.getColumnIndex("address"));
			bleAlarm.mlDuration = c.getLong(c.getColumnIndex("period"));
			bleAlarm.mlDurationServer = c.getLong(c.getColumnIndex("durationWeb"));
			bleAlarm.mdLat = c.getDouble(c.getColumnIndex("lat"));
			bleAlarm.mdLng = c.getDouble(c.getColumnIndex("lon"));
			bleAlarm.mlTimezone = c.getLong(c.getColumnIndex("timezone"));
			bleAlarm.mstrClingId = c.getString(c.getColumnIndex("clingid"));
		}
		
		return bleAlarm;
	}

	/**
	 * Merges each incoming alarm with the stored row of the same timestamp. The server duration
	 * always comes from the incoming alarm. A missing address and a user id of 0 or less are
	 * filled in. A local duration overwrites the stored one, while a server duration can only
	 * raise it, so stored 300 with server 200 stays 300 and server 500 gives 500. Other stored
	 * fields are kept.
	 */
	public void saveBleAlarmConnections(ArrayList<ClingBleAlarmConnectionModel> bleAlarms, boolean isUploaded) {
		if (bleAlarms == null || bleAlarms.size() <=0 )	return;

		ArrayList<ClingBleAlarmConnectionModel> bleAlarmsAll = new ArrayList<ClingBleAlarmConnectionModel>();
		ClingBleAlarmConnectionModel bleAlarmEx = null;
		for(ClingBleAlarmConnectionModel bleAlarm:bleAlarms) {
			// getBleAlarm returns null for timestamps at or below 1388505600 or when names are
			// unset, so such alarms are treated as new.
			bleAlarmEx = getBleAlarm(bleAlarm.mlTimeStamp);
			if(bleAlarmEx==null) {
				bleAlarmEx = bleAlarm;
			} else {
				bleAlarmEx.mlDurationServer = bleAlarm.mlDurationServer;
				if(bleAlarmEx.mstrAddress==null) {
					bleAlarmEx.mstrAddress = bleAlarm.mstrAddress;
				}
				if(bleAlarmEx.mnUserid <= 0) {
					if(bleAlarm.mnUserid >0) {
						bleAlarmEx.mnUserid = bleAlarm.mnUserid;
					}else {
						bleAlarmEx.mnUserid = AppContext.getInstance().getProfileUserId();
					}
				}
				if(!bleAlarm.mbFromServer){
					bleAlarmEx.mlDuration = bleAlarm.mlDuration;
				}else {
					if(bleAlarmEx.mlDuration < bleAlarm.mlDuration) {
						bleAlarmEx.mlDuration = bleAlarm.mlDuration;
					}
				}
				
			}
			bleAlarmsAll.add(bleAlarmEx);
		}
		
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			if(db!=null){
				// Every merged row is written in one transaction with the same uploaded flag,
				// which also resets rows that were already marked uploaded.
				db.beginTransaction();
				for(ClingBleAlarmConnectionModel bleAlarm:bleAlarmsAll) {
					insertBleAlarmRecord(db,bleAlarm, isUploaded);
				}
				db.setTransactionSuccessful();
			}
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			if(db!=null){
				db.endTransaction();
			}
		}
		
	}

	public void insertBleAlarm(SQLiteDatabase db,ClingBleAlarmConnectionModel bleAlarm) {
		insertBleAlarmRecord(db, bleAlarm, false);
	}
	
	/**
	 * REPLACE by timestamp, with null address and clingid stored as empty strings. Nothing is
	 * written when names are unset.
	 */
	public void insertBleAlarmRecord(SQLiteDatabase db,ClingBleAlarmConnectionModel bleAlarm,boolean uploaded) {
		if (!isReady() || db == null || bleAlarm == null) {
			return;
		}

		try{
		executeSqlWithArgs(db, insertBleAlarmSql, new Object[]{
				bleAlarm.mlTimeStamp,
				bleAlarm.mnUserid,
				bleAlarm.mbConnected?1:0,
				bleAlarm.mstrAddress!=null?bleAlarm.mstrAddress:"",
				bleAlarm.mlDuration,
				bleAlarm.mlDurationServer,
				bleAlarm.mdLat,
				bleAlarm.mdLng,
				bleAlarm.mlTimezone,
				bleAlarm.mstrClingId!=null?bleAlarm.mstrClingId:"",
				uploaded?1:0
			});
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the alarm with exactly this timestamp. It returns null for timestamps at or below
	 * 1388505600, for no match, or on error.
	 */
	public ClingBleAlarmConnectionModel getBleAlarm(long timeStamp) {
		ClingBleAlarmConnectionModel bleAlarm = null;
		if(!isReady() || timeStamp<=1388505600L) {
			return bleAlarm;
		}
		SQLiteDatabase db = getReadableDatabase();
		String sql = String.format(Locale.US,
				"SELECT * FROM %s where timestamp = %d;",
				bleAlarmTable, timeStamp);
		try {
			Cursor c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					bleAlarm = readBleAlarm(c);
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bleAlarm;
	}

	/**
	 * Among alarms later than timeStamp, the descending order with limit 1 returns the one with
	 * the largest timestamp.
	 */
	public ClingBleAlarmConnectionModel getNextBleAlarm(long timeStamp) {
		ClingBleAlarmConnectionModel bleAlarm = null;
		if(!isReady()) {
			return bleAlarm;
		}
		SQLiteDatabase db = getReadableDatabase();
		if(db==null) {
			return bleAlarm;
		}
		String sql = String.format(Locale.US,
				"SELECT * FROM %s where timestamp > %d Order By timestamp Desc Limit 1;",
				bleAlarmTable, timeStamp);
		try {
			Cursor c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					bleAlarm = readBleAlarm(c);
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bleAlarm;
	}

	/**
	 * Returns up to limit alarms not yet uploaded, oldest first, or null when there are none.
	 */
	public ArrayList<ClingBleAlarmConnectionModel> getUnuploadedBleAlarms(int limit) {
		ArrayList<ClingBleAlarmConnectionModel> bleAlarms = null;
		if(!isReady()) {
			return bleAlarms;
		}
        SQLiteDatabase db = getReadableDatabase();
		if(db==null){
            return bleAlarms;
        }
		String sql = String.format(Locale.US,
				"SELECT * FROM %s where uploaded = 0 Order By timestamp Limit %d;",
				bleAlarmTable, limit);
		try {
			Cursor c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					bleAlarms = new ArrayList<ClingBleAlarmConnectionModel>();
					do {
						bleAlarms.add(readBleAlarm(c));
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bleAlarms;
	}

	/**
	 * All marks run in one transaction. The ids are alarm timestamps.
	 */
	public void markBleAlarmsUploaded(ArrayList<Long> ids,boolean isUploaded) {
		if (ids == null || ids.size() <=0 )	return;
		SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			for(Long id:ids){
				markBleAlarmUploaded(db,id,isUploaded);
			}
			db.setTransactionSuccessful();
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Timestamps at or below 1388505600 are ignored. executeSql already catches SQL errors, so a
	 * failed update is only printed.
	 */
	public void markBleAlarmUploaded(SQLiteDatabase db, long id, boolean uploaded) {
		if(id <=1388505600L) {
			return;
		}
		String sql =  String.format(Locale.US,
				"UPDATE %s set uploaded = %d where timestamp = %d;",
				bleAlarmTable, uploaded?1:0, id);
		try{
			executeSql(db,sql );
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the trail of the given type with the latest start time among those with fDistance
	 * above 500, or null.
	 */
	public TimeActivityModel getLastTrail(int nTrailType) {
		TimeActivityModel lastTrailRecordModel = null;

		if (!isReady()) {
			return lastTrailRecordModel;
		}

		try {
			String sql = String.format(Locale.US,
					"SELECT * FROM %s where nTrailType == %d and fDistance > 500 Order By lStartTime Desc Limit 1;",
					trailTable, nTrailType);

			Cursor c = getReadableDatabase().rawQuery(sql, null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						if(null == lastTrailRecordModel) {
							lastTrailRecordModel = new TimeActivityModel();
						}

						lastTrailRecordModel.miGPSID = c.getInt(c.getColumnIndex("nGpsId"));
						lastTrailRecordModel.mlStartTime = c.getLong(c.getColumnIndex("lStartTime"));
						lastTrailRecordModel.mlEndTime = c.getLong(c.getColumnIndex("lEndTime"));
						lastTrailRecordModel.mfTotalDistance = c.getFloat(c.getColumnIndex("fDistance"));
						lastTrailRecordModel.mfTotalCalories = c.getFloat((c.getColumnIndex("fCalories")));
						// nRunDis is stored in mfTotalSleepTime, and lRunTime, narrowed to int, in
						// miWakeUpTimes. Callers read those fields to get them.
						lastTrailRecordModel.mfTotalSleepTime = c.getInt((c.getColumnIndex("nRunDis")));
						lastTrailRecordModel.miWakeUpTimes = (int)c.getLong(c.getColumnIndex("lRunTime"));
						lastTrailRecordModel.mnTrailType = c.getInt((c.getColumnIndex("nTrailType")));
						lastTrailRecordModel.mnWeatherType = c.getInt((c.getColumnIndex("nWeatherType")));
						lastTrailRecordModel.mnHighTemp = c.getInt((c.getColumnIndex("nHighTemp")));
						lastTrailRecordModel.mnLowTemp = c.getInt((c.getColumnIndex("nLowTemp")));
						DebugLog.debugInfo(TAG,"pace running type tam is: "+lastTrailRecordModel.toString());

					} while (c.moveToNext());
				}

				c.close();
			}


		} catch (SQLException e) {
			e.printStackTrace();
		}

		return lastTrailRecordModel;
	}

	/**
	 * Returns minutes in the inclusive range whose acttype equals ClingUtils.getActType(7), with
	 * wSteps 0 and rSteps at least the low threshold. It returns null when none match.
	 */
	public ArrayList<MinuteData> getRunningMinutes(long lStartTime, long lEndTime) {
		ArrayList<MinuteData> peroidRunningList = null;
		if (!isReady()) {
			return peroidRunningList;
		}
		SQLiteDatabase db = getReadableDatabase();
		String sql = String.format(Locale.US,
		"SELECT * FROM %s WHERE acttype = %d AND rSteps >= %d AND wSteps = 0 AND minuteTimeStamp BETWEEN ? AND ?;",
		minuteTable, ClingUtils.getActType(7), runningStepThresholdLow);
		String[] selectionArgs = new String[]{String.valueOf(lStartTime),String.valueOf(lEndTime)};
		Cursor c = null;
		try {
			c = db.rawQuery(sql, selectionArgs);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						if (peroidRunningList == null) {
							peroidRunningList = new ArrayList<MinuteData>();
						}
						
						MinuteData minData = readMinuteDataAt(c);
						DebugLog.debugInfo(TAG, "pace running: minData: " + minData.toString());
						peroidRunningList.add(minData);
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return peroidRunningList;
	}

	/**
	 * Counts stored minutes from the day start through start + 86399, so BETWEEN covers exactly
	 * one day.
	 */
	public int getMinuteCountOfDay(long anyTime) {
		long dayBeginTime = TimeUtils.getDayBeginTime(anyTime);
		return countMinutes(dayBeginTime,
				dayBeginTime + 86400L - 1);
	}
	
	/**
	 * Sums sleepSecond over minutes in state 2. saveMinuteRecord stores 60 for that state, so 90
	 * such minutes give 5400.
	 */
	public int getDeepSleepSeconds(long startTime, long endTime) {
		int sleepSeconds = 0;

		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[]{String.valueOf(startTime),
						String.valueOf(endTime)};
				Cursor c = db
						.rawQuery(
								String.format(
										Locale.US,
										"SELECT SUM(sleepSecond) FROM %s WHERE  sleepSecond <= 60  And sleepSecond >= 0 AND sleepState = 2 AND minuteTimeStamp BETWEEN ? AND ?;",
										minuteTable),
								selectionArgs);
				if (c != null) {
					if (c.moveToFirst()) {
						sleepSeconds = c.getInt(0);
					}

					c.close();
				}

			} catch (Exception e) {
			}
		}

		return sleepSeconds;
	}
	
	/**
	 * Sums sleepSecond over every state. Only states 2, 3 and 4 are stored with 60, so the result
	 * counts those minutes times 60.
	 */
	public int getSleepSecondsTotal(long startTime, long endTime) {
		int sleepSeconds = 0;

		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[] { String.valueOf(startTime),
						String.valueOf(endTime) };
				Cursor c = db
						.rawQuery(
								String.format(
										Locale.US,
										"SELECT SUM(sleepSecond) FROM %s WHERE sleepSecond <= 60 And sleepSecond >= 0 AND  minuteTimeStamp BETWEEN ? AND ?;",
										minuteTable),
								selectionArgs);
				if (c != null) {
					if (c.moveToFirst()) {
						sleepSeconds = c.getInt(0);
					}

					c.close();
				}

			} catch (Exception e) {
			}
		}

		return sleepSeconds;
	}
	/**
	 * Counts rows in state 2 or 3, not 4, so it can be lower than getSleepSecondsTotal divided by
	 * 60.
	 */
	public int getSleepMinutesCount(long startTime, long endTime) {
		int sleepMinutes = 0;

		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[]{String.valueOf(startTime),
						String.valueOf(endTime)};
				Cursor c = db
						.rawQuery(
								String.format(
										Locale.US,
										"SELECT COUNT(*) FROM %s WHERE  sleepSecond <= 60  And sleepSecond >= 0 AND (sleepState = 2 OR sleepState = 3) AND minuteTimeStamp BETWEEN ? AND ?;",
										minuteTable),
								selectionArgs);
				if (c != null) {
					if (c.moveToFirst()) {
						sleepMinutes = c.getInt(0);
					}

					c.close();
				}

			} catch (Exception e) {
			}
		}

		return sleepMinutes;
	}
	
	public int getAverageHeartRate(long startTime, long endTime) {
		int averageHeartRate = 0;
		
		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				long deepSleepSeconds = getDeepSleepSeconds(startTime, endTime);
				Cursor c = null;
				String sql = null;
				// With deep sleep use the sleeping minutes, otherwise the minutes without steps
				if (deepSleepSeconds > 0) {
					sql = String
							.format(Locale.US,
									"SELECT AVG(heartRate) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?)  AND ( heartRate >= 40 AND heartRate <= 95 ) AND (sleepState = 2 OR sleepState = 3);",
									minuteTable);
				} else {
					sql = String
							.format(Locale.US,
									"SELECT AVG(heartRate) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?)  AND ( heartRate >= 40 AND heartRate <= 95 ) AND (wSteps + rSteps < 1);",
									minuteTable);
				}

				c = db.rawQuery(sql,
						new String[] { String.valueOf(startTime),
								String.valueOf(endTime) });

				if (c != null) {
					if (c.moveToFirst()) {
						averageHeartRate = c.getInt(0);
					}

					c.close();
				}
			} catch (Exception e) {
			}
		}
		
		return averageHeartRate;
	}
	
	public int getDistanceSum(long startTime, long endTime) {
		int distanceSum = 0;
		
		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[] { String.valueOf(startTime),
						String.valueOf(endTime) };
				String sql = String.format(Locale.US,
						"SELECT SUM(distance) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?;",
						minuteTable);
				Cursor c = db.rawQuery(sql, selectionArgs);
				
				if (c != null) {
					if (c.moveToFirst()) {
						// SQLite names the result column after the expression text, so the lookup
						// uses "SUM(distance)".
						distanceSum = c
								.getInt(c
										.getColumnIndex("SUM(distance)"));
					}
	
					c.close();
				}
				
			} catch(Exception e) {}
		}
		
		return distanceSum;
	}
	
	/**
	 * Averages over the whole local day. The result is the truncated int from getAverageHeartRate,
	 * returned as a float.
	 */
	public float getDayAverageHeartRate(long anyTime) {
		float averageHeartRate = 0;
		
		long dayBeginTime = TimeUtils.getDayBeginTime(anyTime);
		long dayEndTime = dayBeginTime + 86400L - 1;
		
		if (isReady()) {
			averageHeartRate = getAverageHeartRate(dayBeginTime, dayEndTime);
		}
		
		return averageHeartRate;
	}
	
	/**
	 * The result is in seconds: matching minutes times 60.
	 */
	public long countSkinTempDay(long anyTime, double minTemp, double maxTemp) {
		long timeElapse = 0;
	
		long dayBeginTime = TimeUtils.getDayBeginTime(anyTime);
		timeElapse = countSkinTempMinutes(dayBeginTime, dayBeginTime
				+ 86400L - 1, minTemp, maxTemp);

		return timeElapse;
	}
	
	public long countHeartRateDay(long anyTime, int lBottomRate, int lTopRate) {
		long timeElapse = 0;

		long dayBeginTime = TimeUtils.getDayBeginTime(anyTime);
		timeElapse = countHeartRateMinutes(dayBeginTime, dayBeginTime
				+ 86400L - 1, lBottomRate, lTopRate);

		return timeElapse;
	}
	
	public int countMinutes(long startSecond, long endSecond) {
		int countMinutes = 0;
		
		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[] { String.valueOf(startSecond),
						String.valueOf(endSecond) };
				Cursor c = db
						.rawQuery(
								String.format(
										Locale.US,
										"SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? ;",
										minuteTable),
								selectionArgs);
			
				if (c != null) {
					if (c.moveToFirst()) {
						countMinutes = c.getInt(0);
					}
		
					c.close();
				}
			} catch(Exception e) {}
		}
		
		return countMinutes;
	}
	
	/**
	 * The range is half-open, from minHeartRate inclusive to maxHeartRate exclusive. %f writes
	 * each bound with six decimals. The result is seconds, so 25 matching minutes give 1500.
	 */
	public long countHeartRateMinutes(long startSecond, long endSecond, double minHeartRate, double maxHeartRate) {
		long countHeartRateMinutes = 0;
		
		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[] { String.valueOf(startSecond),
						String.valueOf(endSecond) };
				Cursor c = db
						.rawQuery(
								String.format(
										Locale.US,
										"SELECT COUNT(*) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (heartRate >= %f AND heartRate < %f);",
										minuteTable, minHeartRate, maxHeartRate),
								selectionArgs);

				if (c != null) {
					if (c.moveToFirst()) {
						countHeartRateMinutes = c.getInt(0) * 60;
					}
		
					c.close();
				}
			} catch(Exception e) {}
		}
		
		return countHeartRateMinutes;
	}

	/**
	 * Same half-open rule and seconds result as countHeartRateMinutes. It also requires fewer than
	 * 50 steps in the minute.
	 */
	public long countSkinTempMinutes(long startSecond, long endSecond, double minTemp, double maxTemp) {
		long countMinutes = 0;

		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String[] selectionArgs = new String[] { String.valueOf(startSecond),
						String.valueOf(endSecond) };
				Cursor c = db
						.rawQuery(
								String.format(
										Locale.US,
										"SELECT COUNT(*) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (skinTemperature >= %f AND skinTemperature < %f) AND (wSteps + rSteps < 50);",
										minuteTable, minTemp, maxTemp),
								selectionArgs);

				if (c != null) {
					if (c.moveToFirst()) {
						countMinutes = c.getInt(0) * 60;
					}

					c.close();
				}
			} catch(Exception e) {}
		}

		return countMinutes;
	}
	
	public ArrayList<MinuteData> getMinuteDataWithSleep(long startTime,	long endTime) {
		return queryMinuteData(startTime, endTime, true);
	}

	public ArrayList<MinuteData> getMinuteData(long startTime, long endTime) {
		return queryMinuteData(startTime, endTime, false);
	}

	/**
	 * Returns minutes in the range with missing minutes filled by empty records. The end is
	 * clipped to now. Gaps are measured from the previous row, so rows are assumed to arrive in
	 * ascending time.
	 */
	public ArrayList<MinuteData> queryMinuteData(long startTime, long endTime, boolean bFillSleep) {
		ArrayList<MinuteData> minuteDatas = new ArrayList<MinuteData>();

		if (!isReady()) {
			return minuteDatas;
		}

		SQLiteDatabase db = getReadableDatabase();
		String[] selectionArgs = new String[]{String.valueOf(startTime),
				String.valueOf(endTime)};
		long currentSeconds = TimeUtils.nowSeconds();
		if (endTime > currentSeconds) {
			endTime = currentSeconds;
			selectionArgs[1] = String.valueOf(endTime);
		}
		String sql = String.format(Locale.US,
				"SELECT * FROM %s WHERE  minuteTimeStamp BETWEEN ? AND ?;", minuteTable);
		Cursor c = null;

		try {
			c = db.rawQuery(sql, selectionArgs);

			if (c != null) {
				if (c.moveToFirst()) {
					// Starts a minute before startTime, so a first row at startTime (difference
					// 60) is under the 90 second gap limit and gets no filler.
					long secondsPrev = startTime - 60;
					do {
						long secondsCurrent = c
								.getLong(c
										.getColumnIndex("minuteTimeStamp"));
						// continue in a do-while jumps to moveToNext, so future and too-old rows
						// are skipped without moving secondsPrev.
						if (secondsCurrent >= TimeUtils.nowSeconds() || secondsCurrent <= 1388505600L) {
							continue;
						}
						// Rounds down to the minute, so T + 59 becomes T when T is a whole minute.
						secondsCurrent = (secondsCurrent / 60) * 60;

						// Fill missing minutes with empty records
						if (secondsCurrent - secondsPrev > 90) {

							int fill = 0;
							// The gap is rounded to whole minutes and one less than that is
							// inserted as blank records. With prev = T and the next row at T +
							// 300, fillCount = (300 + 30) / 60 = 5, which gives 4 blanks at
							// T+60..T+240. From the initial prev of startTime - 60, a row at
							// startTime + 180 gives fillCount 4, and the 3 blanks fall on
							// startTime..startTime+120.
							long fillCount = (secondsCurrent + 30 - secondsPrev) / 60;

							while (fill < (fillCount - 1)) {
								MinuteData minuteData = new MinuteData();
								minuteData.minuteTimeStamp = secondsPrev
										+ (fill + 1) * 60;

								minuteDatas.add(minuteData);

								++fill;
							}
						}

						// Two rows that round to the same minute produce one record. The second is
						// skipped.
						if (secondsPrev != secondsCurrent) {
							secondsPrev = secondsCurrent;

							MinuteData minuteData = null;
							// The sleep variant copies only sleep, step, heart rate and activity
							// fields and keeps the stored timestamp unrounded. The other path uses
							// the rounded timestamp.
							if (bFillSleep) {
								minuteData = new MinuteData();
								minuteData.sleepState = c
										.getInt(c
												.getColumnIndex("sleepState"));
								minuteData.sleepSecond = c.getInt(c
										.getColumnIndex("sleepSecond"));
								minuteData.minuteTimeStamp = c
										.getLong(c.getColumnIndex("minuteTimeStamp"));

								minuteData.wSteps = c
										.getInt(c.getColumnIndex("wSteps"));

								minuteData.rSteps = c
										.getInt(c.getColumnIndex("rSteps"));

								minuteData.heartRate = c.getInt(c.getColumnIndex("heartRate"));
								minuteData.activity_data = c.getInt(c.getColumnIndex("activitydata"));
								minuteData.acttype = c.getInt(c.getColumnIndex("acttype"));
							} else {
								minuteData = readMinuteData(c, secondsCurrent);
							}

							if (minuteData != null) {
								minuteDatas.add(minuteData);
							}
						}
					} while (c.moveToNext());
				}

				c.close();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}

		return minuteDatas;
	}

	/**
	 * The timestamp comes from the argument, not the row, so callers can pass a rounded value.
	 */
	private MinuteData readMinuteData(Cursor c, long minuteTimeStamp) {
		MinuteData minuteData = null;

		if (c != null) {
			minuteData = new MinuteData(
					minuteTimeStamp,
					c.getInt(c.getColumnIndex("wSteps")),
					c.getInt(c.getColumnIndex("rSteps")),
					c.getInt(c.getColumnIndex("distance")),
					c.getInt(c.getColumnIndex("sleepSecond")),
					c.getInt(c.getColumnIndex("sleepState")),
					c.getInt(c.getColumnIndex("calories")),
					c.getDouble(c.getColumnIndex("dcalories")),
					c.getDouble(c.getColumnIndex("skinTemperature")),
					c.getInt(c.getColumnIndex("heartRate")),
					c.getInt(c.getColumnIndex("isWear")),
					c.getInt(c.getColumnIndex("skin_touch")),
					c.getInt(c.getColumnIndex("acttype")),
					c.getInt(c.getColumnIndex("uv")),
					c.getInt(c.getColumnIndex("voc")),
                    c.getInt(c.getColumnIndex("alcohol")),
					c.getInt(c.getColumnIndex("activitydata")),
					c.getInt(c.getColumnIndex("bphp")),
					c.getInt(c.getColumnIndex("bplp")));
		}

		return minuteData;
	}

	private MinuteData readMinuteDataAt(Cursor c) {
		MinuteData minuteData = null;

		if (c != null) {
			long minuteTimeStamp = c.getLong(c.getColumnIndex("minuteTimeStamp"));
			minuteData = readMinuteData(c,minuteTimeStamp);
		}

		return minuteData;
	}

	/**
	 * Returns up to minuteCount stored minutes from startTime on, in ascending order, with no
	 * rounding or gap filling.
	 */
	public ArrayList<MinuteData> getMinuteDataFrom(long startTime, int minuteCount) {
		ArrayList<MinuteData> minuteDatas = new ArrayList<MinuteData>();

		if (isReady()) {
			try {
				SQLiteDatabase db = getReadableDatabase();

				String sql = String.format(Locale.US,
						"SELECT * FROM %s WHERE minuteTimeStamp >= ? Order By minuteTimeStamp limit ?;",
						minuteTable);
				String[] params = new String[] { String.valueOf(startTime),
						Integer.toString(minuteCount) };

				Cursor c = db.rawQuery(sql, params);

				if (c != null) {
					if (c.moveToFirst()) {
						do {
							minuteDatas.add(readMinuteData(c, c.getLong(c.getColumnIndex("minuteTimeStamp"))));
						} while (c.moveToNext());
					}
					
					c.close();
				}
			} catch(Exception e) {}
		}

		return minuteDatas;
	}

	/**
	 * Deletes the rows of every per-user table but keeps the tables and the shared login and
	 * disconnect tables. Each statement runs alone, with no transaction, so a failure leaves the
	 * others done.
	 */
	public void resetAll() {
		if (!isReady()) {
			return;
		}

		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.minuteTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.minuteRowTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.sportTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.dayTotalTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.contactTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.trailTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.gpsTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.healthIndexTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.healthIndexListTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.reminderTable);
		executeSql(getWritableDatabase(), "delete from " + ClingDatabase.bleAlarmTable);
	}
}
