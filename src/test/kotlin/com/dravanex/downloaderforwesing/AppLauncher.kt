package com.dravanex.downloaderforwesing

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.VideoView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import site.WeSingSite
import java.io.File
import java.time.Duration

/**
 * The README's start command, not a test (its name matches no test pattern): opens MainActivity under Robolectric as
 * Android would, with a link shared into it when -Dshare=TEXT is given, then plays the user's steps from -Dsteps
 * (separated by ';'): tap:TEXT-OR-ID[#N], type:ID=TEXT, clip:TEXT (copied in another app), menu:ID (options menu),
 * popup:ID (the open pop-up menu). After the start and after each step it prints what the screen shows.
 * The WeSing site stand-in answers on port 8443 unless -Dwesing.site.port says otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()
    private var toastsSeen = 0

    @Test
    fun run() {
        if (System.getProperty("wesing.site.port") == null) System.setProperty("wesing.site.port", "8443")
        val songs = File(System.getProperty("wesing.site.data")).list()!!.filter { it.endsWith(".json") }.map { it.removeSuffix(".json") }
        println("WeSing site stand-in: ${WeSingSite.start().songLink("ID")}, songs ${songs.sorted()}")
        val share = System.getProperty("share")
        val activity = launch(if (share.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share))
        show("start")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "tap" -> generateSequence(find(arg)) { it.parent as? View }.first { it.isClickable }.performClick()
                "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
                "clip" -> (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("", arg))
                "menu" -> activity.onOptionsItemSelected(RoboMenuItem(id(arg)))
                "popup" -> ShadowPopupMenu.getLatestPopupMenu().let {
                    shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(id(arg)))
                    it.dismiss()
                }
                else -> error("unknown step $step")
            }
            show(step)
        }
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    /** Visible windows, bottom first; dialogs come after the activity. */
    private fun roots(): List<View> = ReflectionHelpers.getField<List<View>>(
        ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")
        .filter { it.isShown }

    private fun views(v: View): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The top-most visible view whose id name is [key], else whose text or content description is; KEY#N: the Nth. */
    private fun find(key: String): View {
        val name = key.substringBefore('#')
        val nth = key.substringAfter('#', "1").toInt() - 1
        val shown = roots().reversed().flatMap { views(it) }
        return shown.filter { it.id > 0 && runCatching { app.resources.getResourceEntryName(it.id) }.getOrNull() == name }
            .ifEmpty { shown.filter { (it as? TextView)?.text?.toString() == name || it.contentDescription?.toString() == name } }
            .getOrNull(nth) ?: error("nothing on screen is \"$key\"")
    }

    /** Opens an activity of the app that the screen started, shows what it plays or shows, and closes it. */
    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val opened = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        settle()
        when (val content = opened.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)) {
            is VideoView -> println("  ${opened.get().javaClass.simpleName} plays ${shadowOf(content).videoURIString}")
            is ImageView -> println("  ${opened.get().javaClass.simpleName} shows a ${content.drawable?.intrinsicWidth}x" +
                "${content.drawable?.intrinsicHeight} picture (${opened.get().title})")
        }
        opened.pause().stop().destroy()
    }

    /** Two seconds for the app's threads (crawl, download, database), the main looper's clock going along. */
    private fun settle() = repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Lets the app's threads finish, then prints the screen. */
    private fun show(step: String) {
        settle()
        println("== after $step")
        roots().forEach { root ->
            val texts = views(root).mapNotNull { v ->
                (v as? TextView)?.let { if (it is EditText) "[${it.text}]" else it.text.toString() }?.takeIf { it.isNotBlank() }
            }
            println("  window: " + texts.joinToString(" | "))
        }
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsSeen).forEach { println("  toast: " + ReflectionHelpers.getField<CharSequence>(shadowOf(it), "text")) }
        toastsSeen = toasts.size
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            println("  started: $intent ${intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) }}")
            if (intent.component?.packageName == app.packageName) open(intent)
        }
    }
}
