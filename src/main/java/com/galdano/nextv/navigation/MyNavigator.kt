/*
 * Turns typed routes into the string routes of the navigation graph and navigates with them. Each
 * NavRoute subtype carries a MyNavPath annotation whose path is a template. pathOf reads that
 * template by reflection and fills each {name} placeholder with the route object's property of the
 * same name. navigate then hands the result to the activity's NavController.
 */
package com.galdano.nextv.navigation

import android.net.Uri
import androidx.fragment.app.Fragment
import com.galdano.nextv.LegacyActivity
import com.galdano.nextv.scenes.live_tv.fragments.EpgFragment
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import model.Vod

object MyNavigator {

    // The screens behind most routes are not part of this repository: they stand as plain
    // fragments.
    @Target(AnnotationTarget.CLASS)
    annotation class MyNavPath(
        val path: String,
        val fragment: KClass<out Fragment> = Fragment::class,
        val dialog: Boolean = false
    )

    /**
     * Each subtype needs MyNavPath as its first annotation. A placeholder with no property of its
     * name is filled with the text null.
     */
    sealed interface NavRoute {
        @MyNavPath("start") object Start : NavRoute
        @MyNavPath("home") object Home : NavRoute
        /**
         * Example: ChannelInfo(7) becomes channelInfo/7.
         */
        @MyNavPath("channelInfo/{channelId}") data class ChannelInfo(val channelId: Long) : NavRoute
        @MyNavPath("settings") object Settings : NavRoute
        @MyNavPath("profiles") object Profiles : NavRoute
        @MyNavPath("search") object Search : NavRoute
        @MyNavPath("favorites") object Favorites : NavRoute
        @MyNavPath("liveTv") object LiveTv : NavRoute
        @MyNavPath("movieList") object MovieList : NavRoute
        @MyNavPath("seriesList") object SeriesList : NavRoute
        @MyNavPath("login") object Login : NavRoute
        @MyNavPath("about") object About : NavRoute
        @MyNavPath("playlists") object Playlists : NavRoute
        @MyNavPath("message/{title}") data class Message(val title: String) : NavRoute
        @MyNavPath("channelGroup/{channelId}/{groupId}")
        data class ChannelGroup(val channelId: Long, val groupId: Long) : NavRoute
        /**
         * Query-style arguments. LivePlayer() becomes
         * livePlayer?resumeLatestChannel=false&channelId=-1&categoryId=-1&profileId=-1, with the
         * defaults filling every slot.
         */
        @MyNavPath("livePlayer?resumeLatestChannel={resumeLatestChannel}&channelId={channelId}&categoryId={categoryId}&profileId={profileId}")
        data class LivePlayer(
            val resumeLatestChannel: Boolean = false,
            val channelId: Long = -1L,
            val categoryId: Long = -1L,
            val profileId: Long = -1L
        ) : NavRoute
        /**
         * Enum arguments are written by their constant name: VodDetails(Vod.Type.Movies, 42, true)
         * becomes vodDetails/Movies/42/true.
         */
        @MyNavPath("vodDetails/{type}/{vodId}/{withPlayback}")
        data class VodDetails(val type: Vod.Type, val vodId: Long, val withPlayback: Boolean) : NavRoute
        @MyNavPath("actor/{actorId}") data class Actor(val actorId: Long) : NavRoute
        /**
         * Example: ProfileEditor("edit", null, true) becomes
         * profileEditor/edit/true?profileUUID=null.
         */
        @MyNavPath("profileEditor/{type}/{dialog}?profileUUID={profileUUID}")
        data class ProfileEditor(val type: String, val profileUUID: String?, val dialog: Boolean) : NavRoute
        @MyNavPath("channelOptions/{channelId}") data class ChannelOptions(val channelId: Long) : NavRoute
        @MyNavPath("groupContent/{groupId}/{type}")
        data class GroupContent(val groupId: Long, val type: Vod.Type) : NavRoute
        /**
         * The only route that names a fragment class other than the default.
         */
        @MyNavPath("channelEpg/{channelId}", EpgFragment::class, dialog = true)
        data class ChannelEpg(val channelId: Long) : NavRoute
        @MyNavPath("vodInfo/{vodId}/{type}") data class VodInfo(val vodId: Long, val type: Vod.Type) : NavRoute
        @MyNavPath("episode/{episodeId}") data class Episode(val episodeId: Long) : NavRoute
        @MyNavPath("vodPlayer/{vodId}/{type}") data class VodPlayer(val vodId: Long, val type: Vod.Type) : NavRoute
        @MyNavPath("channelPlayer/{channelId}") data class ChannelPlayer(val channelId: Long) : NavRoute
        @MyNavPath("group/{groupId}") data class Group(val groupId: Long) : NavRoute
    }

    // The route's path with each {name} replaced by the value of its property of that name; a null
    // value is written as "null", which the navigation library reads back as null.
    fun pathOf(route: NavRoute): String {
        // first() throws NoSuchElementException when the class has no annotation, and the cast
        // fails when another annotation comes first.
        val path = (route::class.annotations.first() as MyNavPath).path
        // Objects such as Start have no properties, so the map is empty and their path has nothing
        // to substitute.
        val values = route::class.memberProperties.associate { it.name to it.getter.call(route) }
        // Each value is URI-encoded, so a Message title of a/b becomes a%2Fb and stays one path
        // segment.
        return Regex("\\{(\\w+)\\}").replace(path) { Uri.encode(values[it.groupValues[1]].toString()) }
    }

    fun navigate(activity: LegacyActivity, route: NavRoute) {
        // NavController throws IllegalArgumentException when no destination in the graph matches
        // the produced route.
        activity.getNavHostFragment().navController.navigate(pathOf(route))
    }
}
