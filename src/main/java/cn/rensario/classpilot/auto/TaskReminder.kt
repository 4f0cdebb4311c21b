/*
 * Arms one alarm per task at its due time minus a lead time, stored in the "classpilot"
 * preferences with a default of 30 minutes. The alarm broadcasts to TaskAlarmReceiver, which calls
 * notifyNow. Alarm request codes and notification ids come from the task id, so rescheduling a
 * task replaces its alarm and renotifying replaces its notification.
 */
package cn.rensario.classpilot.auto

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import cn.rensario.classpilot.MainActivity
import cn.rensario.classpilot.model.TaskItem
import cn.rensario.classpilot.model.TaskStore

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TaskReminder {

    private const val CHANNEL_ID = "cp_task"

    private const val KEY_LEAD = "taskLeadMinutes"

    private const val EXTRA_ID = "task_id"

    /**
     * Used both to parse a task's due text and to display picked times.
     */
    val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun leadMinutes(ctx: Context): Long =

        ctx.getSharedPreferences("classpilot", Context.MODE_PRIVATE).getInt(KEY_LEAD, 30).toLong()

    fun setLeadMinutes(ctx: Context, minutes: Int) {

        ctx.getSharedPreferences("classpilot", Context.MODE_PRIVATE).edit().putInt(KEY_LEAD, minutes).apply()

    }

    fun ensureChannel(ctx: Context) {

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (nm.getNotificationChannel(CHANNEL_ID) == null) {

            val ch = NotificationChannel(CHANNEL_ID, "作业提醒", NotificationManager.IMPORTANCE_HIGH).apply {

                description = "作业截止前的本地提醒"

            }

            nm.createNotificationChannel(ch)

        }

    }

    /**
     * Returns null when the due text does not match FMT, and schedule then sets no alarm.
     */
    fun dueOf(task: TaskItem): LocalDateTime? =

        runCatching { LocalDateTime.parse(task.due, FMT) }.getOrNull()

    /**
     * Extras do not distinguish PendingIntents, so the task id, folded into Int range, serves as
     * the request code and FLAG_UPDATE_CURRENT refreshes the extra.
     */
    private fun pending(ctx: Context, id: Long): PendingIntent {

        val i = Intent(ctx, TaskAlarmReceiver::class.java).putExtra(EXTRA_ID, id)

        return PendingIntent.getBroadcast(

            ctx, (id % Int.MAX_VALUE).toInt(), i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        )

    }

    fun schedule(ctx: Context, task: TaskItem) {

        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val pi = pending(ctx, task.id)

        // Cancelling first means done, undated, past-due or lead-disabled tasks lose any earlier
        // alarm.
        am.cancel(pi)

        if (task.done) return

        val due = dueOf(task) ?: return

        val lead = leadMinutes(ctx)

        // A lead of zero or less turns task reminders off.
        if (lead <= 0) return

        val now = System.currentTimeMillis()

        val dueMs = due.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        if (dueMs <= now) return

        // Example: due 18:00 with lead 30 gives 17:30; if now is 17:40, triggerAt becomes now plus
        // 5 seconds.
        val leadMs = due.minusMinutes(lead).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        // Lead time already passed but the task is not yet due: remind shortly
        val triggerAt = if (leadMs > now) leadMs else now + 5_000L

        // Any exception from AlarmManager is caught here, and the task then has no alarm.
        runCatching {

            if (QuietController.canExactAlarm(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)

            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)

        }

    }

    /**
     * Runs schedule for each task returned by pending().
     */
    fun scheduleAll(ctx: Context) {

        TaskStore(ctx).pending().forEach { schedule(ctx, it) }

    }

    fun notifyNow(ctx: Context, task: TaskItem) {

        // Creates the high-importance channel on first use; later calls find it and skip creation.
        ensureChannel(ctx)

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(ctx, MainActivity::class.java)

        // Tapping the notification opens MainActivity; the request code comes from the task id as
        // for alarms.
        val pi = PendingIntent.getActivity(

            ctx, (task.id % Int.MAX_VALUE).toInt(), intent,

            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        )

        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)

            .setSmallIcon(android.R.drawable.ic_dialog_info)

            .setContentTitle("作业快到期 · ${task.subject.ifBlank { "作业" }}")

            .setContentText(task.content.ifBlank { "截止 ${task.due}" })

            .setStyle(NotificationCompat.BigTextStyle().bigText(task.content.ifBlank { "截止 ${task.due}" }))

            .setAutoCancel(true)

            .setContentIntent(pi)

            .build()

        // The same task id always yields the same notification id, so a repeat reminder replaces
        // the earlier one.
        nm.notify((task.id % Int.MAX_VALUE).toInt(), n)

    }

}
