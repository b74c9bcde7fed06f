/*
 * Checks a remote release manifest on a background thread and, when it lists a newer build this
 * device can run, shows a dialog that opens the in-app update screen. check() filters on package,
 * lifecycle state and a 15-minute throttle, then starts a worker that runs fetchUpdate(). The
 * worker hands its result back on the UI thread into pending. showPending() turns pending into a
 * dialog once the window has focus and that version code is not snoozed. close() stops later
 * results from being shown and removes any open dialog.
 */
package com.norredex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.Toast
import com.norredex.app.updates.AppUpdateActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AppUpdateNotice(private val activity: Activity) {
    private val preferences = activity.getSharedPreferences("app-update-notice", Context.MODE_PRIVATE)
    private var pending: JSONObject? = null
    private var dialog: AlertDialog? = null
    private var fetching = false
    private var closed = false
    private var lastCheck = 0L
    private val name = "do.note"
    private val base = RELEASE_BASE

    fun check() {
        // Nothing happens after close() or once the activity is finishing or destroyed, and
        // nothing happens at all under a different application id.
        if (activity.packageName != "com.norredex.app" || closed || activity.isFinishing || activity.isDestroyed) return
        // A result fetched earlier may still be waiting, for example because the window lacked
        // focus when it arrived, so it is retried before the throttle check.
        showPending()
        // 900,000 ms is 15 minutes between network requests, and fetching prevents two requests
        // from overlapping.
        if (fetching || System.currentTimeMillis() - lastCheck < 900_000) return
        fetching = true
        lastCheck = System.currentTimeMillis()
        val worker = Thread({
            // Any failure, such as a network error, a non-200 response, an oversized body or bad
            // JSON, becomes null and so clears pending.
            val update = runCatching { fetchUpdate() }.getOrNull()
            activity.runOnUiThread {
                fetching = false
                // A result that arrives after close() is dropped.
                if (!closed) {
                    pending = update
                    showPending()
                }
            }
        }, "app-update-check")
        worker.isDaemon = true
        worker.start()
    }

    private fun fetchUpdate(): JSONObject? {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        val connection = URL("${base}downloads/manifest.json").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            // A redirect response is returned as 3xx, so the 200 requirement below rejects it.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            require(connection.responseCode == 200)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // The size limit is applied only after the whole body has been read.
            require(text.length <= 64 * 1024)
            val manifest = JSONObject(text)
            // Example: installed versionCode 41 on API 30, with a manifest giving versionCode 42,
            // minSdk 26 and a non-blank versionName, is kept. A manifest versionCode of 41 returns
            // null. A missing minSdk counts as 1.
            if (!manifest.optBoolean("available") || manifest.optString("applicationId") != activity.packageName || manifest.optLong("versionCode") <= current || manifest.optInt("minSdk", 1) > Build.VERSION.SDK_INT || manifest.optString("versionName").isBlank()) return null
            // The manifest itself is returned, with the installed version name added for the
            // dialog text.
            return manifest.put("installedVersion", packageInfo.versionName ?: "")
        } finally {
            connection.disconnect()
        }
    }

    private fun showPending() {
        val update = pending ?: return
        // Without window focus nothing is shown, and MainActivity calls check() again when focus
        // returns.
        if (closed || dialog != null || activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return
        // The snooze is keyed by version code, so snoozing one version does not hide a newer one.
        val snoozeKey = "later:${update.optLong("versionCode")}"
        if (preferences.getLong(snoozeKey, 0) > System.currentTimeMillis()) return
        val created = AlertDialog.Builder(activity)
            .setTitle("$name 업데이트 안내")
            .setMessage("새 버전 v${update.optString("versionName").take(80)}이 준비되었습니다.\n현재 버전 v${update.optString("installedVersion").take(80)}\n\n앱에서 업데이트를 진행해 주세요. 설치용 APK는 다운로드 폴더에 저장되지 않습니다.")
            .setPositiveButton("업데이트") { _, _ -> openApkDownload(activity) }
            .setNegativeButton("나중에", null)
            .create()
        // Any dismissal while still open snoozes this version for one day.
        created.setOnDismissListener {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms. The button handlers also dismiss the dialog, so
            // tapping either button snoozes the version too. A dismissal caused by close() does
            // not snooze.
            if (!closed) preferences.edit().putLong(snoozeKey, System.currentTimeMillis() + 24L * 60L * 60L * 1000L).apply()
            dialog = null
        }
        dialog = created
        try {
            created.show()
            created.window?.setBackgroundDrawable(
                GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 20f * activity.resources.displayMetrics.density },
            )
            created.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(27, 112, 80))
        } catch (_: Throwable) {
            // If show() throws, the reference is cleared so a later check() can try again.
            dialog = null
        }
    }

    fun close() {
        closed = true
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private const val RELEASE_BASE = "https://release-site.example/"

        /**
         * Returns true if the update screen opened; on any failure it shows a toast and returns
         * false.
         */
        fun openApkDownload(context: Context): Boolean = runCatching {
            AppUpdateActivity.open(context)
            true
        }.getOrElse {
            Toast.makeText(context, "앱 설치·업데이트 화면을 열지 못했습니다.", Toast.LENGTH_LONG).show()
            false
        }
    }
}
