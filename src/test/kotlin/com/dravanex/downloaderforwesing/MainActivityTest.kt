/*
 * Robolectric tests of MainActivity. They cover the first-run guide and the two pages that replace
 * it, and the ten-minute and permanent ad removal. They also check whether the history page's
 * banner shows on the next launch. Billing's static paid flag decides the outcome of a purchase.
 */
package com.dravanex.downloaderforwesing

import android.view.View
import billing.Billing
import com.dravanex.downloaderforwesing.activity.MainActivity
import com.dravanex.downloaderforwesing.dialog.RemoveAdsDialog
import com.dravanex.downloaderforwesing.fragment.DownloadFragment
import com.dravanex.downloaderforwesing.fragment.HistoryFragment
import com.dravanex.downloaderforwesing.util.Constants
import com.dravanex.downloaderforwesing.util.SettingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Names only the two page fragments, so the guide's fragments are not counted.
     */
    private fun pages(activity: MainActivity) = activity.supportFragmentManager.fragments
        .filter { it is DownloadFragment || it is HistoryFragment }.map { it.javaClass.simpleName }

    /** Opens RemoveAdsDialog from the menu and taps one of its choices. */
    private fun removeAds(activity: MainActivity, choice: (RemoveAdsDialog) -> View) {
        // A RoboMenuItem with the remove_ads id routes through onOptionsItemSelected just as a tap
        // on the menu would.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.remove_ads))
        choice(ShadowDialog.getLatestDialog() as RemoveAdsDialog).performClick()
        idleUntil { true }
    }

    @Test
    fun firstRunShowsTheGuideThenBothPagesAndLaterRunsSkipIt() {
        val first = launch()
        assertEquals(View.VISIBLE, first.guide.visibility)
        // The guide has three pages, and neither page fragment exists yet.
        assertEquals(3, first.guide.adapter!!.count)
        assertEquals(emptyList<String>(), pages(first))

        first.startButton.performClick()
        idleUntil { true }
        // The start button clears the first-run flag, so the second launch goes straight to the
        // pages.
        assertFalse(SettingUtils.firstRun())
        assertEquals(View.GONE, first.guide.visibility)
        assertEquals(listOf("DownloadFragment", "HistoryFragment"), pages(first))

        val second = launch()
        assertEquals(View.GONE, second.guide.visibility)
        assertEquals(listOf("DownloadFragment", "HistoryFragment"), pages(second))
        // Tab titles come from the string resources in page order, so tab 1 is History.
        assertEquals("History", second.tabs.getTabAt(1)!!.text)
    }

    @Test
    fun removingAdsForTenMinutesHidesTheBannerUntilTheDeadline() {
        val activity = launchPages()
        assertEquals(View.VISIBLE, activity.page<HistoryFragment>().adView.visibility)

        val before = System.currentTimeMillis()
        removeAds(activity) { it.removeTenButton }
        assertTrue(SettingUtils.isRemoveAds())
        assertEquals(activity.getString(R.string.removed_ads_10), latestToast())
        // The deadline is at least the time before the tap plus TIME_REMOVE_ADS.
        assertTrue(SettingUtils.getRemoveAdsTime() >= before + Constants.TIME_REMOVE_ADS)
        // The banner state is checked in a fresh launch.
        assertEquals(View.GONE, launch().page<HistoryFragment>().adView.visibility)

        // The ten minutes are over.
        SettingUtils.setRemoveAdsTime(System.currentTimeMillis() - 1)
        // A deadline 1 ms in the past ends the removal, and the next launch shows the banner
        // again.
        assertFalse(SettingUtils.isRemoveAds())
        assertEquals(View.VISIBLE, launch().page<HistoryFragment>().adView.visibility)
    }

    @Test
    fun removingAdsCompletelyNeedsAPaidPurchase() {
        val activity = launchPages()
        removeAds(activity) { it.removeCompletelyButton }
        // With paid false, the purchase reports unpaid and nothing is removed.
        assertFalse(SettingUtils.isRemoveAds())
        assertEquals(activity.getString(R.string.purchase_unpaid), latestToast())

        // The flag is reset in finally so later tests still start unpaid.
        ReflectionHelpers.setStaticField(Billing::class.java, "paid", true)
        try {
            removeAds(activity) { it.removeCompletelyButton }
        } finally {
            ReflectionHelpers.setStaticField(Billing::class.java, "paid", false)
        }
        assertTrue(SettingUtils.isRemoveAdsCompletely())
        assertEquals(View.GONE, launch().page<HistoryFragment>().adView.visibility)
    }
}
