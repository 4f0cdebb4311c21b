/*
 * Finds the launcher activity through the package manager instead of naming it, runs it through
 * setup() so it is created, started and resumed, then draws its window into a bitmap and saves it
 * as a PNG. NATIVE graphics mode makes Robolectric draw real pixels.
 */
package cn.rensario.classpilot

import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The app's start here, not a test (the pom leaves it out of `mvn test`): Robolectric plays
 * Android, starts the manifest's launcher activity and writes what the screen shows to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1600dp-mdpi")
class Start {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup().get()
        val view = activity.window.decorView
        // At mdpi one dp is one pixel, so the decor view's size is taken directly in pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
