package com.galdano.nextv

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.widget.TextView

// Starts the app under Robolectric as Android's launcher would, and prints what is on the screen.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as LegacyActivity
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("Application: ${app.javaClass.name}")
        println("Destination: ${activity.getNavHostFragment().navController.currentDestination?.route}")
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog is AlertDialog && dialog.isShowing) {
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
