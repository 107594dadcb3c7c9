package com.zalroren.partner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.zalroren.partner.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (not a test): starts the backend's stand-in, launches the app's launcher
 * activity under Robolectric (its host here) and shows what each screen holds, as text and as
 * target/screen.png. Then it reads lines from the console: `tap <text>`, `type <hint>=<value>`,
 * `back`, or an empty line to stop. Sign-in codes appear on the stand-in's console.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun run() {
        val screens = ArrayDeque<Activity>(listOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
        val input = System.`in`.bufferedReader()
        while (true) {
            settle(800)
            // Follows the screen the app opened last, as the host would bring it to the front.
            val next = screens.last().started()
            if (next != null && next.component == null) println("(handed to the host: $next)")
            if (next?.component != null) {
                screens.add(Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                    .setup().get())
                settle(800)
            }
            screens.removeAll { it.isFinishing && it != screens.last() }
            val screen = screens.last()
            later(3)
            println("\n== ${screen.javaClass.simpleName} ==\n${screen.shown().trim()}")
            draw(screen)
            print("\n> ")
            val line = input.readLine()?.trim().orEmpty()
            runCatching {
                when {
                    line.isEmpty() -> return
                    line == "back" -> { screen.finish(); screens.removeLast() }
                    line.startsWith("tap ") -> screen.click(line.removePrefix("tap "))
                    line.startsWith("type ") -> line.removePrefix("type ").split("=", limit = 2).let { screen.type(it[0], it[1]) }
                }
            }.onFailure { println(it.message) }
        }
    }

    private fun draw(screen: Activity) = runCatching {
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(drawn to target/screen.png)")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
