/*
 * Exposes paged History records to the UI through a HistoryRepository and passes insert and delete
 * straight to it.
 */
package com.dravanex.downloaderforwesing.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.PagedList

import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.repository.HistoryRepository

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: HistoryRepository =
        HistoryRepository(application)
    /**
     * Fetched once when the view model is built, so every getAllPaging call returns the same
     * stream.
     */
    private val allHistory: LiveData<PagedList<History>> =
        repository.getAll()

    fun getAllPaging(): LiveData<PagedList<History>> {
        return allHistory
    }

    fun insert(history: History) {
        repository.insert(history)
    }

    fun delete(history: History) {
        repository.delete(history)
    }
}
