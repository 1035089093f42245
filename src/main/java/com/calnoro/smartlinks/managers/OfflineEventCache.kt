package com.calnoro.smartlinks.managers

import android.content.Context
import com.calnoro.smartlinks.models.requests.OfflineEvent
import com.calnoro.smartlinks.storage.OfflineEventEntity
import com.calnoro.smartlinks.storage.SmartLinksDatabase
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages offline event caching in the local database
 * Survives app lifecycle events via persistent storage
 */
class OfflineEventCache(context: Context) {
    
    companion object {
        private const val MAX_CACHED_EVENTS = 1000
        private const val MAX_RETRY_COUNT = 3
    }
    
    private val database = SmartLinksDatabase.getDatabase(context)
    private val eventDao = database.offlineEventDao()
    private val gson = Gson()
    private val mutex = Mutex()
    
    /**
     * Cache an event for offline sending
     */
    suspend fun cacheEvent(event: OfflineEvent) {
        withContext(Dispatchers.IO) {
            // Only cacheEvent takes this mutex, so two concurrent cache calls cannot both pass the
            // capacity check before either inserts.
            mutex.withLock {
                // Any failure is printed and swallowed, so the caller cannot tell that the event
                // was not stored.
                try {
                    // Check if we've reached maximum capacity
                    val currentCount = eventDao.getEventCount()
                    // At exactly 1000 stored events, 100 are removed and one is inserted, leaving
                    // 901.
                    if (currentCount >= MAX_CACHED_EVENTS) {
                        // Remove a batch of 100 stored events to make room
                        val oldestEvents = eventDao.getAllEvents().take(100)
                        if (oldestEvents.isNotEmpty()) {
                            eventDao.deleteEvents(oldestEvents)
                        }
                    }
                    
                    val eventEntity = OfflineEventEntity.fromOfflineEvent(event, gson)
                    eventDao.insertEvent(eventEntity)
                } catch (e: Exception) {
                    // Log error but don't throw
                    println("Error caching offline event: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Get all cached events for offline sending
     */
    suspend fun getCachedEvents(): List<OfflineEvent> {
        return withContext(Dispatchers.IO) {
            try {
                eventDao.getAllEvents().map { it.toOfflineEvent(gson) }
            } catch (e: Exception) {
                println("Error retrieving cached events: ${e.message}")
                // A read failure looks the same to the caller as an empty cache.
                emptyList()
            }
        }
    }
    
    /**
     * Remove successfully sent events from cache
     */
    suspend fun removeEvents(eventsToRemove: List<OfflineEvent>) {
        withContext(Dispatchers.IO) {
            try {
                val entitiesToRemove = eventsToRemove.map { 
                    OfflineEventEntity.fromOfflineEvent(it, gson) 
                }
                eventDao.deleteEvents(entitiesToRemove)
            } catch (e: Exception) {
                println("Error removing cached events: ${e.message}")
            }
        }
    }
    
    /**
     * Handle failed events by updating retry count or removing if exceeded max retries
     */
    suspend fun handleFailedEvents(failedEvents: List<OfflineEvent>): List<OfflineEvent> {
        return withContext(Dispatchers.IO) {
            try {
                val eventsToUpdate = mutableListOf<OfflineEventEntity>()
                val eventsToDelete = mutableListOf<OfflineEventEntity>()
                val eventsToKeep = mutableListOf<OfflineEvent>()
                
                failedEvents.forEach { failedEvent ->
                    val retryCount = failedEvent.retryCount + 1
                    val updatedEntity = OfflineEventEntity.fromOfflineEvent(failedEvent, gson)
                        .copy(retryCount = retryCount)
                    
                    if (retryCount <= MAX_RETRY_COUNT) {
                        eventsToUpdate.add(updatedEntity)
                        // The returned events come back from the entity, so they carry the raised
                        // retry count rather than the caller's value.
                        eventsToKeep.add(updatedEntity.toOfflineEvent(gson))
                    } else {
                        eventsToDelete.add(updatedEntity)
                    }
                }
                
                // Update events that should be retried
                if (eventsToUpdate.isNotEmpty()) {
                    eventDao.updateEvents(eventsToUpdate)
                }
                
                // Remove events that exceeded retry limit
                if (eventsToDelete.isNotEmpty()) {
                    eventDao.deleteEvents(eventsToDelete)
                }
                
                eventsToKeep
            } catch (e: Exception) {
                println("Error handling failed events: ${e.message}")
                // On failure, nothing is reported as kept, although the stored rows may be left as
                // they were.
                emptyList()
            }
        }
    }
    
    /**
     * Clear all cached events
     */
    suspend fun clearCache() {
        withContext(Dispatchers.IO) {
            try {
                eventDao.clearAll()
            } catch (e: Exception) {
                println("Error clearing cache: ${e.message}")
            }
        }
    }
    
    /**
     * Get count of cached events
     */
    suspend fun getCachedEventCount(): Int {
        return withContext(Dispatchers.IO) {
            try {
                eventDao.getEventCount()
            } catch (e: Exception) {
                // Errors read as zero, so hasCachedEvents returns false when the database cannot
                // be read.
                0
            }
        }
    }
    
    /**
     * Check if there are cached events
     */
    suspend fun hasCachedEvents(): Boolean {
        return getCachedEventCount() > 0
    }
    
    /**
     * Get events that are ready for retry (not exceeded max retries)
     */
    suspend fun getEventsReadyForSending(): List<OfflineEvent> {
        return withContext(Dispatchers.IO) {
            try {
                eventDao.getEventsReadyForSending(MAX_RETRY_COUNT).map { it.toOfflineEvent(gson) }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
}
