/*
 * The host that starts the app under Robolectric, shared by every test and by the README's start
 * command: it launches SplashActivity as the launcher does, lets the splash run out, and starts
 * the MainActivity that the splash asked for.
 */
package com.example.playertv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.playertv.ui.splash.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

object AppHost {
    /** Runs the main looper for [millis] of app time, a frame at a time. */
    fun idle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 50).toInt()) { looper.idleFor(Duration.ofMillis(50)) }
        looper.idle()
    }

    /** Starts the app from its launcher activity and returns the MainActivity it lands in. */
    fun start(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The animations run on frames of the looper's clock; its closing delay() runs on
        // kotlinx's default executor, in real time.
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(splash.get()).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            idle(100)
            Thread.sleep(20)
        }
        val next = shadowOf(splash.get()).nextStartedActivity
            ?: error("the splash started no activity")
        check(next.component?.className == MainActivity::class.java.name) { "the splash started $next" }
        splash.pause().stop().destroy()
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { idle(500) }
    }

    /** The texts on screen, in layout order. */
    fun texts(activity: android.app.Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the activity's window into target/screens/[name].png. */
    fun screenshot(activity: android.app.Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
