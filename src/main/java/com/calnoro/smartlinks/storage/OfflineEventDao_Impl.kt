/*
 * Carries out OfflineEventDao's queries on the offline_events table with prepared SQLite
 * statements over one RoomDatabase. Every write goes through performSuspending as a non-read-only
 * call inside a transaction, and every read as a read-only call outside one. Inserts, deletes and
 * updates each go through an adapter that holds the SQL and binds an entity to it. bindColumns and
 * readEntities use the same eight columns, so an entity that is stored and read back again keeps
 * all its values. Both lists are returned oldest first by timestamp.
 */
package com.calnoro.smartlinks.storage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Written by hand in the style of Room 2.7's generated code (no annotation processor runs here).
 * Each method runs the SQL that its annotation in [OfflineEventDao] gives, with bound values.
 */
public class OfflineEventDao_Impl(
  __db: RoomDatabase,
) : OfflineEventDao {
  /**
   * The adapters and every query use this same database.
   */
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfOfflineEventEntity: EntityInsertAdapter<OfflineEventEntity> =
      object : EntityInsertAdapter<OfflineEventEntity>() {
    // OR REPLACE means an entity whose id is already stored overwrites that row rather than
    // failing, so caching the same id twice still leaves a single row.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `offline_events` (`id`,`eventName`,`paramsJson`,`deviceInfoJson`,`timestamp`,`retryCount`,`appUserId`,`debug`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OfflineEventEntity) {
      bindColumns(statement, entity)
    }
  }

  private val __deleteAdapterOfOfflineEventEntity: EntityDeleteOrUpdateAdapter<OfflineEventEntity> =
      object : EntityDeleteOrUpdateAdapter<OfflineEventEntity>() {
    // Only the id is bound, so the row is matched by id alone, whatever the entity's other fields
    // hold.
    protected override fun createQuery(): String = "DELETE FROM `offline_events` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: OfflineEventEntity) {
      statement.bindText(1, entity.id)
    }
  }

  private val __updateAdapterOfOfflineEventEntity: EntityDeleteOrUpdateAdapter<OfflineEventEntity> =
      object : EntityDeleteOrUpdateAdapter<OfflineEventEntity>() {
    // Parameters 1 to 8 rewrite every column, and parameter 9 picks the row by its current id; OR
    // ABORT makes a constraint violation fail the statement.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `offline_events` SET `id` = ?,`eventName` = ?,`paramsJson` = ?,`deviceInfoJson` = ?,`timestamp` = ?,`retryCount` = ?,`appUserId` = ?,`debug` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: OfflineEventEntity) {
      bindColumns(statement, entity)
      // Binding the id again as parameter 9 means the entity updates the row that already has its
      // own id.
      statement.bindText(9, entity.id)
    }
  }

  /**
   * Because it runs inside a transaction, an exception leaves the table unchanged.
   */
  public override suspend fun insertEvent(event: OfflineEventEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOfflineEventEntity.insert(_connection, event)
  }

  /**
   * handleMultiple runs the delete once for each entity in the transaction, and an empty list
   * changes nothing.
   */
  public override suspend fun deleteEvents(events: List<OfflineEventEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfOfflineEventEntity.handleMultiple(_connection, events)
  }

  /**
   * The retry counts that were raised are written back row by row, all in one transaction.
   */
  public override suspend fun updateEvents(events: List<OfflineEventEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfOfflineEventEntity.handleMultiple(_connection, events)
  }

  public override suspend fun getAllEvents(): List<OfflineEventEntity> {
    val _sql: String = "SELECT * FROM offline_events ORDER BY timestamp ASC"
    // A read-only call with no transaction, since the query only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when reading a row throws.
      try {
        readEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The filter is a strict less-than: with maxRetries 3, rows with retryCount 0, 1 or 2 are
   * returned and a row with 3 is left out.
   */
  public override suspend fun getEventsReadyForSending(maxRetries: Int): List<OfflineEventEntity> {
    val _sql: String =
        "SELECT * FROM offline_events WHERE retryCount < ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The limit fills the single ? placeholder, which is parameter 1.
        _stmt.bindLong(1, maxRetries.toLong())
        readEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM offline_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields exactly one row, so the 0 branch is only a guard against step
        // finding nothing.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM offline_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE, which produces no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** Binds the eight columns, in table order, to the parameters 1 to 8. */
  private fun bindColumns(statement: SQLiteStatement, entity: OfflineEventEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.eventName)
    statement.bindText(3, entity.paramsJson)
    statement.bindText(4, entity.deviceInfoJson)
    statement.bindLong(5, entity.timestamp)
    statement.bindLong(6, entity.retryCount.toLong())
    // appUserId is the only nullable column, so it is bound as SQL NULL when absent.
    val _tmpAppUserId: String? = entity.appUserId
    if (_tmpAppUserId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpAppUserId)
    }
    // The Boolean is stored as the integer 1 or 0.
    statement.bindLong(8, if (entity.debug) 1L else 0L)
  }

  /**
   * Column positions are looked up by name, so SELECT * works whatever order the table keeps; a
   * missing column throws.
   */
  private fun readEntities(_stmt: SQLiteStatement): List<OfflineEventEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
    val _columnIndexOfParamsJson: Int = getColumnIndexOrThrow(_stmt, "paramsJson")
    val _columnIndexOfDeviceInfoJson: Int = getColumnIndexOrThrow(_stmt, "deviceInfoJson")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
    val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
    val _columnIndexOfDebug: Int = getColumnIndexOrThrow(_stmt, "debug")
    val _result: MutableList<OfflineEventEntity> = mutableListOf()
    // Each step moves to the next row and returns false after the last one, so an empty table
    // gives an empty list.
    while (_stmt.step()) {
      // A NULL appUserId is read back as null, and any non-zero debug value is read as true.
      _result.add(OfflineEventEntity(
        id = _stmt.getText(_columnIndexOfId),
        eventName = _stmt.getText(_columnIndexOfEventName),
        paramsJson = _stmt.getText(_columnIndexOfParamsJson),
        deviceInfoJson = _stmt.getText(_columnIndexOfDeviceInfoJson),
        timestamp = _stmt.getLong(_columnIndexOfTimestamp),
        retryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt(),
        appUserId = if (_stmt.isNull(_columnIndexOfAppUserId)) null else _stmt.getText(_columnIndexOfAppUserId),
        debug = _stmt.getLong(_columnIndexOfDebug).toInt() != 0,
      ))
    }
    return _result
  }

  public companion object {
    /**
     * No type converters are needed, because every field is stored as plain text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
