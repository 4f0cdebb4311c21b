/*
 * Builds the whole screen in code inside a scrolling vertical layout. render() throws every view
 * away and rebuilds it from ScheduleStore, TaskStore, ThemePref and Perms. Every handler follows
 * one order: write through a store, call render(), then run QuietController.tick or TaskReminder
 * scheduling so the silence state and alarms match the new data. onCreate prepares the theme, the
 * notification channel and the alarms. onResume does the rendering, so the first draw and every
 * return to the app show fresh data and grant states.
 */
package cn.rensario.classpilot

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.rensario.classpilot.auto.QuietController
import cn.rensario.classpilot.auto.TaskReminder
import cn.rensario.classpilot.model.Schedule
import cn.rensario.classpilot.model.ScheduleStore
import cn.rensario.classpilot.model.TaskItem
import cn.rensario.classpilot.model.TaskStore
import cn.rensario.classpilot.util.Perms
import cn.rensario.classpilot.util.Qr
import cn.rensario.classpilot.util.ThemePref

import com.google.gson.Gson

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import kotlin.jvm.internal.Ref

/**
 * The one screen: header, week timetable, tasks, settings, permissions and QR share/import, all
 * built in code and rebuilt by render() after each change.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every section appends to this container. It is assigned in onCreate, which the lifecycle
     * always runs before the onResume that first calls render().
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {

        // The night mode must be set before the delegate creates the activity's resources.
        ThemePref.apply(this)

        super.onCreate(savedInstanceState)

        TaskReminder.ensureChannel(this)

        // tick applies the quiet state for the present moment and sets the next boundary alarm.
        // LaunchTest expects a BoundaryReceiver alarm to exist as soon as the screen starts.
        QuietController.tick(this)

        // Sets the reminder alarm again for every stored task at launch, using the current lead
        // setting.
        TaskReminder.scheduleAll(this)

        // setPadding takes pixels, not dp, so the margins shrink on dense screens.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }

        // The background colour resource is looked up here, after ThemePref.apply, so it matches
        // the chosen night mode.
        setContentView(ScrollView(this).apply { setBackgroundColor(getColor(R.color.cp_bg)); addView(root) })

    }

    /** Renders here so that grants changed in the system settings show on return. */
    override fun onResume() {

        super.onResume()

        render()

    }

    /**
     * The schedule is read once and passed to the sections that need it, while the other sections
     * read their own stores. Listeners capture the data of their own render pass, which is why
     * every change rebuilds the screen instead of patching views.
     */
    private fun render() {

        // Without this, each call would append a second copy of every section below the first.
        root.removeAllViews()

        val schedule = ScheduleStore(this).load()

        header(schedule)

        timetable(schedule)

        tasks()

        settings(schedule)

        permissions()

        section("课表分享")

        root.addView(button("分享课表") { shareQr() })

        root.addView(button("导入课表") { importQr() })

    }

    /**
     * Builds the top card from the clock: the date, the weekday, odd or even week, the current or
     * next period, and the number of pending tasks.
     */
    private fun header(s: Schedule) {

        val now = LocalDateTime.now()

        val today = now.toLocalDate()

        val t = now.toLocalTime()

        val period = s.periodAt(t)

        // Lessons are numbered from 1, but periodIndexAt counts from 0, hence the +1: inside the
        // first period the index is 0 and the lesson looked up is number 1. A missing lesson shows
        // "无课".
        val current = if (period != null) {

            "现在：${period.label} ${period.start}-${period.end} ${s.lessonOf(today, s.periodIndexAt(t) + 1)?.name ?: "无课"}"

        } else {

            // Between periods the card shows the next one today. When nextPeriod gives null, it
            // shows that today's periods are over.
            s.nextPeriod(t)?.let { "下一节：${it.label} ${it.start}-${it.end}" } ?: "今天的节次已结束"

        }

        val week = if (s.isOddWeek(today)) "单周" else "双周"

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32); setBackgroundColor(getColor(R.color.cp_hero_start)) }

        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 gives a 0-based
        // index into WEEK_NAMES: Sunday uses index 6.
        box.addView(text("$today ${Schedule.WEEK_NAMES[today.dayOfWeek.value - 1]} · $week", 20f, R.color.cp_on_accent))

        box.addView(text(current, 16f, R.color.cp_on_accent))

        box.addView(text("待完成作业：${TaskStore(this).pending().size}", 14f, R.color.cp_on_accent))

        root.addView(box)

    }

    /**
     * Draws the weekly grid: a header row of weekday labels, then one row per period with seven
     * day cells. Each cell's real date is computed so that lessonOf can apply its odd or even week
     * rule for that day.
     */
    private fun timetable(s: Schedule) {

        section("本周课表")

        val store = ScheduleStore(this)

        val today = LocalDate.now()

        // Weeks run Monday to Sunday. On a Wednesday (value 3) this goes back 2 days; on a Sunday
        // (value 7) it goes back 6.
        val monday = today.minusDays(today.dayOfWeek.value - 1L)

        val nowIndex = s.periodIndexAt(LocalTime.now())

        // An empty corner cell goes above the period column. It is followed by seven day labels,
        // with today's label tinted.
        root.addView(row(listOf(cell("", R.color.cp_surface_alt, R.color.cp_text_secondary)) + (1..7).map {

            cell(store.dayOfWeekLabel(it), if (it == today.dayOfWeek.value) R.color.cp_accent_soft else R.color.cp_surface_alt, R.color.cp_text_secondary)

        }))

        s.periods.forEachIndexed { i, p ->

            val cells = (1..7).map { day ->

                val lesson = s.lessonOf(monday.plusDays(day - 1L), i + 1)

                val isToday = day == today.dayOfWeek.value

                // Only today's column is checked against the period in progress, and nowIndex is
                // compared with the 0-based loop index i.
                val isNow = isToday && i == nowIndex

                val bg = if (isNow) R.color.cp_accent else if (isToday) R.color.cp_accent_soft else R.color.cp_surface

                cell(lesson?.name ?: "", bg, if (isNow) R.color.cp_on_accent else R.color.cp_text_primary).apply {

                    // The dialog opens filled with the cell's current name and week rule. An empty
                    // cell passes an empty name and week 0, shown as "每周".
                    setOnClickListener { editCell(day, i + 1, p.label, lesson?.name ?: "", lesson?.week ?: 0) }

                }

            }

            root.addView(row(listOf(cell("${p.label}\n${p.start}-${p.end}", R.color.cp_surface_alt, R.color.cp_text_secondary)) + cells))

        }

    }

    /**
     * Edits one cell in a dialog. chosenWeek is written by the radio callback and read only when
     * Save is pressed, so it holds the last radio tapped, or the starting rule if none was tapped.
     * Per the hint, saving an empty name clears the cell.
     */
    private fun editCell(day: Int, period: Int, periodLabel: String, name: String, week: Int) {

        val store = ScheduleStore(this)

        val nameField = EditText(this).apply { setText(name); hint = "课程名（留空清除）" }

        var chosenWeek = week

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        box.addView(nameField)

        box.addView(choice(listOf(0 to "每周", 1 to "单周", 2 to "双周"), week) { chosenWeek = it })

        AlertDialog.Builder(this)

            .setTitle("${store.dayOfWeekLabel(day)} $periodLabel")

            .setView(box)

            .setPositiveButton("保存") { _, _ ->

                store.setLessonByDay(day, period, nameField.text.toString(), chosenWeek)

                render()

                // Quiet times follow the lessons, so they may have moved.
                QuietController.tick(this)

            }

            .setNegativeButton("取消", null)

            .show()

    }

    /**
     * Lists tasks sorted by TaskDoneKey, then TaskDueKey. TaskTest expects the pending tasks
     * first, the earlier due date first, and done tasks last.
     */
    private fun tasks() {

        section("作业")

        root.addView(button("添加作业") { addTask() })

        val store = TaskStore(this)

        for (task in store.load().sortedWith(compareBy(TaskDoneKey, TaskDueKey))) {

            // A blank due string is shown as "无".
            val line = "${if (task.done) "✓" else "○"} ${task.subject} · ${task.content}\n截止：${task.due.ifBlank { "无" }}"

            root.addView(text(line, 15f, if (task.done) R.color.cp_text_muted else R.color.cp_text_primary).apply {

                if (task.done) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                setPadding(8, 16, 8, 16)

                setOnClickListener {

                    // toggle returns the updated task, or null when the id is no longer stored.
                    // The reminder is rescheduled for the new state, and TaskTest expects marking
                    // a task done to remove its alarm.
                    store.toggle(task.id)?.let { TaskReminder.schedule(this@MainActivity, it) }

                    render()

                }

                // A long press deletes the task with no confirmation. Returning true consumes the
                // long press, so the click listener does not also toggle the task.
                setOnLongClickListener { store.remove(task.id); render(); true }

            })

        }

    }

    /**
     * Collects subject, content and an optional due time in a dialog. The due time comes from a
     * date picker followed by a time picker.
     */
    private fun addTask() {

        // A mutable holder shared by the picker callback and the Add handler. Its element stays
        // null until a time is picked.
        val due = Ref.ObjectRef<LocalDateTime?>()

        val subject = EditText(this).apply { hint = "科目" }

        val content = EditText(this).apply { hint = "内容" }

        val dueView = text("截止：无", 15f, R.color.cp_text_secondary)

        // Called with the picked time. TaskTest expects dueView to read "截止：" followed by that
        // time in TaskReminder.FMT.
        val onPicked = DuePickedHandler(due, dueView)

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        listOf(subject, content, dueView).forEach { box.addView(it) }

        box.addView(button("选择截止") {

            val d = LocalDate.now()

            // DatePickerDialog counts months from 0, hence monthValue - 1 going in and m + 1
            // coming out: picking December gives m = 11, which becomes month 12. The time picker
            // then opens at 20:00 in 24-hour form.
            DatePickerDialog(this, { _, y, m, day ->

                TimePickerDialog(this, { _, h, min -> onPicked(LocalDateTime.of(y, m + 1, day, h, min)) }, 20, 0, true).show()

            }, d.year, d.monthValue - 1, d.dayOfMonth).show()

        })

        AlertDialog.Builder(this)

            .setTitle("添加作业")

            .setView(box)

            .setPositiveButton("添加") { _, _ ->

                val added = TaskStore(this).add(TaskItem(subject = subject.text.toString().trim(), content = content.text.toString().trim(), due = due.element?.format(TaskReminder.FMT) ?: ""))

                TaskReminder.schedule(this, added)

                render()

            }

            .setNegativeButton("取消", null)

            .show()

    }

    /**
     * Each control saves the moment it changes. The store is read again with load().copy(...)
     * instead of copying s, so changes made since this render are not overwritten by the older
     * snapshot. After saving, tick applies the new rules at once.
     */
    private fun settings(s: Schedule) {

        section("设置")

        val store = ScheduleStore(this)

        root.addView(Switch(this).apply {

            text = "上课自动静音"

            isChecked = s.autoQuiet

            setOnCheckedChangeListener { _, on -> store.save(store.load().copy(autoQuiet = on)); QuietController.tick(this@MainActivity) }

        })

        // numberField reports every keystroke that parses, so typing 120 saves 1, then 12, then
        // 120, and ticks after each one.
        root.addView(numberField("上课前提前静音（秒）", s.leadSeconds) {

            store.save(store.load().copy(leadSeconds = it))

            QuietController.tick(this)

        })

        root.addView(text("静音方式", 14f, R.color.cp_text_secondary))

        val modes = listOf(

            NotificationManager.INTERRUPTION_FILTER_NONE to "完全静音",

            NotificationManager.INTERRUPTION_FILTER_PRIORITY to "仅优先打扰",

            NotificationManager.INTERRUPTION_FILTER_ALARMS to "仅闹钟"

        )

        // Checked from quietFilter() rather than the raw quietMode. LaunchTest shows a stored 0
        // coming back as the full-silence filter, so that radio starts checked.
        root.addView(choice(modes, s.quietFilter()) {

            store.save(store.load().copy(quietMode = it))

            QuietController.tick(this)

        })

        // A lead of 0 turns reminders off, as the label says. scheduleAll moves every existing
        // alarm: with 60, TaskTest expects the alarm at the due time minus 60 minutes.
        root.addView(numberField("作业提前提醒（分钟，0 为关闭）", TaskReminder.leadMinutes(this).toInt()) {

            TaskReminder.setLeadMinutes(this, it)

            TaskReminder.scheduleAll(this)

        })

        root.addView(text("主题", 14f, R.color.cp_text_secondary))

        val themes = listOf(ThemePref.FOLLOW, ThemePref.LIGHT, ThemePref.DARK).map { it to ThemePref.label(it) }

        // SettingsTest shows that choosing dark recreates the activity in night mode.
        root.addView(choice(themes, ThemePref.get(this)) { ThemePref.applyNow(this, it) })

    }

    /**
     * Shows one row per permission. A grant button appears only when the permission is missing and
     * the row has a way to request it.
     */
    private fun permissions() {

        section(if (Perms.allGranted(this)) "权限：已全部授予" else "权限：有未授予项")

        permission("通知", Perms.notif(this)) {

            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
            // versions the button does nothing. A new grant shows when onResume renders again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        }

        permission("精确闹钟", Perms.exact(this)) { QuietController.requestExactAlarm(this) }

        permission("勿扰权限", Perms.dnd(this)) { QuietController.openDndSettings(this) }

        // The code offers no request for the battery exemption, so its state is shown only.
        permission("忽略电池优化", Perms.battery(this), null)

    }

    private fun permission(name: String, granted: Boolean, grant: (() -> Unit)?) {

        root.addView(text("$name：${if (granted) "已授权" else "未授权"}", 15f, if (granted) R.color.cp_success else R.color.cp_warn))

        if (!granted && grant != null) root.addView(button("授予$name") { grant() })

    }

    /**
     * Serialises the saved schedule to JSON with Gson, wraps it with Qr.pack and draws that text
     * as a QR bitmap. importQr runs the same path in reverse.
     */
    private fun shareQr() {

        val image = ImageView(this).apply { setImageBitmap(Qr.bitmap(Qr.pack(Gson().toJson(ScheduleStore(this@MainActivity).load())))) }

        AlertDialog.Builder(this).setTitle("扫码导入课表").setView(image).setPositiveButton("关闭", null).show()

    }

    /**
     * There are three outcomes. If Qr.unpack returns null, the text is not this app's format. If
     * importJson returns false, the JSON was rejected, and QrTest shows the stored schedule is
     * kept. On success, the screen is redrawn and tick runs, because the lessons and so the quiet
     * times have changed.
     */
    private fun importQr() {

        val field = EditText(this).apply { hint = "粘贴扫码得到的 CP1: 文本" }

        AlertDialog.Builder(this)

            .setTitle("导入课表")

            .setView(field)

            .setPositiveButton("导入") { _, _ ->

                val json = Qr.unpack(field.text.toString())

                if (json == null) {

                    Toast.makeText(this, "不是本应用的课表二维码", Toast.LENGTH_SHORT).show()

                } else if (!ScheduleStore(this).importJson(json)) {

                    Toast.makeText(this, "课表导入失败", Toast.LENGTH_SHORT).show()

                } else {

                    render()

                    QuietController.tick(this)

                }

            }

            .setNegativeButton("取消", null)

            .show()

    }

    private fun section(title: String) {

        root.addView(text(title, 18f, R.color.cp_accent_text).apply { setPadding(0, 32, 0, 8) })

    }

    /**
     * TextView.textSize takes sp. color is a resource id, resolved through getColor so it follows
     * the current theme.
     */
    private fun text(value: String, sizeSp: Float, color: Int) = TextView(this).apply {

        text = value

        textSize = sizeSp

        setTextColor(getColor(color))

    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {

        text = label

        setOnClickListener { onClick() }

    }

    /**
     * A width of 0 with weight 1 splits the row evenly among its eight cells. The 1-pixel margins
     * let the row's divider colour show through as grid lines.
     */
    private fun cell(value: String, bg: Int, fg: Int) = text(value, 12f, fg).apply {

        setBackgroundColor(getColor(bg))

        setPadding(4, 12, 4, 12)

        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { setMargins(1, 1, 1, 1) }

    }

    private fun row(cells: List<View>) = LinearLayout(this).apply {

        setBackgroundColor(getColor(R.color.cp_divider))

        cells.forEach { addView(it) }

    }

    /** One radio button per (value, label); the one whose value is current starts checked. */
    private fun choice(options: List<Pair<Int, String>>, current: Int, onPick: (Int) -> Unit) = RadioGroup(this).apply {

        orientation = RadioGroup.HORIZONTAL

        for ((value, label) in options) {

            // Picks are reported from clicks, not from check changes, so setting isChecked while
            // building does not fire onPick. RadioGroup keeps only one button checked.
            addView(RadioButton(context).apply {

                text = label

                isChecked = value == current

                setOnClickListener { onPick(value) }

            })

        }

    }

    /** A number field; each change that parses is handed on. */
    private fun numberField(label: String, value: Int, onChange: (Int) -> Unit): View {

        // A default LinearLayout is horizontal, so the label and the field sit side by side.
        // TaskTest finds the field as the second child of the label's parent.
        val box = LinearLayout(this)

        box.addView(text(label, 14f, R.color.cp_text_secondary))

        box.addView(EditText(this).apply {

            inputType = InputType.TYPE_CLASS_NUMBER

            // The starting value is set before the watcher is added, so filling the field does not
            // trigger a save.
            setText(value.toString())

            addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Empty or non-numeric text gives null and is ignored, so clearing the field keeps
                // the last saved number.
                override fun afterTextChanged(s: Editable?) { s.toString().toIntOrNull()?.let(onChange) }

            })

        })

        return box

    }

}
