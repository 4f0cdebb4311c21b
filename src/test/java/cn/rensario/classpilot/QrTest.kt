/*
 * Robolectric tests of schedule sharing. The share dialog's image must equal a freshly made QR of
 * the saved schedule. Import goes through the dialog: unwrapped JSON is refused and packed text
 * replaces the schedule. Qr.unpack's input checks and ScheduleStore's handling of broken JSON are
 * tested directly.
 */
package cn.rensario.classpilot

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView

import cn.rensario.classpilot.model.Lesson
import cn.rensario.classpilot.model.Schedule
import cn.rensario.classpilot.model.ScheduleStore
import cn.rensario.classpilot.util.Qr

import com.google.gson.Gson

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class QrTest {

    @get:Rule val screen = MainScreen()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun shareShowsQrOfSavedSchedule() {
        ScheduleStore(ctx).save(lessonNow("历史"))
        screen.root().find("分享课表").performClick()
        val image = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ImageView
        val expected = Qr.bitmap(Qr.pack(Gson().toJson(ScheduleStore(ctx).load())))
        // sameAs compares pixels, so QR drawing must give identical bitmaps for identical text.
        assertTrue((image.drawable as BitmapDrawable).bitmap.sameAs(expected))
    }

    @Test
    fun importReplacesScheduleAndRejectsForeignText() {
        val root = screen.root()
        // Drives the import dialog as a user would. Idling lets posted work, such as the toast and
        // the redraw, finish before the asserts.
        fun paste(text: String) {
            root.find("导入课表").performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Plain JSON lacks the pack wrapper, so unpack refuses it and the stored schedule stays
        // the default.
        paste(Gson().toJson(lessonNow("地理")))
        assertEquals("不是本应用的课表二维码", ShadowToast.getTextOfLatestToast())
        assertEquals(Schedule(), ScheduleStore(ctx).load())
        paste(Qr.pack(Gson().toJson(lessonNow("地理"))))
        assertEquals(lessonNow("地理"), ScheduleStore(ctx).load())
        // After a successful import the redrawn grid shows the imported lesson's name.
        root.find("地理")
    }

    @Test
    fun unpackRejectsMissingPrefixAndBadBase64() {
        // Whitespace around the packed text is trimmed, a lowercase prefix is refused, and text
        // that is not valid Base64 gives null instead of throwing.
        assertEquals("{}", Qr.unpack("  " + Qr.pack("{}") + "\n"))
        assertNull(Qr.unpack("cp1:e30="))
        assertNull(Qr.unpack("CP1:e"))
    }

    @Test
    fun importAndLoadSurviveMalformedJson() {
        val store = ScheduleStore(ctx)
        val saved = Schedule(lessons = listOf(Lesson(1, 1, "音乐")))
        store.save(saved)
        // Truncated JSON and a literal null are both rejected, and the saved schedule stays as it
        // was.
        assertFalse(store.importJson("{"))
        assertFalse(store.importJson("null"))
        assertEquals(saved, store.load())
        // A corrupt stored value makes load fall back to a default Schedule instead of throwing.
        ctx.getSharedPreferences(ScheduleStore.PREFS, Context.MODE_PRIVATE).edit().putString("schedule", "[1").commit()
        assertEquals(Schedule(), store.load())
    }
}
