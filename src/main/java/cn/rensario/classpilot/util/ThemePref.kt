/*
 * Stores a three-state theme choice under its own key in the same "classpilot" preferences file
 * that TaskStore uses, and maps it onto AppCompat's default night mode. apply pushes the stored
 * mode only when it differs from the last mode pushed in this process. applyNow saves, pushes and
 * records the mode unconditionally.
 */
package cn.rensario.classpilot.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * 亮/暗色主题三态偏好：跟随系统 / 浅色 / 深色。
 *
 * 单例持久化，支持立即生效（setDefaultNightMode）；带 [applied] 缓存避免重复触发。
 */
object ThemePref {
    private const val PREFS = "classpilot"
    private const val KEY = "themeMode"

    /** 跟随系统（默认）。 */
    const val FOLLOW = 0
    /** 强制浅色。 */
    const val LIGHT = 1
    /** 强制深色。 */
    const val DARK = 2

    /**
     * -1 matches no mode, so the first apply always calls setDefaultNightMode.
     */
    @Volatile private var applied: Int = -1

    /**
     * Out-of-range stored values are clamped: a stored 5 reads as DARK and -3 reads as FOLLOW.
     */
    fun get(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, FOLLOW).coerceIn(FOLLOW, DARK)

    /** 仅持久化，立即生效走 [apply]/[applyNow]。 */
    fun set(ctx: Context, mode: Int) {
        // No clamping happens on write; get clamps on read.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, mode).apply()
    }

    /** 三态 → AppCompatDelegate 夜间常量。 */
    fun nightModeOf(mode: Int): Int = when (mode) {
        LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    fun label(mode: Int): String = when (mode) {
        LIGHT -> "浅色"
        DARK -> "深色"
        else -> "跟随系统"
    }

    /** 同步当前偏好到 AppCompatDelegate（仅模式变化时）。 */
    fun apply(ctx: Context) {
        val want = get(ctx)
        if (applied == want) return
        applied = want
        AppCompatDelegate.setDefaultNightMode(nightModeOf(want))
    }

    /** 立即生效并持久化。 */
    fun applyNow(ctx: Context, mode: Int) {
        set(ctx, mode)
        // Recording the mode makes a later apply return early while the stored value is unchanged.
        applied = mode
        AppCompatDelegate.setDefaultNightMode(nightModeOf(mode))
    }
}
