/*
 * Captures what the phone app shows after loading. It waits until the day list, the empty state or
 * an error appears, then draws the activity's window into a PNG and prints every text node it
 * finds.
 */
package com.renrarex.peas.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric as the app's host (scripts/start.sh runs it beside the stand-in server): launches
 * PhoneActivity with the app's own settings, waits for the day, writes target/screen.png and
 * prints the screen's texts. Not a test; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @get:Rule val rule = createAndroidComposeRule<PhoneActivity>()

    /**
     * The unmerged tree yields each Text node's strings separately, and they are flattened into
     * one list.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun run() {
        rule.waitUntil(60_000) {
            // The regex accepts "1 clip" or "12 clips" but not "0 clips". The other two texts mean
            // loading ended empty or with an error.
            texts().any { it.matches(Regex("[1-9]\\d* clips?")) || it == "No recordings yet" || it == "Retry" }
        }
        val root = rule.activity.window.decorView
        // The bitmap is sized to the decor view, and native graphics mode makes the draw produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, so the file lands under the working directory's target folder.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (target/screen.png):\n" + texts().joinToString("\n"))
    }
}
