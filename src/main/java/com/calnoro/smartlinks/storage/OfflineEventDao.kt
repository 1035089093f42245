/*
 * Room data-access interface for the offline_events queue. All methods suspend, and both read
 * queries return rows oldest timestamp first so that queued events are replayed in order.
 */
package com.calnoro.smartlinks.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface OfflineEventDao {

    /**
     * REPLACE overwrites a row with the same id, so re-inserting an event updates it instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: OfflineEventEntity)

    @Query("SELECT * FROM offline_events ORDER BY timestamp ASC")
    suspend fun getAllEvents(): List<OfflineEventEntity>

    /**
     * The comparison is strict, so with maxRetries 3 only rows whose retryCount is 0, 1 or 2 are
     * returned.
     */
    @Query("SELECT * FROM offline_events WHERE retryCount < :maxRetries ORDER BY timestamp ASC")
    suspend fun getEventsReadyForSending(maxRetries: Int): List<OfflineEventEntity>

    @Delete
    suspend fun deleteEvents(events: List<OfflineEventEntity>)

    @Update
    suspend fun updateEvents(events: List<OfflineEventEntity>)

    @Query("SELECT COUNT(*) FROM offline_events")
    suspend fun getEventCount(): Int

    @Query("DELETE FROM offline_events")
    suspend fun clearAll()
}
