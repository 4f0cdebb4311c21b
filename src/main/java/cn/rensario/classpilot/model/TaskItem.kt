package cn.rensario.classpilot.model

/** 任务。due 为空表示无截止。 */
data class TaskItem(
    val id: Long = 0,
    val subject: String = "",
    val content: String = "",
    val due: String = "",
    val done: Boolean = false
)
