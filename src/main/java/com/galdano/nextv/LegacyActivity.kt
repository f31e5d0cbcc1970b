/*
 * Hosts the app's single navigation graph and the activity-wide work around it. At creation it
 * records the display's default mode, builds a graph where each listed route class becomes a
 * fragment or dialog destination via its MyNavPath annotation, and runs an update check that may
 * show a dialog. Later deep-link intents go through getStartRoute, which picks a profile and
 * yields a VodDetails route for MyNavigator. Key events pass a remembered-key filter, then the
 * first key-listening fragment in the nav host, then default dispatch. Lifecycle and memory
 * callbacks reach AppStateManager, Glide and the shared view pool.
 */
package com.galdano.nextv

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavDestination
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.createGraph
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.DialogFragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.FragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.get
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.internal.measurement.i2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galdano.nextv.navigation.MyNavigator
import com.galdano.nextv.utils.Updater
import com.galdano.nextv.utils.onMain
import core.AppConfig
import core.AppStateManager
import core.AppStore
import core.Logger
import di.injection
import display.DisplayModeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Vod
import org.kodein.di.instance
import profiles.ProfileResolver
import kotlin.reflect.KClass

class LegacyActivity : AppCompatActivity(R.layout.activity_legacy) {

    /**
     * One view pool held for the activity's lifetime so several RecyclerViews can reuse view
     * holders; it is emptied in onDestroy.
     */
    val recycledViewPool = RecyclerView.RecycledViewPool()
    var job: Job? = null

    /**
     * Key code checked in dispatchKeyEvent; while it is non-null, matching events can be consumed.
     * It is reset to null on pause and by any dispatched event that is not consumed by the first
     * check.
     */
    var lastKeyCode: Int? = null
    /**
     * Throws a ClassCastException if the nav_host container holds no NavHostFragment, so it is
     * only usable after onCreate has inflated the layout.
     */
    fun getNavHostFragment(): NavHostFragment =
        supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

    override fun onPause() {
        // Clearing here keeps a key remembered before the pause from swallowing the first matching
        // key after resuming.
        lastKeyCode = null
        val manager: AppStateManager by injection.instance()
        // The state manager is told before the framework's own pause handling runs.
        manager.pause()
        super.onPause()
    }

