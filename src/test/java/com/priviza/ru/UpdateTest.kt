/*
 * Drives ChatViewModel's update path end to end under Robolectric. A local relay serves an update
 * feed and an APK from a temp folder, and a system property points the view model at that feed.
 * The test first serves a wrong checksum and expects a refusal with no APK kept. It then serves
 * the real SHA-256 and expects full progress and one installer session.
 */
package com.priviza.ru

import android.app.Application
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        val dir = Files.createTempDirectory("update").toFile()
        // Each byte is its index cut to a byte, so the content is fixed and the second feed can
        // hash this same array.
        val apk = ByteArray(300_000) { it.toByte() }
        File(dir, "app.apk").writeBytes(apk)
        RelayStandIn(dir).use { relay ->
            fun feed(sha: String) = File(dir, "update.json").writeText(JSONObject()
                .put("versionCode", 12).put("versionName", "0.12").put("apkUrl", relay.url + "/files/app.apk")
                .put("sha256", sha).put("notes", "").toString())
            // This is set before any check runs, so checkForUpdates reads this relay's feed.
            System.setProperty("bukvchat.update.url", relay.url + "/files/update.json")
            val app = RuntimeEnvironment.getApplication() as Application
            val vm = ChatViewModel(app)
            // "00" can never equal a 64-character SHA-256 hex string, so the first download has to
            // be refused.
            feed("00")
            vm.checkForUpdates()
            awaitTrue("update found") { vm.state.value.updateInfo != null }
            vm.downloadAndInstallUpdate()
            awaitTrue("sha mismatch") { vm.state.value.error == "Контрольная сумма APK не совпала" }
            // An APK that fails the check must not be left in filesDir.
            assertFalse(File(app.filesDir, "update.apk").exists())

            feed(Crypto.hexLower(Crypto.sha256(apk)))
            vm.checkForUpdates()
            // Waiting for sha256 to move off "00" makes sure the second download uses the
            // rewritten feed, not the earlier update info.
            awaitTrue("new feed read") { vm.state.value.updateInfo?.sha256 != "00" }
            // Lets Robolectric's package manager report that the app may request package installs
            // before the install is tried.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            vm.downloadAndInstallUpdate()
            awaitTrue("install started") { vm.state.value.updateResult?.startsWith("APK проверен") == true }
            assertEquals(100, vm.state.value.updateProgress)
            // One installer session shows that the verified APK reached the package installer.
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        }
    }
}
