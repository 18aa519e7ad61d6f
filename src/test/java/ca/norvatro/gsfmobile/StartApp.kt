package ca.norvatro.gsfmobile

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (not part of the test suite): starts the app, prints the screen
 * reached and its visible texts, and saves a screenshot to target/start-screen.png when it runs
 * with Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE; Robolectric ships that
 * runtime for Linux x86_64 only, so on Arm the start prints the screen without a screenshot).
 * -Dstart.myLicense=false sets the `myLicense` setting before the start (default: unset, true).
 * If the start ends on a dialog, its button is pressed and the screen it opens printed as well.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.getProperty("start.myLicense")?.let {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("myLicense", it.toBoolean()).commit()
        }
        val screen = AppLauncher.start()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("Screen reached: ${screen.javaClass.name}" + (if (dialog != null) " (with a dialog open)" else ""))
        AppLauncher.visibleTexts(screen).forEach { println("  text: $it") }

        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") screenshot(screen, dialog)
        else println("Screenshot: none (it needs -Drobolectric.graphicsMode=NATIVE, on Linux x86_64)")

        // A dialog left open at the start: its button is pressed, as a user does, and the screen it opens shown.
        if (dialog is AlertDialog) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val next = AppLauncher.follow(screen) ?: return
            println("After the dialog's button \"${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}\": ${next.javaClass.name}")
            AppLauncher.visibleTexts(next).forEach { println("  text: $it") }
        }
    }

    private fun screenshot(screen: android.app.Activity, dialog: android.app.Dialog?) {
        val view = (dialog?.window ?: screen.window).decorView
        val bitmap = Bitmap.createBitmap(screen.window.decorView.width, screen.window.decorView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.window.decorView.draw(canvas)
        if (dialog != null) {
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
        }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