    override fun onResume() {
        val manager: AppStateManager by injection.instance()
        // Resume is signalled before super.onResume, mirroring the order in onPause.
        manager.resume()
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val application = application as NexTvApplication

        // Runs only until a mode id has been stored, so the first display's mode is captured once
        // and later activity instances keep it. Display.getMode needs API 23, hence the version
        // check; with no display the value stays null and the next onCreate tries again.
        if (DisplayModeHelper.defaultModeId == null && Build.VERSION.SDK_INT >= 23) {
            val display = DisplayManagerCompat.getInstance(this).displays.firstOrNull()
            DisplayModeHelper.defaultModeId = display?.mode?.modeId
        }

        super.onCreate(savedInstanceState)
        val navHostFragment =
            ActivityCompat.requireViewById<FragmentContainerView>(
                this,
                R.id.nav_host
            ).getFragment<NavHostFragment>()
        // The start destination's path is read from the Start route's first annotation, so that
        // annotation must be MyNavPath or the cast throws before any route is added.
        navHostFragment.navController.let { navController ->
            val startPath =
                (MyNavigator.NavRoute.Start::class.annotations.first() as MyNavigator.MyNavPath).path
            navController.graph = navController.createGraph(startPath) {
                addRoute<MyNavigator.NavRoute.Start>()
                addRoute<MyNavigator.NavRoute.Home>()
                // Each map entry names an argument and a builder block setting its NavType;
                // arguments without a default value must be supplied when navigating.
                addRoute<MyNavigator.NavRoute.ChannelInfo>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                addRoute<MyNavigator.NavRoute.Settings>()
                addRoute<MyNavigator.NavRoute.Profiles>()
                addRoute<MyNavigator.NavRoute.Search>()
                addRoute<MyNavigator.NavRoute.Favorites>()
                addRoute<MyNavigator.NavRoute.LiveTv>()
                addRoute<MyNavigator.NavRoute.MovieList>()
                addRoute<MyNavigator.NavRoute.SeriesList>()
                addRoute<MyNavigator.NavRoute.Login>()
                addRoute<MyNavigator.NavRoute.About>()
                addRoute<MyNavigator.NavRoute.Playlists>()
                addRoute<MyNavigator.NavRoute.Message>(
                    mapOf("title" to { type = NavType.StringType })
                )
                addRoute<MyNavigator.NavRoute.ChannelGroup>(
                    mapOf(
                        "channelId" to { type = NavType.LongType },
                        "groupId" to { type = NavType.LongType }
                    )
                )
                // All four arguments have defaults, so a bare LivePlayer navigation gets
                // resumeLatestChannel false and -1L for each id.
                addRoute<MyNavigator.NavRoute.LivePlayer>(
                    mapOf(
                        "resumeLatestChannel" to {
                            type = NavType.BoolType
                            defaultValue = false
                        },
                        "channelId" to {
                            type = NavType.LongType
                            defaultValue = -1L
                        },
                        "categoryId" to {
                            type = NavType.LongType
                            defaultValue = -1L
                        },
                        "profileId" to {
                            type = NavType.LongType
                            defaultValue = -1L
                        }
                    )
                )
                addRoute<MyNavigator.NavRoute.VodDetails>(
                    mapOf(
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) },
                        "vodId" to { type = NavType.LongType },
                        "withPlayback" to { type = NavType.BoolType }
                    )
                )
                addRoute<MyNavigator.NavRoute.Actor>(
                    mapOf("actorId" to { type = NavType.LongType })
                )
                // profileUUID is the only argument declared nullable, so a null UUID can be passed
                // for this route.
                addRoute<MyNavigator.NavRoute.ProfileEditor>(
                    mapOf(
                        "type" to { type = NavType.StringType },
                        "profileUUID" to {
                            type = NavType.StringType
                            nullable = true
                        },
                        "dialog" to { type = NavType.BoolType }
                    )
                )
                addRoute<MyNavigator.NavRoute.ChannelOptions>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                addRoute<MyNavigator.NavRoute.GroupContent>(
                    mapOf(
                        "groupId" to { type = NavType.LongType },
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) }
                    )
                )
                addRoute<MyNavigator.NavRoute.ChannelEpg>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                addRoute<MyNavigator.NavRoute.VodInfo>(
                    mapOf(
                        "vodId" to { type = NavType.LongType },
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) }
                    )
                )
                addRoute<MyNavigator.NavRoute.Episode>(
                    mapOf("episodeId" to { type = NavType.LongType })
                )
                addRoute<MyNavigator.NavRoute.VodPlayer>(
                    mapOf(
                        "vodId" to { type = NavType.LongType },
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) }
                    )
                )
                addRoute<MyNavigator.NavRoute.ChannelPlayer>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                addRoute<MyNavigator.NavRoute.Group>(
                    mapOf("groupId" to { type = NavType.LongType })
                )
            }
        }

        // Collects nothing; the block runs each time the lifecycle reaches RESUMED and is
        // cancelled when it drops below.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Log.d("TAG", "history size: ${application}")
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            val updater: Updater by injection.instance()
            val appConfig: AppConfig by injection.instance()
            // The update check runs on the IO dispatcher and the result comes back to the main
            // dispatcher for the dialog.
            val update = withContext(Dispatchers.IO) {
                updater.check()
            }
            when {
                update == null -> {}
                // A dialog appears only when the offered versionCode is greater than the current
                // one, e.g. 42 against 41; a null result or an equal or lower code shows nothing.
                update.versionCode > appConfig.current -> {
                    MaterialAlertDialogBuilder(
                        this@LegacyActivity,
                        R.style.MaterialAlertDialog_Material3
                    ).apply {
                        setTitle(R.string.an_update_is_available)
                        // A non-null changelog is prefixed with a heading; otherwise the generic
                        // update message string is used.
                        setMessage(
                            update.changelog?.let {
                                "Changelog:\n$it"
                            } ?: getString(R.string.update_message)
                        )
                        setPositiveButton(R.string.ok) { _, _ -> }
                        setNegativeButton(R.string.later) { _, _ -> }
                        // With cancel disabled, back and outside taps do not close the dialog, so
                        // the user must pick a button.
                        setCancelable(false)
                        setOnCancelListener { }
                    }.create().apply {
                        // The positive button's listener is replaced after the dialog is shown, so
                        // the default handler no longer applies; dismiss is called explicitly
                        // before the install starts. The negative button keeps the default
                        // behaviour and just closes the dialog.
                        setOnShowListener {
                            getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                                dismiss()
                                updater.install(this@LegacyActivity, update)
                            }
                        }
                    }.show()
                }
            }
        }
    }

    // Registers the fragment or dialog destination described by the route's MyNavPath annotation.
    private inline fun <reified T : MyNavigator.NavRoute> NavGraphBuilder.addRoute(
        arguments: Map<String, NavArgumentBuilder.() -> Unit> = emptyMap()
    ) {
        // The first annotation on the route class must be MyNavPath; any other first annotation
        // makes this cast throw.
        val navPath = T::class.annotations.first() as MyNavigator.MyNavPath
        // The dialog flag selects the navigator; in the dialog branch the fragment class is cast
        // unchecked, so a route marked dialog must name a DialogFragment subclass.
        val builder: NavDestinationBuilder<out NavDestination> = if (navPath.dialog) {
            @Suppress("UNCHECKED_CAST")
            DialogFragmentNavigatorDestinationBuilder(
                provider[DialogFragmentNavigator::class],
                navPath.path,
                navPath.fragment as KClass<out DialogFragment>
            )
        } else {
            FragmentNavigatorDestinationBuilder(
                provider[FragmentNavigator::class],
                navPath.path,
                navPath.fragment
            )
        }
        for ((name, argument) in arguments) {
            builder.argument(name, argument)
        }
        // The builder is typed with an out projection because it comes from two different
        // branches, so it is cast back to the invariant type that destination() accepts.
        @Suppress("UNCHECKED_CAST")
        destination(builder as NavDestinationBuilder<NavDestination>)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key matching the remembered key code is swallowed.
        val lastKeyCode = this.lastKeyCode
        // While the stored code matches and i2.H accepts the event, the event is consumed and the
        // stored code stays set.
        if (lastKeyCode != null && event.keyCode == lastKeyCode && i2.H(event)) {
            return true
        }
        // Any event that gets past the first check clears the stored code, but the local copy
        // still allows one more match through the i2.J check.
        this.lastKeyCode = null
        if (lastKeyCode != null && event.keyCode == lastKeyCode && i2.J(event)) {
            return true
        }

        // Only the first child fragment that implements View.OnKeyListener is asked; it gets a
        // null view, and returning true stops default dispatch.
        val listener = getNavHostFragment()
            .childFragmentManager.fragments.firstOrNull { it is View.OnKeyListener } as? View.OnKeyListener
        if (listener != null && listener.onKey(null, event.keyCode, event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy so any views still using the pool have been torn down first.
        recycledViewPool.clear()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The memory cache is cleared at every trim level, then Glide also gets the level for its
        // own trimming.
        Glide.get(this).clearMemory()
        Glide.get(this).onTrimMemory(level)
        Logger.log("TRIM MEMORY LEVEL $level")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
        Logger.log("onLowMemory")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            // A null route, meaning no usable deep link, ends the coroutine without navigating.
            val route = getStartRoute(intent) ?: return@launch
            onMain {
                MyNavigator.navigate(this@LegacyActivity, route)
            }
        }
    }

    /**
     * Any failure inside the block, such as null data, a missing id or a non-number id, is caught
     * by runCatching and yields null. For example, type=movie&movieId=42 gives VodDetails(Movies,
     * 42, true).
     */
    suspend fun getStartRoute(intent: Intent?): MyNavigator.NavRoute? {
        return runCatching {
            val data = intent?.data ?: throw Exception("null data")
            val profileResolver: ProfileResolver by injection.instance()
            // Clearing the data means a later call with this same Intent object finds no data and
            // returns null.
            intent.data = null
            val profileUUID = data.getQueryParameter("profileUUID")
            val profiles = profileResolver.loadProfiles()
            // With no matching UUID, or no profileUUID parameter, profile is null and the current
            // profile is set to null.
            val profile = profiles.firstOrNull {
                it.uuid == profileUUID
            }
            // The profile is changed before the type is checked, so a link with an invalid type
            // still switches the current profile.
            onMain {
                AppStore.currentProfile.value = profile
            }
            val type = when (data.getQueryParameter("type")) {
                "movie" -> Vod.Type.Movies
                "series" -> Vod.Type.Series
                else -> error("Invalid data")
            }
            // The id parameter depends on the type: movies use movieId and series use episodeId.
            val vodId = when (data.getQueryParameter("type")) {
                "movie" -> data.getQueryParameter("movieId")!!.toLong()
                "series" -> data.getQueryParameter("episodeId")!!.toLong()
                else -> error("Invalid data")
            }
            MyNavigator.NavRoute.VodDetails(type, vodId, true)
        }.getOrNull()
    }
}
