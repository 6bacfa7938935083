/*
 * Hosts a web app under BASE_URL in one WebView and connects it to Android features: cookies, file
 * upload, camera and microphone access, print preview, document opening and launches from
 * notifications. onCreate sets up cookies, the WebView settings, a navigation client and a chrome
 * client, then loads a URL taken from the launch intent. Each asynchronous request from the page
 * (a file chooser, a media permission) is parked in a field until its activity-result launcher
 * answers it. pendingBellUntil is a deadline that onPageFinished checks before injecting the
 * bell-opening script. The remember_token cookie is copied into SharedPreferences on page finish
 * and on pause, and written back at startup if the cookie jar has lost it.
 */
package ru.telrovio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Single-screen host for the web app; all navigation decisions go through the WebViewClient built
 * in onCreate.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything reads it; onNewIntent reaches an activity that has
     * already been created.
     */
    private lateinit var webView: WebView

    /**
     * Only one chooser callback is kept at a time; a replaced or failed one is answered with null
     * so the page does not wait forever.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Launchers are created as property initializers because registerForActivityResult must run
     * before the activity is started. The callback is cleared before it is answered, so a new
     * chooser can store its own.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileUploadCallback
            fileUploadCallback = null

            if (callback == null) return@registerForActivityResult

            // A null value tells the WebView the selection was cancelled.
            if (result.resultCode != RESULT_OK || result.data == null) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }

            callback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
        }

    /**
     * The result is ignored; media permissions are checked again with hasPermission when a page
     * actually asks for them.
     */
    private val startupPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    /**
     * Takes and clears the parked request first, then checks each resource against the current
     * grant state rather than the result map, so a permission granted earlier also counts.
     */
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val permission = pendingWebPermission
            val requestedResources = pendingWebResources
            pendingWebPermission = null
            pendingWebResources = emptyList()
            if (permission == null) return@registerForActivityResult

            // Example: the page asked for video and audio, and the user allowed only CAMERA, so
            // video is granted, audio is left in deniedResources and the microphone message is
            // shown.
            val resources = requestedResources.filter(::hasAndroidPermissionFor)
            if (resources.isNotEmpty()) {
                permission.grant(resources.toTypedArray())
            } else {
                permission.deny()
            }

            if (resources.size < requestedResources.size) {
                val deniedResources = requestedResources - resources.toSet()
                // Only video and audio can be in the list, so the last branch covers the case
                // where only video was denied.
                val message = if (
                    deniedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                    deniedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                ) {
                    "Камера и микрофон запрещены"
                } else if (deniedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    "Микрофон запрещён"
                } else {
                    "Камера запрещена"
                }
                Toast.makeText(
                    this@MainActivity,
                    "$message. Разрешите доступ в настройках приложения",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Set by onPermissionRequest, cleared by the launcher result and by
     * onPermissionRequestCanceled. The launcher lambda reads them only when it runs, after
     * construction.
     */
    private var pendingWebPermission: PermissionRequest? = null
    private var pendingWebResources: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        askStartupPermissions()
        webView = findViewById(R.id.webview)

        // Cookie setup runs before the first load, so the first request already carries a restored
        // remember cookie.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Only first-party cookies are accepted from pages in this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, false)
        restoreRememberCookieIfLost()

        val settings = webView.settings
        // JavaScript is required by the web app and by the two injected scripts.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // An https page may not load http subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Exposed to pages as window.AndroidNotify; both injected scripts look for this name and
        // skip their native call if a method is missing.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidNotify")

        // Downloads are passed to DocumentOpener with their URL, user agent and MIME type.
        webView.setDownloadListener { url, userAgent, _, mimeType, _ ->
            DocumentOpener.open(applicationContext, url, userAgent, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL; true means it was handled here. Print
            // and PDF checks come first, because those URLs also start with BASE_URL and would
            // otherwise load in place.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                val url = uri.toString()

                if (isPrintUrl(uri)) {
                    openPrintPreview(url)
                    return true
                }

                // isPdfUrl looks at the path only and ignores case, so a BASE_URL path ending in
                // ".PDF" with a query still opens as a PDF.
                if (url.startsWith(BASE_URL) && isPdfUrl(uri)) {
                    DocumentOpener.open(applicationContext, url, null, "application/pdf")
                    return true
                }

                if (url.startsWith(BASE_URL) || url.startsWith("about:")) {
                    return false
                }

                // Other hosts and schemes such as tel: or mailto: go to an external app. If none
                // can handle them the exception is dropped, and true still keeps the WebView from
                // navigating.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (error: Exception) {
                    // no-op
                }

                return true
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Keep WebView strict. If certificate is invalid, load must fail.
                handler.cancel()
            }

            // Backup, flush and script injection run only for pages under BASE_URL. The FCM token
            // is requested after every finished page, whatever its URL.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Scripts are injected on each finished page because a navigation resets window
                // state; the hook's own flag stops a second wrap within one page.
                if (url.startsWith(BASE_URL)) {
                    backupRememberCookie()
                    // Persist the current cookies to disk
                    CookieManager.getInstance().flush()

                    // Hook window.open so print_* URLs open in the print preview screen.
                    view.evaluateJavascript(WINDOW_OPEN_HOOK_JS, null)

                    // If notification requested opening the bell panel,
                    // click bell button on web app.
                    if (SystemClock.elapsedRealtime() < pendingBellUntil) {
                        // The injected script retries for up to 40 × 250 ms, about 10 s, while the
                        // page renders the bell button.
                        view.evaluateJavascript(OPEN_BELL_JS, null)
                    }
                }

                // Отправляем FCM токен на сервер после загрузки страницы
                val appContext = applicationContext
                // applicationContext was captured above, so the async listener holds no reference
                // to the activity.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token ->
                        MyFirebaseMessagingService.registerTokenWithServer(appContext, token)
                    }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning true promises the callback will be invoked; on a launch failure the stored
            // callback is dropped and false is returned.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Any earlier chooser still waiting is answered with null before being replaced.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                return try {
                    fileChooserLauncher.launch(fileChooserParams.createIntent())
                    true
                } catch (error: Exception) {
                    fileUploadCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Work is posted to the UI thread, where the launcher is started and the pending
                // fields are changed.
                runOnUiThread {
                    val expectedHost = Uri.parse(BASE_URL).host
                    // Only https origins on BASE_URL's host are served; port and path are not
                    // compared. An http origin on the same host is denied.
                    if (request.origin.scheme != "https" || request.origin.host != expectedHost) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // Only camera and microphone are handled; any other resource in the request is
                    // never granted.
                    val requestedResources = request.resources.filter { resource ->
                        resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                            resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }
                    if (requestedResources.isEmpty()) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // After the filter above, mapNotNull drops nothing; the result holds the
                    // Android permissions not yet granted.
                    val missingPermissions = requestedResources
                        .mapNotNull(::androidPermissionFor)
                        .filterNot(::hasPermission)

                    if (missingPermissions.isEmpty()) {
                        request.grant(requestedResources.toTypedArray())
                    } else {
                        // Only one request can wait on the launcher, so an earlier parked one is
                        // denied.
                        pendingWebPermission?.deny()
                        pendingWebPermission = request
                        pendingWebResources = requestedResources
                        mediaPermissionLauncher.launch(missingPermissions.toTypedArray())
                    }
                }
            }

            // The launcher result will then find no parked request and do nothing.
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                if (pendingWebPermission == request) {
                    pendingWebPermission = null
                    pendingWebResources = emptyList()
                }
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // The callback disables itself before dispatching again. Without this,
                        // dispatch would return here instead of running the default back action.
                        // It is enabled again, as the activity may stay alive after that action.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )

        // After recreation the launch intent is not read again, so a deep link or bell request is
        // not repeated and BASE_URL loads.
        val launchRequest = if (savedInstanceState == null) {
            consumeLaunchRequest(intent)
        } else {
            null
        }
        if (launchRequest?.openBell == true) {
            requestOpenBell()
        }
        val initialUrl = launchRequest?.url ?: BASE_URL

        webView.loadUrl(initialUrl)
    }

    override fun onPause() {
        // Back up the remember cookie and persist cookies when going to background
        super.onPause()
        backupRememberCookie()
        CookieManager.getInstance().flush()
    }

    override fun onStop() {
        super.onStop()
        CookieManager.getInstance().flush()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent, whose extras
        // consumeLaunchRequest clears.
        setIntent(intent)

        val launchRequest = consumeLaunchRequest(intent)
        // A deep link wins; consumeLaunchRequest already drops the bell flag when a valid link is
        // present.
        launchRequest.url?.let { url ->
            webView.loadUrl(url)
            return
        }

        // The page is reloaded so onPageFinished runs and injects the bell script. Example: if the
        // WebView is on another site, BASE_URL loads instead.
        if (launchRequest.openBell) {
            requestOpenBell()
            val currentUrl = webView.url
            val safeCurrentUrl =
                if (currentUrl != null && currentUrl.startsWith(BASE_URL)) currentUrl else BASE_URL
            webView.loadUrl(safeCurrentUrl)
        }
    }

    /**
     * Checks isPrintUrl again, so a caller can only open print views under BASE_URL; the URL is
     * passed in the "print_url" extra.
     */
    fun openPrintPreview(url: String) {
        if (!isPrintUrl(Uri.parse(url))) return

        startActivity(
            Intent(this, PrintPreviewActivity::class.java)
                .putExtra("print_url", url)
        )
    }

    /**
     * Clearing the deadline keeps later page loads from reopening the panel.
     */
    fun onBellOpened() {
        pendingBellUntil = 0L
    }

    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not stretch or cut the 30 s
     * window.
     */
    private fun requestOpenBell() {
        pendingBellUntil = SystemClock.elapsedRealtime() + BELL_REQUEST_TTL_MS
    }

    private fun consumeLaunchRequest(intent: Intent?): LaunchRequest {
        if (intent == null) return LaunchRequest(url = null, openBell = false)

        // Either key may carry the deep link; the EXTRA_DEEP_LINK value is used first.
        val deepLink = intent.getStringExtra(EXTRA_DEEP_LINK)
            ?: intent.getStringExtra("deep_link")
        // The google.* extras are added by FCM when a notification it displayed is tapped, so such
        // a launch also opens the bell.
        val openBell = intent.getBooleanExtra(EXTRA_OPEN_BELL, false) ||
            intent.getStringExtra("open") == "bell" ||
            intent.hasExtra("google.message_id") ||
            intent.hasExtra("google.sent_time")

        if (deepLink != null || openBell) {
            // Extras are removed so a later read of this intent finds no request.
            intent.replaceExtras(Bundle())
        }

        // Only site-relative paths pass: "/inbox" becomes BASE_URL without its trailing slash plus
        // "/inbox". "//host/x" (protocol-relative) and absolute URLs are dropped. An invalid link
        // with a bell request still opens the bell.
        val safeDeepLink = deepLink?.takeIf { it.startsWith("/") && !it.startsWith("//") }
        return LaunchRequest(
            url = safeDeepLink?.let {
                BASE_URL.trimEnd('/') + it
            },
            openBell = openBell && safeDeepLink == null
        )
    }

    private fun currentRememberCookie(): String? {
        // getCookie returns pairs like "a=1; remember_token=abc"; the "=" in the prefix test stops
        // a longer cookie name from matching, and this example yields "abc".
        val cookies = CookieManager.getInstance().getCookie(BASE_URL) ?: return null
        for (part in cookies.split(";")) {
            val pair = part.trim()
            if (pair.startsWith("$REMEMBER_COOKIE=")) {
                val value = pair.substring(REMEMBER_COOKIE.length + 1)
                // An empty value counts as no token.
                return if (value.isNotEmpty()) value else null
            }
        }
        return null
    }

    // Mirror the remember_token cookie into app-private prefs so it can be
    // written back if the WebView cookie jar loses it.
    private fun backupRememberCookie() {
        val prefs = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE)
        val token = currentRememberCookie()
        if (token == null) {
            // The session no longer has a token, so drop the backup.
            if (prefs.contains(PREF_REMEMBER)) {
                // clear() removes the whole prefs file, the timestamp included.
                prefs.edit().clear().apply()
            }
            return
        }

        // The timestamp is rewritten only when the token changes, so it marks when this token was
        // first seen.
        if (prefs.getString(PREF_REMEMBER, null) != token) {
            prefs.edit()
                .putString(PREF_REMEMBER, token)
                .putLong(PREF_REMEMBER_SINCE, System.currentTimeMillis())
                .apply()
        }
    }

    private fun restoreRememberCookieIfLost() {
        if (currentRememberCookie() != null) return

        val prefs = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE)
        val token = prefs.getString(PREF_REMEMBER, null) ?: return
        // Expiry is estimated as first-seen time plus 30 days. Example: seen 10 days ago gives 20
        // days left, or Max-Age 1,728,000 s. A missing timestamp reads as 0 and counts as expired.
        val issuedAt = prefs.getLong(PREF_REMEMBER_SINCE, 0L)
        val expiresAt = issuedAt + REMEMBER_LIFETIME_MS
        val remainingMs = expiresAt - System.currentTimeMillis()
        if (token.isEmpty() || remainingMs <= 0) {
            prefs.edit().clear().apply()
            return
        }

        // Path=/ scopes the cookie to the whole host of BASE_URL, not just its path; flush writes
        // it to disk before the first load.
        val cookie = "$REMEMBER_COOKIE=$token; Max-Age=${remainingMs / 1000}; " +
            "Path=/; Secure; HttpOnly; SameSite=Lax"
        val manager = CookieManager.getInstance()
        manager.setCookie(BASE_URL, cookie)
        manager.flush()
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun androidPermissionFor(resource: String): String? = when (resource) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        else -> null
    }

    /**
     * Resources without an Android permission count as not granted.
     */
    private fun hasAndroidPermissionFor(resource: String): Boolean =
        androidPermissionFor(resource)?.let(::hasPermission) ?: false

    /**
     * All missing permissions go into one system dialog. POST_NOTIFICATIONS is a runtime
     * permission only from API 33, so older versions skip it.
     */
    private fun askStartupPermissions() {
        val missingPermissions = ArrayList<String>()

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (!hasPermission(Manifest.permission.CAMERA)) {
            missingPermissions.add(Manifest.permission.CAMERA)
        }

        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (missingPermissions.isNotEmpty()) {
            startupPermissionsLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    companion object {
        /**
         * Routing and cookie checks use startsWith on this string, so any URL with this prefix,
         * query included, counts as in-app.
         */
        const val BASE_URL = "https://portal.example/app/"
        const val EXTRA_DEEP_LINK = "extra_deep_link"
        const val EXTRA_OPEN_BELL = "extra_open_bell"
        /**
         * Uses whichever bell button is visible and clicks it only while its dropdown has the
         * "hidden" class, so an open panel is not toggled shut. It then scrolls to the top and
         * calls onBellOpened through the bridge. If no button appears, the deadline runs out on
         * its own.
         */
        private const val OPEN_BELL_JS = """
            (function () {
              var attempts = 0;
              function visible(el) {
                return !!(el && (el.offsetWidth || el.offsetHeight || el.getClientRects().length));
              }
              function attempt() {
                var mobileBtn = document.querySelector('button[onclick="toggleNotificationDropdown()"]');
                var desktopBtn = document.getElementById('desktop-notif-trigger');
                var btn = null, dd = null;
                if (visible(mobileBtn)) {
                  btn = mobileBtn; dd = document.getElementById('notif-dropdown');
                } else if (visible(desktopBtn)) {
                  btn = desktopBtn; dd = document.getElementById('desktop-notif-dropdown');
                }
                if (btn && dd) {
                  if (dd.classList.contains('hidden')) { btn.click(); }
                  window.scrollTo(0, 0);
                  if (window.AndroidNotify && AndroidNotify.onBellOpened) { AndroidNotify.onBellOpened(); }
                  return;
                }
                if (++attempts < 40) { setTimeout(attempt, 250); }
              }
              attempt();
            })();
        """

        /**
         * Resolves each window.open URL against the page; one whose query has view=print_ goes to
         * openPrintPreview and the call returns null. Every other call, and any error, falls
         * through to the original window.open.
         */
        private const val WINDOW_OPEN_HOOK_JS = """
            (function () {
              if (window.__fmOpenHooked) return;
              window.__fmOpenHooked = true;
              var original = window.open;
              window.open = function (url, target, features) {
                try {
                  if (url && window.AndroidNotify && AndroidNotify.openPrintPreview) {
                    var abs = new URL(url, location.href).href;
                    if (/[?&]view=print_/.test(abs)) { AndroidNotify.openPrintPreview(abs); return null; }
                  }
                } catch (e) {}
                return original.apply(window, arguments);
              };
            })();
        """
        /**
         * Only page loads finishing within 30 s of the request trigger the bell script.
         */
        private const val BELL_REQUEST_TTL_MS = 30_000L

        private const val AUTH_PREFS = "fm_auth"
        /**
         * Same string as REMEMBER_COOKIE, but used as a prefs key, not a cookie name.
         */
        private const val PREF_REMEMBER = "remember_token"
        private const val PREF_REMEMBER_SINCE = "remember_since"
        private const val REMEMBER_COOKIE = "remember_token"
        /**
         * 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647), so the Long
         * literal keeps the product from overflowing.
         */
        private const val REMEMBER_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000

        fun isPrintUrl(uri: Uri): Boolean {
            val url = uri.toString()
            if (!url.startsWith(BASE_URL)) return false
            // Example: BASE_URL + "orders?view=print_invoice" is true; "?view=list" or any other
            // host is false.
            return uri.getQueryParameter("view")?.startsWith("print_") == true
        }

        fun isPdfUrl(uri: Uri): Boolean =
            uri.path?.endsWith(".pdf", ignoreCase = true) == true
    }

    @Volatile
    private var pendingBellUntil: Long = 0L

    /**
     * url is either null or BASE_URL plus a checked relative path; openBell is true only when
     * there is no valid deep link.
     */
    private data class LaunchRequest(
        val url: String?,
        val openBell: Boolean
    )
}
