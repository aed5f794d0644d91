/*
 * Wraps the history DAO from the shared database. Reads come back as one LiveData paged list,
 * built once in the constructor. Inserts and deletes each start a new AsyncTask, so the DAO write
 * runs on a background thread.
 */
package com.dravanex.downloaderforwesing.repository

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dravanex.downloaderforwesing.dao.HistoryDao
import com.dravanex.downloaderforwesing.database.WeSingDatabase
import com.dravanex.downloaderforwesing.entity.History

class HistoryRepository(application: Application) {
    private var historyDao: HistoryDao
    private var allHistory: LiveData<PagedList<History>>

    init {
        val database = WeSingDatabase.getInstance(application.applicationContext)
        historyDao = database.historyDao()
         // Page size is 10, and getAll hands out this same LiveData instance on every call.
         allHistory = LivePagedListBuilder(historyDao.getAll(), 10).build()
    }

    fun getAll(): LiveData<PagedList<History>> {
        return allHistory
    }

    fun insert(history: History) {
        InsertHistoryTask(historyDao).execute(history)
    }

    fun delete(history: History) {
        DeleteHistoryTask(historyDao).execute(history)
    }

    private class InsertHistoryTask(val dao: HistoryDao) : AsyncTask<History, Void, Unit>() {
        override fun doInBackground(vararg params: History?) {
            // Only the first argument is used, because insert and delete always pass exactly one
            // History to execute.
            dao.insertHistory(params[0]!!)
        }
    }

    private class DeleteHistoryTask(val dao: HistoryDao) : AsyncTask<History, Void, Unit>() {
        override fun doInBackground(vararg params: History?) {
            dao.deleteHistory(params[0]!!)
        }
    }
}
