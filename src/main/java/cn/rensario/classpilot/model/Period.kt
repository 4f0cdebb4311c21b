package cn.rensario.classpilot.model

/** 节次：start/end 为 HH:mm */
data class Period(val label: String = "第1节", val start: String = "07:50", val end: String = "08:35")
