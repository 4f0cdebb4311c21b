/*
 * Keeps the bell timetable, the lessons and the quiet settings, and answers time questions against
 * them. Period times are parsed from HH:mm text on each call, and a period that fails to parse is
 * skipped. Lesson lookups match the ISO day of week and an odd/even week parity taken from the
 * Locale.CHINA week-of-year. nextBoundary walks every period over nine days to pick the next
 * trigger instant.
 */
package cn.rensario.classpilot.model

import android.app.NotificationManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * 节次作息表 + 课程表 + 静音配置。
 * 课程按“星期几 + 第几节”定位。
 */
data class Schedule(
    val periods: List<Period> = listOf(
        Period("第1节", "07:50", "08:35"),
        Period("第2节", "08:45", "09:30"),
        Period("第3节", "09:40", "10:25"),
        Period("第4节", "10:35", "11:20"),
        Period("第5节", "14:00", "14:45"),
        Period("第6节", "14:55", "15:40"),
        Period("第7节", "15:50", "16:35"),
        Period("第8节", "16:45", "17:30"),
        Period("晚1", "18:40", "19:25"),
        Period("晚2", "19:35", "20:20"),
    ),
    val lessons: List<Lesson> = emptyList(),
    // 静音配置
    val autoQuiet: Boolean = true,
    val leadSeconds: Int = 60,
    val quietMode: Int = NotificationManager.INTERRUPTION_FILTER_NONE,
) {
    fun periodAt(t: LocalTime): Period? = periods.firstOrNull { inPeriod(it, t) }

    /**
     * Returns -1 when t lies in no period; isQuietAt treats any index of 0 or more as quiet.
     */
    fun periodIndexAt(t: LocalTime): Int = periods.indexOfFirst { inPeriod(it, t) }

    /**
     * Only starts later on the same clock day count, so after the last start of the day this
     * returns null.
     */
    fun nextPeriod(t: LocalTime): Period? =
        periods.firstOrNull { p -> runCatching { LocalTime.parse(p.start); true }.getOrDefault(false) && LocalTime.parse(p.start).isAfter(t) }

    /** quietMode 为 INTERRUPTION_FILTER_UNKNOWN 时使用 INTERRUPTION_FILTER_NONE。 */
    fun quietFilter(): Int = if (quietMode == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) NotificationManager.INTERRUPTION_FILTER_NONE else quietMode

    fun isOddWeek(date: LocalDate): Boolean {
        // Parity comes from the week number within the week-based year, using the week rules of
        // Locale.CHINA.
        val week = date.get(WeekFields.of(Locale.CHINA).weekOfWeekBasedYear())
        return week % 2 == 1
    }

    fun lessonOf(date: LocalDate, periodIndex1Based: Int): Lesson? {
        val dow = date.dayOfWeek.value
        val odd = isOddWeek(date)
        // If several lessons match the same day, period and parity, the first in list order wins.
        return lessons.firstOrNull { it.day == dow && it.period == periodIndex1Based && weekMatches(it.week, odd) }
    }

    fun lessonsOf(date: LocalDate): List<Lesson> {
        val dow = date.dayOfWeek.value
        val odd = isOddWeek(date)
        return lessons.filter { it.day == dow && weekMatches(it.week, odd) }
    }

    /** 判断是否上课（是否静音） */
    fun isQuietAt(now: LocalDateTime): Boolean {
        val date = now.toLocalDate()
        val list = lessonsOf(date)
        if (list.isEmpty()) return false
        val idx = periodIndexAt(now.toLocalTime())
        return idx >= 0 // 简化：有课时间段的节次都算在上课
    }

    /** 同一课程（忽略单双周） */
    fun sameCourse(a: Lesson, b: Lesson) = a.copy(week = 0) == b.copy(week = 0)

    /** 给定“现在”，返回下一个要触发的时刻：下一节开始前 leadSeconds / 节次结束 */
    fun nextBoundary(from: LocalDateTime): LocalDateTime? {
        var best: LocalDateTime? = null
        val today = from.toLocalDate()
        // Days 0 to 8 are scanned, and lessons are not consulted, so every period on every day is
        // a candidate. Example: from 08:30 with leadSeconds 60, period 1 ends at 08:35 and period
        // 2's lead point is 08:44, so 08:35 is returned.
        for (d in 0..8) {
            val date = today.plusDays(d.toLong())
            for (p in periods) {
                val start = runCatching { LocalDateTime.of(date, LocalTime.parse(p.start)) }.getOrNull()
                val end = runCatching { LocalDateTime.of(date, LocalTime.parse(p.end)) }.getOrNull()
                val startLead = start?.minusSeconds(leadSeconds.toLong())
                // The isAfter check is strict, so an instant equal to from is never returned
                // again.
                if (startLead != null && startLead.isAfter(from) && (best == null || startLead.isBefore(best))) best = startLead
                if (end != null && end.isAfter(from) && (best == null || end.isBefore(best))) best = end
            }
        }
        return best
    }

    companion object {
        val WEEK_NAMES = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}

/**
 * The interval is half-open: t equal to start is inside, and t equal to end is outside.
 */
private fun inPeriod(p: Period, t: LocalTime): Boolean {
    return runCatching {
        val s = LocalTime.parse(p.start)
        val e = LocalTime.parse(p.end)
        !t.isBefore(s) && t.isBefore(e)
    }.getOrDefault(false)
}

/**
 * Week 0 matches every week, 1 matches odd weeks and 2 matches even weeks; any other value never
 * matches.
 */
private fun weekMatches(week: Int, odd: Boolean): Boolean = week == 0 || (week == 1 && odd) || (week == 2 && !odd)
