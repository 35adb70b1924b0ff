/*
 * Shows a set of web pages in one WebView under a native Compose header that holds a status line,
 * a refresh button and a sideways-scrolling row of section buttons. Tapping a button marks it
 * active, sets a status message and loads that section's URL into the WebView. The WebView is
 * built once in the AndroidView factory, and its reference is kept for navigation, reload, back
 * handling and URL checks. Pages on the manager host can request the microphone: the request is
 * granted at once if the runtime permission is held, or parked until the permission launcher
 * answers. A JavaScript bridge takes base64 MP3 clips from the page and plays them through one
 * MediaPlayer that is replaced for each clip, writing progress into the Compose status text.
 */
package store.mixapps.carneys.manager

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import java.io.File
import java.io.FileOutputStream

/**
 * MainActivity — manager shell:
 *   • Native Compose header with status line + REFRESH
 *   • Section chips (Home / Biz / Finance / … / Print / PC till) that switch the WebView page
 *   • WebView hosting the tenant's manager, print and POS pages
 */
class MainActivity : ComponentActivity() {

    /** JavaScript bridge: plays base64 MP3 speech sent by the Biz Manager page */
    inner class BizTtsBridge {
        /**
         * Page script calls this on a WebView binder thread, not the main thread, so all work is
         * posted to mainHandler and mediaPlayer and the Compose status are only touched on the
         * main thread.
         */
        @JavascriptInterface
        fun playMp3Base64(b64: String?) {
            // Null, empty or whitespace-only input returns before anything is posted, so a clip
            // that is already playing keeps playing.
            if (b64.isNullOrBlank()) return
            mainHandler.post {
                // The URL is read when the posted task runs, not when the call arrived; if the
                // WebView has moved off the manager's https host, the clip is dropped without
                // touching status.
                if (!isAppPage(webViewRef?.url)) return@post
                try {
                    // Malformed base64 throws IllegalArgumentException, which the outer catch
                    // turns into a "TTS failed" status.
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    if (bytes.isEmpty()) return@post
                    // Every clip goes to the same cache file name, so each new clip overwrites the
                    // previous one.
                    val f = File(cacheDir, "biz-tts.mp3")
                    f.writeBytes(bytes)
                    // Only one clip plays at a time: a clip still playing is cut off when a new
                    // one arrives.
                    mediaPlayer?.let { mp ->
                        try { mp.stop() } catch (_: Exception) {}
                        try { mp.release() } catch (_: Exception) {}
                    }
                    mediaPlayer = null
                    val mp = MediaPlayer().apply {
                        setDataSource(f.absolutePath)
                        // The identity check keeps a finished player from clearing the field after
                        // a newer one has taken it, e.g. if clip A completes after clip B started,
                        // mediaPlayer still points at B.
                        setOnCompletionListener {
                            try { it.release() } catch (_: Exception) {}
                            if (mediaPlayer === it) mediaPlayer = null
                            status = "Manager ready · voice OK"
                        }
                        // Returning true marks the error as handled, so the completion listener
                        // does not run; this player stays in the field until the next clip or
                        // stop() releases it.
                        setOnErrorListener { _, _, _ ->
                            status = "TTS play error"
                            true
                        }
                        // prepare() runs synchronously on the main thread; if it or start()
                        // throws, the half-built player is released before the exception goes on
                        // to the outer catch.
                        try {
                            prepare()
                            start()
                        } catch (e: Exception) {
                            release()
                            throw e
                        }
                    }
                    // Assigned only after start() succeeds, so the field never holds a player that
                    // failed to prepare.
                    mediaPlayer = mp
                    status = "Speaking (Grok)…"
                } catch (e: Exception) {
                    // The message is cut to 40 characters to fit the header's status line; a null
                    // message shows "error".
                    status = "TTS failed: ${e.message?.take(40) ?: "error"}"
                }
            }
        }

        /**
         * Page script calls this to cut off speech; the status text is left as it was.
         */
        @JavascriptInterface
        fun stop() {
            mainHandler.post {
                // stop() can throw in some player states; release() still runs and the field is
                // cleared afterwards so no later call touches a released player.
                mediaPlayer?.let { mp ->
                    try { mp.stop() } catch (_: Exception) {}
                    try { mp.release() } catch (_: Exception) {}
                }
                mediaPlayer = null
            }
        }
    }

