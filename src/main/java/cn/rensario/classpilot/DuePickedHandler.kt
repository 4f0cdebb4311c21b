/*
 * Stores a chosen due time in the shared holder so the caller can read it later, and shows it in
 * the view formatted with TaskReminder.FMT.
 */
package cn.rensario.classpilot

import android.widget.TextView

import cn.rensario.classpilot.auto.TaskReminder

import kotlin.jvm.internal.Ref

class DuePickedHandler(
    private val due: Ref.ObjectRef<java.time.LocalDateTime?>,
    private val dueView: TextView
) : (java.time.LocalDateTime) -> Unit {
    override fun invoke(picked: java.time.LocalDateTime) {
        due.element = picked
        dueView.text =
            "截止：${picked.format(TaskReminder.FMT)}"
    }
}
