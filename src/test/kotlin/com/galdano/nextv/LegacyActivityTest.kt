package com.galdano.nextv

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.KeyEvent.*
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galdano.nextv.navigation.MyNavigator
import com.galdano.nextv.navigation.MyNavigator.NavRoute
import com.galdano.nextv.scenes.vod_list.CategoriesBackgroundView
import com.sun.net.httpserver.HttpServer
import core.AppConfig
import core.AppStateManager
import core.AppStore
import di.injection
import java.net.InetSocketAddress
import model.Vod
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import profiles.Profile
import profiles.ProfileResolver

// Runs the main looper until the check holds, or for a while when there is none.
fun idleUntil(check: () -> Boolean = { false }) {
    // At most 40 rounds with a 50 ms sleep each, about two seconds in all. It never fails, so
    // callers make their assertions afterwards.
    repeat(40) {
        // Runs every task queued on the paused main looper before the condition is tested.
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        // The sleep lets work on other threads, such as the update fetch, post its results back to
        // the main looper.
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class LegacyActivityTest {

    private fun start(): ActivityController<LegacyActivity> =
        Robolectric.buildActivity(LegacyActivity::class.java).setup()

    private fun route(activity: LegacyActivity) =
        activity.getNavHostFragment().navController.currentBackStackEntry!!

    @Test
    fun startsOnStartAndNavigatesWithArguments() {
        val activity = start().get()
        // start is the graph's start destination.
        assertEquals("start", route(activity).destination.route)
        MyNavigator.navigate(activity, NavRoute.ChannelInfo(7))
        idleUntil()
        // The back stack keeps the template route, and the argument is parsed back into a Long.
        assertEquals("channelInfo/{channelId}", route(activity).destination.route)
        assertEquals(7L, route(activity).arguments!!.getLong("channelId"))
    }

    // Starts the activity against a server on a free loopback port that answers with the body.
    private fun startWithUpdate(body: String?): LegacyActivity {
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var served = false
        // Every request, whatever its path, gets the body with status 200 and sets served.
        server.createContext("/") { exchange ->
            val bytes = body!!.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            served = true
        }
        // With a null body the server never starts, so the handler is never reached and idleUntil
        // below runs its full rounds.
        if (body != null) server.start()
        val config: AppConfig by injection.instance()
        // Set on the container's AppConfig before the activity starts, so the update check reads
        // this URL.
        config.updateUrl = "http://127.0.0.1:${server.address.port}/update.json"
        val activity = start().get()
        // Waits for the request to arrive, then one more full idle lets the answer reach the
        // dialog.
        idleUntil { served }
        idleUntil()
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0)
        return activity
    }

    private fun update(versionCode: Int, changelog: String) =
        """{"versionCode": $versionCode, $changelog "url": "http://127.0.0.1/nextv.apk"}"""

    /**
     * Null when the latest dialog is hidden. The non-null cast throws when no dialog was ever
     * created.
     */
    private fun shownDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it.isShowing }

    @Test
    fun newerVersionShowsDialogAndOkStartsInstall() {
        // Version 2 is treated as newer here, since a dialog appears.
        val activity = startWithUpdate(update(2, "\"changelog\": \"Faster guide\","))
        val dialog = shownDialog()!!
        assertEquals("An update is available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The message puts the changelog under a Changelog: line.
        assertEquals("Changelog:\nFaster guide", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button closes the dialog before the install intent is checked.
        assertFalse(dialog.isShowing)
        // nextStartedActivity returns the first recorded start, here the VIEW intent for the
        // package URL.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("http://127.0.0.1/nextv.apk", install.dataString)
    }

    @Test
    fun updateBranches() {
        val activity = startWithUpdate(update(2, ""))
        val dialog = shownDialog()!!
        // Without a changelog the message falls back to a fixed sentence.
        assertEquals("A new version of NexTV is ready to install.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil()
        assertFalse(dialog.isShowing)
        // The negative button starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        // The latest dialog is still the same instance, so version 1 created no new dialog.
        startWithUpdate(update(1, "\"changelog\": \"Same\","))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // An unanswered update check also creates no dialog.
        startWithUpdate(null)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    private fun openLink(controller: ActivityController<LegacyActivity>, query: String) {
        // Delivers the link to the running activity as a new intent instead of starting another
        // activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nextv://open?$query")))
        idleUntil()
    }

    @Test
    fun movieLinkSwitchesProfileAndOpensDetails() {
        val profiles: ProfileResolver by injection.instance()
        // Two profiles, so the link has to pick b rather than the first one.
        profiles.profiles += listOf(Profile("a"), Profile("b"))
        val controller = start()
        // type=movie maps to Vod.Type.Movies and movieId to vodId, with playback on.
        openLink(controller, "profileUUID=b&type=movie&movieId=42")
        assertEquals("b", AppStore.currentProfile.value!!.uuid)
        val entry = route(controller.get())
        assertEquals("vodDetails/{type}/{vodId}/{withPlayback}", entry.destination.route)
        // Enum arguments come back from the bundle as Serializable.
        assertEquals(Vod.Type.Movies, entry.arguments!!.getSerializable("type"))
        assertEquals(42L, entry.arguments!!.getLong("vodId"))
        assertTrue(entry.arguments!!.getBoolean("withPlayback"))
    }

    @Test
    fun badLinksDoNotNavigate() {
        val controller = start()
        // An unknown type, a missing id and a non-numeric id each leave the start destination in
        // place.
        for (query in listOf("type=music&movieId=1", "type=series", "type=movie&movieId=x")) {
            openLink(controller, query)
            assertEquals("start", route(controller.get()).destination.route)
        }
    }

    @Test
    fun heldKeyIsSwallowedUntilItsKeyUp() {
        val activity = start().get()
        // Marks the centre key as held.
        activity.lastKeyCode = KEYCODE_DPAD_CENTER
        // A repeat count of 1 makes this a repeated key-down of the held key. It is consumed and
        // the held code stays.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_CENTER, 1)))
        assertEquals(KEYCODE_DPAD_CENTER, activity.lastKeyCode)
        // The matching key-up is consumed and clears the held code.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_DPAD_CENTER)))
        assertNull(activity.lastKeyCode)
        // With nothing held, a first key-down is not consumed.
        assertFalse(activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER)))
        activity.lastKeyCode = KEYCODE_DPAD_CENTER
        // A repeated key-down of a different key than the held one is not consumed.
        assertFalse(activity.dispatchKeyEvent(KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_LEFT, 1)))
    }

    @Test
    fun lifecycleReportsForegroundAndFreesMemory() {
        val controller = start()
        val manager: AppStateManager by injection.instance()
        // setup() resumes the activity, which reports the app as in the foreground.
        assertTrue(manager.isInForeground)
        controller.pause()
        assertFalse(manager.isInForeground)
        controller.resume()
        assertTrue(manager.isInForeground)
        // Nothing is asserted for these two calls. They pass as long as they do not throw.
        controller.get().onTrimMemory(80)
        controller.get().onLowMemory()
        // Runs the rest of the lifecycle through to destruction.
        controller.pause().stop().destroy()
    }

    @Test
    fun backgroundMaskFadesChildrenAcrossSeventyPercentOfRoot() {
        val activity = start().get()
        val root = FrameLayout(activity)
        val view = CategoriesBackgroundView(activity, Robolectric.buildAttributeSet().build())
        view.addView(View(activity).apply { setBackgroundColor(Color.WHITE) })
        // The view is 400 by 300 inside a root that is laid out at 1000 by 500.
        root.addView(view, 400, 300)
        root.measure(1000, 500)
        root.layout(0, 0, 1000, 500)
        // After layout the mask is a gradient along x.
        val shader = view.maskPaint.shader!!
        // Reads LinearGradient's private coordinate fields through reflection. The end is 700,
        // seventy percent of the root's 1000 width, not of the view's 400.
        assertEquals(0f, ReflectionHelpers.getField<Float>(shader, "mX0"))
        assertEquals(700f, ReflectionHelpers.getField<Float>(shader, "mX1"))
        val canvas = Canvas()
        view.draw(canvas)
        // The mask is drawn last, over the child.
        assertEquals(2, shadowOf(canvas).rectPaintHistoryCount)
        // Rect 0 is the child's white background and rect 1 is the mask.
        val mask = shadowOf(canvas).getDrawnRect(1)
        assertSame(view.maskPaint.shader, mask.paint.shader)
        // The mask spans the view's own width of 400, while its gradient is scaled to the root.
        assertEquals(400f, mask.right)
    }
}
