/*
 * Checks the channel guide dialog end to end under Robolectric. Each test seeds channel 5 and some
 * programs into the container's resolvers and opens ChannelEpg through MyNavigator. It waits until
 * an EpgFragment is on top and its grid has rows, then reads the toolbar, the row texts or the
 * back stack. The tests cover today's programs and the jump to the live player, grouping by day
 * with a sort by start time, and an unknown channel closed by the back key.
 */
package com.galdano.nextv

import android.view.KeyEvent
import android.widget.TextView
import com.galdano.nextv.navigation.MyNavigator
import com.galdano.nextv.navigation.MyNavigator.NavRoute
import com.galdano.nextv.scenes.live_tv.fragments.EpgFragment
import com.galdano.nextv.utils.timeZone
import di.injection
import epg.EpgProgram
import fr.nextv.domain.entities.Channel
import fr.nextv.domain.resolvers.ChannelResolver
import fr.nextv.domain.resolvers.EpgResolver
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toKotlinLocalDate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgFragmentTest {

    /**
     * Each test builds a fresh activity, so every test starts from the start destination.
     */
    private val activity = Robolectric.buildActivity(LegacyActivity::class.java).setup().get()
    /**
     * Midnight at the start of today in the system zone. The fixtures place programs relative to
     * it.
     */
    private val today = LocalDate.now().toKotlinLocalDate().atStartOfDayIn(timeZone)
    private val now = Clock.System.now()

    /**
     * Every program belongs to channel 5, whatever channel the guide is opened for.
     */
    private fun program(title: String, start: Instant, end: Instant) = EpgProgram(5, title, start, end)

    private fun openGuide(channelId: Long, vararg programs: EpgProgram): EpgFragment {
        val channels: ChannelResolver by injection.instance()
        // Only channel 5 is registered, so opening the guide for 99 finds no channel.
        channels.channels += Channel(5, "News")
        val epg: EpgResolver by injection.instance()
        epg.repository.programs += programs
        MyNavigator.navigate(activity, NavRoute.ChannelEpg(channelId))
        val fragments = { activity.getNavHostFragment().childFragmentManager.fragments }
        // The guide is added to the nav host's child fragments. Waiting until it is last means the
        // start screen's fragment is not read by mistake.
        idleUntil { fragments().last() is EpgFragment }
        val fragment = fragments().last() as EpgFragment
        // idleUntil never fails, so for a guide with no programs this simply runs all of its
        // rounds.
        idleUntil { fragment.binding!!.grid.childCount > 0 }
        // One more full idle lets work still pending after the first rows settle.
        idleUntil()
        return fragment
    }

    /**
     * Reads only the rows that are laid out as children, not everything the adapter holds.
     */
    private fun shown(fragment: EpgFragment) =
        (0 until fragment.binding!!.grid.childCount).map { (fragment.binding!!.grid.getChildAt(it) as TextView).text.toString() }

    @Test
    fun guideShowsTodayAndOpensPlayer() {
        // Running now: it started a minute ago and ends in an hour.
        val running = program("Live", now - 1.minutes, now + 1.hours)
        val fragment = openGuide(5, running)
        val toolbar = fragment.binding!!.toolbar
        assertEquals("News", toolbar.title)
        // The subtitle is today's weekday name, two-digit day and short month.
        assertEquals(DateTimeFormatter.ofPattern("EEEE dd MMM").format(LocalDate.now().atStartOfDay()), toolbar.subtitle)
        // Each row reads start time, two spaces, then title, so the text after the two spaces is
        // the title.
        assertEquals(listOf("Live"), shown(fragment).map { it.substringAfter("  ") })
        // Captured before the click, because navigating to the player changes the current entry.
        // The assertions below read this entry's saved state.
        val entry = activity.getNavHostFragment().navController.currentBackStackEntry!!
        fragment.binding!!.grid.getChildAt(0).performClick()
        idleUntil()
        val current = activity.getNavHostFragment().navController.currentDestination!!
        assertTrue(current.route!!.startsWith("livePlayer?"))
        // The click stores the channel id under channel_id and the program under epg in that
        // entry's SavedStateHandle.
        assertEquals(5L, entry.savedStateHandle.get<Long>("channel_id"))
        // A data class equality check, so the stored program must carry the same channel, title
        // and times.
        assertEquals(running, entry.savedStateHandle.get<EpgProgram>("epg"))
    }

    @Test
    fun guideGroupsByDayAndSortsByStart() {
        // Running now and ending a minute from now.
        val running = program("Live", now - 1.minutes, now + 1.minutes)
        // Not in start order. The expected rows are sorted by start below.
        val todays = listOf(
            program("Late", today + 23.hours + 58.minutes, today + 23.hours + 59.minutes),
            running,
            program("Morning", today + 6.hours, today + 7.hours)
        )
        // Tomorrow starts 30 hours after today's midnight, so it falls on the next day and must
        // not appear among today's rows.
        val fragment = openGuide(5, program("Tomorrow", today + 30.hours, today + 31.hours), *todays.toTypedArray())
        // Same pattern and zone as ProgramPresenter, so the expected text matches its rows.
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        val expected = todays.sortedBy { it.start }
            .map { "${time.format(it.start.toJavaInstant())}  ${it.title}" }
        // The order depends on now. At 12:00, for example, the rows are Morning, Live, Late.
        assertEquals(expected, shown(fragment))
    }

    @Test
    fun unknownChannelOpensEmptyAndBackCloses() {
        // No programs, and a channel id that is not registered.
        val fragment = openGuide(99)
        // With no channel found, the toolbar title stays unset.
        assertNull(fragment.binding!!.toolbar.title)
        // Uses the adapter's count, since an empty grid has no children to read.
        assertEquals(0, fragment.binding!!.grid.adapter!!.itemCount)
        // Only the key-up of back is dispatched.
        fragment.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleUntil()
        // Closing the dialog returns to the start destination.
        assertEquals("start", activity.getNavHostFragment().navController.currentDestination!!.route)
    }
}
