/*
 * Backs the SmartConnectDB Room database with eight SQLite tables. It builds the open helper whose
 * callbacks create, drop, open and validate that schema, points the invalidation tracker at the
 * same table names, and hands out one lazily built DAO object per DAO interface. Room first calls
 * createOpenHelper and createInvalidationTracker. When a connection opens, onOpen stores it in
 * mDatabase, turns foreign keys on and starts change tracking, all before user callbacks run. The
 * DAO getters share this object's monitor and its volatile fields, so each DAO is built at most
 * once per database instance; clearAllTables and getRequiredTypeConverters serve Room's bulk
 * deletion and converter checks.
 */
package com.alriria.common.iattools.lib.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.alriria.common.iattools.lib.database.dao.CalibrationNotificationDao;
import com.alriria.common.iattools.lib.database.dao.CalibrationNotificationDaoImpl;
import com.alriria.common.iattools.lib.database.dao.ConverterProvider;
import com.alriria.common.iattools.lib.database.dao.CurrentDeviceJobDao;
import com.alriria.common.iattools.lib.database.dao.CurrentDeviceJobDaoImpl;
import com.alriria.common.iattools.lib.database.dao.EmptyConverterProvider;
import com.alriria.common.iattools.lib.database.dao.FavDaoImpl;
import com.alriria.common.iattools.lib.database.dao.JobDao;
import com.alriria.common.iattools.lib.database.dao.JobHistoryDao;
import com.alriria.common.iattools.lib.database.dao.JobDaoImpl;
import com.alriria.common.iattools.lib.database.dao.JobDeviceHistoryDao;
import com.alriria.common.iattools.lib.database.dao.JobDeviceHistoryDaoImpl;
import com.alriria.common.iattools.lib.database.dao.JobEventHistoryDaoImpl;
import com.alriria.common.iattools.lib.database.dao.RecordDao;
import com.alriria.common.iattools.lib.database.dao.SessionDao;
import com.alriria.common.iattools.lib.database.dao.TempJobDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database: each abstract DAO getter of SmartConnectDB is served from a volatile field
 * filled on first use, and the schema below is the one the open helper creates and checks. Five
 * places list the same eight tables: createInvalidationTracker, createAllTables, dropAllTables,
 * onValidateSchema and clearAllTables. They must stay in step, so adding or renaming a table means
 * editing all five.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SmartConnectDB_Impl extends SmartConnectDB {
  // Caches the JobDao built from FavDaoImpl. Like the other six DAO fields, it starts null and is
  // written once, inside synchronized(this); volatile lets the unlocked read in the getter see a
  // fully built object.
  private volatile JobDao favDao;

  // Caches the JobHistoryDao that getJobHistoryDao builds from JobDaoImpl.
  private volatile JobHistoryDao jobDao;

  // Caches the SessionDao that getSettingsDao builds from TempJobDaoImpl.
  private volatile SessionDao userDao;

  // Caches the RecordDao that getNotificationDao builds from JobEventHistoryDaoImpl.
  private volatile RecordDao jobEventHistoryDao;

  // Caches the JobDeviceHistoryDao that getDeviceDao builds from JobDeviceHistoryDaoImpl.
  private volatile JobDeviceHistoryDao currentDeviceJobDao;

  // Caches the CurrentDeviceJobDao that getCurrentDeviceJobDao builds from
  // CurrentDeviceJobDaoImpl.
  private volatile CurrentDeviceJobDao tempJobDao;

  // Caches the CalibrationNotificationDao that getCalibrationNotificationDao builds.
  private volatile CalibrationNotificationDao calibrationNotificationDao;

  // Returns the single CurrentDeviceJobDao for this database, building it on the first call with
  // double-checked locking; later calls take the unlocked fast path and get the same object back.
  @Override
  public CurrentDeviceJobDao getCurrentDeviceJobDao() {
    // Fast path: once the field is set, no lock is taken at all.
    if (tempJobDao != null) {
      return tempJobDao;
    } else {
      // Locks on the database object itself, the same monitor every DAO getter here uses, so two
      // threads racing on first use cannot create two instances.
      synchronized(this) {
        // Checks again under the lock, because another thread may have built the DAO between the
        // unlocked read and acquiring the monitor.
        if(tempJobDao == null) {
          tempJobDao = new CurrentDeviceJobDaoImpl(this);
        }
        return tempJobDao;
      }
    }
  }

  // Uses the same lazy, locked, build-once scheme as getCurrentDeviceJobDao, here for the
  // CalibrationNotificationDao.
  @Override
  public CalibrationNotificationDao getCalibrationNotificationDao() {
    if (calibrationNotificationDao != null) {
      return calibrationNotificationDao;
    } else {
      synchronized(this) {
        if(calibrationNotificationDao == null) {
          calibrationNotificationDao = new CalibrationNotificationDaoImpl(this);
        }
        return calibrationNotificationDao;
      }
    }
  }

  // Lazily builds the JobDao from FavDaoImpl and stores it in favDao; repeated calls return that
  // one instance.
  @Override
  public JobDao getJobDao() {
    if (favDao != null) {
      return favDao;
    } else {
      synchronized(this) {
        if(favDao == null) {
          favDao = new FavDaoImpl(this);
        }
        return favDao;
      }
    }
  }

  // Lazily builds the JobHistoryDao from JobDaoImpl and caches it in jobDao.
  @Override
  public JobHistoryDao getJobHistoryDao() {
    if (jobDao != null) {
      return jobDao;
    } else {
      synchronized(this) {
        if(jobDao == null) {
          jobDao = new JobDaoImpl(this);
        }
        return jobDao;
      }
    }
  }

  // Lazily builds the JobDeviceHistoryDao and caches it in currentDeviceJobDao.
  @Override
  public JobDeviceHistoryDao getDeviceDao() {
    if (currentDeviceJobDao != null) {
      return currentDeviceJobDao;
    } else {
      synchronized(this) {
        if(currentDeviceJobDao == null) {
          currentDeviceJobDao = new JobDeviceHistoryDaoImpl(this);
        }
        return currentDeviceJobDao;
      }
    }
  }

  // Lazily builds the RecordDao from JobEventHistoryDaoImpl and caches it in jobEventHistoryDao.
  @Override
  public RecordDao getNotificationDao() {
    if (jobEventHistoryDao != null) {
      return jobEventHistoryDao;
    } else {
      synchronized(this) {
        if(jobEventHistoryDao == null) {
          jobEventHistoryDao = new JobEventHistoryDaoImpl(this);
        }
        return jobEventHistoryDao;
      }
    }
  }

  // Lazily builds the SessionDao from TempJobDaoImpl and caches it in userDao.
  @Override
  public SessionDao getSettingsDao() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new TempJobDaoImpl(this);
        }
        return userDao;
      }
    }
  }

  // Builds the tracker that tells observers which tables changed. It watches exactly the eight
  // tables created below; a table left out of this list would never invalidate queries that read
  // it.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // This schema has no shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favs","job","job_event_history","job_device_history","user","current_device_job","temp_job","calibration_notification");
  }

  // Wraps the schema logic in a RoomOpenHelper and asks the configured factory for the SQLite open
  // helper that Room then uses for its connections.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is declared for schema version 3. The two hash strings passed after it let
    // RoomOpenHelper check whether the stored schema matches this code, and createAllTables writes
    // the first of them into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Rows in favs are declared to cascade away when their job row is deleted; that only
        // happens while foreign keys are on, which onOpen ensures.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favs` (`fav_uuid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `job_uuid` INTEGER NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, `update_date` INTEGER NOT NULL, `update_id` INTEGER NOT NULL, FOREIGN KEY(`job_uuid`) REFERENCES `job`(`job_uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the child column of the foreign key. onValidateSchema expects an index with
        // exactly this name.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_favs_job_uuid` ON `favs` (`job_uuid`)");
        // The job table is created after favs, which references it. SQLite does not resolve
        // foreign key targets at CREATE TABLE time, so this order is accepted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `job` (`job_uuid` INTEGER NOT NULL, `assigned_to` INTEGER NOT NULL, `job_name` TEXT NOT NULL, `job_desc` TEXT, `is_active` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `job_data` TEXT NOT NULL, `job_data_version` TEXT NOT NULL, `type` INTEGER NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, `update_date` INTEGER NOT NULL, `update_id` INTEGER NOT NULL, `last_history_uuid` TEXT, PRIMARY KEY(`job_uuid`))");
        // history_uuid uses AUTOINCREMENT, so ids of deleted rows are not handed out again.
        // job_uuid here is plain nullable TEXT with no foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `job_event_history` (`history_uuid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `job_uuid` TEXT, `device_id` TEXT, `job_start_time` INTEGER NOT NULL, `job_tot_time` INTEGER NOT NULL, `job_history_data` TEXT NOT NULL, `job_history_data_version` TEXT NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, `last_log_id` INTEGER NOT NULL, `last_job_index` INTEGER NOT NULL, `device_serial_id` TEXT, `device_unique_id` TEXT, `job_name` TEXT, `job_type` TEXT, `session_id` TEXT)");
        // The primary key is a text id that inserts must supply; nothing generates it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `job_device_history` (`job_device_history_uuid` TEXT NOT NULL, `job_uuid` TEXT NOT NULL, `jobDataVersion` TEXT NOT NULL, `device_id` TEXT NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, PRIMARY KEY(`job_device_history_uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`user_id` INTEGER NOT NULL, `user_email` TEXT NOT NULL, `gateway_uuid` TEXT NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT, `city` TEXT, `country` TEXT, `phone` TEXT, `deviceId` TEXT, `is_active` INTEGER NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, `update_date` INTEGER NOT NULL, `update_id` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // device_id is the primary key, so each device holds at most one row. job_uuid is declared
        // to cascade on deletion of the referenced job row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `current_device_job` (`device_id` TEXT NOT NULL, `job_uuid` TEXT NOT NULL, `job_data_version` TEXT NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, PRIMARY KEY(`device_id`), FOREIGN KEY(`job_uuid`) REFERENCES `job`(`job_uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_current_device_job_job_uuid` ON `current_device_job` (`job_uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `temp_job` (`job_uuid` INTEGER NOT NULL, `job_name` TEXT NOT NULL, `is_active` INTEGER NOT NULL, `job_data` TEXT, `job_data_version` TEXT, `type` INTEGER NOT NULL, `create_date` INTEGER NOT NULL, `create_id` INTEGER NOT NULL, `update_date` INTEGER NOT NULL, `update_id` INTEGER NOT NULL, `last_history_uuid` TEXT, PRIMARY KEY(`job_uuid`))");
        // One row per device_id. All ten date columns are NOT NULL, so every insert must supply
        // each of them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `calibration_notification` (`device_id` TEXT NOT NULL, `date_click_80` INTEGER NOT NULL, `date_click_95` INTEGER NOT NULL, `date_click_100` INTEGER NOT NULL, `date_click_overdue` INTEGER NOT NULL, `date_2months` INTEGER NOT NULL, `date_1month` INTEGER NOT NULL, `date_day_before` INTEGER NOT NULL, `date_overdue` INTEGER NOT NULL, `date_overload` INTEGER NOT NULL, `date_last_info_screen` INTEGER NOT NULL, PRIMARY KEY(`device_id`))");
        // Bookkeeping table for the schema identity. INSERT OR REPLACE under a fixed id keeps it
        // at a single row even if creation runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '29b3b4e06e979f810a9b331772a514ca')");
      }

      // Used on destructive migration: drops all eight tables, then lets each registered callback
      // react.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `favs`");
        _db.execSQL("DROP TABLE IF EXISTS `job`");
        _db.execSQL("DROP TABLE IF EXISTS `job_event_history`");
        _db.execSQL("DROP TABLE IF EXISTS `job_device_history`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `current_device_job`");
        _db.execSQL("DROP TABLE IF EXISTS `temp_job`");
        _db.execSQL("DROP TABLE IF EXISTS `calibration_notification`");
        // mCallbacks may be null when no callbacks were registered, hence the guard; onCreate and
        // onOpen use the same guard.
        if (SmartConnectDB_Impl.this.mCallbacks != null) {
          // The size is read once before the loop, and callbacks run in list order.
          for (int _i = 0, _size = SmartConnectDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SmartConnectDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables are first created and only forwards the event to the registered
      // callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (SmartConnectDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SmartConnectDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SmartConnectDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the live connection first, so the tracker setup and the callbacks below see this
        // database as open.
        SmartConnectDB_Impl.this.mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Starts change tracking on this connection for the tables named in
        // createInvalidationTracker.
        SmartConnectDB_Impl.this.internalInitInvalidationTracker(_db);
        // User callbacks run last, once foreign keys and change tracking are both active.
        if (SmartConnectDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SmartConnectDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SmartConnectDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before migration steps and clears any FTS sync triggers through DBUtil.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each table's expected layout with what TableInfo.read finds in the file, one
      // table at a time. It returns on the first mismatch, so the message names only that table,
      // and it returns success only after all eight match.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map capacity equals the column count, 6 here. In each Column the third argument is
        // the NOT NULL flag and the fourth is the position in the primary key, so fav_uuid gets 1
        // and the others 0.
        final HashMap<String, TableInfo.Column> _columnsFavs = new HashMap<String, TableInfo.Column>(6);
        _columnsFavs.put("fav_uuid", new TableInfo.Column("fav_uuid", "INTEGER", true, 1, null, 1));
        _columnsFavs.put("job_uuid", new TableInfo.Column("job_uuid", "INTEGER", true, 0, null, 1));
        _columnsFavs.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsFavs.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        _columnsFavs.put("update_date", new TableInfo.Column("update_date", "INTEGER", true, 0, null, 1));
        _columnsFavs.put("update_id", new TableInfo.Column("update_id", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavs = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are target table, ON DELETE action, ON UPDATE action, then child and
        // parent columns. They must mirror the FOREIGN KEY clause in createAllTables, or
        // validation fails.
        _foreignKeysFavs.add(new TableInfo.ForeignKey("job", "CASCADE", "NO ACTION", Arrays.asList("job_uuid"), Arrays.asList("job_uuid")));
        final HashSet<TableInfo.Index> _indicesFavs = new HashSet<TableInfo.Index>(1);
        // A non-unique index (second argument false) on job_uuid, matching index_favs_job_uuid.
        _indicesFavs.add(new TableInfo.Index("index_favs_job_uuid", false, Arrays.asList("job_uuid")));
        final TableInfo _infoFavs = new TableInfo("favs", _columnsFavs, _foreignKeysFavs, _indicesFavs);
        // Reads the columns, foreign keys and indices of the stored favs table for the equality
        // check.
        final TableInfo _existingFavs = TableInfo.read(_db, "favs");
        if (!_infoFavs.equals(_existingFavs)) {
          // The failure result carries both the expected and the found layouts, and Room turns an
          // invalid result into an error with this text.
          return new RoomOpenHelper.ValidationResult(false, "favs(com.alriria.common.iattools.lib.database.entities.FavEntity).\n"
                  + " Expected:\n" + _infoFavs + "\n"
                  + " Found:\n" + _existingFavs);
        }
        // job has 14 columns and no foreign keys or indices, so both sets are empty. Only job_desc
        // and last_history_uuid are nullable (third argument false).
        final HashMap<String, TableInfo.Column> _columnsJob = new HashMap<String, TableInfo.Column>(14);
        _columnsJob.put("job_uuid", new TableInfo.Column("job_uuid", "INTEGER", true, 1, null, 1));
        _columnsJob.put("assigned_to", new TableInfo.Column("assigned_to", "INTEGER", true, 0, null, 1));
        _columnsJob.put("job_name", new TableInfo.Column("job_name", "TEXT", true, 0, null, 1));
        _columnsJob.put("job_desc", new TableInfo.Column("job_desc", "TEXT", false, 0, null, 1));
        _columnsJob.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, 1));
        _columnsJob.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, 1));
        _columnsJob.put("job_data", new TableInfo.Column("job_data", "TEXT", true, 0, null, 1));
        _columnsJob.put("job_data_version", new TableInfo.Column("job_data_version", "TEXT", true, 0, null, 1));
        _columnsJob.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsJob.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsJob.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        _columnsJob.put("update_date", new TableInfo.Column("update_date", "INTEGER", true, 0, null, 1));
        _columnsJob.put("update_id", new TableInfo.Column("update_id", "INTEGER", true, 0, null, 1));
        _columnsJob.put("last_history_uuid", new TableInfo.Column("last_history_uuid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJob = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJob = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJob = new TableInfo("job", _columnsJob, _foreignKeysJob, _indicesJob);
        final TableInfo _existingJob = TableInfo.read(_db, "job");
        if (!_infoJob.equals(_existingJob)) {
          return new RoomOpenHelper.ValidationResult(false, "job(com.alriria.common.iattools.lib.database.entities.JobEntity).\n"
                  + " Expected:\n" + _infoJob + "\n"
                  + " Found:\n" + _existingJob);
        }
        // 16 columns, and only history_uuid is in the primary key. The nullable text columns are
        // exactly those declared without NOT NULL in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsJobEventHistory = new HashMap<String, TableInfo.Column>(16);
        _columnsJobEventHistory.put("history_uuid", new TableInfo.Column("history_uuid", "INTEGER", true, 1, null, 1));
        _columnsJobEventHistory.put("job_uuid", new TableInfo.Column("job_uuid", "TEXT", false, 0, null, 1));
        _columnsJobEventHistory.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, 1));
        _columnsJobEventHistory.put("job_start_time", new TableInfo.Column("job_start_time", "INTEGER", true, 0, null, 1));
        _columnsJobEventHistory.put("job_tot_time", new TableInfo.Column("job_tot_time", "INTEGER", true, 0, null, 1));
        _columnsJobEventHistory.put("job_history_data", new TableInfo.Column("job_history_data", "TEXT", true, 0, null, 1));
        _columnsJobEventHistory.put("job_history_data_version", new TableInfo.Column("job_history_data_version", "TEXT", true, 0, null, 1));
        _columnsJobEventHistory.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsJobEventHistory.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        _columnsJobEventHistory.put("last_log_id", new TableInfo.Column("last_log_id", "INTEGER", true, 0, null, 1));
        _columnsJobEventHistory.put("last_job_index", new TableInfo.Column("last_job_index", "INTEGER", true, 0, null, 1));
        _columnsJobEventHistory.put("device_serial_id", new TableInfo.Column("device_serial_id", "TEXT", false, 0, null, 1));
        _columnsJobEventHistory.put("device_unique_id", new TableInfo.Column("device_unique_id", "TEXT", false, 0, null, 1));
        _columnsJobEventHistory.put("job_name", new TableInfo.Column("job_name", "TEXT", false, 0, null, 1));
        _columnsJobEventHistory.put("job_type", new TableInfo.Column("job_type", "TEXT", false, 0, null, 1));
        _columnsJobEventHistory.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJobEventHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJobEventHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJobEventHistory = new TableInfo("job_event_history", _columnsJobEventHistory, _foreignKeysJobEventHistory, _indicesJobEventHistory);
        final TableInfo _existingJobEventHistory = TableInfo.read(_db, "job_event_history");
        if (!_infoJobEventHistory.equals(_existingJobEventHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "job_event_history(com.alriria.common.iattools.lib.database.entities.JobEventHistoryEntity).\n"
                  + " Expected:\n" + _infoJobEventHistory + "\n"
                  + " Found:\n" + _existingJobEventHistory);
        }
        // Column names must match exactly, including the camel-case jobDataVersion used by the
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsJobDeviceHistory = new HashMap<String, TableInfo.Column>(6);
        _columnsJobDeviceHistory.put("job_device_history_uuid", new TableInfo.Column("job_device_history_uuid", "TEXT", true, 1, null, 1));
        _columnsJobDeviceHistory.put("job_uuid", new TableInfo.Column("job_uuid", "TEXT", true, 0, null, 1));
        _columnsJobDeviceHistory.put("jobDataVersion", new TableInfo.Column("jobDataVersion", "TEXT", true, 0, null, 1));
        _columnsJobDeviceHistory.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, 1));
        _columnsJobDeviceHistory.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsJobDeviceHistory.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJobDeviceHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJobDeviceHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJobDeviceHistory = new TableInfo("job_device_history", _columnsJobDeviceHistory, _foreignKeysJobDeviceHistory, _indicesJobDeviceHistory);
        final TableInfo _existingJobDeviceHistory = TableInfo.read(_db, "job_device_history");
        if (!_infoJobDeviceHistory.equals(_existingJobDeviceHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "job_device_history(com.alriria.common.iattools.lib.database.entities.JobDeviceHistory).\n"
                  + " Expected:\n" + _infoJobDeviceHistory + "\n"
                  + " Found:\n" + _existingJobDeviceHistory);
        }
        // user has 14 columns. deviceId is camel-case here too, and nullable.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(14);
        _columnsUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, 1));
        _columnsUser.put("user_email", new TableInfo.Column("user_email", "TEXT", true, 0, null, 1));
        _columnsUser.put("gateway_uuid", new TableInfo.Column("gateway_uuid", "TEXT", true, 0, null, 1));
        _columnsUser.put("first_name", new TableInfo.Column("first_name", "TEXT", true, 0, null, 1));
        _columnsUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, 1));
        _columnsUser.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, 1));
        _columnsUser.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, 1));
        _columnsUser.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsUser.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, 1));
        _columnsUser.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, 1));
        _columnsUser.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsUser.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        _columnsUser.put("update_date", new TableInfo.Column("update_date", "INTEGER", true, 0, null, 1));
        _columnsUser.put("update_id", new TableInfo.Column("update_id", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.alriria.common.iattools.lib.database.entities.UserEntity).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // Five columns plus the cascading foreign key to job and the job_uuid index; both must be
        // found in the file for validation to pass.
        final HashMap<String, TableInfo.Column> _columnsCurrentDeviceJob = new HashMap<String, TableInfo.Column>(5);
        _columnsCurrentDeviceJob.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 1, null, 1));
        _columnsCurrentDeviceJob.put("job_uuid", new TableInfo.Column("job_uuid", "TEXT", true, 0, null, 1));
        _columnsCurrentDeviceJob.put("job_data_version", new TableInfo.Column("job_data_version", "TEXT", true, 0, null, 1));
        _columnsCurrentDeviceJob.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsCurrentDeviceJob.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCurrentDeviceJob = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCurrentDeviceJob.add(new TableInfo.ForeignKey("job", "CASCADE", "NO ACTION", Arrays.asList("job_uuid"), Arrays.asList("job_uuid")));
        final HashSet<TableInfo.Index> _indicesCurrentDeviceJob = new HashSet<TableInfo.Index>(1);
        _indicesCurrentDeviceJob.add(new TableInfo.Index("index_current_device_job_job_uuid", false, Arrays.asList("job_uuid")));
        final TableInfo _infoCurrentDeviceJob = new TableInfo("current_device_job", _columnsCurrentDeviceJob, _foreignKeysCurrentDeviceJob, _indicesCurrentDeviceJob);
        final TableInfo _existingCurrentDeviceJob = TableInfo.read(_db, "current_device_job");
        if (!_infoCurrentDeviceJob.equals(_existingCurrentDeviceJob)) {
          return new RoomOpenHelper.ValidationResult(false, "current_device_job(com.alriria.common.iattools.lib.database.entities.CurrentDeviceJobEntity).\n"
                  + " Expected:\n" + _infoCurrentDeviceJob + "\n"
                  + " Found:\n" + _existingCurrentDeviceJob);
        }
        // temp_job shares many column names with job but leaves job_data and job_data_version
        // nullable, unlike job.
        final HashMap<String, TableInfo.Column> _columnsTempJob = new HashMap<String, TableInfo.Column>(11);
        _columnsTempJob.put("job_uuid", new TableInfo.Column("job_uuid", "INTEGER", true, 1, null, 1));
        _columnsTempJob.put("job_name", new TableInfo.Column("job_name", "TEXT", true, 0, null, 1));
        _columnsTempJob.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, 1));
        _columnsTempJob.put("job_data", new TableInfo.Column("job_data", "TEXT", false, 0, null, 1));
        _columnsTempJob.put("job_data_version", new TableInfo.Column("job_data_version", "TEXT", false, 0, null, 1));
        _columnsTempJob.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsTempJob.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, null, 1));
        _columnsTempJob.put("create_id", new TableInfo.Column("create_id", "INTEGER", true, 0, null, 1));
        _columnsTempJob.put("update_date", new TableInfo.Column("update_date", "INTEGER", true, 0, null, 1));
        _columnsTempJob.put("update_id", new TableInfo.Column("update_id", "INTEGER", true, 0, null, 1));
        _columnsTempJob.put("last_history_uuid", new TableInfo.Column("last_history_uuid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTempJob = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTempJob = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTempJob = new TableInfo("temp_job", _columnsTempJob, _foreignKeysTempJob, _indicesTempJob);
        final TableInfo _existingTempJob = TableInfo.read(_db, "temp_job");
        if (!_infoTempJob.equals(_existingTempJob)) {
          return new RoomOpenHelper.ValidationResult(false, "temp_job(com.alriria.common.iattools.lib.database.entities.TempJobEntity).\n"
                  + " Expected:\n" + _infoTempJob + "\n"
                  + " Found:\n" + _existingTempJob);
        }
        // Eleven columns: device_id as the key plus ten NOT NULL dates.
        final HashMap<String, TableInfo.Column> _columnsCalibrationNotification = new HashMap<String, TableInfo.Column>(11);
        _columnsCalibrationNotification.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 1, null, 1));
        _columnsCalibrationNotification.put("date_click_80", new TableInfo.Column("date_click_80", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_click_95", new TableInfo.Column("date_click_95", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_click_100", new TableInfo.Column("date_click_100", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_click_overdue", new TableInfo.Column("date_click_overdue", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_2months", new TableInfo.Column("date_2months", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_1month", new TableInfo.Column("date_1month", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_day_before", new TableInfo.Column("date_day_before", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_overdue", new TableInfo.Column("date_overdue", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_overload", new TableInfo.Column("date_overload", "INTEGER", true, 0, null, 1));
        _columnsCalibrationNotification.put("date_last_info_screen", new TableInfo.Column("date_last_info_screen", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalibrationNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalibrationNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalibrationNotification = new TableInfo("calibration_notification", _columnsCalibrationNotification, _foreignKeysCalibrationNotification, _indicesCalibrationNotification);
        final TableInfo _existingCalibrationNotification = TableInfo.read(_db, "calibration_notification");
        if (!_infoCalibrationNotification.equals(_existingCalibrationNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "calibration_notification(com.alriria.common.iattools.lib.database.entities.CalibrationNotificationEntity).\n"
                  + " Expected:\n" + _infoCalibrationNotification + "\n"
                  + " Found:\n" + _existingCalibrationNotification);
        }
        // Reached only when every table matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Nothing is needed after migrations.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "29b3b4e06e979f810a9b331772a514ca", "34a3cddf7f78cfb02e59ca35b1da5d20");
    // The configuration takes the app context and file name from Room's DatabaseConfiguration. Its
    // callback is the RoomOpenHelper above, so creation, upgrades and opens all pass through it.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory comes from the configuration, so whichever SQLite implementation the builder
    // selected is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Empties every table in one transaction. Foreign keys are checked only at commit, so the order
  // of the deletes does not matter.
  @Override
  public void clearAllTables() {
    // Guards against running the bulk delete on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop (API 21) on, defer_foreign_keys is used; older devices switch foreign keys off
    // entirely instead.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys resets at the end of each transaction, so it is set after
        // beginTransaction to cover these deletes.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // A dangling reference at commit would fail the transaction. Emptying job together with favs
      // and current_device_job, its only children here, leaves none.
      _db.execSQL("DELETE FROM `favs`");
      _db.execSQL("DELETE FROM `job`");
      _db.execSQL("DELETE FROM `job_event_history`");
      _db.execSQL("DELETE FROM `job_device_history`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `current_device_job`");
      _db.execSQL("DELETE FROM `temp_job`");
      _db.execSQL("DELETE FROM `calibration_notification`");
      // Without this mark, endTransaction rolls back every delete.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction is never left open.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Forces a full WAL checkpoint so the deletions reach the main file. The returned cursor is
      // closed at once, since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it runs only when no outer transaction is still open
      // on this connection; it then shrinks the file after the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells Room which type converter classes each DAO type needs, so missing converters can be
  // detected. Each of the eight DAO types, including ConverterProvider, maps to the list its
  // implementation class reports.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(JobDao.class, FavDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(JobHistoryDao.class, JobDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SessionDao.class, TempJobDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RecordDao.class, JobEventHistoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(JobDeviceHistoryDao.class, JobDeviceHistoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ConverterProvider.class, EmptyConverterProvider.getRequiredConverters());
    _typeConvertersMap.put(CurrentDeviceJobDao.class, CurrentDeviceJobDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(CalibrationNotificationDao.class, CalibrationNotificationDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
