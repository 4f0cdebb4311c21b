/*
 * Robolectric tests of tasks and their reminders. Adding a task goes through the dialog and both
 * pickers, then the list order is checked. Reminder alarms are checked on create, on toggle and on
 * delete, and a firing alarm must post a notification only for a pending task. Changing the lead
 * must move alarms or turn them off. Scheduling must skip unusable due times, and the store's add,
 * toggle and remove are tested. alarmOf finds a reminder by the task_id extra on its
 * PendingIntent.
 */
package cn.rensario.classpilot

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText

import cn.rensario.classpilot.auto.TaskReminder
import cn.rensario.classpilot.model.TaskItem
import cn.rensario.classpilot.model.TaskStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class TaskTest {

    @get:Rule val screen = MainScreen()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val alarms = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Tomorrow at 20:00, with seconds and nanos zeroed, so it equals what the minute-level pickers
     * produce and formats exactly.
     */
    private val due = LocalDateTime.now().plusDays(1).withHour(20).withMinute(0).withSecond(0).withNano(0)

    /**
     * Epoch milliseconds in the device's time zone, the same form as the alarms' trigger times.
     */
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Trigger time of the task's reminder alarm, or null when it has none. */
    private fun alarmOf(id: Long) = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.getLongExtra("task_id", 0) == id
    }?.triggerAtTime

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun addTaskWithPickedDueListsItAndTogglesAlarm() {
        val store = TaskStore(ctx)
        // A done task with a past due time and a pending task due a day after the new one, so the
        // list order can be checked.
        store.add(TaskItem(1, "语文", "早交", "2020-01-01 08:00", done = true))
        store.add(TaskItem(2, "英语", "晚交", due.plusDays(1).format(TaskReminder.FMT)))
        val root = screen.root()
        root.find("添加作业").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val box = shadowOf(dialog).view
        // The dialog's first two EditTexts are subject and content, in the order they were added.
        val (subject, content) = box.texts().filterIsInstance<EditText>()
        subject.setText("数学")
        content.setText("习题")
        box.find("选择截止").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(due.year, due.monthValue - 1, due.dayOfMonth); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(20, 0); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        idle()
        box.find("截止：${due.format(TaskReminder.FMT)}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val rows = root.texts().map { it.text.toString() }.filter { it.startsWith("○") || it.startsWith("✓") }
        // Pending tasks come before done ones, and the earlier due date comes first. Only the
        // first line of each row is compared.
        assertEquals(listOf("○ 数学 · 习题", "○ 英语 · 晚交", "✓ 语文 · 早交"), rows.map { it.substringBefore("\n") })
        val added = store.load().single { it.subject == "数学" }
        // With the default lead the alarm is set 30 minutes before the due time.
        assertEquals(ms(due.minusMinutes(30)), alarmOf(added.id))
        // Marking the task done must cancel its alarm.
        root.texts().first { it.text.startsWith("○ 数学") }.performClick()
        assertTrue(store.load().single { it.id == added.id }.done)
        assertNull(alarmOf(added.id))
        // A long press on the 英语 row deletes task 2, leaving task 1 and the new one.
        root.texts().first { it.text.startsWith("○ 英语") }.performLongClick()
        assertEquals(listOf(1L, added.id), store.load().map { it.id })
    }

    @Test
    fun alarmPostsNotificationOpeningMainActivity() {
        val store = TaskStore(ctx)
        val task = store.add(TaskItem(subject = "数学", content = "习题", due = due.format(TaskReminder.FMT)))
        TaskReminder.schedule(ctx, task)
        val alarm = alarms.scheduledAlarms.single().operation!!
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The task is marked done before its alarm fires, so nothing may be posted. This shows the
        // receiver checks the task's current state. Once it is pending again, the same alarm must
        // post a titled notification that opens MainActivity.
        store.toggle(task.id)
        alarm.send()
        idle()
        assertTrue(nm.allNotifications.isEmpty())
        store.toggle(task.id)
        alarm.send()
        idle()
        val n = nm.allNotifications.single()
        assertEquals("作业快到期 · 数学", n.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun leadChangeMovesAlarmAndZeroTurnsItOff() {
        val task = TaskStore(ctx).add(TaskItem(subject = "数学", due = due.format(TaskReminder.FMT)))
        val root = screen.root()
        // The number field is the second child of the row that holds the label.
        val field = (root.find("作业提前提醒（分钟，0 为关闭）").parent as ViewGroup).getChildAt(1) as EditText
        assertEquals(ms(due.minusMinutes(30)), alarmOf(task.id))
        // Each parsable edit saves the lead and moves the alarm at once, and 0 removes it.
        field.setText("60")
        assertEquals(60L, TaskReminder.leadMinutes(ctx))
        assertEquals(ms(due.minusMinutes(60)), alarmOf(task.id))
        field.setText("0")
        assertNull(alarmOf(task.id))
    }

    @Test
    fun scheduleSkipsUndatedAndPastAndRemindsSoonWhenLeadPassed() {
        val now = LocalDateTime.now()
        // An empty due, an unparsable one and one in the past all get no alarm.
        TaskReminder.schedule(ctx, TaskItem(1, due = ""))
        TaskReminder.schedule(ctx, TaskItem(2, due = "明天"))
        TaskReminder.schedule(ctx, TaskItem(3, due = now.minusMinutes(1).format(TaskReminder.FMT)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        val before = System.currentTimeMillis()
        // Due in 10 minutes with a 30-minute lead, so the lead time has already passed. The alarm
        // must land about 5 seconds from now, and the bounds allow for the time the call itself
        // takes.
        TaskReminder.schedule(ctx, TaskItem(4, due = now.plusMinutes(10).format(TaskReminder.FMT)))
        val at = alarmOf(4)!!
        assertTrue(at >= before + 5_000 && at <= System.currentTimeMillis() + 5_000)
    }

    @Test
    fun storeAddsTogglesAndRemoves() {
        val store = TaskStore(ctx)
        // add assigns a non-zero id when given 0 but keeps an explicit id such as 5. toggle of an
        // unknown id returns null, and pending() lists only tasks not done.
        val a = store.add(TaskItem(subject = "数学"))
        assertNotEquals(0L, a.id)
        store.add(TaskItem(id = 5, subject = "语文"))
        assertEquals(true, store.toggle(5)?.done)
        assertNull(store.toggle(99))
        assertEquals(listOf(a), store.pending())
        store.remove(a.id)
        assertEquals(listOf(5L), store.load().map { it.id })
    }
}
