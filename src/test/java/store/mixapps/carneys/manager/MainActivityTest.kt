/*
 * Robolectric tests check MainActivity's on-screen text, its WebView setup and page switching, the
 * mic permission flow, the speech bridge and back handling. Each test launches a fresh activity,
 * finds the WebView by walking the view tree, and calls idle() after each action so that
 * main-looper work and Compose updates finish before any assertion. Mic answers go back through
 * the shadow's pending permission result. A test that asks for more mic access must first answer
 * the launch-time request. The speech test records each MediaPlayer as it is created, through the
 * ShadowMediaPlayer create listener.
 */
package store.mixapps.carneys.manager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The launch URL; chip targets on the same page add a fragment, such as "#finance", to this
     * exact string.
     */
    private val managerUrl = "https://demos.retail.example/retail-bms/manager/?tenant=alders&biz_live=1"

    /**
     * Runs every task already queued on the main looper; delayed tasks stay queued until the clock
     * is advanced.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Granting RECORD_AUDIO before the activity is built means the permission is already held at
     * launch, so no request is made, as the end of the first test shows.
     */
    private fun launch(micGranted: Boolean = false): MainActivity {
        if (micGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // setup() takes the activity through create, start and resume, so its WebView exists and
        // its first page load has been requested.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null if the tree has
     * none.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * The !! makes a test fail at once if the activity has no WebView.
     */
    private fun MainActivity.webView() = findWebView(window.decorView)!!

    private fun assertShown(text: String) {
        compose.onNodeWithText(text).assertExists()
    }

    @Test
    fun launchShowsHeaderChipsAndManagerPageAndAsksForTheMic() {
        val activity = launch()
        listOf(
            "Alder's Manager", "Loading Alder's Manager…", "REFRESH", "Home", "Biz Manager", "Finance",
            "Stock", "Money / EOD", "Buying", "Ops", "Reports", "Print centre", "PC till",
        ).forEach(::assertShown)
        val web = activity.webView()
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidBizTts") is MainActivity.BizTtsBridge)
        assertEquals(managerUrl, shadowOf(web).lastLoadedUrl)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val granted = launch(micGranted = true)
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun appIdentityComesFromTheManifestAndResources() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        assertEquals("Alder's Manager", app.getString(R.string.app_name))
        assertEquals("Alder's Manager", app.applicationInfo.loadLabel(pm).toString())
        assertEquals(R.style.Theme_CarneysManager, app.applicationInfo.theme)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(launcher, 0)!!.activityInfo.name)
    }

    private fun answerMic(activity: MainActivity, granted: Boolean) {
        // Answered as the system's permission dialog answers, so the activity takes its next request.
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // nextStartedActivityForResult takes the oldest pending permission intent, so each call
        // answers one request, in the order the requests were made.
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)),
        )
        idle()
    }

    @Test
    fun micAnswerAtLaunchSetsTheStatus() {
        // Two separate launches, so each answer goes to a fresh activity and its own launch-time
        // request.
        answerMic(launch(), granted = true)
        assertShown("Mic ready · open Biz Manager to speak")
        answerMic(launch(), granted = false)
        assertShown("Mic denied · type in Biz Manager instead")
    }

    @Test
    fun chipsSwitchThePageAndTheStatus() {
        val web = launch().webView()
        // Maps each chip to its expected status text and URL: Home returns to the bare manager
        // URL, and PC till moves to the pos path, which has no biz_live parameter.
        mapOf(
            "Finance" to ("Manager · finance" to "$managerUrl#finance"),
            "Biz Manager" to ("Biz Manager · speak or type" to "$managerUrl#biz"),
            "Home" to ("Manager · home" to managerUrl),
            "PC till" to ("PC till (HTML POS)" to "https://demos.retail.example/retail-bms/pos/?tenant=alders"),
        ).forEach { (chip, expected) ->
            compose.onNodeWithText(chip).performScrollTo().performClick()
            assertShown(expected.first)
            assertEquals(expected.second, shadowOf(web).lastLoadedUrl)
        }
        compose.onNodeWithText("Print centre").performScrollTo().performClick()
        // Two matching nodes, the chip and the status line, show that the status now reads the
        // chip's own label.
        compose.onAllNodesWithText("Print centre").assertCountEquals(2)
        assertEquals("https://demos.retail.example/retail-bms/print/?tenant=alders", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun refreshReloadsTheWebView() {
        val web = launch().webView()
        compose.onNodeWithText("REFRESH").performClick()
        // One click gives exactly one reload of the existing page, not a fresh load.
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertShown("Refreshing…")
    }

    @Test
    fun speechBridgePlaysOneClipAtATimeOnTheManagerPageOnly() {
        val activity = launch()
        val web = activity.webView()
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBizTts") as MainActivity.BizTtsBridge
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val clip = File(activity.cacheDir, "biz-tts.mp3")
        // MediaInfo(1000, 0) gives the clip a 1000 ms length and no prepare delay, so playback
        // ends once the clock has moved 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        // These bytes are only compared after the round trip from Base64 to the cache file.
        val bytes = byteArrayOf(73, 68, 51, 4)
        val b64 = Base64.encodeToString(bytes, Base64.DEFAULT)
        fun play(data: String) { bridge.playMp3Base64(data); idle() }

        play(b64)
        assertArrayEquals(bytes, clip.readBytes())
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        assertShown("Speaking (Grok)…")
        // Moving the clock past the clip's length ends playback, and the status then leaves the
        // speaking text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertShown("Manager ready · voice OK")

        // A clip that arrives while another is playing releases the first player, so players[1]
        // reaches END and only players[2] is playing.
        play(b64)
        play(b64)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[2]).state)
        // stop() releases the current player as well.
        bridge.stop()
        idle()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).state)

        // Neither blank nor invalid Base64 input creates a player; the invalid string sets the
        // failure status.
        play(" ")
        play("not base64!")
        assertShown("TTS failed: bad base-64")
        // A page at a different address, here plain http, is not the manager page, so the bridge
        // ignores the clip and the player count stays at 3.
        web.loadUrl("http://demos.retail.example/retail-bms/manager/")
        play(b64)
        assertEquals(3, players.size)
    }

    private class PageRequest(origin: String, private val wanted: Array<String>) : PermissionRequest() {
        private val from = Uri.parse(origin)
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = from
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun pageMicRequestsGoThroughTheRuntimePermission() {
        val activity = launch()
        // The launch-time request is answered first, so each later answerMic reaches the request
        // made by the page.
        answerMic(activity, granted = false)
        val chrome = shadowOf(activity.webView()).webChromeClient
        val host = "https://demos.retail.example"
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        fun ask(origin: String, vararg resources: String) =
            PageRequest(origin, arrayOf(*resources)).also { chrome.onPermissionRequest(it); idle() }

        // A foreign origin, or a request with no audio capture, is denied at once without asking
        // for the runtime permission.
        assertTrue(ask("https://other.example", audio).denied)
        assertTrue(ask(host, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied)

        // A request for the mic from the host stays open until the runtime permission is answered,
        // then takes that answer.
        val waiting = ask(host, audio)
        assertNull(waiting.granted)
        answerMic(activity, granted = true)
        assertEquals(listOf(audio), waiting.granted)
        assertShown("Mic ready · open Biz Manager to speak")

        val refused = ask(host, audio)
        answerMic(activity, granted = false)
        assertTrue(refused.denied)
        assertShown("Mic denied · type in Biz Manager instead")

        // Once RECORD_AUDIO is held, the request is granted at once, but only for audio capture;
        // the video resource is left out.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(audio), ask(host, audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE).granted)
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = launch()
        // Two history entries let the WebView go back once.
        listOf(managerUrl, "$managerUrl#finance").forEach(shadowOf(activity.webView())::pushEntryToHistory)
        // The first press goes back inside the WebView; after that there is no earlier entry, so
        // the second press finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
