/*
 * Runs the app interactively: it starts the local API server, points the app at it, launches
 * MainActivity and then follows a command file line by line until quit. After each command it
 * advances the main looper by the real time that has passed, and writes the screen as a PNG plus a
 * text file of its visible strings.
 */
package com.zalrabex.bamquill

import android.net.Uri
import android.os.Looper
import com.zalrabex.bamquill.api.BamquillApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start (README): MainActivity under Robolectric on the screen stand-in until "quit", taking
 * the commands appended to the file -Dbamquill.run names.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // createNewFile leaves an existing file as it is, so commands already in it are replayed
        // from the first line.
        val commands = File(System.getProperty("bamquill.run", "target/commands.txt")).apply { createNewFile() }
        val png = File(System.getProperty("bamquill.png", "target/screen.png"))
        System.setProperty("bamquill.api.url", BamquillApiServer().start())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get().composeScreen!!
        var clock = System.currentTimeMillis()
        fun shot(write: Boolean = true) {
            // The looper's clock follows real time, so delays run out.
            val now = System.currentTimeMillis()
            // The looper's clock is moved on by the real milliseconds since the last shot, so
            // delays posted by the app expire on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            if (!write) return screen.frame()
            png.writeBytes(screen.renderPng())
            // The texts go beside the image, e.g. target/screen.png gives target/screen.txt.
            File(png.path.removeSuffix(".png") + ".txt").writeText(screen.texts().joinToString("\n"))
        }
        repeat(5) { shot() }
        println("Bamquill is running: commands go to ${commands.absolutePath}, the screen to ${png.absolutePath}")
        commands.bufferedReader().use { input ->
            var last = 0L
            while (true) {
                val line = input.readLine()
                if (line == null) {
                    // At the file's current end, readLine gives null; the loop keeps polling every
                    // 20 ms, rewriting the files at most about once a second and otherwise only
                    // drawing.
                    if (System.currentTimeMillis() - last > 1000) { shot(); last = System.currentTimeMillis() } else shot(false)
                    Thread.sleep(20)
                    continue
                }
                val word = line.substringBefore(' ').trim()
                val rest = line.substringAfter(' ', "").trim()
                // done reports whether the command had an effect: press, type and pick return
                // false when nothing matched, and an unknown word also gives false, while an empty
                // line gives true.
                val done = when (word) {
                    "quit" -> break
                    "tap" -> rest.split(' ').let { screen.tap(it[0].toFloat(), it[1].toFloat()); true }
                    "swipe" -> rest.split(' ').map { it.toFloat() }.let { screen.swipe(it[0], it[1], it[2], it[3]) { shot(false) }; true }
                    "hold" -> rest.split(' ').let { screen.longPress(it[0].toFloat(), it[1].toFloat()) { Thread.sleep(800); shot() }; true }
                    "press" -> screen.tapText(rest)
                    "type" -> screen.type(rest)
                    "pick" -> screen.deliverResult(Uri.fromFile(File(rest).absoluteFile))
                    "wait" -> { val end = System.currentTimeMillis() + (rest.toLongOrNull() ?: 500); while (System.currentTimeMillis() < end) { shot(false); Thread.sleep(20) }; true }
                    else -> word.isEmpty()
                }
                // Five written frames let the screen settle after the command before it is
                // reported.
                repeat(5) { shot() }
                println("> $line${if (done) "" else "  (nothing to do)"}")
                last = System.currentTimeMillis()
            }
        }
        controller.pause().stop().destroy()
    }
}
