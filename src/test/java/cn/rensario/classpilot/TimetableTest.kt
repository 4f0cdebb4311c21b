/*
 * Robolectric tests of the timetable screen and its schedule model. Lessons are written through
 * ScheduleStore before MainScreen starts MainActivity, so the grid shows them when it opens. Edits
 * made through the cell dialog are read back both from the store and from the grid. Odd/even week
 * parity, which decides which lessons apply on a date, is checked against fixed dates.
 */
package cn.rensario.classpilot

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import cn.rensario.classpilot.model.Lesson
import cn.rensario.classpilot.model.Schedule
import cn.rensario.classpilot.model.ScheduleStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class TimetableTest {

    /**
     * Every root() call starts a new activity, and the rule destroys all of them after each test.
     */
    @get:Rule val screen = MainScreen()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val today = LocalDate.now()

    /** The grid cell of a period's row (found by its label) and a day column (1 = Monday). */
    private fun cell(root: View, rowLabel: String, day: Int) = (root.find(rowLabel).parent as ViewGroup).getChildAt(day) as TextView

    @Test
    fun weekGridShowsThisWeeksLessons() {
        // ISO day numbers run 1 for Monday to 7 for Sunday, which is also the grid's column index.
        val day = today.dayOfWeek.value
        // Saved before root() so that the activity finds these lessons when it starts up.
        ScheduleStore(ctx).save(Schedule(lessons = listOf(Lesson(1, 1, "语文"), Lesson(day, 2, "英语", 1), Lesson(day, 2, "生物", 2))))
        val root = screen.root()
        assertEquals("语文", cell(root, "第1节\n07:50-08:35", 1).text)
        // Two lessons share this slot, one for each week parity, so only the one that matches this
        // week should be shown.
        assertEquals(if (Schedule().isOddWeek(today)) "英语" else "生物", cell(root, "第2节\n08:45-09:30", day).text)
        // day % 7 + 1 is the next day, wrapping Sunday back to Monday: 3 gives 4, and 7 gives 1.
        assertEquals("", cell(root, "第2节\n08:45-09:30", day % 7 + 1).text)
    }

    @Test
    fun editingACellSavesAndBlankClears() {
        val root = screen.root()
        // Wednesday of the current week: on a Friday (5) this adds 3 - 5 = -2 days.
        val wednesday = today.plusDays(3L - today.dayOfWeek.value)
        // Picking the week label that matches Wednesday's parity keeps the saved lesson visible in
        // the grid.
        val week = if (Schedule().isOddWeek(wednesday)) 1 else 2
        fun edit(name: String, weekLabel: String?) {
            cell(root, "第2节\n08:45-09:30", 3).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("周三 第2节", shadowOf(dialog).title)
            val box = shadowOf(dialog).view
            // single() fails unless the dialog holds exactly one EditText.
            box.texts().filterIsInstance<EditText>().single().setText(name)
            if (weekLabel != null) box.find(weekLabel).performClick()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Runs the queued main-thread work so the save and the grid refresh finish before the
            // asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        edit("化学", if (week == 1) "单周" else "双周")
        assertEquals(listOf(Lesson(3, 2, "化学", week)), ScheduleStore(ctx).load().lessons)
        assertEquals("化学", cell(root, "第2节\n08:45-09:30", 3).text)
        // A whitespace-only name with no week choice must leave the store empty and the cell
        // blank.
        edit(" ", null)
        assertTrue(ScheduleStore(ctx).load().lessons.isEmpty())
        assertEquals("", cell(root, "第2节\n08:45-09:30", 3).text)
    }

    @Test
    fun weekParityPicksLessons() {
        // Mondays one week apart on either side of a new year, so parity must carry on past the
        // year's end.
        val odd = LocalDate.of(2026, 12, 28)
        val even = LocalDate.of(2027, 1, 4)
        assertTrue(Schedule().isOddWeek(odd))
        assertFalse(Schedule().isOddWeek(even))
        assertTrue(Schedule().isOddWeek(LocalDate.of(2027, 12, 31)))
        // Week values here are 1 for odd weeks and 2 for even weeks; the lesson with week 5 must
        // appear in neither list.
        val s = Schedule(lessons = listOf(Lesson(1, 1, "每周"), Lesson(1, 2, "单周", 1), Lesson(1, 3, "双周", 2), Lesson(1, 4, "无效", 5)))
        assertEquals(listOf("每周", "单周"), s.lessonsOf(odd).map { it.name })
        assertEquals(listOf("每周", "双周"), s.lessonsOf(even).map { it.name })
        assertNull(s.lessonOf(odd, 4))
    }

    @Test
    fun setLessonByDayReplacesOnlySameWeek() {
        val store = ScheduleStore(ctx)
        // The same day and period may hold one entry per week value. Setting a week again replaces
        // only that week's entry, with the name trimmed, and an empty name removes it.
        store.setLessonByDay(2, 1, "数学", 0)
        store.setLessonByDay(2, 1, "物理", 1)
        store.setLessonByDay(2, 1, " 化学 ", 1)
        assertEquals(listOf(Lesson(2, 1, "数学", 0), Lesson(2, 1, "化学", 1)), store.load().lessons)
        store.setLessonByDay(2, 1, "", 0)
        assertEquals(listOf(Lesson(2, 1, "化学", 1)), store.load().lessons)
    }
}
