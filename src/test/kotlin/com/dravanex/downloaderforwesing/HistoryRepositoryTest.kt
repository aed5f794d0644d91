/*
 * Inserts two History rows through HistoryRepository and reads them back through both the
 * repository's paged list and the DAO's type filter.
 */
package com.dravanex.downloaderforwesing

import org.robolectric.RuntimeEnvironment
import com.dravanex.downloaderforwesing.database.WeSingDatabase
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.repository.HistoryRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryRepositoryTest {
    @Test
    fun insertedRowsComeBackNewestFirstAndFilterByType() {
        val app = RuntimeEnvironment.getApplication()
        val repository = HistoryRepository(app)
        repository.insert(History("video", "d", History.VIDEO, "w1", "", 1, "t", "p1"))
        repository.insert(History("cover", "d", History.IMAGE, "w2", "", 2, "t", "p2"))

        // Waits until both inserts are visible; the row inserted second comes first.
        val paged = repository.getAll().await { it.size == 2 }
        assertEquals(listOf("cover", "video"), paged.map { it!!.title })

        val dao = WeSingDatabase.getInstance(app).historyDao()
        // A type matching neither row's constant still yields both rows, newest first, while
        // History.VIDEO yields only the video row.
        assertEquals(listOf("cover", "video"), dao.getAllByType(99).await { it.size == 2 }.map { it.title })
        assertEquals(listOf("video"), dao.getAllByType(History.VIDEO).await { true }.map { it.title })
    }
}
