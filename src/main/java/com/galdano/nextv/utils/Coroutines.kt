/*
 * Helpers for the system time zone and for switching coroutine dispatchers. timeZone reads the
 * current default on each access. onMain and runOnMain both run a block on the main dispatcher and
 * return its result, and runInBackground does the same on the default pool.
 */
package com.galdano.nextv.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone

val timeZone: TimeZone get() = TimeZone.currentSystemDefault()

suspend fun <T> onMain(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

suspend fun <T> runOnMain(block: suspend CoroutineScope.() -> T): T = onMain(block)

suspend fun <T> runInBackground(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Default, block)
