package cn.rensario.classpilot.model

/** Mon=1 … Sun=7 */
data class Lesson(val day: Int = 1, val period: Int = 1, val name: String = "", val week: Int = 0)
