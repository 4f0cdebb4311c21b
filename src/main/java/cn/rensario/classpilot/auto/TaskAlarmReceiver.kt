/*
 * Handles a task alarm by reloading the stored tasks and posting a reminder only if the task still
 * exists and is not done.
 */
package cn.rensario.classpilot.auto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.rensario.classpilot.model.TaskStore

class TaskAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // 0 is the default when the extra is missing, so it marks an alarm with no task.
        val id = intent.getLongExtra("task_id", 0L)

        if (id == 0L) return

        // Reloading here means tasks deleted or finished after scheduling produce no notification.
        val task = TaskStore(context).load().find { it.id == id } ?: return

        if (!task.done) TaskReminder.notifyNow(context, task)

    }

}
