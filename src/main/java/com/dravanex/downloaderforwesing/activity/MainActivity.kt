package com.dravanex.downloaderforwesing.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import billing.Billing
import com.google.android.material.tabs.TabLayout
import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.dialog.RemoveAdsDialog
import com.dravanex.downloaderforwesing.fragment.DownloadFragment
import com.dravanex.downloaderforwesing.fragment.HistoryFragment
import com.dravanex.downloaderforwesing.fragment.IntroduceFragment
import com.dravanex.downloaderforwesing.util.Constants
import com.dravanex.downloaderforwesing.util.SettingUtils

/**
 * The start: the guide on the first run, then the download and history pages. A link shared into the app stays in
 * this activity's intent, where DownloadFragment reads it.
 */
class MainActivity : AppCompatActivity(), RemoveAdsDialog.RemoveEvent {
    lateinit var tabs: TabLayout
    lateinit var pager: ViewPager
    lateinit var guide: ViewPager
    lateinit var startButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingUtils.init(this)
        setContentView(R.layout.activity_main)
        tabs = findViewById(R.id.tabs)
        pager = findViewById(R.id.pager)
        guide = findViewById(R.id.guide)
        startButton = findViewById(R.id.start)
        if (SettingUtils.firstRun()) showGuide() else showPages()
    }

    /**
     * One IntroduceFragment page per guide entry; leaving the guide marks the first run done.
     */
    fun showGuide() {
        val descriptions = resources.obtainTypedArray(R.array.guide_description)
        val pages = (0 until descriptions.length()).map { IntroduceFragment.newInstance(it, descriptions.getString(it)!!) }
        descriptions.recycle()
        guide.adapter = PagesAdapter(pages, emptyList())
        guide.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
        startButton.setOnClickListener {
            SettingUtils.setFirstRun()
            guide.visibility = View.GONE
            startButton.visibility = View.GONE
            showPages()
        }
    }

    fun showPages() {
        pager.adapter = PagesAdapter(listOf(DownloadFragment.newInstance(), HistoryFragment.newInstance()),
            listOf(getString(R.string.download), getString(R.string.history)))
        tabs.setupWithViewPager(pager)
        tabs.visibility = View.VISIBLE
        pager.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.remove_ads) {
            RemoveAdsDialog(this, this).show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun removeTemporary() {
        SettingUtils.setRemoveAdsTime(System.currentTimeMillis() + Constants.TIME_REMOVE_ADS)
        Toast.makeText(this, R.string.removed_ads_10, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only a paid answer from the store removes the ads for good.
     */
    override fun removeCompletely() {
        Billing.purchase(this, SKU_REMOVE_ADS) { paid ->
            if (paid) SettingUtils.removeAds()
            Toast.makeText(this, if (paid) R.string.removed_ads else R.string.purchase_unpaid, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every page is resumed with the activity (the pager's default behaviour), so DownloadFragment can show a crawled
     * song while the history page is in front.
     */
    inner class PagesAdapter(val pages: List<Fragment>, val titles: List<String>) :
        FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int) = pages[position]

        override fun getCount() = pages.size

        override fun getPageTitle(position: Int) = titles.getOrNull(position)
    }

    companion object {
        const val SKU_REMOVE_ADS = "remove_ads"
    }
}
