/*
 * Drives MainActivity under Robolectric for tests: it saves a database's loopback port to the
 * config store, builds the activity, finds views in its tree by text or hint, and after each click
 * runs the main looper so that posted work reaches the screen.
 */
package com.lorvidor.mobile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorvidor.mobile.StandIn
import com.lorvidor.mobile.data.DbConfigStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Drives MainActivity as a user would: finds views by their text or hint, types and clicks. */
class Screen(db: StandIn?) {
    init {
        // Runs before the activity property is set, because it comes first in the class body, so
        // the saved address is already in place when MainActivity is set up; a null database
        // leaves the stored config as it is.
        val store = DbConfigStore(RuntimeEnvironment.getApplication())
        if (db != null) store.save(store.load().copy(server = "127.0.0.1", port = db.server.port))
    }

    var activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun restart() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun views(): List<View> {
        // Depth-first, with each parent listed before its children, starting from the decor view
        // itself.
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(activity.window.decorView)
    }

    fun texts() = views().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

    fun shows(text: String) = texts().any { it.contains(text) }

    /**
     * Needs the whole text to match exactly, unlike shows; when no view matches, first throws
     * NoSuchElementException.
     */
    fun view(text: String) = views().filterIsInstance<TextView>().first { it !is EditText && it.text.toString() == text }

    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    fun type(hint: String, value: String) = field(hint).setText(value)

    fun click(text: String) {
        view(text).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // After 30 seconds this throws IllegalStateException, and the message lists the texts
            // on screen.
            check(System.currentTimeMillis() < deadline) { "timed out; screen shows ${texts()}" }
            Thread.sleep(20)
            idle()
        }
    }

    fun waitFor(text: String) = waitFor { shows(text) }
}
