package navigation

import androidx.navigation.NavController
import com.galdano.nextv.navigation.MyNavigator
import com.galdano.nextv.navigation.MyNavigator.NavRoute

sealed interface Destination {
    object Player : Destination

    data class EpgFragmentArgs(val channelId: Long) : Destination
}

fun NavController.navigate(destination: Destination) {
    val route = when (destination) {
        Destination.Player -> NavRoute.LivePlayer()
        is Destination.EpgFragmentArgs -> NavRoute.ChannelEpg(destination.channelId)
    }
    navigate(MyNavigator.pathOf(route))
}
