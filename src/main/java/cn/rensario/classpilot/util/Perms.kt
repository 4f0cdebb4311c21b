/*
 * Checks whether each runtime prerequisite is granted: notifications, exact alarms, do-not-disturb
 * access and exemption from battery optimization. The alarm and do-not-disturb checks are
 * delegated to QuietController.
 */
package cn.rensario.classpilot.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import cn.rensario.classpilot.auto.QuietController

/** 运行所需权限自检。 */
object Perms {
    /** 通知（13+ 需运行时授权）。 */
    fun notif(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** 精确闹钟授权。 */
    fun exact(ctx: Context): Boolean = QuietController.canExactAlarm(ctx)

    /** 勿扰静音授权。 */
    fun dnd(ctx: Context): Boolean = QuietController.dndGranted(ctx)

    /** 电池优化白名单。 */
    fun battery(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

    /**
     * True only when all four checks pass; evaluation stops at the first one that fails.
     */
    fun allGranted(ctx: Context): Boolean = notif(ctx) && exact(ctx) && dnd(ctx) && battery(ctx)
}
