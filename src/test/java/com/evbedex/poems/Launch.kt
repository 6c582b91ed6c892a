/*
 * Builds the activity that the launcher intent names, with a full create, start and resume setup.
 * It then walks the decor view tree depth-first to print the shown texts, and draws that same tree
 * into an ARGB bitmap that it writes out as PNG.
 */
package com.evbedex.poems

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start of the app, run only by the README's start command: does what Android's launcher does
 * (resolves the launcher intent from the packaged manifest and launches that activity) under
 * Robolectric, prints the texts its screen shows and saves the screen as target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the !! turns that into an immediate failure.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        val root = activity.window.decorView
        println("Launched ${intent.component!!.flattenToShortString()}")
        printTexts(root)
        // setup() has already run layout, so the decor view has its real size here; createBitmap
        // throws if either side is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/launch.png")
    }

    private fun printTexts(v: View) {
        // isShown also checks every ancestor's visibility, so text inside a hidden parent is
        // skipped.
        if (v is TextView && v.isShown && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
