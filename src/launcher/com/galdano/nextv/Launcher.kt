/*
 * Starts the app on the JVM the way the home screen would, then reports which screen it reached.
 * The test asks the package manager for the app's launch intent and builds and starts that
 * activity with Robolectric. It then idles the main looper while waiting for a dialog, and prints
 * the navigation route and the title and message of any shown dialog. main runs the test class
 * through JUnitCore, prints each failure's trace, and exits with 0 on success or 1 otherwise.
 */
package com.galdano.nextv

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

// Starts the app under Robolectric as Android's launcher would, and prints what is on the screen.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! ends the run at once when the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // The cast holds only when the manifest's launcher activity is a LegacyActivity. Any other
        // class fails the run with a ClassCastException.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as LegacyActivity
        // Gives the update check time to answer.
        repeat(2) { idleUntil { ShadowDialog.getLatestDialog() != null } }
        println("Destination: ${activity.getNavHostFragment().navController.currentDestination?.route}")
        // When no dialog was ever created, null passes the nullable cast and the isShowing check
        // below is false, so nothing is printed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        if (dialog?.isShowing == true) {
            println("Dialog: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            println("Message: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
