/*
 * Robolectric tests of launching the screen and of the quiet-time rules. One test starts the
 * screen and checks the header text and the boundary alarm. Another fires that alarm's
 * PendingIntent to see silence applied and then lifted. The rest call Schedule's isQuietAt,
 * nextBoundary and quietFilter and QuietController.apply directly. Real stores run on the
 * Robolectric application, and system state is read back through shadows.
 */
package cn.rensario.classpilot

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import cn.rensario.classpilot.auto.BoundaryReceiver
import cn.rensario.classpilot.auto.QuietController
import cn.rensario.classpilot.model.Lesson
import cn.rensario.classpilot.model.Period
import cn.rensario.classpilot.model.Schedule
import cn.rensario.classpilot.model.ScheduleStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @get:Rule val screen = MainScreen()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun launchShowsTodayHeaderAndSetsBoundaryAlarm() {
        // The schedule is saved before the screen is built, because the header reads the stores
        // when it renders.
        ScheduleStore(ctx).save(lessonNow("物理"))
        val root = screen.root()
        val today = LocalDate.now()
        // The expected week is computed the same way the header does it, so the test passes in odd
        // and even weeks alike.
        val week = if (Schedule().isOddWeek(today)) "单周" else "双周"
        root.find("$today ${Schedule.WEEK_NAMES[today.dayOfWeek.value - 1]} · $week")
        root.find("现在：第1节 00:00-23:59 物理")
        root.find("待完成作业：0")
        // After launch the next scheduled alarm must target BoundaryReceiver. The PendingIntent's
        // saved intent shows the component.
        val alarm = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(BoundaryReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun boundaryAlarmQuietsFromLeadTimeAndRestoresAfter() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // The lesson starts at 23:59 and the lead reaches just past its start from now.
        val lead = Duration.between(LocalTime.now(), LocalTime.of(23, 59)).seconds.toInt() + 1
        // The single period runs from 23:59 to 23:59:59. The lead is the seconds from now to its
        // start plus one, so now lies inside the lead window. At 23:00:00 the lead is 3541
        // seconds, and silence begins at 22:59:59.
        val lesson = Schedule(periods = listOf(Period("第1节", "23:59", "23:59:59")), lessons = lessonNow().lessons, leadSeconds = lead)
        ScheduleStore(ctx).save(lesson.copy(quietMode = NotificationManager.INTERRUPTION_FILTER_ALARMS))
        QuietController.scheduleNext(ctx)
        val boundary = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!.operation!!
        // Sending posts the broadcast, and idling the main looper delivers it to BoundaryReceiver.
        boundary.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        // With an empty schedule saved, sending the same alarm again must put back the filter that
        // was active before silencing.
        ScheduleStore(ctx).save(Schedule())
        boundary.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    @Test
    fun quietOnlyInPeriodsOfDaysWithLessons() {
        val monday = LocalDate.of(2026, 12, 14)
        val s = Schedule(lessons = listOf(Lesson(1, 3, "语文")))
        // Per the test name, a lesson anywhere on a day silences that day's periods. 8:00 lies
        // inside the first default period, 8:35 is where that period ends and counts as outside,
        // 8:40 is a break, and the next day has no lesson.
        assertTrue(s.isQuietAt(monday.atTime(8, 0)))
        assertFalse(s.isQuietAt(monday.atTime(8, 40)))
        assertFalse(s.isQuietAt(monday.plusDays(1).atTime(8, 0)))
        assertFalse(s.isQuietAt(monday.atTime(8, 35)))
    }

    @Test
    fun nextBoundaryIsLeadBeforeStartOrEnd() {
        val s = Schedule(leadSeconds = 60)
        val day = LocalDate.of(2026, 12, 14)
        // A 60-second lead puts the first boundary at 7:49. Asking at 7:49 gives the later 8:35,
        // so the result is strictly after the given time. After the day's last boundary it wraps
        // to the next day. Unparsable period times give null.
        assertEquals(day.atTime(7, 49), s.nextBoundary(day.atTime(7, 0)))
        assertEquals(day.atTime(8, 35), s.nextBoundary(day.atTime(7, 49)))
        assertEquals(day.plusDays(1).atTime(7, 49), s.nextBoundary(day.atTime(21, 0)))
        assertNull(Schedule(periods = listOf(Period("x", "bad", "bad"))).nextBoundary(LocalDateTime.now()))
    }

    @Test
    fun quietFilterTreatsZeroAsNone() {
        // A quietMode of 0 comes back as 3, matching the test name, while a set mode such as 2
        // passes through unchanged.
        assertEquals(3, Schedule(quietMode = 0).quietFilter())
        assertEquals(2, Schedule(quietMode = 2).quietFilter())
    }

    @Test
    fun applySavesUsersFilterOnlyOnce() {
        // The user's own filter is PRIORITY. Silence is applied twice, the second time with
        // ALARMS. Lifting it must restore PRIORITY, which shows the second apply did not replace
        // the saved filter with the one it found.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        QuietController.apply(ctx, quiet = true)
        QuietController.apply(ctx, quiet = true, mode = NotificationManager.INTERRUPTION_FILTER_ALARMS)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        QuietController.apply(ctx, quiet = false)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }
}
