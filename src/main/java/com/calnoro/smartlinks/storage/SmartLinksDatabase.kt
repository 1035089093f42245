/*
 * Keeps one Room database per process for offline_events rows, built on first request. getDatabase
 * reads the volatile instance without locking and takes the lock only while none exists yet.
 */
package com.calnoro.smartlinks.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [OfflineEventEntity::class],
    version = 2,
    exportSchema = false
)
abstract class SmartLinksDatabase : RoomDatabase() {

    abstract fun offlineEventDao(): OfflineEventDao

    companion object {
        /**
         * Volatile so that an instance set by one thread is seen by other threads.
         */
        @Volatile
        private var INSTANCE: SmartLinksDatabase? = null

        fun getDatabase(context: Context): SmartLinksDatabase {
            return INSTANCE ?: synchronized(this) {
                // A thread that waited for the lock finds the instance the previous holder built,
                // so only one is created.
                INSTANCE?.let { return it }
                // A schema version mismatch drops the table, losing queued events.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SmartLinksDatabase::class.java,
                    "SmartLinks_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
