/*
 * Room database implementation for version 2 of the schema, which has the single offline_events
 * table. Its open delegate creates the table and room_master_table on first use. On each open it
 * checks the live table against the expected columns and starts invalidation tracking. The DAO is
 * built lazily and shared, and no automatic migrations or auto-migration specs are registered.
 */
package com.calnoro.smartlinks.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
class SmartLinksDatabase_Impl : SmartLinksDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to offlineEventDao still
   * produce a single DAO instance bound to this database.
   */
  private val _offlineEventDao: Lazy<OfflineEventDao> = lazy {
    OfflineEventDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first hash is the identity hash that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "ccf24881e15b700f618e79d5c7058698", "9aa321dc3977626822ae20c0b19af922") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean debug is stored as INTEGER, appUserId is the only nullable column, and id is the
        // primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_events` (`id` TEXT NOT NULL, `eventName` TEXT NOT NULL, `paramsJson` TEXT NOT NULL, `deviceInfoJson` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `appUserId` TEXT, `debug` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id 42 combined with INSERT OR REPLACE keeps exactly one identity-hash row
        // in room_master_table.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ccf24881e15b700f618e79d5c7058698')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `offline_events`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on every open so that observers are told when
        // offline_events changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before any migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // In each Column, the third argument is the NOT NULL flag and the fourth is the
        // primary-key position: id is 1 and every other column is 0.
        val _columnsOfflineEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("eventName", TableInfo.Column("eventName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("paramsJson", TableInfo.Column("paramsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("deviceInfoJson", TableInfo.Column("deviceInfoJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("appUserId", TableInfo.Column("appUserId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEvents.put("debug", TableInfo.Column("debug", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineEvents: TableInfo = TableInfo("offline_events", _columnsOfflineEvents,
            _foreignKeysOfflineEvents, _indicesOfflineEvents)
        // Reads the table as it exists on disk. Any difference in name, type, nullability or key
        // position makes validation fail, with a message listing the expected and found schemas.
        val _existingOfflineEvents: TableInfo = read(connection, "offline_events")
        if (!_infoOfflineEvents.equals(_existingOfflineEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_events(com.calnoro.smartlinks.storage.OfflineEventEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineEvents + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineEvents)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no FTS shadow tables or views, so offline_events is
    // the only table tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_events")
  }

  public override fun clearAllTables() {
    // Empties offline_events while keeping the table itself.
    super.performClear(false, "offline_events")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO interface to the converter classes its implementation reports needing.
    _typeConvertersMap.put(OfflineEventDao::class, OfflineEventDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // This set and the list from createAutoMigrations are both empty, so no automatic migrations
    // are available.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO.
   */
  public override fun offlineEventDao(): OfflineEventDao = _offlineEventDao.value
}
