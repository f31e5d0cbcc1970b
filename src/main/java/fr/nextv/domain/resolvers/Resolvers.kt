package fr.nextv.domain.resolvers

import epg.EpgProgram
import fr.nextv.domain.entities.Channel

// Channels and programs are written by the playlist and guide import, which are not part of this
// repository.
class ChannelResolver {
    val channels = mutableListOf<Channel>()

    // Channels are held in memory, so there is nothing to refresh.
    fun findChannel(id: Long, refresh: Boolean): Channel? = channels.firstOrNull { it.id == id }
}

class EpgRepository {
    val programs = mutableListOf<EpgProgram>()

    fun getPrograms(channelId: Long): List<EpgProgram> = programs.filter { it.channelId == channelId }
}

class EpgResolver(val repository: EpgRepository)
