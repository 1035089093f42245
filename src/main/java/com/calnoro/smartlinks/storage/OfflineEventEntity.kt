/*
 * Stores one queued offline event as a Room row, with its params and device info kept as JSON text
 * columns. toOfflineEvent and fromOfflineEvent convert between this row and OfflineEvent using a
 * Gson the caller supplies, so both directions should use compatibly configured Gson instances.
 */
package com.calnoro.smartlinks.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calnoro.smartlinks.models.requests.OfflineEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@Entity(tableName = "offline_events")
data class OfflineEventEntity(
    @PrimaryKey
    val id: String,
    val eventName: String,
    val paramsJson: String,
    val deviceInfoJson: String,
    val timestamp: Long,
    val retryCount: Int,
    val appUserId: String?,
    val debug: Boolean
) {

    /**
     * Both maps are parsed back with a Gson TypeToken because Map<String, Any> alone loses its
     * generic type at runtime. With a default Gson, numbers come back as Double, so a param stored
     * as 5 is returned as 5.0.
     */
    fun toOfflineEvent(gson: Gson): OfflineEvent {
        val paramsType = object : TypeToken<Map<String, Any>>() {}.type
        val deviceInfoType = object : TypeToken<Map<String, Any>>() {}.type

        return OfflineEvent(
            id = id,
            eventName = eventName,
            params = gson.fromJson(paramsJson, paramsType),
            deviceInfo = gson.fromJson(deviceInfoJson, deviceInfoType),
            timestamp = timestamp,
            retryCount = retryCount,
            appUserId = appUserId,
            debug = debug
        )
    }

    companion object {
        /**
         * Serializes params and deviceInfo to JSON strings and copies the other fields unchanged,
         * including retryCount and the nullable appUserId.
         */
        fun fromOfflineEvent(event: OfflineEvent, gson: Gson): OfflineEventEntity {
            return OfflineEventEntity(
                id = event.id,
                eventName = event.eventName,
                paramsJson = gson.toJson(event.params),
                deviceInfoJson = gson.toJson(event.deviceInfo),
                timestamp = event.timestamp,
                retryCount = event.retryCount,
                appUserId = event.appUserId,
                debug = event.debug
            )
        }
    }
}