    /**
     * The single active player, or null when nothing is playing; it is read and written only on
     * the main thread.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Lets JavaScript-bridge calls, which arrive on a background thread, hand their work to the
     * main thread in call order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One section button: id drives highlighting through activeChip and picks the status text in
     * go(), label is the button text, and url is what gets loaded.
     */
    private data class Chip(
        val id: String,
        val label: String,
        val url: String,
    )

    /**
     * Set inside the AndroidView factory; until it runs, every use goes through a safe call and
     * does nothing.
     */
    private var webViewRef: WebView? = null
    /**
     * Compose state: writes from the bridge, the permission callback, go() and refresh all redraw
     * the header text.
     */
    private var status by mutableStateOf("Loading Alder's Manager…")
    /**
     * Only go() changes this, so navigating inside the page or going back leaves the highlight
     * where it was; it starts as "home" to match the page the factory loads.
     */
    private var activeChip by mutableStateOf("home")

    /**
     * Manager URL for the tenant; a non-blank hash is appended as "#hash" after the base URL.
     */
    private fun managerUrl(hash: String? = null): String {
        val base = "https://demos.retail.example/retail-bms/manager/?tenant=alders&biz_live=1"
        // Example: managerUrl("stock") returns the base URL followed by "#stock", while null or ""
        // returns the base URL unchanged.
        return if (hash.isNullOrBlank()) base else "$base#$hash"
    }

    /** True when the URL is served over https from the manager's own host. */
    private fun isAppPage(url: String?): Boolean {
        // A null or blank URL counts as not an app page, so the bridge drops its clip and a
        // permission request with no origin is denied.
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        // The scheme and host must match exactly, and the path is ignored, so the print and POS
        // pages, which share the manager's host, pass the check too.
        return uri.scheme == "https" && uri.host == Uri.parse(managerUrl()).host
    }

    /**
     * activeChip is set before the load, so the highlight moves even if the WebView does not exist
     * yet.
     */
    private fun go(url: String, chip: String) {
        activeChip = chip
        // Example: "biz", "pos" and "print" get fixed texts, while "finance" gives "Manager ·
        // finance".
        status = when (chip) {
            "biz" -> "Biz Manager · speak or type"
            "pos" -> "PC till (HTML POS)"
            "print" -> "Print centre"
            else -> "Manager · $chip"
        }
        webViewRef?.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // With enableEdgeToEdge, content draws behind the system bars; the status-bar and
        // navigation-bar padding on the root Column keeps the header and WebView clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Asking at launch means no page request is pending, so the launcher result here only
        // updates the status line.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // micLauncher is a property, so it is registered during construction, before the
            // activity is started, as registerForActivityResult requires.
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }

        // List order is the left-to-right button order.
        val chips = listOf(
            Chip("home", "Home", managerUrl()),
            Chip("biz", "Biz Manager", managerUrl("biz")),
            Chip("finance", "Finance", managerUrl("finance")),
            Chip("stock", "Stock", managerUrl("stock")),
            Chip("money", "Money / EOD", managerUrl("money")),
            Chip("buying", "Buying", managerUrl("buying")),
            Chip("ops", "Ops", managerUrl("ops")),
            Chip("reports", "Reports", managerUrl("reports")),
            Chip(
                "print",
                "Print centre",
                "https://demos.retail.example/retail-bms/print/?tenant=alders",
            ),
            Chip(
                "pos",
                "PC till",
                "https://demos.retail.example/retail-bms/pos/?tenant=alders",
            ),
        )

