package brarorex.nextgen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start command's launcher (README), not a test: surefire runs it only when asked with
 * -Dtest=StartApp. It does the host's part: starts the stand-in servers, runs the app under
 * Robolectric (launchApp) with the main looper running, then prints what the current screen shows
 * and saves target/screenshots/start.png where the machine can draw one (x86).
 * -Dstart.login=1001 (and -Dstart.password=demo123) starts with that account restored from saved
 * state; -Dstart.seconds=N runs the looper N seconds (default 5).
 */
@RunWith(StartApp.Host::class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
class StartApp {

    /** Robolectric with real graphics on x86 (native graphics are not available on Arm). */
    class Host(testClass: Class<*>) : RobolectricTestRunner(testClass.also {
        if (canDraw) System.setProperty("robolectric.graphicsMode", "NATIVE")
    })

    companion object {
        val canDraw = System.getProperty("os.arch") in setOf("amd64", "x86_64")
    }

    @Test
    fun start() {
        TestServers.ensureStarted()
        val login = System.getProperty("start.login")
        val controller = if (login.isNullOrEmpty()) launchApp()
        else launchLoggedIn(login.toLong(), System.getProperty("start.password", "demo123"))
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "5").toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val activity = controller.get()
        val screen = currentDestinationId(activity)?.let { activity.resources.getResourceEntryName(it) }
        println("Screen: $screen")
        val decor = activity.window.decorView
        printTexts(decor)
        if (canDraw) {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        else if (view !is ViewGroup && !view.contentDescription.isNullOrBlank()) println("  [${view.contentDescription}]")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
