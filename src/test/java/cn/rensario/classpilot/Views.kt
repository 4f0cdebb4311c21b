/*
 * Shared helpers for Robolectric UI tests. They find text views by their exact text, build a
 * schedule with a lesson that runs all day, and provide a JUnit rule that owns the activities a
 * test starts. That rule tears down every activity a test started once the test ends.
 */
package cn.rensario.classpilot

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

import cn.rensario.classpilot.model.Lesson
import cn.rensario.classpilot.model.Period
import cn.rensario.classpilot.model.Schedule

import java.time.LocalDate

/** Every TextView (buttons and fields too) under this view, in layout order. */
fun View.texts(): List<TextView> = when (this) {
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    is TextView -> listOf(this)
    else -> emptyList()
}

/**
 * The text must match in full, newlines included. first() throws if no view matches.
 */
fun View.find(text: String): TextView = texts().first { it.text.toString() == text }

/** A schedule whose one period spans the whole day, with [name] every week today. */
fun lessonNow(name: String = "数学", date: LocalDate = LocalDate.now()) =
    Schedule(periods = listOf(Period("第1节", "00:00", "23:59")), lessons = listOf(Lesson(date.dayOfWeek.value, 1, name)))

/**
 * Starts MainActivity for a test and destroys it afterwards, as Android would; AppCompat keeps
 * every live activity and a later theme change would recreate those of finished tests too.
 */
class MainScreen : ExternalResource() {
    // Holds every controller that start() has created, so that after() can destroy all of them.
    private val started = mutableListOf<ActivityController<MainActivity>>()

    // setup() takes the activity through create, start and resume, and each call builds a new
    // instance.
    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

    fun root(): View = start().get().window.decorView

    // ExternalResource runs after() even when the test fails, so no activity is left alive.
    override fun after() = started.forEach { it.pause().stop().destroy() }
}
