/*
 * Shows one channel's programme guide for a single day in a dialog, and opens the player when a
 * programme is picked. onCreate loads the channel and all its programmes off the main thread. It
 * groups the programmes by day in the app time zone and publishes both results into state flows.
 * launchRestartableJobs collects those flows and pushes the day's list, the channel name and the
 * formatted date into the grid and toolbar on the main thread.
 */
package com.galdano.nextv.scenes.live_tv.fragments

import android.os.Bundle
import androidx.activity.ComponentDialog
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galdano.nextv.databinding.FragmentEpgBinding
import com.galdano.nextv.utils.BindingDialogFragment
import com.galdano.nextv.utils.runInBackground
import com.galdano.nextv.utils.runOnMain
import com.galdano.nextv.utils.timeZone
import core.injection
import epg.EpgProgram
import fr.nextv.domain.entities.Channel
import fr.nextv.domain.resolvers.ChannelResolver
import fr.nextv.domain.resolvers.EpgResolver
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toJavaZoneId
import navigation.Destination
import navigation.navigate
import org.kodein.di.instance
import widgets.BackKeyListener
import widgets.ProgramPresenter

class EpgFragment : BindingDialogFragment<FragmentEpgBinding>(FragmentEpgBinding::inflate) {

    private val channelResolver: ChannelResolver by injection.di.instance()

    private val selectedChannel = MutableStateFlow<Channel?>(null)
    /**
     * Keys are midnight of each day in the app time zone; empty until loading finishes.
     */
    private val programsByDay = MutableStateFlow<Map<LocalDateTime, List<EpgProgram>>>(emptyMap())
    private val epgAdapter = ArrayObjectAdapter(
        ProgramPresenter { epgProgram ->
            findNavController().apply {
                // Both values go into the current entry's saved state before navigating.
                // channel_id is null if the channel has not loaded yet.
                currentBackStackEntry!!.savedStateHandle["channel_id"] = selectedChannel.value?.id
                this.currentBackStackEntry!!.savedStateHandle["epg"] = epgProgram
                navigate(Destination.Player)
            }
        }
    )
    private val subtitleFormatter = DateTimeFormatter.ofPattern("EEEE dd MMM", Locale.getDefault())
    /**
     * Midnight today; both the subtitle and the list lookup follow this value.
     */
    private val dateFlow = MutableStateFlow(LocalDate.now().atStartOfDay())
    /**
     * The key must be a start-of-day value built the same way as the keys of programsByDay, or the
     * lookup misses. A day with no programs gives an empty list.
     */
    private val itemsFlow = combine(dateFlow, programsByDay) { date, epgs ->
        epgs[date].orEmpty()
    }

    override fun onBindingViewCreated(binding: FragmentEpgBinding, dialog: ComponentDialog) {
        binding.grid.apply {
            setItemSpacing(16.dp)
            adapter = ItemBridgeAdapter(epgAdapter)
        }
        dialog.setOnKeyListener(BackKeyListener(this))
    }

    override fun launchRestartableJobs(scope: CoroutineScope) {
        // Each collector runs on IO and switches to main only to touch views; collectLatest
        // cancels the update for an older value once a newer one arrives.
        scope.launch(Dispatchers.IO) {
            itemsFlow.collectLatest { epgs ->
                runOnMain {
                    epgAdapter.setItems(epgs, null)
                }
            }
        }

        scope.launch(Dispatchers.IO) {
            selectedChannel.collectLatest { channel ->
                runOnMain {
                    // binding is null while the view is gone, so the update is skipped then.
                    binding?.toolbar?.title = channel?.name
                }
            }
        }

        scope.launch(Dispatchers.IO) {
            dateFlow.collectLatest { date ->
                runOnMain {
                    binding?.toolbar?.subtitle = subtitleFormatter.format(date)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong gives 0 when "channelId" is absent.
        val args = Destination.EpgFragmentArgs(requireArguments().getLong("channelId"))
        lifecycleScope.launch(Dispatchers.IO) {
            // The channel is set before the programmes load, so the title can show while the list
            // is still empty.
            selectedChannel.value = channelResolver.findChannel(args.channelId, false)
            programsByDay.value = runInBackground {
                val epgResolver: EpgResolver by injection.di.instance()
                epgResolver.repository.getPrograms(args.channelId)
                    .groupBy { it.start.toJavaInstant().atZone(timeZone.toJavaZoneId()).toLocalDate().atStartOfDay() }
                    .mapValues {
                        // Each day is sorted by start time.
                        it.value.sortedBy { epg -> epg.start }
                    }
            }
        }
    }
}
