/*
 * Robolectric tests of the settings and permission sections as a user taps them. They check that
 * the silence switch and mode are saved and applied at once, and that choosing dark recreates the
 * activity with night resources. Permission rows must change after grants when the activity
 * resumes. ThemePref's clamping and its skip of an unchanged mode are checked directly. Theme
 * tests reset to follow-system at the end, because AppCompatDelegate's default night mode is
 * global to the process.
 */
package cn.rensario.classpilot

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import androidx.appcompat.app.AppCompatDelegate

import cn.rensario.classpilot.model.ScheduleStore
import cn.rensario.classpilot.util.ThemePref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule val screen = MainScreen()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun quietSwitchAndModeAreSavedAndApplied() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        ScheduleStore(ctx).save(lessonNow())
        val root = screen.root()
        // A lesson is running now, so launching alone already silences with the default
        // full-silence filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        root.find("仅闹钟").performClick()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, ScheduleStore(ctx).load().quietMode)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        // Turning the switch off saves autoQuiet = false and restores the ALL filter at once.
        root.find("上课自动静音").performClick()
        assertFalse(ScheduleStore(ctx).load().autoQuiet)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    @Test
    fun darkThemeRecreatesInNightMode() {
        // The controller is kept because the theme change replaces its activity. After idling,
        // get() returns the new instance, and the first one must be destroyed.
        val controller = screen.start()
        val first = controller.get()
        first.window.decorView.find("深色").performClick()
        assertEquals(ThemePref.DARK, ThemePref.get(ctx))
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertTrue(first.isDestroyed)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // cp_bg must now resolve to its night value.
        assertEquals(0xFF12161C.toInt(), activity.getColor(R.color.cp_bg))
        ThemePref.applyNow(ctx, ThemePref.FOLLOW)
    }

    @Test
    fun permissionRowsFollowGrantsAndDndButtonOpensSettings() {
        val controller = screen.start()
        val activity = controller.get()
        // Nothing is granted at first, and the 勿扰权限 button must open the system notification
        // policy access screen.
        activity.window.decorView.find("通知：未授权")
        activity.window.decorView.find("授予勿扰权限").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // All four grants are set through shadows. pause().resume() then runs onResume, whose
        // render rebuilds the rows on the same activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        shadowOf(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(ctx.packageName, true)
        controller.pause().resume()
        val root = activity.window.decorView
        listOf("权限：已全部授予", "通知：已授权", "精确闹钟：已授权", "勿扰权限：已授权", "忽略电池优化：已授权").forEach { root.find(it) }
    }

    @Test
    fun themeGetClampsAndApplySkipsUnchangedMode() {
        // Stored values outside the known range are clamped: 5 reads as DARK and -3 as FOLLOW.
        ThemePref.set(ctx, 5)
        assertEquals(ThemePref.DARK, ThemePref.get(ctx))
        ThemePref.set(ctx, -3)
        assertEquals(ThemePref.FOLLOW, ThemePref.get(ctx))
        ThemePref.applyNow(ctx, ThemePref.LIGHT)
        ThemePref.set(ctx, ThemePref.DARK)
        ThemePref.apply(ctx)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // DARK was already applied by the previous apply, so applying the same preference again
        // leaves the delegate's mode alone, even though it was set to NO in between.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        ThemePref.apply(ctx)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        ThemePref.applyNow(ctx, ThemePref.FOLLOW)
    }
}
