package io.moj.mobile.android.motion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app the way Android does, under Robolectric: the manifest's Application, then the
 * launcher activity, against the stand-in backend (stubs/server). Prints what the screen shows and
 * writes target/screenshot.png.
 * Run with `mvn -q test-compile exec:exec` (see README).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // As the tests run (pom.xml): Retrofit answers on the main thread only on Android's VM
        System.setProperty("java.vm.name", "Dalvik")
        val appInBuild = runCatching { Class.forName("io.moj.mobile.android.motion.App") }.isSuccess
        if (!appInBuild) println("App is not in the build yet: starting a plain Application instead")
        val result = JUnitCore.runClasses(StartAppRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The stand-in backend (stubs/server), set as the app's CUSTOM environment
        val backend = Backend.start()
        backend.pointAppAt(app)
        println("Backend: ${backend.getUrl()} (sign in as ada@example.com / Drive2024!)")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: return println("No launcher activity in the manifest")
        val name = intent.component!!.className
        val cls = runCatching { Class.forName(name) }.getOrNull()
            ?: return println("Launcher $name is not in the build yet")
        @Suppress("UNCHECKED_CAST")
        var activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
        // Follow the screens the app opens itself (the splash hands on to sign-in or home), as Android would
        repeat(5) {
            // The services the app starts run as Android would run them
            val next = AppDriver.settle(20).firstOrNull() ?: return show(activity)
            println("Opens: ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        show(activity)
    }

    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.name}")
        val root = activity.window.decorView
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && !view.text.isNullOrBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppRun {
    @Test
    fun start() = StartApp.launch()
}