        setContent {
            val green = Color(0xFF1A3D24)
            val cream = Color(0xFFF0F4F1)
            val gold = Color(0xFFD4A017)
            val chipActive = gold
            val chipInactive = Color(0xFF2A4532)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(green)
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives the title column the leftover width, so the refresh button
                    // keeps its full size at the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Alder's Manager",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = status,
                            color = gold,
                            fontSize = 12.sp,
                        )
                    }
                    // Reloads whatever URL the WebView is showing now; "Refreshing…" stays until
                    // another event writes the status, because the empty WebViewClient reports
                    // nothing when the page finishes.
                    TextButton(
                        onClick = {
                            webViewRef?.reload()
                            status = "Refreshing…"
                        },
                    ) {
                        Text("↻", color = gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        Text("REFRESH", color = cream, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // horizontalScroll lets the ten buttons run past the screen width and scroll
                // sideways.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chips.forEach { chip ->
                        val sel = activeChip == chip.id
                        // The selected button is gold with green text; the others are dark green
                        // with cream text.
                        Button(
                            onClick = { go(chip.url, chip.id) },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (sel) chipActive else chipInactive,
                                contentColor = if (sel) green else cream,
                            ),
                        ) {
                            Text(chip.label, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 6.dp)
                        .background(cream),
                ) {
                    // The factory runs only when the view is first created, so settings, bridge
                    // and the first load happen once and recompositions reuse the same WebView.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            WebView(context).apply {
                                layoutParams = android.view.ViewGroup.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                webViewRef = this

                                // ── Settings ────────────────────────────────
                                settings.apply {
                                    // JavaScript is needed for both the pages and the
                                    // AndroidBizTts bridge.
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    databaseEnabled = true
                                    // Lets page audio start without a tap, so playback can begin
                                    // from script.
                                    mediaPlaybackRequiresUserGesture = false
                                    cacheMode = WebSettings.LOAD_DEFAULT
                                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                    // Together with loadWithOverviewMode, the page is laid out at
                                    // its viewport width and zoomed out to fit the screen.
                                    useWideViewPort = true
                                    loadWithOverviewMode = true
                                    builtInZoomControls = true
                                    // Pinch zoom works, but the on-screen zoom buttons stay
                                    // hidden.
                                    displayZoomControls = false
                                    setSupportZoom(true)
                                    javaScriptCanOpenWindowsAutomatically = true
                                }

                                // Page script sees the bridge as window.AndroidBizTts;
                                // playMp3Base64 checks the current URL before playing anything.
                                addJavascriptInterface(BizTtsBridge(), "AndroidBizTts")

                                // An empty client keeps link navigation inside this WebView
                                // instead of handing it to an outside browser.
                                webViewClient = object : WebViewClient() {}

                                // ── WebChromeClient: route page mic requests through the runtime permission
                                webChromeClient = object : WebChromeClient() {
                                    override fun onPermissionRequest(request: PermissionRequest) {
                                        runOnUiThread {
                                            // Denied unless the origin is on the manager host and
                                            // audio capture is among the requested resources; e.g.
                                            // a valid request for audio plus video gets past this
                                            // check but is granted audio only.
                                            if (!isAppPage(request.origin?.toString()) ||
                                                PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources
                                            ) {
                                                request.deny()
                                                return@runOnUiThread
                                            }
                                            if (ContextCompat.checkSelfPermission(
                                                    this@MainActivity,
                                                    Manifest.permission.RECORD_AUDIO,
                                                ) == PackageManager.PERMISSION_GRANTED
                                            ) {
                                                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                                            } else {
                                                // Parked so the launcher callback can grant or deny
                                                // it once the user answers the system dialog.
                                                pendingPermissionRequest = request
                                                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                            }
                                        }
                                    }
                                }

                                // Load the manager landing page
                                loadUrl(managerUrl())
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Serves both the launch-time request, when nothing is pending and only the status changes,
     * and page requests that were parked in pendingPermissionRequest.
     */
    private val micLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val r = pendingPermissionRequest
        pendingPermissionRequest = null
        if (granted) {
            r?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            status = "Mic ready · open Biz Manager to speak"
        } else {
            r?.deny()
            status = "Mic denied · type in Biz Manager instead"
        }
    }

    /**
     * Non-null only while a page's microphone request waits for the system permission dialog.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    // Back navigation: WebView history first, then quit
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Steps back through the WebView's history first; the highlighted button and status are
        // not updated.
        if (webViewRef?.canGoBack() == true) {
            webViewRef?.goBack()
        } else {
            // With no WebView history left, the default back handling runs.
            super.onBackPressed()
        }
    }
}
