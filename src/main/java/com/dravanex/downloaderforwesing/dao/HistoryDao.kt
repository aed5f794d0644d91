/*
 * Declares the Room queries for History rows: inserts that skip conflicting rows, deletes, a paged
 * source of every row with the newest id first, and an observable list filtered by type.
 */
package com.dravanex.downloaderforwesing.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.dravanex.downloaderforwesing.entity.History

@Dao
interface HistoryDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertHistory(history: History)

    @Delete
    fun deleteHistory(history: History)

    @Query("SELECT * FROM history ORDER BY id DESC")
    fun getAll(): DataSource.Factory<Int, History>

    /**
     * Passing 99 as type matches every row, because the first OR branch is then true.
     */
    @Query("SELECT * FROM history  WHERE (:type == 99 OR type = :type ) ORDER BY id DESC")
    fun getAllByType(type: Int): LiveData<List<History>>
}
