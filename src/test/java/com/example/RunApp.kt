/*
 * Launches MainActivity against StubServer, waits for the catalog request, then prints every Text
 * and ContentDescription of the unmerged semantics tree and writes a PNG of the window.
 * GraphicsMode NATIVE makes Robolectric actually render views, so drawing the decor view yields
 * pixels, and the xxhdpi qualifiers fix the image size.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.example.data.DramaRepository
import com.example.stubs.StubServer
import com.example.ui.theme.DramaDarkBg
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric with the stand-in servers of stubs/,
 * printing what the first screen shows and saving target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    /**
     * No data or state reset here, unlike the tests: it runs on whatever the server and storage
     * hold.
     */
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits up to 30 s for the catalog request to be received, then for idle, so the printed
        // contents can include what the sync brought.
        compose.waitUntil(30_000) { StubServer.requestsTo("catalog.example").any { it.path == "/api/catalog" } }
        compose.waitForIdle()
        println("Catalog: ${DramaRepository.getAllSeries().size} series, Shorts feed: ${DramaRepository.currentShortsFeed.value.size} shorts")
        println("First screen shows:")
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val texts = mutableListOf<String>()
            // Depth-first over the unmerged tree, so texts inside merged buttons are listed one by
            // one; descriptions are bracketed to tell them apart from visible text.
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
                node.children.forEach(::walk)
            }
            walk(root)
            texts.forEach { println("  $it") }
        }
        val file = File("target/screenshot.png")
        val view = compose.activity.window.decorView
        val window = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, which owns the view hierarchy.
        compose.runOnUiThread { view.draw(Canvas(window)) }
        // Robolectric leaves the video's TextureView transparent; a device shows the dark background
        // there before the first frame.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { eraseColor(DramaDarkBg.toArgb()) }
        // Drawing the window over a bitmap filled with DramaDarkBg gives transparent areas that
        // color.
        Canvas(bitmap).drawBitmap(window, 0f, 0f, null)
        // PNG is lossless, so the quality argument has no effect; the relative path resolves
        // against the working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
