package ru.telrovio.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RoboCookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** A main-frame link as the WebView hands it to shouldOverrideUrlLoading. */
internal fun linkTo(url: String) = Proxy.newProxyInstance(
    WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)
) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.ShadowFileChooserParams::class, MainActivityTest.ShadowPrintManager::class])
class MainActivityTest {

    /** Robolectric has no WebView provider to parse the chooser's result. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
        }
    }

    /** Robolectric has no print service: this one records the job names. */
    @Implements(PrintManager::class)
    class ShadowPrintManager {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            jobs += name
            return null
        }

        companion object {
            val jobs = mutableListOf<String>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val base = MainActivity.BASE_URL

    @Before
    fun startFirebase() {
        // As Android would at process start: onPageFinished asks FirebaseMessaging for the token.
        FirebaseApp.clearInstancesForTest()
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create("ru.telrovio.app.firebaseinitprovider")
    }

    private fun launch(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The start's permission dialog is started too: only what comes after it is looked at.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(controller.get()).nextStartedActivity.action)
        return controller
    }

    /** Answers the permission dialog that is open, as the system would once the user has chosen. */
    private fun Activity.answerPermissions(vararg granted: String) {
        shadowOf(this).grantPermissions(*granted)
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    private val Activity.webView: WebView get() = findViewById(R.id.webview)
    private val Activity.loaded get() = shadowOf(webView).lastLoadedUrl
    private val Activity.evaluated get() = shadowOf(webView).lastEvaluatedJavascript
    private fun Activity.finishPage(url: String = base) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

    @Test
    fun startAsksPermissionsSetsUpWebViewAndLoadsPortal() {
        val activity = launch().get()

        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(activity.webView))
        assertEquals(base, activity.loaded)
    }

    @Test
    fun linksStayOpenPreviewOrGoOutsideAndBadCertificatesCancel() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        fun route(url: String) = client.shouldOverrideUrlLoading(activity.webView, linkTo(url))

        assertFalse(route(base + "tasks?id=3"))
        assertFalse(route("about:blank"))
        assertTrue(route(base + "orders/5?view=print_order"))
        assertEquals(base + "orders/5?view=print_order", shadowOf(activity).nextStartedActivity.getStringExtra("print_url"))
        assertTrue(route("https://elsewhere.example/orders/5?view=print_order"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://elsewhere.example/orders/5?view=print_order", outside.dataString)

        var canceled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { canceled = true }
            override fun proceed() = error("an invalid certificate must not load")
        }
        client.onReceivedSslError(activity.webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, base))
        assertTrue(canceled)
    }

    @Test
    fun pageBridgeOpensPrintPreviewThatLoadsAndPrints() {
        val activity = launch().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidNotify") as WebAppInterface
        bridge.openPrintPreview(base + "orders/5")
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.openPrintPreview(base + "orders/5?view=print_order")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrintPreviewActivity::class.java.name, intent.component!!.className)

