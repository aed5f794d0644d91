package com.dravanex.downloaderforwesing

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import com.dravanex.downloaderforwesing.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import site.WeSingSite

/** Runs the main looper until [done] holds; Room, AsyncTask and the network work on real threads. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    shadowOf(Looper.getMainLooper()).idle()
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun <T> LiveData<T>.await(done: (T) -> Boolean): T {
    observeForever { }
    idleUntil { value != null && done(value!!) }
    return value!!
}

/** The controller of the activity that [launch] started last, to move it through its lifecycle. */
lateinit var launched: ActivityController<MainActivity>

/** Starts MainActivity as Android does, from the launcher or with [intent], with the WeSing site stand-in running. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    WeSingSite.start()
    launched = Robolectric.buildActivity(MainActivity::class.java,
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
    val activity = launched.get()
    idleUntil { true }
    return activity
}

/** Starts MainActivity and, on the first run, leaves the guide as a user does. */
fun launchPages(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    val activity = launch(intent)
    if (activity.startButton.visibility == View.VISIBLE) activity.startButton.performClick()
    idleUntil { true }
    return activity
}

/** The one page of type [T] that MainActivity shows. */
inline fun <reified T : Fragment> MainActivity.page(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
