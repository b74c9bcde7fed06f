package com.norredex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.updates.AppUpdateActivity
import com.norredex.app.updates.AppUpdateEngine
import com.norredex.app.updates.AppUpdateService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import java.util.jar.JarFile
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Update jobs U1 and U2 through MainActivity and AppUpdateActivity against the stand-in's release host, on a
 * release these tests make and publish themselves (see [Release]). Robolectric is the Android host; the host's
 * parts it lacks are set through its shadows: the installed app's signer, the package details of an archive
 * ([HostPackageManager]) and the system installer's session and its result ([HostInstallerSession]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPackageManager::class, HostInstallerSession::class])
class UpdateJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val installer get() = context.packageManager.packageInstaller

    @Before
    fun installedApp() {
        // The installed app is signed with the release key; installing apps is not allowed to it yet.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature(Release.key.certificate))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        HostInstallerSession.committed.clear()
    }

    @After
    fun unpublish() {
        // Whatever the engine still does ends before the next test; the release leaves the stand-in's folder.
        waitFor("the update engine to settle") { !AppUpdateEngine.busy && !AppUpdateEngine.checking }
        Release.remove()
    }

    @Test
    fun u1NewerReleaseIsAnnouncedAndSnoozedAfterDismissal() {
        Release.publish(2, "1.0.1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        waitFor("the update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("do.note 업데이트 안내", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.toString().startsWith("새 버전 v1.0.1이 준비되었습니다.\n현재 버전 v1.0.0"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1)
        assertEquals(AppUpdateActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        // Back on the main window the same release is not offered again: the dismissal snoozed it.
        main.pause().resume().windowFocusChanged(true)
        idle(3)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dialog && !dialog.isShowing)
    }

    @Test
    fun u2UpdateIsDownloadedInPartsVerifiedAndInstalled() {
        Release.publish(2, "1.0.1")
        val screen = openUpdateScreen()
        screen.get().button("업데이트")!!.performClick()
        // Android asks for "install unknown apps" first; the user allows it and comes back.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen.get()).nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        screen.pause().resume()
        // Android starts the foreground service that the screen asked for: it shows the progress notification
        // (read before the start command, whose watch takes it down once a fast preparation is done).
        val service = Robolectric.buildService(AppUpdateService::class.java, shadowOf(screen.get()).nextStartedService).create()
        assertTrue(shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("NorreDex · 설치 준비 중"))
        service.startCommand(0, 1)
        // Once prepared, the screen commits the installer session; Android asks the user, who confirms.
        waitFor("the committed session") { HostInstallerSession.committed.isNotEmpty() }
        val session = HostInstallerSession.committed.keys.single()
        screen.newIntent(HostInstallerSession.finish(session, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(screen.get()).nextStartedActivity.action)
        screen.newIntent(HostInstallerSession.finish(session, PackageInstaller.STATUS_SUCCESS))
        waitFor("the installed result") { screen.get().shows("설치가 완료되었습니다. 기존 앱 데이터는 유지됩니다.") && screen.get().shows("설치 완료") }
        // The service's watch, polling every 500 ms, takes its notification down and posts no "ready" one.
        waitFor("the update notification to go") { shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(728104) == null }
    }

    @Test
    fun anEqualVersionIsNotOffered() {
        Release.publish(1, "1.0.0")
        val asked = Release.manifestRequests()
        Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        waitFor("the notice's manifest request") { Release.manifestRequests() > asked }
        idle(2)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aCorruptedPartIsRefused() {
        val part = Release.publish(2, "1.0.1")[1]
        part.writeBytes(part.readBytes().also { it[0] = (it[0] + 1).toByte() })
        prepareThroughTheScreen("내려받은 설치 자료 검증에 실패했습니다.")
    }

    @Test
    fun anApkSignedWithAnotherKeyIsRefused() {
        Release.publish(2, "1.0.1", signer = Release.stranger)
        prepareThroughTheScreen("앱 패키지·버전·설치 인증서가 현재 설치본과 맞지 않습니다. 기존 앱은 유지합니다.")
    }

    @Test
    fun aSessionLeftByAKilledProcessIsAbandonedAtTheNextStart() {
        // The app's previous process created an installer session and died before recording it.
        installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(context.packageName) })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(installer.mySessions.isEmpty())
    }

    /** The user (who allowed installs earlier) presses 업데이트; the preparation ends with [refusal] and leaves no session. */
    private fun prepareThroughTheScreen(refusal: String) {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val screen = openUpdateScreen()
        screen.get().button("업데이트")!!.performClick()
        waitFor("the refusal") { screen.get().shows(refusal) }
        assertTrue(installer.mySessions.isEmpty() && HostInstallerSession.committed.isEmpty())
    }

    /** The update screen as AppUpdateNotice.openApkDownload opens it, once it has read the release manifest. */
    private fun openUpdateScreen(): ActivityController<AppUpdateActivity> {
        val screen = Robolectric.buildActivity(AppUpdateActivity::class.java).setup()
        waitFor("the published release") { screen.get().button("업데이트")?.isEnabled == true }
        return screen
    }

    private fun idle(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun View.all(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() } } ?: emptySequence())

    private fun Activity.button(text: String): Button? = window.decorView.all().filterIsInstance<Button>().firstOrNull { it.text.toString() == text }

    private fun Activity.shows(text: String): Boolean = window.decorView.all().filterIsInstance<TextView>().any { it.text.toString() == text }
}

