package ru.telrovio.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The portal can't be had: it is stood in for on this machine. The hosts file that surefire's
 * argLine names points portal.example at 127.0.0.1, where this test serves HTTPS.
 */
@RunWith(RobolectricTestRunner::class)
class PortalTest {

    private val app = RuntimeEnvironment.getApplication()
    private val base = MainActivity.BASE_URL
    private val portal = MockWebServer()

    @Before
    fun startPortal() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build()
        portal.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        portal.start(InetAddress.getByName("127.0.0.1"), 443)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        CookieManager.getInstance().setCookie(base, "session=s1")
    }

    @After
    fun stopPortal() = portal.shutdown()

    /** Runs the main looper until the work that DocumentOpener hands back to it has come. */
    private fun <T> awaitMain(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        error("nothing came")
    }

    @Test
    fun downloadsAndPortalPdfLinksOpenInAViewerWithTheSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // Robolectric installs no manifest provider by itself: this one is the manifest's.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("ru.telrovio.app.fileprovider", 0)!!)
        shadowOf(app).clearNextStartedActivities()

        portal.enqueue(MockResponse().setBody("%PDF-1.4 report"))
        shadowOf(webView).downloadListener.onDownloadStart(base + "files/report.pdf", "Agent/1", "", "application/pdf", 15)
        val viewer = awaitMain { shadowOf(app).nextStartedActivity }
        val fetched = portal.takeRequest()
        assertEquals("/app/files/report.pdf", fetched.path)
        assertEquals("session=s1", fetched.getHeader("Cookie"))
        assertEquals("Agent/1", fetched.getHeader("User-Agent"))
        assertEquals("application/pdf", viewer.type)
        assertEquals("content://ru.telrovio.app.fileprovider/documents/report.pdf", viewer.dataString)
        assertEquals("%PDF-1.4 report", app.contentResolver.openInputStream(viewer.data!!)!!.reader().readText())

        portal.enqueue(MockResponse().setBody("%PDF-1.4 act"))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkTo(base + "files/act.pdf")))
        assertEquals("content://ru.telrovio.app.fileprovider/documents/act.pdf", awaitMain { shadowOf(app).nextStartedActivity }.dataString)
        assertEquals("session=s1", portal.takeRequest().getHeader("Cookie"))

        portal.enqueue(MockResponse().setResponseCode(404))
        shadowOf(webView).downloadListener.onDownloadStart(base + "files/gone.pdf", null, "", "application/pdf", 0)
        assertEquals("Не удалось загрузить документ", awaitMain { ShadowToast.getTextOfLatestToast() })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pushMessageBecomesANotificationThatOpensItsLinkOrTheBell() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        fun message(id: String, vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
            putString("google.message_id", id)
            data.forEach { (key, value) -> putString(key, value) }
        })
        service.onMessageReceived(message("m1", "title" to "Новая задача", "body" to "Проверьте акт", "deep_link" to "/tasks/9"))
        service.onMessageReceived(message("m2", "title" to "Уведомление"))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(2, posted.size)
        val withLink = posted.single { it.extras.getString(Notification.EXTRA_TITLE) == "Новая задача" }
        assertEquals("Проверьте акт", withLink.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, withLink.smallIcon.resId)
        assertEquals(app.getColor(R.color.brand), withLink.color)
        assertTrue(withLink.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(withLink.channelId, app.getSystemService(NotificationManager::class.java).notificationChannels.single().id)

        val tap = shadowOf(withLink.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(base + "tasks/9", shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        val bell = shadowOf(posted.single { it !== withLink }.contentIntent).savedIntent
        assertTrue(bell.getBooleanExtra(MainActivity.EXTRA_OPEN_BELL, false))
    }

    @Test
    fun newPushTokenIsSentToThePortalWithTheSession() {
        portal.enqueue(MockResponse())
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token:1")
        val sent = portal.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST /app/api/push/register HTTP/1.1", sent.requestLine)
        assertEquals("session=s1", sent.getHeader("Cookie"))
        assertEquals("token=token%3A1", sent.body.readUtf8())
    }
}
