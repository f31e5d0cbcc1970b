/*
 * The app-wide container. Reading it before NexTvApplication.onCreate assigns it throws.
 */
package di

import org.kodein.di.DI

lateinit var injection: DI
