/*
 * Defines the Room database that holds History rows. It hands out one shared instance, built
 * lazily on first request, through which callers reach HistoryDao.
 */
package com.dravanex.downloaderforwesing.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.dravanex.downloaderforwesing.dao.HistoryDao
import com.dravanex.downloaderforwesing.entity.History

@Database(entities = [History::class], version = 1, exportSchema = false)
abstract class WeSingDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile
        private var instance: WeSingDatabase? = null

        fun getInstance(context: Context): WeSingDatabase {
            // This is double-checked locking. The outer check skips the lock once the database
            // exists. The inner check stops two threads that both saw null from building two
            // databases. @Volatile makes the stored reference visible to other threads.
            if (instance == null) {
                synchronized(WeSingDatabase::class) {
                    if (instance == null) {
                        // The application context is used so the database never keeps a reference
                        // to the caller's Activity.
                        instance = Room.databaseBuilder(
                            context.applicationContext, WeSingDatabase::class.java, "wesing_database"
                        ).build()
                    }
                }
            }
            return instance!!
        }
    }

}