/**
 * A release of the app made on this machine and published in the folder the stand-in's release host serves
 * (`target/stand-in/release/`, or `$STAND_IN_RELEASE_DIR`): an APK built with Debian's aapt from a manifest of
 * `com.norredex.app` with the given version, signed with the JDK's jarsigner, split into parts, and the
 * `downloads/manifest.json` that names them with their sizes and SHA-256.
 */
object Release {
    class Key(val store: File, val alias: String, val certificate: ByteArray)

    private val folder = File(System.getenv("STAND_IN_RELEASE_DIR") ?: "target/stand-in/release")
    private val work = Files.createTempDirectory("norredex-release").toFile().also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }
    private val jdk = File(System.getProperty("java.home"), "bin")
    private val written = mutableListOf<File>()

    /** The release key the installed app is signed with. */
    val key by lazy { key("release") }

    /** Someone else's key. */
    val stranger by lazy { key("stranger") }

    /** Publishes the release [versionName] ([versionCode]) signed by [signer]; returns its three parts' files. */
    fun publish(versionCode: Long, versionName: String, signer: Key = key): List<File> {
        val manifest = File(work, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.norredex.app" """ +
                """android:versionCode="$versionCode" android:versionName="$versionName">""" +
                """<uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35"/><application android:label="NorreDex"/></manifest>""",
        )
        val built = File(work, "norredex-$versionName.apk").apply { delete() }
        run("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", built.path)
        run(File(jdk, "jarsigner").path, "-keystore", signer.store.path, "-storepass", PASSWORD, built.path, signer.alias)
        val apk = built.readBytes()
        val name = built.name
        val size = (apk.size + 2) / 3
        val pieces = (0 until 3).map { index -> write("parts/$name.${index + 1}", apk.copyOfRange(index * size, minOf(apk.size, (index + 1) * size))) }
        write("downloads/$name", apk)
        val json = buildJsonObject {
            put("available", true)
            put("applicationId", "com.norredex.app")
            put("versionName", versionName)
            put("versionCode", versionCode)
            put("bytes", apk.size)
            put("sha256", sha256(apk))
            put("url", "/downloads/$name")
            put("minSdk", 26)
            put("certificateSha256", sha256(key.certificate))
            putJsonArray("downloadParts") {
                pieces.forEach { part -> addJsonObject { put("path", "/parts/${part.name}"); put("bytes", part.length()); put("sha256", sha256(part.readBytes())) } }
            }
        }
        write("downloads/manifest.json", json.toString().toByteArray())
        return pieces
    }

    fun remove() {
        written.forEach { it.delete() }
        written.clear()
    }

    /** How often the stand-in has answered release-site.example's manifest.json (its log, target/stand-in/stand-in.log). */
    fun manifestRequests(): Int = File("target/stand-in/stand-in.log").readLines().count { it == "GET release-site.example/downloads/manifest.json -> 200" }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun write(path: String, bytes: ByteArray): File =
        File(folder, path).apply { parentFile.mkdirs(); writeBytes(bytes); written += this }

    private fun key(alias: String): Key {
        val store = File(work, "$alias.p12")
        run(File(jdk, "keytool").path, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", alias,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=NorreDex $alias")
        val loaded = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        return Key(store, alias, loaded.getCertificate(alias).encoded)
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "${command.first()}: $output" }
    }

    private const val PASSWORD = "norredex"
}

/**
 * Android's package manager as the host, for an archive: Robolectric parses the APK's manifest; the signing
 * certificates (which it cannot collect) are read from the APK's verified JAR signature, as Android would; an
 * APK whose signature does not verify gives no details, as on Android.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val certificates = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and certificates.inv()) ?: return null
        if (flags and certificates != 0) info.signatures = signers(File(archiveFilePath))?.map(::Signature)?.toTypedArray() ?: return null
        return info
    }

    private fun signers(file: File): List<ByteArray>? = runCatching {
        JarFile(file, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.codeSigners?.map { it.signerCertPath.certificates.first().encoded.toList() }?.toSet()
            }.distinct().single()?.map { it.toByteArray() }
        }
    }.getOrNull()
}

/**
 * Android's installer session as the host: it keeps what the app writes and reads it back, and a commit waits for
 * the installer's answer, which [finish] gives the way Android does (session id and status filled into the app's
 * PendingIntent).
 */
@Implements(PackageInstaller.Session::class)
class HostInstallerSession : ShadowPackageInstaller.ShadowSession() {
    private val staged = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = staged

    @Implementation
    protected fun openRead(name: String): InputStream = ByteArrayInputStream(staged.toByteArray())

    @Implementation
    protected fun setStagingProgress(progress: Float) = Unit

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed[ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.getInt(this)] = statusReceiver
    }

    companion object {
        val committed = mutableMapOf<Int, IntentSender>()

        /** Sends the installer's [status] for session [id]; returns the intent Android then delivers to the app. */
        fun finish(id: Int, status: Int): Intent {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val answer = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) answer.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
            committed.getValue(id).sendIntent(context, 0, answer, null, null)
            return shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        }
    }
}
