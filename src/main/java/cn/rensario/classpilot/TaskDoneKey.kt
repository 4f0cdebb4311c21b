/*
 * Sort key on a task's done flag: false orders before true, so unfinished tasks come first.
 */
package cn.rensario.classpilot

import cn.rensario.classpilot.model.TaskItem

object TaskDoneKey : (TaskItem) -> Comparable<*> {

    override fun invoke(it: TaskItem) = it.done

}