        val preview = Robolectric.buildActivity(PrintPreviewActivity::class.java, intent).setup().get()
        val page = preview.findViewById<WebView>(R.id.printWebView)
        assertEquals(base + "orders/5?view=print_order", shadowOf(page).lastLoadedUrl)
        assertTrue(page.settings.javaScriptEnabled)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.progress).visibility)
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.progress).visibility)
        // Robolectric's WebView gives its URL as the page title.
        assertEquals(page.title, preview.findViewById<TextView>(R.id.tvTitle).text.toString())
        ShadowPrintManager.jobs.clear()
        preview.findViewById<View>(R.id.btnPrint).performClick()
        assertEquals(listOf(page.title), ShadowPrintManager.jobs)
        preview.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(preview.isFinishing)

        assertTrue(Robolectric.buildActivity(PrintPreviewActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun launchAndNewIntentLoadDeepLinkOrOpenBellUntilPageSaysItIsOpen() {
        assertEquals(base + "tasks/7", launch { putExtra(MainActivity.EXTRA_DEEP_LINK, "/tasks/7") }.get().loaded)
        assertEquals(base, launch { putExtra("deep_link", "//elsewhere.example/x") }.get().loaded)

        val controller = launch()
        val activity = controller.get()
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_DEEP_LINK, "/chat"))
        assertEquals(base + "chat", activity.loaded)
        controller.newIntent(Intent().putExtra("open", "bell"))
        assertEquals(base + "chat", activity.loaded)
        activity.finishPage(base + "chat")
        assertTrue(activity.evaluated.contains("toggleNotificationDropdown"))
        (shadowOf(activity.webView).getJavascriptInterface("AndroidNotify") as WebAppInterface).onBellOpened()
        activity.finishPage(base + "chat")
        assertTrue(activity.evaluated.contains("__fmOpenHooked"))
    }

    @Test
    fun rememberCookieIsBackedUpAndRestoredWithItsRemainingLifetime() {
        val set = mutableListOf<String>()
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", object : RoboCookieManager() {
            override fun setCookie(url: String, value: String) {
                set += value
                super.setCookie(url, value)
            }
        })
        val day = 24 * 60 * 60 * 1000L
        val prefs = app.getSharedPreferences("fm_auth", Context.MODE_PRIVATE)
        prefs.edit().putString("remember_token", "abc").putLong("remember_since", System.currentTimeMillis() - 10 * day).commit()

        val controller = launch()
        val maxAge = Regex("remember_token=abc; Max-Age=(\\d+);").find(set.single())!!.groupValues[1].toLong()
        assertTrue(maxAge in (20 * day / 1000 - 60)..(20 * day / 1000))

        CookieManager.getInstance().setCookie(base, "remember_token=xyz")
        controller.pause()
        assertEquals("xyz", prefs.getString("remember_token", null))

        set.clear()
        CookieManager.getInstance().removeAllCookies(null)
        prefs.edit().putLong("remember_since", System.currentTimeMillis() - 31 * day).commit()
        launch()
        assertTrue(set.isEmpty())
        assertFalse(prefs.contains("remember_token"))
    }

    @Test
    fun fileChooserHandsThePickOrNullToThePage() {
        val activity = launch().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = mutableListOf<List<Uri>?>()
        val picked = Uri.parse("content://files/1")
        for (result in listOf(Intent().setData(picked), null)) {
            shadowOf(activity.webView).webChromeClient.onShowFileChooser(
                activity.webView, ValueCallback { answers += it?.toList() }, params
            )
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(listOf(picked), null), answers)
    }

    private class MediaRequest(private val origin: String, vararg val wanted: String) : PermissionRequest() {
        val answers = mutableListOf<String>()
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { answers += resources.joinToString() }
        override fun deny() { answers += "deny" }
    }

    @Test
    fun cameraAndMicrophoneOnlyForThePortalAndOnlyWhatIsAllowed() {
        val activity = launch().get()
        activity.answerPermissions()
        val chrome = shadowOf(activity.webView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

        val foreign = MediaRequest("https://elsewhere.example", video)
        chrome.onPermissionRequest(foreign)
        val plain = MediaRequest("http://portal.example", video)
        chrome.onPermissionRequest(plain)
        assertEquals(listOf("deny"), foreign.answers)
        assertEquals(listOf("deny"), plain.answers)

        // A canceled request is not granted when its dialog is answered later.
        val canceled = MediaRequest("https://portal.example", video)
        chrome.onPermissionRequest(canceled)
        chrome.onPermissionRequestCanceled(canceled)
        activity.answerPermissions(Manifest.permission.CAMERA)
        assertEquals(emptyList<String>(), canceled.answers)

        val asked = MediaRequest("https://portal.example", video, audio)
        chrome.onPermissionRequest(asked)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.answerPermissions()
        assertEquals(listOf(video), asked.answers)
        assertEquals("Микрофон запрещён. Разрешите доступ в настройках приложения", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = MediaRequest("https://portal.example", video, audio)
        chrome.onPermissionRequest(held)
        assertEquals(listOf("$video, $audio"), held.answers)
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        val activity = launch().get()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Android 12+ keeps the root activity alive on that back; the page's history is used again.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(activity.webView).goBackInvocations)
    }
}
