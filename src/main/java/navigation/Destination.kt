/*
 * Maps a Destination to a NavRoute and navigates to its path. Player opens the live player with
 * every argument at its default.
 */
package navigation

import androidx.navigation.NavController
import com.galdano.nextv.navigation.MyNavigator
import com.galdano.nextv.navigation.MyNavigator.NavRoute

sealed interface Destination {
    object Player : Destination

    data class EpgFragmentArgs(val channelId: Long)
}

fun NavController.navigate(destination: Destination) {
    val route = when (destination) {
        Destination.Player -> NavRoute.LivePlayer()
    }
    navigate(MyNavigator.pathOf(route))
}
