/*
 * Stores the whole Schedule as one Gson JSON string in private SharedPreferences. load falls back
 * to a default Schedule when the value is missing, blank or unparsable. Each edit loads, changes
 * and saves the full schedule. Because apply() writes in the background, load still reads the new
 * value from memory.
 */
package cn.rensario.classpilot.model

import android.content.Context
import com.google.gson.Gson

/** 读/写 课程表 JSON 到 SharedPreferences schedule。 */
class ScheduleStore(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): Schedule {
        val raw = sp.getString(KEY_SCHEDULE, null)
        if (raw.isNullOrBlank()) return Schedule()
        return runCatching { gson.fromJson(raw, Schedule::class.java) }.getOrNull() ?: Schedule()
    }

    fun save(schedule: Schedule) {
        sp.edit().putString(KEY_SCHEDULE, gson.toJson(schedule)).apply()
    }

    /** 反填或更新某格课程 name（""= 清空）。 */
    fun setLessonByDay(day: Int, periodIndex1Based: Int, name: String, week: Int) {
        val s = load()
        // Only an entry with the same day, period and week value is replaced; an entry with a
        // different week value in the same cell stays.
        val list = s.lessons.filterNot { it.day == day && it.period == periodIndex1Based && it.week == week }
        val updated = if (name.isBlank()) list
        else list + Lesson(day, periodIndex1Based, name.trim(), week)
        save(s.copy(lessons = updated))
    }

    /** 导入 JSON（完整 Schedule）并立即保存。 */
    fun importJson(json: String): Boolean {
        return runCatching {
            // This return leaves importJson directly, since runCatching is inline; a parse error
            // or a null result gives false.
            val s = gson.fromJson(json, Schedule::class.java) ?: return false
            save(s)
        }.isSuccess
    }

    /**
     * Out-of-range days are clamped: 0 gives 周一 and 9 gives 周日.
     */
    fun dayOfWeekLabel(day: Int): String = Schedule.WEEK_NAMES[(day - 1).coerceIn(0, 6)]

    companion object {
        const val PREFS = "classpilot"
        private const val KEY_SCHEDULE = "schedule"
    }
}
