/*
 * Sort key on a task's due value, for ordering tasks by their due field.
 */
package cn.rensario.classpilot

import cn.rensario.classpilot.model.TaskItem

object TaskDueKey : (TaskItem) -> Comparable<*> {

    override fun invoke(it: TaskItem) = it.due

}
