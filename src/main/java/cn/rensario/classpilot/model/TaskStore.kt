/*
 * Keeps all tasks as one JSON array under a single key in the private preferences file, so every
 * change reloads the whole list, builds a changed copy and writes the full list back. A missing
 * key or JSON that fails to parse reads as an empty list.
 */
package cn.rensario.classpilot.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 任务的本地存取。 */
class TaskStore(context: Context) {
    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences("classpilot", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): List<TaskItem> {
        val raw = sp.getString(KEY_TASKS, null) ?: return emptyList()
        // A parse failure is caught here, so callers get an empty list instead of an exception.
        return runCatching {
            gson.fromJson<List<TaskItem>>(raw, object : TypeToken<List<TaskItem>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun save(items: List<TaskItem>) {
        // apply() writes in the background, but a following load in the same process already sees
        // the new string.
        sp.edit().putString(KEY_TASKS, gson.toJson(items)).apply()
    }

    fun add(item: TaskItem): TaskItem {
        val items = load()
        // Id 0 means unassigned; the current epoch millisecond becomes the id, or one past the
        // largest id in use, so two tasks added within one millisecond keep apart.
        val withId = if (item.id == 0L) item.copy(id = maxOf(System.currentTimeMillis(), (items.maxOfOrNull { it.id } ?: 0L) + 1)) else item
        save(items + withId)
        return withId
    }

    /**
     * Returns null and saves nothing when no task has this id; otherwise it flips done and returns
     * the updated copy.
     */
    fun toggle(id: Long): TaskItem? {
        val items = load()
        val t = items.firstOrNull { it.id == id } ?: return null
        val updated = t.copy(done = !t.done)
        save(items.map { if (it.id == id) updated else it })
        return updated
    }

    /**
     * An unknown id leaves the list unchanged, but it is still written back.
     */
    fun remove(id: Long) = save(load().filterNot { it.id == id })

    fun pending(): List<TaskItem> = load().filter { !it.done }

    companion object {
        private const val KEY_TASKS = "tasks"
    }
}
