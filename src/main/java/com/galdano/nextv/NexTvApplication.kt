/*
 * Builds the dependency container when the process starts, before any activity runs, and stores it
 * in the global that the rest of the code reads. Every binding is a singleton, so each type
 * resolves to one instance for the life of the process.
 */
package com.galdano.nextv

import android.app.Application
import com.galdano.nextv.utils.Updater
import core.AppConfig
import core.AppStateManager
import fr.nextv.domain.resolvers.ChannelResolver
import fr.nextv.domain.resolvers.EpgRepository
import fr.nextv.domain.resolvers.EpgResolver
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import profiles.ProfileResolver

class NexTvApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The one container of the app, read as di.injection and core.injection.
        di.injection = DI {
            bindSingleton { AppConfig(this@NexTvApplication) }
            // instance() resolves the AppConfig bound above, so the Updater reads whatever
            // updateUrl is set on that same object.
            bindSingleton { Updater(instance()) }
            bindSingleton { AppStateManager() }
            bindSingleton { ProfileResolver() }
            bindSingleton { ChannelResolver() }
            bindSingleton { EpgResolver(EpgRepository()) }
        }
    }
}
