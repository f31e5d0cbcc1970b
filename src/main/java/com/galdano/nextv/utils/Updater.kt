/*
 * Fetches the update description from the configured URL and opens an update's download link.
 */
package com.galdano.nextv.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import core.AppConfig
import java.net.URL
import org.json.JSONObject

data class Update(val versionCode: Long, val changelog: String?, val url: String)

class Updater(private val appConfig: AppConfig) {

    // Null when the server can't be reached or its answer lacks a versionCode or url.
    fun check(): Update? = runCatching {
        // The fetch blocks the calling thread. runCatching turns any exception, including a
        // malformed body, into null.
        val json = JSONObject(URL(appConfig.updateUrl).readText())
        Update(
            json.getLong("versionCode"),
            if (json.isNull("changelog")) null else json.getString("changelog"),
            json.getString("url")
        )
    }.getOrNull()

    fun install(activity: Activity, update: Update) {
        // The URL goes to whichever app handles ACTION_VIEW. If no app does, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
    }
}
