package formatting

import epg.EpgProgram
import fr.nextv.domain.entities.Channel
import kotlinx.datetime.Clock

object ProgramFormat {
    // True while now lies between the program's start and end.
    fun isCurrentProgram(channel: Channel?, program: EpgProgram): Boolean =
        Clock.System.now().let { it >= program.start && it < program.end }
}
