/*
 * Finds the manifest's launcher activity through its launch intent, builds it with Robolectric's
 * setup() so it is created, started and resumed, then walks the window's view tree depth-first and
 * prints each visible TextView, using the hint in brackets when the text is empty.
 */
package com.belvetec.ang

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start (README): the manifest's launcher activity, run in Robolectric through the
 * Application the manifest names, with the stub server behind the app's fixed URLs. Prints the
 * texts on screen. Not part of the test suite.
 */
class VixStart : AppTestBase() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Stub server: $base")
        println("On screen (${launcher.simpleName}):")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // An invisible or gone view ends the walk for its whole subtree, so its children are never
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "[$it]" }.orEmpty() }
            if (text.isNotBlank()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
