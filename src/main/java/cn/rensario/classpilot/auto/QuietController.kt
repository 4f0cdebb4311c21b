/*
 * Switches the system Do Not Disturb interruption filter on and off around schedule periods, and
 * keeps one boundary alarm armed for the next change. scheduleNext cancels the previous alarm and
 * sets a new one targeting BoundaryReceiver. tick works out whether now, or leadSeconds from now,
 * falls in a quiet period, applies that state and re-arms the alarm. apply shares state with later
 * calls through the "classpilot" preferences: prevSaved marks that prevFilter holds the user's
 * filter until it is restored.
 */
package cn.rensario.classpilot.auto

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import cn.rensario.classpilot.model.ScheduleStore

import java.time.LocalDateTime
import java.time.ZoneId

object QuietController {

    /**
     * Preference key for the interruption filter that was active before quiet mode began.
     */
    private const val KEY_PREV = "prevFilter"

    /**
     * Preference flag that is true while prevFilter holds a filter not yet restored, so each quiet
     * span saves only once.
     */
    private const val KEY_SAVED = "prevSaved"

    /**
     * Fixed request code, so every boundary alarm maps to the same PendingIntent and a new alarm
     * replaces the old one.
     */
    private const val REQ_BOUNDARY = 1001

    fun notificationManager(ctx: Context): NotificationManager =

        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun dndGranted(ctx: Context): Boolean =

        notificationManager(ctx).isNotificationPolicyAccessGranted

    /**
     * Before Android 12 (S), exact alarms need no separate permission, so this returns true.
     */
    fun canExactAlarm(ctx: Context): Boolean {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true

        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        return am.canScheduleExactAlarms()

    }

    fun openDndSettings(ctx: Context) {

        val i = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        ctx.startActivity(i)

    }

    fun requestExactAlarm(activity: Activity) {

        // Before Android 12 there is no exact-alarm permission screen, so nothing is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        val i = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))

        activity.startActivity(i)

    }

    /**
     * Returns false without policy access or when setInterruptionFilter throws, and true only when
     * the call completed.
     */
    fun setFilter(ctx: Context, filter: Int): Boolean {

        val nm = notificationManager(ctx)

        if (!nm.isNotificationPolicyAccessGranted) return false

        return runCatching { nm.setInterruptionFilter(filter); true }.getOrDefault(false)

    }

    fun apply(ctx: Context, quiet: Boolean, mode: Int = NotificationManager.INTERRUPTION_FILTER_NONE) {

        val sp = ctx.getSharedPreferences("classpilot", Context.MODE_PRIVATE)

        // Without Do Not Disturb access it returns before touching preferences, so nothing is
        // saved or restored.
        if (!dndGranted(ctx)) return

        if (quiet) {

            // Remember the user's own filter only once, so it can be restored later
            if (!sp.getBoolean(KEY_SAVED, false)) {

                sp.edit().putInt(KEY_PREV, notificationManager(ctx).currentInterruptionFilter).putBoolean(KEY_SAVED, true).apply()

            }

            setFilter(ctx, mode)

        } else {

            if (sp.getBoolean(KEY_SAVED, false)) {

                // Falls back to INTERRUPTION_FILTER_ALL if no filter was stored, and clearing the
                // flag lets the next quiet span save the filter afresh.
                val prev = sp.getInt(KEY_PREV, NotificationManager.INTERRUPTION_FILTER_ALL)

                setFilter(ctx, prev)

                sp.edit().putBoolean(KEY_SAVED, false).apply()

            }

        }

    }

    /**
     * Same request code and intent give the same PendingIntent on each call, so the cancel in
     * scheduleNext matches an alarm set earlier.
     */
    private fun boundaryIntent(ctx: Context): PendingIntent {

        val i = Intent(ctx, BoundaryReceiver::class.java)

        return PendingIntent.getBroadcast(

            ctx, REQ_BOUNDARY, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        )

    }

    fun scheduleNext(ctx: Context) {

        val schedule = ScheduleStore(ctx).load()

        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val pi = boundaryIntent(ctx)

        // Cancelling first means no stale alarm remains when autoQuiet is off or there is no next
        // boundary.
        am.cancel(pi)

        if (!schedule.autoQuiet) return

        val next = schedule.nextBoundary(LocalDateTime.now()) ?: return

        // The local boundary time is turned into epoch milliseconds in the system default zone, as
        // RTC_WAKEUP expects.
        val triggerAt = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        val ok = runCatching {

            if (canExactAlarm(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)

            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)

        }.isSuccess

        // Fall back to an inexact alarm if the exact one was refused
        if (!ok) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)

    }

    fun tick(ctx: Context) {

        val schedule = ScheduleStore(ctx).load()

        if (!schedule.autoQuiet) { apply(ctx, quiet = false); return }

        val now = LocalDateTime.now()

        // Quiet from leadSeconds before a period starts until it ends, then chains the next boundary
        // alarm; each boundary keeps the cycle going.
        val quiet = schedule.isQuietAt(now) || schedule.isQuietAt(now.plusSeconds(schedule.leadSeconds.toLong()))

        apply(ctx, quiet, schedule.quietFilter())

        scheduleNext(ctx)

    }

}
