package store.mixapps.carneys.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val managerUrl = "https://demos.retail.example/retail-bms/manager/?tenant=alders&biz_live=1#biz"

    private fun launch(micGranted: Boolean = false): MainActivity {
        if (micGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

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
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun micAnswerAtLaunchSetsTheStatus() {
        answerMic(launch(), granted = true)
        assertShown("Mic ready · open Biz Manager to speak")
        answerMic(launch(), granted = false)
        assertShown("Mic denied · type in Biz Manager instead")
    }
}
