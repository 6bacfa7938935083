package ru.telrovio.app

import android.Manifest
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(intent: Intent? = null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    private val MainActivity.webView: WebView get() = findViewById(R.id.webview)

    @Test
    fun startAsksPermissionsSetsUpWebViewAndLoadsPortal() {
        val activity = start()

        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(activity.webView))
        assertEquals(MainActivity.BASE_URL, shadowOf(activity.webView).lastLoadedUrl)
    }
}
